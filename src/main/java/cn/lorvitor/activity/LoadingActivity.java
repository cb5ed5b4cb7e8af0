/*
 * Runs as a launch screen: it sets up analytics, the WeChat API, a push alias and the screen-size
 * globals in Utils, then starts either MainActivity or WelcomeActivity. The flag counter lets it
 * close itself once the next screen has been shown and the user comes back to it.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorvitor.R;
import cn.lorvitor.app.PushCache;
import cn.lorvitor.app.Utils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

public class LoadingActivity extends Activity {

    private int flag;

    private IWXAPI mWXAPI;
    private String imeis = "000000000000001;000000000000002;000000000000003;000000000000004;000000000000005";

    public LoadingActivity() {

        flag = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.openActivityDurationTrack(false);
        // Creates the WeChat API handle and registers the app id with it before any other screen
        // uses WeChat.
        mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mWXAPI.registerApp("YOUR_WECHAT_APP_ID");

        // Screen width, height and the divider size are written to static fields in Utils, which
        // other screens read; MainActivity writes the same values again.
        Utils.DIVER = (int) getResources().getDimension(R.dimen.index_diver);
        Utils.SWIDTH = getResources().getDisplayMetrics().widthPixels;
        Utils.SHEIGHT = getResources().getDisplayMetrics().heightPixels;

        MiPushClient.setAlias(this, "dbuser", null);

        flag = 0;
        // MainActivity is opened directly only when a push item is cached and MainActivity already
        // exists; in every other case, including an empty cache, WelcomeActivity opens.
        if (PushCache.exists()) {
            Object vi = PushCache.getPushCache(false);
            if (vi != null && Utils.isCreated) {
                startActivity(new Intent(this, MainActivity.class));
                return;
            }
        }
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("LoadingActivity", "onResume:" + flag);
        // Trace: onCreate starts the next screen, then the first onResume sees flag 0, starts
        // analytics and raises flag to 1. When this activity resumes again, flag is 1 and it
        // finishes.
        if (flag > 0) {
            finish();
        } else {
            MobclickAgent.onPageStart("" + this.getClass().getName());
            MobclickAgent.onResume(this);
            flag++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("" + getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
