/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text null
 * instead of passing null on.
 */
package com.jalnorio.jpushdemo.util;

import android.util.Log;

/**
 * 日志输出，f 用于需要特别标出的记录（加 [F] 前缀）。
 */
public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void f(String tag, String msg) {
		// Logged at info level; the concatenation also prints a null message as the text null.
		Log.i(tag, "[F] " + msg);
	}
}
