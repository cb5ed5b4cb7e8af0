/*
 * Logs in through Weibo with two chained requests. It reads the stored Weibo access token when
 * constructed, fetches the Weibo user profile with it, then sends that profile to the app's
 * third-party login endpoint. The caller's callback gets failure or empty results from the first
 * request and is handed directly to the second. The profile fields are instance state written by
 * parseSinaInfo and read by relateLogin, so one instance serves one login at a time.
 */
package cn.lorvitor.helper;

import android.content.Context;

import cn.lorvitor.app.AccessTokenKeeper;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.https.ServiceUtils;

import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.callback.Http2UIStringCallback;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaLoginUtils {

    private Oauth2AccessToken token;
    private Http2UIObjectCallback<User> callback;
    private String tag;

    public SinaLoginUtils(String tag,Context context,
                          Http2UIObjectCallback<User> callback) {
        this.tag = tag;
        token = AccessTokenKeeper.readAccessToken(context);
        this.callback = callback;

    }

    public void async() {
        // 得到用户信息
        StringBuilder urlBuilder = new StringBuilder("https://api.weibo.com/2/users/show.json");
        // The uid and token come from the token read in the constructor and are appended to the
        // query string as they are.
        urlBuilder.append("?uid=").append(token.getUid())
                .append("&access_token=").append(token.getToken());

        // 第一步 得到用户信息
        HttpClient.getInstance().get(tag, urlBuilder.toString(),
                new Http2UIStringCallback() {

                    @Override
                    public void onFailure(int errorCode, String errorInfo) {
                        if (callback != null)
                            callback.onFailure(errorCode, errorInfo);
                    }

                    @Override
                    public void onEmpty() {
                        if (callback != null)
                            callback.onEmpty();
                    }

                    @Override
                    public void onSuccess(String s) {

                        try {

                            // Parsing must finish before relateLogin, which reads the fields it
                            // sets. A missing key throws JSONException, so the login request is
                            // never sent and the caller gets onEmpty.
                            parseSinaInfo(s);
                            // 第二步 关联到 账户信息
                            relateLogin();
                        } catch (JSONException e) {
                            Utils.log(tag, e + "");
                            // 解析不到用户信息，同空结果
                            if (callback != null)
                                callback.onEmpty();
                        }
                    }
                });
    }

    private String id, desc, icon, name, gender;

    /**
     * 第二步 关联到 账户信息
     */
    private void relateLogin() {
        HttpParams params = ServiceUtils.loginThirdPlatform(id, desc, icon, name, gender, 0);
        // The caller's own callback receives the login response, so the User it gets comes from
        // the app's server, not from the Weibo data.
        HttpClient.getInstance().post(tag,params,callback);
    }

    /**
     * 开始解析新浪的信息
     *
     * @param result 新浪用户信息 JSON
     */
    private void parseSinaInfo(String result) throws JSONException {
        JSONObject obj = new JSONObject(result);
        // The id is read with get and toString, so a numeric id in the JSON becomes a string
        // without a type check.
        id = obj.get("id").toString();
        name = obj.getString("name");
        desc = obj.getString("description");
        icon = obj.getString("avatar_large");
        gender = obj.getString("gender");
    }
}
