/*
 * Receives push broadcasts and turns each message payload into app actions and a system
 * notification. onReceive acknowledges the message to the push service, decodes the payload bytes
 * and passes the text to parsePayload, which reads the JSON type field, maps it to PushMessageType
 * and reads the sender. Most types skip pushes sent by the current user and post a notification
 * that opens MainActivity with the type name, or FansListActivity for a new fan. A new fan is also
 * stored, and a private message triggers a fetch of that sender's messages. Every notification
 * shares one id, so a newer one replaces the older.
 */
package cn.lorvitor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lorvitor.R;
import cn.lorvitor.activity.FansListActivity;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.PersonalMessageAsync;
import cn.lorvitor.manager.MyFansManager;

import com.igexin.sdk.PushManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送
 *
 */
public class GtReceiver extends BroadcastReceiver {
    final String tag = "GtReceiver";

    /**
     * Each constant pairs the type string used in the payload JSON with a numeric code; the Java
     * name and the wire string can differ, e.g. leaveMsg travels as "lmessage".
     */
    public enum PushMessageType {
        concernUsers("concernUsers", 1),// 有新的粉丝
        leaveMsg("lmessage", 2),// 有新的用户留言
        leaveMsgReply("lmessageComment", 3), // 留言回复
        teletextComment("teletextComment", 4), // 图文评论
        videoComment("videoComment", 5), // 视频评论
        talkcomment("talkcomment", 6), // 沙龙话题评论
        voteComment("voteComment", 7), // 投票评论
        personalMessage("privateMessage",8);

        public static final String TYPE = "type";
        private String name;
        private int type;

        PushMessageType(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        /**
         * Matches the wire string exactly and case-sensitively against each constant's name; for
         * example "privateMessage" gives personalMessage, while null, empty or unknown strings
         * give null.
         */
        public static PushMessageType fromString(String type) {
            PushMessageType type1 = null;
            if (!TextUtils.isEmpty(type)) {
                if (type.equals(concernUsers.getName())) {
                    type1 = concernUsers;
                } else if (type.equals(leaveMsg.getName())) {
                    type1 = leaveMsg;
                } else if (type.equals(leaveMsgReply.getName())) {
                    type1 = leaveMsgReply;
                } else if (type.equals(teletextComment.getName())) {
                    type1 = teletextComment;
                } else if (type.equals(videoComment.getName())) {
                    type1 = videoComment;
                } else if (type.equals(talkcomment.getName())) {
                    type1 = talkcomment;
                } else if (type.equals(voteComment.getName())) {
                    type1 = voteComment;
                }else if(type.equals(personalMessage.getName())){
                    type1 = personalMessage;
                }
            }
            return type1;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // Only one action value is handled; any other action is ignored.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);

                if (payload != null) {
                    // Decoded with the platform default charset, which on Android is UTF-8.
                    String data = new String(payload);
                    parsePayload(context, data);
                }
                break;
            default:
                break;
        }
    }

    private void parsePayload(Context context, String data) {
        Utils.log(tag, "payload=" + data);
        try {
            // Any failure here, such as malformed JSON or a missing field in getPushUser, is
            // caught below and only logged, so that push produces no notification.
            JSONObject obj = new JSONObject(data);
            String type = obj.getString(PushMessageType.TYPE);
            PushMessageType type1 = PushMessageType.fromString(type);
            if (type != null) {
                // getPushUser never returns null; it either builds a user or throws.
                DbUser ur = getPushUser(obj);
                Intent intent;
                switch (type1) {
                    case concernUsers:// 粉丝推送通知
                        // 不接受自己的推送
                        if (ur != null && ur.userid == User.getUser().userid) {
                            break;
                        }
                        // The fan is added to the stored list (this push may have started the
                        // process) and saved before notifying, so the list is current when the
                        // notification is opened.
                        MyFansManager.getInstance().readLocal(context);
                        MyFansManager.getInstance().add(ur);
                        MyFansManager.getInstance().save(context);// 缓存新增的粉丝列表
                        intent = new Intent(context, FansListActivity.class).putExtra("flag", 1);
                        pushNotification(context, "你有一个新的粉丝!",
                                intent);
                        break;

                    case talkcomment:
                    case voteComment:// 沙龙和投票评论通知
                        // 不接受自己的推送
                        if (ur != null && ur.userid == User.getUser().userid) {
                            break;
                        }
                        // This branch and the comment and message branches below differ only in
                        // the notification text; each puts the wire name, such as "talkcomment",
                        // under the "type" extra.
                        intent = new Intent(context, MainActivity.class).putExtra(
                                PushMessageType.TYPE, type1.getName());
                        pushNotification(context, "你有一条新的消息回复!",
                                intent);
                        break;
                    case teletextComment:// 图文评论通知
                    case videoComment:// 视频评论通知
                        // 不接受自己的推送
                        if (ur != null && ur.userid == User.getUser().userid) {
                            break;
                        }
                        intent = new Intent(context, MainActivity.class).putExtra(
                                PushMessageType.TYPE, type1.getName());
                        pushNotification(context, "你有一条新的消息回复!",
                                intent);
                        break;
                    case leaveMsg:// 留言通知
                        // 不接受自己的推送
                        if (ur != null && ur.userid == User.getUser().userid) {
                            break;
                        }
                        intent = new Intent(context, MainActivity.class).putExtra(
                                PushMessageType.TYPE, type1.getName());
                        pushNotification(context, "你有一条新的留言!",
                                intent);
                        break;
                    case leaveMsgReply:// 留言回复通知
                        // 不接受自己的推送
                        if (ur != null && ur.userid == User.getUser().userid) {
                            break;
                        }
                        intent = new Intent(context, MainActivity.class).putExtra(
                                PushMessageType.TYPE, type1.getName());
                        pushNotification(context, "你有一条新的留言回复!",
                                intent);
                        break;
                    case personalMessage: // 私信消息通知
                       // Fetches this sender's messages, then posts a notification only when
                       // Conversation.hasBinder() returns false.
                       getPersonalMessage(ur.userid);
                       if(!Conversation.hasBinder()){
                           intent = new Intent(context, MainActivity.class).putExtra(
                                   PushMessageType.TYPE, type1.getName());
                           pushNotification(context, "您有一条新的私信!",
                                   intent);
                       }
                        break;
                }
            }
        } catch (Exception e) {
            Utils.log(tag, "parsePayload:" + e);
        }
    }

    public static void pushNotification(Context context, String msg,
                                        Intent i) {
        // The ticker is fixed; only the body text varies between callers.
        String ticker = "您有新的消息~";
        showNotification(context, ticker, msg, i);
    }

    public static void showNotification(Context context, String ticker,
                                        String msg, Intent i) {
        NotificationManager _manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent for the same target
        // activity has its extras replaced, so tapping opens with the latest type.
        PendingIntent sender = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // This first Notification only carries the icon and ticker into the builder below; the
        // built notification replaces it, with auto-cancel coming from setAutoCancel.
        Notification _notify = new Notification();
        _notify.icon = R.drawable.relaxtv;
        _notify.tickerText = ticker + "";
        // 点击通知后自动删除
        _notify.flags |= Notification.FLAG_AUTO_CANCEL;
        _notify = new Notification.Builder(context).setSmallIcon(_notify.icon).setTicker(_notify.tickerText)
                .setAutoCancel(true).setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg).setContentIntent(sender).build();
        // The fixed id 12 makes each new notification replace the one still shown, so at most one
        // from this receiver is visible.
        _manager.notify(12, _notify);

    }
    /* 私信消息 */

    private void getPersonalMessage(final int senderId){
        // Asks for the first page for this sender; results are handled in the callback, not here.
        int pageNum =1;
        PersonalMessageAsync async = new PersonalMessageAsync(senderId,pageNum,10,new HttpAsyncCallback<List<PersonalMsg>>(){

            @Override
            public void finish(boolean isOk, List<PersonalMsg> personalMsgs) {
                // Skips failed or empty results; otherwise each message not yet stored by id is
                // saved to the sender's conversation, so a repeated push does not duplicate
                // messages.
                if(isOk && personalMsgs.size()>0){

                    Conversation conver = Conversation.getConversation(senderId);
                    for (PersonalMsg msg : personalMsgs) {
                        if (!PersonalMsg.exist(msg.getId()))
                            conver.savePersonalMsg(msg, true);
                    }
                }
            }
        });
        async.async();
    }

    /**
     * Reads the sender from the payload fields niceName, fromuser_id and headPic; a missing or
     * wrongly typed field throws JSONException, which parsePayload catches.
     */
    private DbUser getPushUser(JSONObject obj) throws JSONException {
        DbUser ur = new DbUser();
        ur.setNickName(obj.getString("niceName"));
        ur.userid = obj.getInt("fromuser_id");
        ur.headPic = obj.getString("headPic");
        return ur;
    }
}
