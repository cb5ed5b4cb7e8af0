package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK class PushManager. No push service runs here: these calls do
 * nothing. A push reaches the app as the broadcast its GtReceiver is registered for, which a run
 * sends itself, as the push service would.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }

    public boolean bindAlias(Context context, String alias) {
        return true;
    }

    public boolean unBindAlias(Context context, String alias) {
        return true;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return true;
    }
}
