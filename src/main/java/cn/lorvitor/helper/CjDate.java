/*
 * Turns a Date into a short relative label for display, using helpers that compare it with the
 * current clock through the deprecated Date getters in the default time zone. getTime tries four
 * forms in order: the full date for other years, "昨天" plus the time, a minutes-ago or hours-ago
 * count for today, and otherwise month, day and time. The three formatters are static, so every
 * call shares them.
 */
package cn.lorvitor.helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CjDate {

	private final static SimpleDateFormat formatHourMinute = new SimpleDateFormat("HH:mm");
	private final static SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd");
	private final static SimpleDateFormat formatDayHour = new SimpleDateFormat("MM-dd HH:mm");

	public static class CompareDate {
		public int year;
		public int month;
		public int day;

		public int hour;
		public int minute;
		public int second;
	}

	/**
	 * 得到格式化的时间
	 */
	public static String getTime(Date date) {

		String s;
		if (!isThisYear(date)) {
			// 不是当年的
			s = formatDay.format(date);
		} else if (isYesterday(date)) {
			// 是否是昨天
			s = "昨天" + formatHourMinute.format(date);
		} else if (isToday(date)) {
			// 是否是今天
			CompareDate cd = compareDate(date);
			// compareDate borrows an hour when the minute difference is negative and the hour
			// difference is 1, so 10:05 against 9:55 gives 0 hours and 10 minutes. 0 and 0
			// therefore means the same minute.
			if (cd.hour == 0 && cd.minute == 0) {
				// 0分前
				s = "刚刚";
			} else if (cd.minute > 0 && cd.hour < 1) {
				// 几分前
				s = cd.minute + "分钟前";
			} else if (cd.hour == 0 && cd.minute != 0) {
				// 几分前
				s = Math.abs(cd.minute) + "分钟前";
			} else {
				// 一个小时前
				s = cd.hour + "小时前";
			}
		} else {
			// 是日期格式
			s = formatDayHour.format(date);
		}

		return s;
	}

	@SuppressWarnings("deprecation")
	public static boolean isYesterday(Date date) {
		boolean result = false;
		String todayStr = formatDay.format(new Date());
		try {
			Date yesday = formatDay.parse(todayStr);
			// Parsing today's date string gives today's midnight. Stepping back 500 ms lands in
			// the last second of yesterday, whose year, month and day are then compared.
			long yesdayL = yesday.getTime() - 500L;
			yesday.setTime(yesdayL);
			if (yesday.getYear() == date.getYear() && yesday.getMonth() == date.getMonth() && yesday.getDate() == date.getDate()) {
				result = true;
			}
		} catch (ParseException e) {
		}
		return result;

	}

	@SuppressWarnings("deprecation")
	public static boolean isToday(Date date) {
		Date now = new Date();
		return now.getYear() == date.getYear() && now.getMonth() == date.getMonth() && now.getDate() == date.getDate();
	}

	@SuppressWarnings("deprecation")
	public static boolean isThisYear(Date date) {
		Date now = new Date();
		return now.getYear() == date.getYear();
	}

	public static CompareDate compareDate(Date date) {
		return compareDate(new Date(), date);
	}

	@SuppressWarnings("deprecation")
	public static CompareDate compareDate(Date date1, Date date2) {
		CompareDate cd = new CompareDate();
		cd.year = date1.getYear() - date2.getYear();
		cd.month = date1.getMonth() - date2.getMonth();
		cd.day = date1.getDate() - date2.getDate();
		if (cd.day < 0) {
			if (cd.month == 1) {

			}
		}

		cd.hour = date1.getHours() - date2.getHours();
		if (cd.hour < 0) {
			if (cd.day == 1) {
				cd.hour = 24 + cd.hour;
				cd.day = 0;
			}
		}

		cd.minute = date1.getMinutes() - date2.getMinutes();
		if (cd.minute < 0) {
			if (cd.hour == 1) {
				cd.minute = 60 + cd.minute;
				cd.hour = 0;
			}
		}

		cd.second = date1.getSeconds() - date2.getSeconds();
		return cd;
	}

	/**
	 * 字符串转时间，解析失败时返回当前时间
	 */
	public static Date dateFromString(String date, DateFormat dateFormat) {

		Date date1;
		try {
			date1 = dateFormat.parse(date);
		} catch (ParseException e) {
			date1 = new Date();
		}
		return date1;
	}
}
