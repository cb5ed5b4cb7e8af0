/*
 * Checks the sign-in rules: AidouDate day differences, SignUtils streak, storage and score, and
 * CjDate's relative time texts. SignUtils keeps its loaded sign list in a static field, so each
 * test resets it by reflection and the next call reloads from SharedPreferences. Sign data is
 * written as Gson JSON under a per-user key, relative to the real clock, before the streak is
 * read.
 */
package cn.lorvitor.helper;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The daily sign-in's day arithmetic (AidouDate), streak and score (SignUtils), and the "how long
 * ago" texts of CjDate. The app's own classes read the real clock (Robolectric does not
 * instrument them), so the stored signs are laid out relative to today.
 */
@RunWith(RobolectricTestRunner.class)
public class SignRulesTest {

    private static long at(String time) throws Exception {
        // Parsed in the default time zone, the same one AidouDate.getDate works in.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
    }

    private static int minus(String later, String earlier) throws Exception {
        // The argument order matters: later first gives a positive count of calendar days.
        return AidouDate.minus(AidouDate.getDate(at(later)), AidouDate.getDate(at(earlier)));
    }

    /** SignUtils keeps the sign dates in a static loaded once per process: drop it as a new process would. */
    private static void newProcess() throws Exception {
        // Sets the static field to null by reflection, so the next SignUtils call reloads from
        // prefs; the field name must match exactly.
        Field f = SignUtils.class.getDeclaredField("listSignDate");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void reset() throws Exception {
        newProcess();
    }

    @Test
    public void daysBetweenSignsCarryOverAMonthEnd() throws Exception {
        // Same calendar day gives 0, whatever the hours.
        assertEquals(0, minus("2016-01-31 21:00", "2016-01-31 08:00"));
        assertEquals(1, minus("2016-01-31 21:00", "2016-01-30 09:00"));
        assertEquals(2, minus("2016-02-02 09:00", "2016-01-31 09:00"));
        // Across a month end: within a day and within two days.
        assertEquals(1, minus("2016-02-01 08:00", "2016-01-31 21:00"));
        assertEquals(1, minus("2016-03-01 10:00", "2016-02-29 09:00"));
        // Swapping the order gives −1.
        assertEquals(-1, minus("2016-01-31 21:00", "2016-02-01 08:00"));
        // One to two days apart over a month end: the calendar days between them.
        assertEquals(2, minus("2016-02-02 08:00", "2016-01-31 09:00"));
        assertEquals(2, minus("2016-02-01 08:00", "2016-01-30 21:00"));
    }

    /** Stores signs (days before today, at noon) as SignUtils keeps them, and reloads as a new process. */
    private static void signedDaysAgo(int... days) throws Exception {
        List<AidouDate> list = new ArrayList<AidouDate>();
        for (int d : days) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -d);
            // Noon keeps each stored time well inside its calendar day.
            c.set(Calendar.HOUR_OF_DAY, 12);
            list.add(AidouDate.getDate(c.getTimeInMillis()));
        }
        // The key is "signdata" plus the saved user's id (10001). commit writes synchronously, so
        // the reload that follows sees the data.
        prefs().edit().putString("signdata10001", DBApplication.getInstance().gson().toJson(list)).commit();
        newProcess();
    }

    private static SharedPreferences prefs() {
        return DBApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    @Test
    public void streakAndScoreOfDailySignIn() throws Exception {
        // A user must be saved first, because the prefs key uses the user id.
        User.saveUser(new User(10001, "alice2016", "Alice", "", ""));
        assertFalse(SignUtils.hasSigned());
        assertEquals(0, SignUtils.getSignDays());
        SignUtils.saveASign();
        // A second sign on the same day adds nothing: one entry, streak 1.
        SignUtils.saveASign();
        assertTrue(SignUtils.hasSigned());
        assertEquals(1, SignUtils.getSignDays());
        assertEquals(1, new JSONArray(prefs().getString("signdata10001", "")).length());

        // Yesterday's sign still counts until today's is made.
        signedDaysAgo(2, 1);
        assertFalse(SignUtils.hasSigned());
        assertEquals(2, SignUtils.getSignDays());
        // With two days signed and none today, getScore(2) gives 20; after today's sign,
        // getScore(0) gives 10.
        assertEquals(20, SignUtils.getScore(2));
        SignUtils.saveASign();
        assertEquals(3, SignUtils.getSignDays());
        assertEquals(10, SignUtils.getScore(0));

        // Every day since the last day of the previous month: the streak goes on over the month end.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // For the 5th of a month, days is {5, 4, 3, 2, 1}: from the last day of the previous month
        // through yesterday, a streak of 5.
        int[] days = new int[today];
        for (int i = 0; i < today; i++) days[i] = today - i;
        signedDaysAgo(days);
        assertEquals(today, SignUtils.getSignDays());

        // A missed day ends the streak; the older signs are then dropped from the user's prefs.
        signedDaysAgo(3, 2);
        assertEquals(0, SignUtils.getSignDays());
        SignUtils.saveASign();
        assertEquals(1, SignUtils.getSignDays());
        // After the missed day, only today's sign is left in the stored list.
        assertEquals(1, new JSONArray(prefs().getString("signdata10001", "")).length());
    }

    @Test
    public void timeTexts() throws Exception {
        Date now = new Date();
        // A time equal to now gives the "just now" text.
        assertEquals("刚刚", CjDate.getTime(now));
        // A date in an earlier year is shown as plain yyyy-MM-dd.
        assertEquals("2015-03-04", CjDate.getTime(new Date(at("2015-03-04 10:00"))));
        // Relative to the real clock: skipped where the day (or year) turns between the two times.
        Date halfHour = new Date(now.getTime() - 30 * 60000L);
        if (CjDate.isToday(halfHour)) assertEquals("30分钟前", CjDate.getTime(halfHour));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        c.set(Calendar.MINUTE, 0);
        // 1 h to 1 h 59 min ago (it used to show only the minutes beyond the hour).
        if (CjDate.isToday(c.getTime())) assertEquals("1小时前", CjDate.getTime(c.getTime()));
        Date yesterday = new Date(now.getTime() - 24 * 3600000L);
        if (CjDate.isThisYear(yesterday)) assertEquals("昨天" + new SimpleDateFormat("HH:mm").format(yesterday), CjDate.getTime(yesterday));

        // Half an hour across midnight.
        CjDate.CompareDate cd = CjDate.compareDate(new Date(at("2016-01-02 00:10")), new Date(at("2016-01-01 23:40")));
        // Ten past midnight against twenty to midnight the evening before gives 0 days and 0
        // hours, though the dates differ; only the 30 minutes count.
        assertEquals(0, cd.day);
        assertEquals(0, cd.hour);
        assertEquals(30, cd.minute);
    }
}
