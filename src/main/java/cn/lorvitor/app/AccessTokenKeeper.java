/*
 * Saves and restores an OAuth2 token in a private SharedPreferences file of its own.
 * readAccessToken returns only an empty token until writeAccessToken has stored one after a login.
 */
package cn.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token (uid, token, expiry time in ms) in its own prefs file.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null)
            return;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a read right after this call sees the new values.
        pref.edit().putString(KEY_UID, token.getUid())
                .putString(KEY_ACCESS_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES_IN, token.getExpiresTime()).commit();
    }

    /**
     * The stored token; empty (no uid, no token) when none was written.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        // Created first so that a null context still yields an empty token instead of null.
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (context == null)
            return token;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        // The expiry defaults to 0 ms, a moment long past, when nothing was stored.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }
}
