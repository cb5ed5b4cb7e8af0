/*
 * Runs ActivityTool's overlay logic on a fragment's root view, which must be a ViewGroup; while
 * getView is null, before the view is created or after it is destroyed, every call does nothing
 * and returns null or false.
 */
package com.talbetra.easyloading;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * The overlays of ActivityTool over a fragment's view (the frame LoadingSupportFragment builds).
 */
public class FragmentV4Tool {

    public static View showLoading(Fragment fragment, int layoutRes) {
        View v = ActivityTool.show(host(fragment), layoutRes);
        // As in ActivityTool.showLoading, being clickable makes the loading view swallow the taps
        // meant for the content.
        if (v != null)
            v.setClickable(true);
        return v;
    }

    /**
     * Returns the root of the shown layout (panel_emptyview: a TextView).
     */
    public static View showEmpty(Fragment fragment, int layoutRes) {
        return ActivityTool.show(host(fragment), layoutRes);
    }

    public static boolean dismiss(Fragment fragment) {
        return ActivityTool.dismiss(host(fragment));
    }

    private static ViewGroup host(Fragment fragment) {
        View v = fragment == null ? null : fragment.getView();
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }
}
