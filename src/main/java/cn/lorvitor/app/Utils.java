/*
 * Holds global state shared across the screens: the debug switch, screen size, download folder and
 * whether the main screen exists. It also holds small helpers for parsing, dp conversion, the soft
 * keyboard, login checks, comment checks and rounded backgrounds. Other classes read the static
 * fields, so those fields mean little until the writes noted on each have happened.
 */
package cn.lorvitor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.lorvitor.R;
import cn.lorvitor.wxapi.WXEntryActivity;

/**
 * App-wide constants and small helpers.
 */
public class Utils {

    /**
     * Development switch: turns on LeakCanary (DBApplication) and StrictMode (MainActivity).
     */
    public static boolean DEBUG = false;

    /**
     * true while MainActivity exists (set in its onCreate, cleared in its onDestroy).
     */
    public static boolean isCreated = false;

    /**
     * Screen metrics; MainActivity and LoadingActivity overwrite them from their resources, the
     * system values are only the start values.
     */
    public static int DIVER = 0;
    /**
     * Read once, when the class loads, from the system display metrics.
     */
    public static int SWIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SHEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    public static float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Folder for downloads, ends with "/" (set by MainActivity.initFileDir).
     */
    public static String SAVE_DIR = "";

    public static void log(String tag, String msg) {
        // "" + turns a null tag or message into the text "null", so a null never reaches Log.d.
        Log.d("" + tag, "" + msg);
    }

    /**
     * The number in str, or def when str is null or not an integer (e.g. "true").
     */
    public static int string2Int(String str, int def) {
        try {
            // trim lets " 12 " parse as 12. A null str throws NullPointerException inside the try,
            // so it also returns def.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static int dip2px(float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 1 dp at density 1.5 gives (int)
        // 2.0 = 2, and at density 2.75 gives (int) 3.25 = 3.
        return (int) (dip * DENSITY + 0.5f);
    }

    public static void hideInputPanel(Activity activity) {
        if (activity == null)
            return;
        View v = activity.getCurrentFocus();
        if (v == null)
            v = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * true when ur is a logged-in user (userid > 0). Otherwise the login screen is opened and
     * false is returned, so the caller does nothing.
     */
    public static boolean checkUser(User ur, Activity activity) {
        if (ur != null && ur.userid > 0)
            return true;
        // A null activity only gets false back; nothing is opened.
        if (activity != null)
            activity.startActivity(new Intent(activity, WXEntryActivity.class));
        return false;
    }

    /**
     * Checks a comment or reply before sending. When replying (urId != -1) the "@name" typed into
     * the text does not count as content. Returns 0 when the text can be sent, otherwise the id of
     * the string to show.
     */
    public static int checkAtUr(int urId, String urName, String text) {
        if (text == null)
            return R.string.please_input_comment;
        if (urId != -1 && !TextUtils.isEmpty(urName))
            text = text.replace(urName, "");
        return text.trim().length() == 0 ? R.string.please_input_comment : 0;
    }

    /**
     * A filled rounded rectangle; radius in px.
     */
    public static Drawable getGradientDrawable(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * A filled rounded rectangle with a 1 dp border of strokeColor; radius in px.
     */
    public static Drawable getGradientDrawable(int color, int strokeColor, int radius) {
        GradientDrawable gd = (GradientDrawable) getGradientDrawable(color, radius);
        // Math.max keeps the border at least 1 px in case dip2px(1) rounds to 0 on a very low
        // density.
        gd.setStroke(Math.max(1, dip2px(1)), strokeColor);
        return gd;
    }
}
