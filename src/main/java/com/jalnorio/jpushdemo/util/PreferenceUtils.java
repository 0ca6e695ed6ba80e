/*
 * Reads and writes string values in a named SharedPreferences file. Reads return an empty string
 * when the key is absent, and writes are committed synchronously, with mode 0 meaning private.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	public static String settings = "Settings";
	public static String cache = "path";
	
	
	public static String getPreference(String domain,String key,Context context){
		SharedPreferences prefs = context.getSharedPreferences(domain, 0);
		String prefString = prefs.getString(key, "");
		return prefString;
	}

	public static void putPreference(String domain,String key,String value,Context context){
		SharedPreferences prefs = context.getSharedPreferences(domain, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key,value);
		editor.commit();
	}
	

}
