/*
 * Turns a JSON string into an ArticleDetail with fastjson and logs the result at info level before
 * returning it.
 */
package com.jalnorio.jpushdemo.engine;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnorio.jpushdemo.domain.ArticleDetail;

public class ArticleDetailEngine {
	private static final String TAG = "ArticleDetailEngine";

	public static ArticleDetail getArticleDetail(String data) {
		ArticleDetail item = JSON.parseObject(data, ArticleDetail.class);
		Log.i(TAG, item.toString());
		return item;
	}
}
