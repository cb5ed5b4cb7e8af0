/*
 * Fetches three counters for one user: async() wraps a GET of UrlUtils.userStatistics(userid) in a
 * Runnable handed to DBApplication.submit, parses the JSON reply into a UserStatics, and reports
 * through the callback. The callback always receives a UserStatics object, and the boolean tells
 * whether it was filled.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStaticsAsync {

    /**
     * Plain holder for the parsed counts; every field stays 0 when the request or the parse fails.
     */
    public static class UserStatics {

        public int fansCount;

        public int rssCount;

        public int leaveMsgCount;

    }

    private int userid;

    private HttpAsyncCallback<UserStatics> callback;

    public UserStaticsAsync(int id, HttpAsyncCallback<UserStatics> callback) {
        this.userid = id;
        this.callback = callback;
    }

    public void async() {
        Runnable runa = new Runnable() {
            @Override
            public void run() {
                String url = UrlUtils.userStatistics(userid);
                String data = HttpUtils.httpGetString(url);
                UserStatics statics = new UserStatics();
                boolean error = false;
                // The fields are assigned only after all three getInt calls succeed, so a reply
                // missing any one key leaves every count at 0 rather than a partial mix.
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        int fansCount = obj.getInt("fensi_num");
                        int rssCount = obj.getInt("guanzhu_num");
                        int leaveMsgCount = obj.getInt("liuyan_num");
                        // Both counts drop by one but never below zero: a reply of 5 gives 4, and
                        // a reply of 0 stays 0. leaveMsgCount is passed through unchanged.
                        if (fansCount > 0) {
                            fansCount -= 1;
                        }
                        if (rssCount > 0) {
                            rssCount -= 1;
                        }
                        statics.fansCount = fansCount;
                        statics.rssCount = rssCount;
                        statics.leaveMsgCount = leaveMsgCount;
                    } catch (JSONException e) {
                        error = true;
                    }
                } else {
                    error = true;
                }
                // The callback may be null, in which case the result is discarded.
                if (callback != null) {
                    callback.finish(!error, statics);
                }
            }
        };
        DBApplication.getInstance().submit(runa);
    }

}
