/*
 * Turns a JSON string into an Arricles object with fastjson, logs it at info level and returns it.
 */
package com.jalnorio.jpushdemo.engine;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnorio.jpushdemo.domain.Arricles;

public class ArticleListEngine {
	private static final String TAG = "ArticleListEngine";

	public static Arricles getArticleList(String data) {
		Arricles item = JSON.parseObject(data, Arricles.class);
		Log.i(TAG, item.toString());
		return item;
	}
}
