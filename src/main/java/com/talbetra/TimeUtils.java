/*
 * Time helpers built on one shared formatter for "yyyy-MM-dd-HH-mm-ss" in local time.
 */
package com.talbetra;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    @SuppressLint("SimpleDateFormat")
    protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /*
    * @param initialTime 目标时间 固定不变
    * @param delayMillis 延时时间 一般大于0
    * @return 延时时间
    * 延时参数  delayMillinis = TimeUtils.getDelayMillis(initialTime,300);
    * 延时eg: new Handler.postDelay(runnable ,delayMillis);
    * */
    public static long getDelayMillis(long initialTime, long delayMillis) {
        long ct = System.currentTimeMillis();
        long delay = (ct - initialTime);
        // Returns how much of delayMillis is still left since initialTime. With initialTime 1000,
        // now 1100 and delayMillis 300, the elapsed time is 100 and 200 is returned. Once 300 or
        // more has elapsed, 0 is returned.
        delay = (delay < delayMillis) ? (delayMillis - delay) : 0;
        return delay;
    }

    public static int[] getDate() {
        // The six fields are year, month (starting at 1), day, 24-hour hour, minute and second, in
        // the order the pattern produces them.
        int i[] = new int[6];
        String tar = sdf.format(new Date());
        String[] ss = tar.split("-");
        for (int j = 0; j < ss.length; j++) {
            try {
                i[j] = Integer.valueOf(ss[j]);
            } catch (NumberFormatException e) {
                break;
            }
        }
        return i;
    }

    public static String getDateString(long date) {
        return sdf.format(new Date(date));
    }

    public static String getDateString() {
        return sdf.format(new Date());
    }

}
