/*
 * Generic fastjson conversion of a JSON string into the given class; if parsing throws, the trace
 * is printed and null returned.
 */
package com.jalnorio.jpushdemo.engine;

import android.util.Log;

import com.alibaba.fastjson.JSON;

public class BaseEngine {
	private static final String TAG = "BaseEngine";

	public static <T> T getObjFromJson(String json, Class<T> t) {

		T t1 = null;
		try {
			t1 = JSON.parseObject(json, t);
			Log.i(TAG, t1.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t1;
	}

}
