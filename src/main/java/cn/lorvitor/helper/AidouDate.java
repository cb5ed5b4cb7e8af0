/*
 * Holds a calendar date split into year, 1-based month and day, together with the millisecond
 * timestamp it came from, and counts how many calendar days apart two such dates are. getDate
 * fills the fields by formatting the timestamp in the default time zone, and minus uses the stamps
 * to pick a case and the day fields to count.
 */
package cn.lorvitor.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AidouDate {

    public int year;

    public int month;

    public int day;

    /**
     * Milliseconds since the epoch; minus compares these, so an instance left at 0 measures
     * wrongly against real dates.
     */
    public long stamp = 0;

    private AidouDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static AidouDate getDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String[] arr = sdf.format(new Date(date)).split("-");
        AidouDate ad = new AidouDate(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
        ad.stamp = date;
        return ad;
    }

    public static AidouDate getDate() {
        return getDate(System.currentTimeMillis());
    }

    /**
     * Returns 0 for the same day, a day count for stamps under two days apart, and 2 otherwise.
     * Example: from Jan 31 08:00 to Feb 2 07:00 is 47 hours, 2 - 31 = -29, plus January's 31 days
     * gives 2.
     */
    public static int minus(AidouDate ad1, AidouDate ad2) {
        int back = 2;
        long elapsed = ad1.stamp - ad2.stamp;

        // 不超过1天
        if (elapsed <= 3600 * 24 * 1000) {
            back = ad1.day - ad2.day;
            if (back == 0) {
                // 在同一天则返回0
                back = 0;
            } else {
                // 可能跨越了两个月
                if (Math.abs(back) != 1) {
                    // Across a month end the day difference has the wrong sign (1 - 31 = -30): the order in time decides.
                    if (elapsed >= 0) {
                        back = 1;
                    } else {
                        back = -1;
                    }
                }
            }
        }else if(elapsed < 3600*24*2*1000) {

            // 小于2天，最多只能连续两天
            back = ad1.day - ad2.day;

            if (Math.abs(back) > 2) {
                // 跨月时加上前一个月的天数
                back += new GregorianCalendar(ad2.year, ad2.month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        }
        return back;
    }
}
