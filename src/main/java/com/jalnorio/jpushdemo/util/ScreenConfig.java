/*
 * Wraps one private SharedPreferences file named at construction and stores integer values in it.
 * read returns the stored value, or 0 when the key is absent, and keeps it in value_int. write
 * commits the value synchronously.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ScreenConfig {
	private String file_name;
	private int value_int;
	private SharedPreferences preference;
	private int defultint = 0;

	public ScreenConfig(Context context, String file_name) {

		this.file_name = file_name;
		value_int = 0;
		preference = context.getSharedPreferences(this.file_name,
				Context.MODE_PRIVATE);
	}

	public int read(String key_word) {

		this.value_int = preference.getInt(key_word, defultint);
		return value_int;
	}

	public void write(String key_word, int value) {

		SharedPreferences.Editor edit = preference.edit();
		edit.putInt(key_word, value);
		edit.commit();

	}
}
