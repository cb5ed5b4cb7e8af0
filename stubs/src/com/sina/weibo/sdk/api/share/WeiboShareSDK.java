package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Weibo SDK class WeiboShareSDK. The IWeiboShareAPI it makes acts as an
 * installed Weibo app would: a request is answered (errCode 0) by starting the sending activity
 * again (single top, so it gets onNewIntent) with the answer, which handleWeiboResponse decodes.
 * A run reads lastRequest (what Weibo would post).
 */
public class WeiboShareSDK {

    /** The last request Weibo was handed. */
    public static BaseRequest lastRequest;

    private static final String ERR_CODE = "_weibo_resp_errcode", TRANSACTION = "_weibo_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                // Always true here, whether or not a Weibo app is on the device, unlike the Weibo
                // SDK, which checks for the installed Weibo app.
                return true;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendRequest(final Activity activity, BaseRequest request) {
                final Intent answer = new Intent(activity, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(ERR_CODE, 0)
                        .putExtra(TRANSACTION, request.transaction);
                lastRequest = request;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(answer);
                    }
                });
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResponse(resp);
                return true;
            }
        };
    }
}
