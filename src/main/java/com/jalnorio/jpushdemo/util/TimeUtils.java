/*
 * Each colon-separated part multiplies the running total by 60 before adding; "00:01:02,500" gives
 * 62.5 s, so 62500.
 */
package com.jalnorio.jpushdemo.util;

public class TimeUtils {

	/** "hh:mm:ss.SSS"、"mm:ss" 或秒数转为毫秒 */
	public static long getMillisecond(String time) {
		double seconds = 0;
		for (String part : time.trim().split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part.replace(',', '.'));
		}
		return (long) (seconds * 1000);
	}
}
