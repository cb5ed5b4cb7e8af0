/*
 * A comment on a video, parsed from a server JSON object and rendered as one highlighted line of
 * text. parseVideoComment fills in the author from "users" and an optional reply target from
 * "toUsers". For each person it falls back from nickName to username. getContent then builds
 * either "name : text" or "name <reply marker> target : text" and colours the names.
 */
package cn.lorvitor.entity;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.talbetra.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论实体
 */
public class CommonItem extends SuperCommentItem {

    public String date;
    public String content;

    public int id;

    public int userId;

    /**
     * -1 means the comment answers nobody; getContent checks it to choose the plain layout.
     */
    public int toUrId = -1;

    public String userIcon;

    public String toUrIcon;

    /**
     * Defaults to "" so getContent can take its length even when the JSON has no "users" object.
     */
    public String userName = "";

    public String toUrName;

    public CommonItem(String date, String content, int id) {
        this.date = date;
        this.content = content;
        this.id = id;
    }

    @Override
    public String getBitmapUrl() {
        // An empty or null icon comes back as "", never null.
        return userIcon != null && !"".equals(userIcon) ? userIcon : "";
    }

    @Override
    public SpannableString getContent() {
        SpannableString style;
        if (toUrId == -1 || TextUtils.isEmpty(toUrName)) {
            String value = userName + " : " + content;
            style = new SpannableString(value);
            // Colours the name plus the three characters " : "; for userName "Ann" the span covers
            // indices 0 to 6, "Ann : ".
            style.setSpan(new ForegroundColorSpan(0xffe9b939), 0, userName.length() + 3,
                    32);
        } else {
            String value = userName + " \u56de\u590d " + toUrName + " : " + content;
            style = new SpannableString(value);
            // For userName "Ann" and toUrName "Bob" the text is "Ann" + space + two-character
            // marker + " Bob : hi". This span colours "Ann " (0 to 4).
            style.setSpan(new ForegroundColorSpan(0xffe9b939), 0, userName.length() + 1,
                    32);
            // Start skips the name, the space and the two-character marker. For "Ann" it is 6, and
            // with toUrName "Bob" end is 12, colouring " Bob :".
            int start = userName.length() + 3;
            int end = start + 4;
            if (toUrName != null)
                end = start + toUrName.length() + 3;
            style.setSpan(new ForegroundColorSpan(0xffe9b939), start, end,
                    32);
        }
        return style;
    }

    @Override
    public String getDate() {
        // Strings of more than 10 characters give characters 5 to 15; for the form yyyy-MM-dd
        // HH:mm:ss that keeps month, day, hour and minute. A null or shorter date gives "".
        return date != null && date.length() > 10 ? date.substring(5, 16) : "";
    }

    @Override
    public int getUrId() {
        return 0;
    }

    @Override
    public String getUrName() {
        return userName == null ? "" : userName;
    }

    public static CommonItem parseVideoComment(JSONObject obj) throws JSONException {
        CommonItem comment = new CommonItem(obj.getString("addTime"),
                obj.getString("content"),
                obj.getInt("id"));

        // Without "toUsers", toUrId stays -1 and the comment renders as a plain one; getString and
        // getInt throw JSONException if headPic or userid is missing.
        if (!obj.isNull("toUsers")) {
            JSONObject toUsers = obj.getJSONObject("toUsers");
            comment.toUrIcon = toUsers.getString("headPic");
            comment.toUrId = toUsers.getInt("userid");

            if (!toUsers.isNull("nickName")) {
                comment.toUrName = toUsers.getString("nickName");
            } else {
                comment.toUrName = JSONUtils.json(toUsers, "username", "");
            }
        }
        if (!obj.isNull("users")) {
            JSONObject users = obj.getJSONObject("users");
            comment.userIcon = users.getString("headPic");
            comment.userId = users.getInt("userid");
            if (!users.isNull("nickName")) {
                comment.userName = users.getString("nickName");
            } else {
                comment.userName = JSONUtils.json(users, "username", "");
            }
        }
        return comment;
    }

    @Override
    public String toString() {
        return "CommonItem{" +
                "date='" + date + '\'' +
                ", content='" + content + '\'' +
                ", id=" + id +
                ", userid=" + userId +
                ", toUrId=" + toUrId +
                ", userIcon='" + userIcon + '\'' +
                ", toUrIcon='" + toUrIcon + '\'' +
                ", userName='" + userName + '\'' +
                ", toUrName='" + toUrName + '\'' +
                '}';
    }
}
