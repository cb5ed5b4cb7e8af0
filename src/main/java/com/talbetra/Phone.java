/*
 * Device, network and app package lookups. Screen width, height and density are read once and
 * cached in statics, with 0 meaning not yet read.
 */
package com.talbetra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Phone {
    public static final String NET_MOBILE = "MOBILE";
    public static final String NET_WIFI = "WIFI";
    public static final String NET_NONE = "NONE";

    private static int SCREEN_WIDTH = 0;
    private static int SCREEN_HEIGHT = 0;
    private static float SCREEN_DENSITY = 0f;

    public static String getIMEI(Context context) {
        TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = mTm.getDeviceId();
        // A null device id is returned as an empty string.
        return id == null ? "" : id;
    }

    public static String getPhoneType() {
        return android.os.Build.MODEL;
    }

    @SuppressLint("DefaultLocale")
    public static String getNetType(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null) {
            // The type name is upper-cased, so Wi-Fi and mobile networks compare equal to NET_WIFI
            // and NET_MOBILE. With no active network, NET_NONE is returned.
            return info.getTypeName().toUpperCase();
        }
        return NET_NONE;
    }

    /**
     * 获取应用版本名称  用于版本比较的是 versionCode  要是有其他需要 记得在 AndroidManifest 中设置
     */
    public static String getAppVersionName(Context con) {
        PackageManager manager = con.getPackageManager();
        // "1.0" is returned only when the package lookup fails.
        String version = "1.0";
        try {
            PackageInfo info = manager.getPackageInfo(con.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /*
     * 获取程序的版本号
     */
    public static int getAppVersionCode(Context con) {
        PackageManager manager = con.getPackageManager();
        // 1 is returned only when the package lookup fails.
        int version = 1;
        try {
            PackageInfo info = manager.getPackageInfo(con.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /*
     * 获取设备的的API Level
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getWidth(Context ct) {
        // After the first nonzero read the value is never re-read, so later display changes, such
        // as rotation, are not picked up.
        if (SCREEN_WIDTH == 0) {
            SCREEN_WIDTH = ct.getResources().getDisplayMetrics().widthPixels;
        }
        return SCREEN_WIDTH;
    }

    public static int getHeight(Context ct) {
        if (SCREEN_HEIGHT == 0) {
            SCREEN_HEIGHT = ct.getResources().getDisplayMetrics().heightPixels;
        }
        return SCREEN_HEIGHT;
    }

    public static float getDensity(Context ct) {
        if (SCREEN_DENSITY == 0) {
            SCREEN_DENSITY = ct.getResources().getDisplayMetrics().density;
        }
        return SCREEN_DENSITY;
    }
}
