/*
 * Stores four string settings in the "settings" preferences and a per-user recommendation flag in
 * the "app" preferences. The public read and write map a type number from 1 to 4 onto one key
 * each; any other type reads "" and writes nothing.
 */
package cn.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {
	private static final String NAME = "settings";
	private static final String S1 = "settings1";
	private static final String S2 = "settings2";
	private static final String S3 = "settings3";

	private static final String S4 = "settings4";

	public static String readSettings(Context context, int type) {
		String sets = "";
		switch (type) {
		case 1:
			sets = readSettings(context, S1);
			break;
		case 2:
			sets = readSettings(context, S2);
			break;
		case 3:
			sets = readSettings(context, S3);
			break;
		case 4:
			sets = readSettings(context, S4);
			break;
		default:
			break;
		}
		return sets;
	}

	private static String readSettings(Context context, String setting) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_APPEND);
		// A key never written reads as "".
		return sp.getString(setting, "");
	}

	public static void writeSettings(Context context, String settins, int type) {
		switch (type) {
		case 1:
			writeSettings(context, S1, settins);
			break;
		case 2:
			writeSettings(context, S2, settins);
			break;
		case 3:
			writeSettings(context, S3, settins);
			break;
		case 4:
			writeSettings(context, S4, settins);
			break;
		default:
			break;
		}
	}

	private static void writeSettings(Context context, String setting,
			String settins) {
		SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// commit returns only after the value is saved.
		ed.putString(setting, settins).commit();
	}

	/**
	 * 读取 是否是第一次开启手机推荐
	 * 
	 * @param context
	 * @return
	 */
	public static int getRecommendFlags(Context context) {
		SharedPreferences sp = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		User ur = User.getUser();
		// The key includes the current user id, e.g. user 15 reads "recommend15", so each account
		// keeps its own flag; 0 is returned when it is unset.
		return sp.getInt("recommend" + ur.userid, 0);
	}

	/**
	 * 保存第一次开启手机推荐
	 * 
	 * @param context
	 */
	public static void saveRecommendFlags(Context context, int flags) {
		SharedPreferences sp = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		User ur = User.getUser();
		// The value stored is 1, under the same per-user key that getRecommendFlags reads.
		sp.edit().putInt("recommend" + ur.userid, 1).commit();
	}
}
