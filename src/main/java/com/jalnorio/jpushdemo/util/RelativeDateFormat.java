/*
 * Turns the time since a date into one coarse unit, truncating toward zero.
 */
package com.jalnorio.jpushdemo.util;

import java.util.Date;

/**
 * 相对时间，如 "3分钟前"。
 */
public class RelativeDateFormat {
	private static final long ONE_MINUTE = 60000L;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;
	/**
	 * Months are fixed 30-day spans, so 45 days gives 45/30 = 1, shown as 1个月前.
	 */
	private static final long ONE_MONTH = 30 * ONE_DAY;
	private static final long ONE_YEAR = 365 * ONE_DAY;

	public static String format(Date date) {
		long delta = new Date().getTime() - date.getTime();
		if (delta < ONE_MINUTE) {
			// A date in the future makes delta negative, and Math.max turns that into 1 second.
			return Math.max(delta / 1000, 1) + "秒前";
		}
		if (delta < ONE_HOUR) {
			return delta / ONE_MINUTE + "分钟前";
		}
		if (delta < ONE_DAY) {
			return delta / ONE_HOUR + "小时前";
		}
		if (delta < ONE_MONTH) {
			return delta / ONE_DAY + "天前";
		}
		if (delta < ONE_YEAR) {
			return delta / ONE_MONTH + "个月前";
		}
		return delta / ONE_YEAR + "年前";
	}
}
