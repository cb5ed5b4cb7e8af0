/*
 * Every public entry resolves the activity's content frame and hands it to the package-level show
 * and dismiss, which FragmentV4Tool also calls with a fragment's frame. show removes any previous
 * overlay, tags the new view with OVERLAY, pushes it below a leading Toolbar and appends it as the
 * last child so it draws on top. dismiss finds the overlay again by that tag, and a null activity
 * or host makes every call do nothing.
 */
package com.talbetra.easyloading;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Overlays over an activity's content (android.R.id.content): a loading view, an empty view or
 * any view. One overlay at a time; showing another replaces it, dismiss removes it. A toolbar at
 * the top of the content stays uncovered, so its buttons and fields keep working.
 */
public class ActivityTool {

    /**
     * Marks the overlay among the host's children.
     */
    static final Object OVERLAY = new Object();

    /**
     * Shows the layout over the content; touches do not reach the views below.
     */
    public static View showLoading(Activity activity, int layoutRes) {
        View v = show(host(activity), layoutRes);
        // A clickable overlay consumes the touches that land on it, which is what keeps them from
        // the views underneath.
        if (v != null)
            v.setClickable(true);
        return v;
    }

    /**
     * Shows the layout (e.g. a TextView) over the content and returns its root, so the caller
     * can fill it. The views below still get the touches the empty view does not take.
     */
    public static View showEmpty(Activity activity, int layoutRes) {
        return show(host(activity), layoutRes);
    }

    /**
     * Shows view over the content with the given size (-1 = match_parent, -2 = wrap_content)
     * and gravity.
     */
    public static void showView(Activity activity, View view, int width, int height, int gravity) {
        view.setClickable(true);
        show(host(activity), view, new FrameLayout.LayoutParams(width, height, gravity));
    }

    /**
     * Removes the overlay; false when none was shown.
     */
    public static boolean dismiss(Activity activity) {
        return dismiss(host(activity));
    }

    private static ViewGroup host(Activity activity) {
        return activity == null ? null
                : (ViewGroup) activity.findViewById(android.R.id.content);
    }

    static View show(ViewGroup host, int layoutRes) {
        if (host == null)
            return null;
        // Inflating with the host as parent but not attaching gives the view FrameLayout params
        // read from the layout's root, which show then adjusts.
        View v = LayoutInflater.from(host.getContext()).inflate(layoutRes, host, false);
        show(host, v, v.getLayoutParams());
        return v;
    }

    static void show(ViewGroup host, View view, ViewGroup.LayoutParams lps) {
        if (host == null)
            return;
        // Removing first keeps one overlay at a time: two showLoading calls leave only the second
        // view.
        dismiss(host);
        if (lps instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) lps).topMargin += toolbarHeight(host);
        view.setTag(OVERLAY);
        host.addView(view, lps);
    }

    /**
     * Height of a Toolbar that is the top-most view of host (first child of first child ...);
     * before the first layout, the height its layout asks for. 0 if there is none.
     */
    private static int toolbarHeight(ViewGroup host) {
        View v = host;
        // The walk follows only first children, so a toolbar that is not at the head of every
        // level is not found and counts as 0.
        while (!(v instanceof Toolbar) && v instanceof ViewGroup
                && ((ViewGroup) v).getChildCount() > 0)
            v = ((ViewGroup) v).getChildAt(0);
        if (!(v instanceof Toolbar) || v.getVisibility() != View.VISIBLE)
            return 0;
        return v.getHeight() > 0 ? v.getHeight() : Math.max(0, v.getLayoutParams().height);
    }

    static boolean dismiss(ViewGroup host) {
        if (host == null)
            return false;
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            // The tag is compared by identity with the shared marker, and scanning from the end
            // finds the most recently added overlay first.
            if (host.getChildAt(i).getTag() == OVERLAY) {
                host.removeViewAt(i);
                return true;
            }
        }
        return false;
    }
}
