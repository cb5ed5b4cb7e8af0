/*
 * Keeps a per-user history of daily sign-ins, in memory and in the "app" SharedPreferences, stored
 * as a JSON array of AidouDate under "signdata" plus the user id. Every public method first calls
 * initSignList, which reloads the static list whenever the logged-in user differs from the one it
 * was loaded for. saveASign appends at most one entry per calendar day, and hasSigned checks the
 * last entry against today. getSignDays counts the run of consecutive days ending today or
 * yesterday and trims older entries from storage.
 */
package cn.lorvitor.helper;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SignUtils {

    /**
     * Oldest first, appended only by saveASign; comparisons rely on each entry's stamp restored
     * from JSON.
     */
    private static List<AidouDate> listSignDate;

    // 签到记录所属的用户
    private static int listUserId;

    public static void saveASign() {
        initSignList();

        AidouDate now = AidouDate.getDate();

        int size = listSignDate.size();

        if (size > 0) {

            AidouDate last = listSignDate.get(size - 1);
            int diff = AidouDate.minus(now, last);
            // minus returns 0 only for the same calendar day, so a second sign-in that day adds
            // and writes nothing.
            if(diff == 0) {
                // 今天已签到
                return;
            }
        }
        listSignDate.add(AidouDate.getDate());
        SharedPreferences prefer = DBApplication.getInstance().getSharedPreferences("app",
                Context.MODE_PRIVATE);
        prefer.edit()
                .putString("signdata" + User.getUser().userid, DBApplication.getInstance().gson().toJson(listSignDate))
                .commit();
    }

    private static void initSignList() {
        if (listSignDate == null || listUserId != User.getUser().userid) {
            listSignDate = new ArrayList<AidouDate>();
            listUserId = User.getUser().userid;
            SharedPreferences prefer = DBApplication.getInstance().getSharedPreferences("app",
                    Context.MODE_PRIVATE);

            // The "{}" default is a JSON object, not an array, so the JSONArray constructor throws
            // and the catch leaves the list empty.
            String json = prefer.getString("signdata" + User.getUser().userid, "{}");

            try {
                JSONArray arr = new JSONArray(json);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        AidouDate ad = DBApplication.getInstance().gson().fromJson(arr.get(i).toString(), AidouDate.class);
                        listSignDate.add(ad);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    public static boolean hasSigned() {

        initSignList();

        boolean flag = false;

        int size = listSignDate.size();

        if (size == 0) {// 说明从未有签到记录
            flag = false;

        } else {
            // 判断最后一个是否是今天
            AidouDate now = AidouDate.getDate();
            int diff = AidouDate.minus(now, listSignDate.get(size - 1));
            if (diff == 0) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 连续签到天数
     */
    public static int getSignDays() {

        initSignList();

        int days = 0;

        int size = listSignDate.size();

        if (size == 0) {// 说明从未有签到记录
            return 0;

        } else {
            // 判断最后一个是否是今天或昨天
            AidouDate now = AidouDate.getDate();
            int diff = AidouDate.minus(now, listSignDate.get(size - 1));
            // A last entry from yesterday keeps the streak alive until today's sign-in; anything
            // older returns 0 and leaves the list untouched.
            if (diff == 0 || diff == 1) {
                // 即是连续的
                days = 1;
                int i = size - 1;
                // Walks backwards while each pair is exactly one day apart. Example: with entries
                // d1, d3, d4, d5 and today d5, the pairs d5-d4 and d4-d3 count, and d3-d1 gives 2
                // and stops at i = 1, so the streak is 3.
                for (; i > 0; i--) {
                    AidouDate ad = listSignDate.get(i);
                    AidouDate ad1 = listSignDate.get(i - 1);
                    int diff1 = AidouDate.minus(ad, ad1);
                    if (diff1 == 1) {
                        days++;
                    } else {
                        break;
                    }
                }

                // 如果不是 到了0 的位置
                if (i > 0) {
                    // 清理多余的
                    for (int x = 0; x < i; x++) {
                        listSignDate.remove(0);
                    }

                    SharedPreferences prefer = DBApplication.getInstance().getSharedPreferences("app",
                            Context.MODE_PRIVATE);
                    prefer.edit()
                            .putString("signdata" + User.getUser().userid,
                                    DBApplication.getInstance().gson().toJson(listSignDate)).commit();
                }
                return days;

            }
        }
        return 0;
    }

    /**
     * 根据连续签到天数得到得分
     */
    public static int getScore(int days) {
        // Example: a 3-day streak scores 3 * 5 + 10 = 25, and 0 days still scores 10.
        return days * 5 + 10;
    }
}
