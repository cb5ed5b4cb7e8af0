package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * Stand-in for the WeChat SDK class WXAPIFactory. The IWXAPI it makes acts as the WeChat app
 * would: every request is answered (errCode 0; a sign-in with a fresh code) by starting the
 * app's &lt;package&gt;.wxapi.WXEntryActivity with the answer, which handleIntent decodes.
 * A run plays the user in WeChat through errCode (e.g. -2: cancelled) and reads lastReq.
 */
public class WXAPIFactory {

    /** The errCode of the next answers; 0 = the user agreed. */
    public static int errCode = 0;
    /** The last request WeChat was handed (what it would show or send). */
    public static BaseReq lastReq;

    private static final String ERR_CODE = "_wxapi_errcode", TRANSACTION = "_wxapi_transaction",
            CODE = "_wxapi_auth_code", STATE = "_wxapi_auth_state";

    /**
     * appId and checkSignature are ignored here, while the real factory keeps them for app
     * registration and the signature check.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true, even when WeChat is not installed; the real registerApp reports
                // failure in that case.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                final Intent answer = new Intent()
                        .setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(ERR_CODE, errCode)
                        .putExtra(TRANSACTION, req.transaction);
                lastReq = req;
                if (req instanceof SendAuth.Req && errCode == 0) {
                    answer.putExtra(CODE, UUID.randomUUID().toString().replace("-", ""))
                            .putExtra(STATE, ((SendAuth.Req) req).state);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.startActivity(answer);
                    }
                });
                // Always true, because the answer comes from this stub, whereas the real sendReq
                // returns false when WeChat cannot be reached.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.hasExtra(CODE)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else {
                    resp = new SendMessageToWX.Resp();
                }
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
