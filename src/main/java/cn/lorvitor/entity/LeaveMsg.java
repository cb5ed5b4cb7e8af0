/*
 * A guestbook message with its replies, parsed from the server's "lMessageVOs" array. Each message
 * and each reply gets a sender and a receiver as DbUser through DbUser.parse, and the "T" in its
 * time becomes a space. convert turns a message into a LeaveMsgComment with flag 0, while parsed
 * replies keep flag 1. getCount counts the message plus its replies.
 */
package cn.lorvitor.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMsg {
    public int id;
    public String content;
    public String addTime;
    public DbUser from;
    public DbUser user;
    public List<LeaveMsgComment> comments;

    public boolean hasComments() {
        return comments != null && comments.size() > 0;
    }

    public int getCount() {
        // One row for the message plus one per reply: 3 comments give 4, none give 1.
        return hasComments() ? (comments.size() + 1) : 1;
    }

    public LeaveMsgComment convert() {
        // The new object shares the same from and user instances; they are not copied.
        LeaveMsgComment lmc = new LeaveMsgComment(id, content, addTime, from, user);
        lmc.flag = 0;
        return lmc;
    }

    public static List<LeaveMsg> parse(String json) throws JSONException {
        // Stays null when the array is empty; a missing "lMessageVOs" key throws JSONException.
        List<LeaveMsg> messages = null;
        JSONObject obj = new JSONObject(json);
        JSONArray arr = obj.getJSONArray("lMessageVOs");
        if (arr != null && arr.length() != 0) {
            messages = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject msgObj = arr.getJSONObject(i);
                LeaveMsg msg = new LeaveMsg();
                msg.addTime = msgObj.getString("addTime").replace("T", " ");
                msg.content = msgObj.getString("content");
                msg.id = msgObj.getInt("id");
                if (!msgObj.isNull("fromUsersVO")) {
                    msg.from = DbUser.parse(msgObj.getJSONObject("fromUsersVO"));
                }
                if (!msgObj.isNull("usersVO")) {
                    msg.user = DbUser.parse(msgObj.getJSONObject("usersVO"));
                }
                // comments stays null when the array is absent or empty, which hasComments allows
                // for.
                if (!msgObj.isNull("lMessageCommentVOs")) {
                    JSONArray lmArr = msgObj.getJSONArray("lMessageCommentVOs");
                    if (lmArr != null && lmArr.length() > 0) {
                        msg.comments = new ArrayList<>();
                        for (int j = 0; j < lmArr.length(); j++) {
                            JSONObject lmObj = lmArr.getJSONObject(j);
                            LeaveMsgComment lmc = LeaveMsgComment.parse(lmObj);
                            msg.comments.add(lmc);
                        }
                    }
                }
                messages.add(msg);
            }
        }
        return messages;
    }

    public static String getDate() {
        // Formats the device's current time in the default locale and time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(new Date());
    }

    public static class LeaveMsgComment {

        public String addTime;
        public String content;
        public int id;

        /**
         * Parsed replies keep 1; convert sets 0 on the object built from the leading message.
         */
        public int flag = 1;

        public DbUser from;
        public DbUser user;

        public LeaveMsgComment() {

        }

        public LeaveMsgComment(int id, String content, String addTime, DbUser from, DbUser user) {
            this.id = id;
            this.content = content;
            this.addTime = addTime;
            this.from = from;
            this.user = user;
        }

        public static LeaveMsgComment parse(JSONObject obj) throws JSONException {
            LeaveMsgComment lmc = new LeaveMsgComment();
            // getString and getInt throw JSONException when "addTime", "content" or "id" is
            // missing; the two user objects are optional.
            lmc.addTime = obj.getString("addTime").replace("T", " ");
            lmc.content = obj.getString("content");
            lmc.id = obj.getInt("id");
            if (!obj.isNull("fromUsersVO")) {
                lmc.from = DbUser.parse(obj.getJSONObject("fromUsersVO"));
            }
            if (!obj.isNull("usersVO")) {
                lmc.user = DbUser.parse(obj.getJSONObject("usersVO"));
            }
            return lmc;
        }
    }
}
