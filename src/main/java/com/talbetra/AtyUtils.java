/*
 * Android UI helpers. Toasts go through one shared Toast, so a new message replaces the one on
 * screen. Screenshots come from a view's drawing cache. Loading overlays are inflated and added
 * full-screen on the UI thread, and the returned view lets the caller remove them. Manifest
 * meta-data and asset text are also read here.
 */
package com.talbetra;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class AtyUtils {

    /**
     * Holds the last toast shown. It is changed only inside runOnUiThread and by release(), which
     * cancels it.
     */
    private static Toast mToast;

    /*用于优化显示Toast的弹出方式*/
    public static void showToast(final Activity activity, final String text) {
        if (activity != null) {
            if (!activity.isFinishing() && !android.text.TextUtils.isEmpty(text)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the previous toast keeps rapid calls from queueing one toast
                        // behind another.
                        if (mToast != null) {
                            mToast.cancel();
                            mToast = null;
                        }
                        mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                        mToast.show();
                    }
                });
            }
        }
    }

    /*用于优化显示Toast的弹出方式*/
    public static void showToast(final Activity activity, int stringId) {
        if (activity != null) {
            // The id is resolved to text first, so an empty resource string shows nothing, the
            // same as an empty String.
            String text = activity.getResources().getString(stringId);
            if (!android.text.TextUtils.isEmpty(text)) {
                showToast(activity, text);
            }
        }
    }

    public static void release() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /*用于截取activity 属于app 的部分的截图*/
    public static Bitmap takeScreenShot(Activity activity) {
        // The top of the visible display frame is taken as the status bar height and cropped off.
        // For a frame top of 60 on a 1920-pixel-high window, the result keeps rows 60 to 1919, a
        // height of 1860.
        View v = activity.getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap b1 = v.getDrawingCache();

        Rect frame = new Rect();

        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        int statusBarH = frame.top;

        int titleBarH = 0;

        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarH + titleBarH, b1.getWidth(), b1.getHeight() - statusBarH
                - titleBarH);

        v.destroyDrawingCache();
        return b;
    }

    public static Bitmap takeViewShot(View v) {
        v.setDrawingCacheEnabled(true);
        // Clearing the pressed state keeps a touch highlight out of the captured bitmap.
        v.setPressed(false);
        v.refreshDrawableState();
        Bitmap bm = v.getDrawingCache();
        // 关闭缓存会回收缓存中的位图, 返回的是它的副本
        bm = bm == null ? null : Bitmap.createBitmap(bm);
        v.setDrawingCacheEnabled(false);
        return bm;
    }

    /**
     * findViewById 
     * @param aty
     * @param id
     * @return
     */
    public static <T extends View> T $(Activity aty, int id) {
        // The cast is unchecked. A wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) aty.findViewById(id);
    }

    /**
     * 显示带提示文字的加载画面
     * 要是图个方便  自定义一个界面  把该界面的方法放到 下面掉用的方法中即可
     */

    public static View showLoadigProgress(Activity activity, int layoutId, int textViewId, String text) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        View view = activity.getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) view.findViewById(textViewId);
        // Concatenating with "" turns a null text into the string "null" instead of passing null
        // to setText.
        tv.setText(text + "");

        if (showLoadigProgress(activity, view)) {
            return view;
        }

        return null;
    }

    public static View showLoadigProgress(Activity activity, int layoutId, int textViewId, int stringId) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        View view = activity.getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) view.findViewById(textViewId);
        tv.setText(stringId);

        if (showLoadigProgress(activity, view)) {
            return view;
        }

        return null;
    }

    /**
     * 显示加载中的画面
     * 要是图个方便  自定义一个加载画面  把该界面的方法放到 下面掉用的方法中即可
     * activity : 要显示加载画面的activity
     * layoutId : 加载画面的布局
     */
    public static View showLoadigProgress(Activity activity, int layoutId) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        View view = activity.getLayoutInflater().inflate(layoutId, null);

        if (showLoadigProgress(activity, view)) {
            return view;
        }

        return null;
    }

    /**
     * 显示加载的布局
     */
    public static boolean showLoadigProgress(final Activity activity, final View view) {
        // The overlay is sized to the full display pixels and centred. It is added on the UI
        // thread, so true is returned once the add is posted, which may be before the view is
        // actually attached.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        final FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.addContentView(view, lps);
            }
        });

        return true;
    }

    /*
     * 获取 AndroidManifest 中 meta-data 的字符串值
     */
    public static String getMetaValue(Context context, String metaKey) {
        // Null is returned for null input, an unknown package, missing meta-data or a missing key.
        if (context == null || metaKey == null) {
            return null;
        }
        String metaValue = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = null;
            if (null != applicationInfo) {
                metaData = applicationInfo.metaData;
            }
            if (null != metaData) {
                metaValue = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return metaValue;
    }

    /**
     * 获取静态assets文件夹中的xml文档
     */
    public static String getAssetsXml(Context con, String xmlName) {
        // Null is returned when the asset cannot be opened. The content is decoded as UTF-8
        // through StreamUtils.
        String xml = null;
        try {
            InputStream ins = con.getAssets().open(xmlName);
            xml = StreamUtils.stream2String(ins);
        } catch (IOException e) {
        }
        return xml;
    }

}
