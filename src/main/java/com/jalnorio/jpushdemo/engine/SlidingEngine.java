/*
 * Converts JSON into a SlidInfos object with fastjson; if parsing or logging the result throws,
 * the exception is printed and logged and null is returned.
 */
package com.jalnorio.jpushdemo.engine;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnorio.jpushdemo.domain.SlidInfos;

public class SlidingEngine {
	private static final String TAG = "SlidingEngine";

	public static SlidInfos getSlidingInfo(String argjson, Context context) {

		SlidInfos infos = null;
		try {
			infos = JSON.parseObject(argjson, SlidInfos.class);
			Log.i(TAG, infos.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString());
			infos = null;
		}

		return infos;

	}
}
