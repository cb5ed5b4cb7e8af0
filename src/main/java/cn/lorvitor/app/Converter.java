/*
 * Formats numbers for display: a video length in seconds as a clock string, and a view count in
 * Chinese units of ten thousand.
 */
package cn.lorvitor.app;

/**
 * 转换操作
 */
public class Converter {

    /**
     * Formats seconds as [HH:]MM:SS, with hours shown only when at least one hour, e.g. 3725 gives
     * 01:02:05 and 65 gives 01:05.
     */
    public static String durationConvert(long duration) {
        StringBuilder videoTime = new StringBuilder();
        // For 3725 s, 3725 / 3600 gives 1 hour.
        int hour = (int) (duration / 3600);
        if (hour > 0) {
            videoTime.append(jugeTen(hour) + ":");
        }
        // The remainder of 125 s gives 2 minutes. Zero minutes still print as 00, so the MM:SS
        // form is kept.
        int minute = (int) ((duration % 3600) / 60);
        if (minute > 0) {
            videoTime.append(jugeTen(minute) + ":");
        } else {
            videoTime.append("00:");
        }
        // (3725 % 3600) % 60 gives 5. Hours of 100 or more print all their digits, because jugeTen
        // pads only values below 10.
        int second = (int) ((duration % 3600) % 60);
        if (second > 0) {
            videoTime.append(jugeTen(second));
        }else {
            videoTime.append("00");
        }
        return videoTime.toString();
    }

    /**
     * Pads to two digits, e.g. 7 gives 07.
     */
    private static String jugeTen(int data) {
        return data > 9 ? ("" + data) : ("0" + data);
    }

    /**
     * Below 10000 the raw count is shown; from 10000 on, count in units of 10000 with one
     * truncated decimal, e.g. 12345 gives 1.2万 and 20500 gives 2万.
     */
    public static String getViewCount(int playcount) {
        String result;
        if (playcount < 10000) {
            result = playcount + "次观看";
        } else {
            int wan = playcount / 10000;
            // Only the thousands digit is kept, so the decimal is cut, not rounded: 19999 gives
            // 1.9. A zero digit drops the decimal entirely.
            int qian = (playcount % 10000) / 1000;
            if (qian != 0) {
                result = wan + "." + qian + "万次观看";
            } else {
                result = wan + "万次观看";
            }
        }
        return result;
    }

}
