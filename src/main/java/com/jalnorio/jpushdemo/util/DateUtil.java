/*
 * Parses and formats date strings with SimpleDateFormat, creating a new formatter on each call. A
 * parse failure becomes null, and getTime turns that null into 0.
 */
package com.jalnorio.jpushdemo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss.S";
	public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_NOS = "yyyy-MM-dd HH:mm";
	public static final String FORMAT_EASY = "yyyy-MM-dd";

	/** 解析失败返回 null */
	public static Date parse(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/** 依次尝试 FULL、LONG、NOS、EASY 格式 */
	public static Date parseAll(String date) {
		String[] patterns = { FORMAT_FULL, FORMAT_LONG, FORMAT_NOS, FORMAT_EASY };
		// Longest pattern first: parse reads from the start and ignores trailing text, so trying
		// yyyy-MM-dd first would accept a full timestamp and drop its time.
		for (String p : patterns) {
			Date d = parse(date, p);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getYear(Date date) {
		return format(date, "yyyy");
	}

	/** 两个时间相差不到十分钟 */
	public static boolean isInTenMinute(Date date1, Date date2) {
		// Ten minutes is 600000 ms; a gap of exactly that returns false.
		return Math.abs(date1.getTime() - date2.getTime()) < 10 * 60 * 1000;
	}

	/** 毫秒数，无法解析时为 0 */
	public static long getTime(String date) {
		Date d = parseAll(date);
		return d == null ? 0 : d.getTime();
	}
}
