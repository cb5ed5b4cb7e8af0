/*
 * One feed message, either shared or original, carrying a VideoItem or a PicText that Gson builds
 * from "videoVO" or "teletextVO". Most accessors hide which payload is present by checking video
 * first and falling back to pictext. When neither exists, they return "", 0 or null. Two people
 * are involved: the poster from the message's own user fields (getUser) and the payload's author
 * (getSubUser). parse(String) reads "messageList" and returns null on an empty array or a JSON
 * error.
 */
package cn.lorvitor.entity;

import android.text.TextUtils;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;

import com.talbetra.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字图像消息结构
 */
public class FeedListItem {
    public int id;

    public int user_id;

    public int display;

    //消息生成时间
    public String addTime;

    public String title;

    //分享或原创
    public String state;

    public String user_name;

    public String user_pic;

    public VideoItem video;

    public PicText pictext;

    public String getTime() {
        // A non-empty addTime wins with "T" turned into a space; otherwise the payload's own time
        // is used, then "".
        if (!TextUtils.isEmpty(addTime))
            return addTime.replace("T", " ");
        else if (video != null) {
            return video.getAddTime();
        } else if (pictext != null) {
            return pictext.getCreatedate();
        }
        return "";
    }

    public String getTitle() {
        // Only the literal text "null" triggers the fallback to the payload's title; a real null
        // title is returned as null.
        return title != null && "null".equals(title) ? (isVideo() ? video.getTitle() : pictext.getTitle()) : title;
    }

    public boolean hasUser() {
        // Needs a non-zero id and a user_name other than ""; a null user_name still passes.
        return user_id != 0 && !"".equals(user_name);
    }

    public DbUser getUser() {
        DbUser user;
        if (hasUser()) {
            user = new DbUser();
            user.userid = user_id;
            user.setUsername(user_name);
            user.headPic = user_pic;
        } else {
            user = null;
        }
        return user;
    }

    public DbUser getSubUser() {
        DbUser user;
        // The video is tried first; if it exists but has no usable author, pictext is still
        // checked.
        if (video != null && video.getUser_id() != 0 && !"".equals(video.getUser_name())) {
            user = new DbUser();
            user.userid = video.getUser_id();
            user.setUsername(video.getUser_name());
            user.headPic = video.getUser_pic();
        } else if (pictext != null && pictext.getUser_id() != 0 && !"".equals(pictext.getUser_name())) {
            user = new DbUser();
            user.userid = pictext.getUser_id();
            user.setUsername(pictext.getUser_name());
            user.headPic = pictext.getUser_pic();
        } else {
            user = null;
        }
        return user;
    }

    public boolean isCollected() {
        boolean collected;
        // When a video is present its flag decides, even if pictext also exists.
        if (video != null)
            collected = (video.isCollected == 1);
        else
            collected = (pictext != null) && pictext.isCollected();
        return collected;
    }

    public void setCollected(boolean collected) {
        if (video != null) {
            video.isCollected = (char) (collected ? 1 : 0);
        }
        // Unlike the getters, this updates both payloads when both are present.
        if (pictext != null) {
            pictext.setCollected(collected);
        }
    }

    public int getElementId() {
        return video != null ? video.getId() : (pictext != null ? pictext.getId() : 0);
    }

    public static final int type_share = 0;

    public static final int type_original = 1;

    public String getUserName() {
        return user_name == null ? "" : user_name;
    }

    public String getUserName2() {
        return video != null ? video.getUser_name() : (pictext != null ? pictext.getUser_name() : "");
    }

    public String getPicUrl() {
        // The picture is the video's thumbnail, or else the first pictext photo; a pictext without
        // photos gives "".
        return video != null ? video.getThumburl() : (pictext != null && pictext.getPhotos().size() > 0 ? pictext.getPhotos().get(0) : "");
    }

    public String getIcon() {
        return user_pic == null ? "" : user_pic;
    }

    public String getIcon2() {
        // Concatenation turns a null picture into the text "null".
        return video != null ? "" + video.getUser_pic() : (pictext != null ? "" + pictext.getUser_pic() : "");
    }

    public int getType() {
        // Any state other than "share", including null, counts as original.
        return "share".equals(state) ? type_share : type_original;
    }

    public boolean isVideo() {
        return video != null;
    }

    public static FeedListItem parse(JSONObject obj) throws JSONException {
        FeedListItem item = new FeedListItem();
        // getInt and getString throw JSONException for a missing required key; user_name and
        // user_pic fall back to "".
        item.id = obj.getInt("id");

        item.display = obj.getInt("display");

        item.addTime = obj.getString("addTime");
        item.title = obj.getString("title");
        item.state = obj.getString("state");
        item.user_id = obj.getInt("user_id");
        item.user_name = JSONUtils.json(obj, "user_name", "");
        item.user_pic = JSONUtils.json(obj, "user_pic", "");

        // Both payloads are set when both keys are present, and the accessors then prefer the
        // video.
        if (!obj.isNull("videoVO")) {
            item.video = DBApplication.getInstance().gson().fromJson(obj.getJSONObject("videoVO").toString(), VideoItem.class);
        }
        if (!obj.isNull("teletextVO")) {
            item.pictext = DBApplication.getInstance().gson().fromJson(obj.getJSONObject("teletextVO").toString(), PicText.class);
        }
        return item;
    }

    public static List<FeedListItem> parse(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray arr = obj.getJSONArray("messageList");
            if (arr != null && arr.length() > 0) {
                List<FeedListItem> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject messageObj = arr.getJSONObject(i);
                    FeedListItem item = parse(messageObj);
                    list.add(item);
                }
                return list;
            }
        } catch (JSONException e) {
            // The error is logged and null is returned, dropping items already parsed.
            Utils.log("FeedListItem", "parse:" + e);
        }
        return null;
    }
}
