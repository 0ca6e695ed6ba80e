/*
 * Version checks around API 19 (Android 4.4) and the matching external storage roots; the two
 * checks are exact opposites.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

public class BuildUtils {

	public static boolean downSDK4_4() {
		return Build.VERSION.SDK_INT < 19;
	}

	public static boolean upSDK4_4() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static String getExternalDIR() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** 4.4 起只有应用自己的目录可写 */
	public static String get4_4ExternalDIR(Context context) {
		// Passing null gives the root of the app's own files directory on external storage.
		return context.getExternalFilesDir(null).getAbsolutePath();
	}
}
