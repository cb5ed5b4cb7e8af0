/*
 * Receives broadcast intents and acts on the action string. The collects action reloads the
 * current user's collected items. The fans action refreshes both the fans and the subscriptions
 * managers. The alias action binds the push alias to the user's real username. Any other action is
 * ignored.
 */
package cn.lorvitor.app.boardcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lorvitor.app.User;
import cn.lorvitor.manager.CollectedManager;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;

import com.igexin.sdk.PushManager;

public class AppBroadCast extends BroadcastReceiver {

    private final static String tag = "AppBroadCast";

    public final static String GET_COLLECTS = "GetCollects";
    public final static String permission = "cn.lorvitor.APP_RECEIVE";

    public AppBroadCast() {
    }

    public final static String GET_FANS = "GetFans";
    public final static String BIND_ALIAS = "BindAlias";
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if(action.equals(GET_COLLECTS)) {

            User ur = User.getUser();
            // Collected items are loaded only for a positive user id.
            if (ur.userid > 0) {
                new CollectedManager().init(ur.userid);
            }
        }else if(action.equals(GET_FANS)){
            MyFansManager.getInstance().async(20, null);

            MyRssManager.getInstance().async(20,null);
        }else if(action.equals(BIND_ALIAS)){
            User ur = User.getUser();
            // The alias is bound for any non-zero user id.
            if(ur.userid != 0){
                PushManager.getInstance().bindAlias(context,ur.getRealUsername());
            }
        }
    }
}
