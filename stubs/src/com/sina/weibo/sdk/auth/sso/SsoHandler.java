package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the Weibo SDK class SsoHandler. It acts as the Weibo app would when the user
 * agrees: authorize answers (posted to the main thread) with a fresh uid and token, valid for
 * 30 days. No activity is started, so authorizeCallBack has nothing to finish. A run plays a
 * user who cancels or a failing sign-in through answer.
 */
public class SsoHandler {

    /** How the next sign-in ends: "complete", "cancel" or "error". */
    public static String answer = "complete";

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE)));
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", String.valueOf(30L * 24 * 3600));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer.equals("cancel")) listener.onCancel();
                else if (answer.equals("error")) listener.onWeiboException(new WeiboException("sign-in failed"));
                else listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
