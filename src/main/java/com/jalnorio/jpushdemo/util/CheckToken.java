/*
 * check sends one request built from the constructor's values, blocking the caller, and posts
 * nothing unless the reply matches; every failure is only logged.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;

import com.jalnorio.data.GlobalUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 检查登录令牌：服务端回 loginStatus "0" 表示账号已在别处登录，发 10 给 handler。
 * 在调用者的线程上同步执行。
 */
public class CheckToken {
	private static final String TAG = "CheckToken";
	private Context context;
	private Handler handler;
	private String id;
	private String pass;
	private String token;

	public CheckToken(Context context, Handler handler, String id, String pass, String token) {
		this.context = context;
		this.handler = handler;
		this.id = id;
		this.pass = pass;
		this.token = token;
	}

	public void check() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", id));
		params.add(new BasicNameValuePair("passwd", pass));
		params.add(new BasicNameValuePair("loginToken", token));
		try {
			String result = SendData.sendData(GlobalUrl.CHECK_TOKEN_URL, params, context, true);
			// optString returns an empty string for a missing key, so a reply without loginStatus,
			// a null reply or any other value sends nothing; unparseable JSON throws and is
			// logged.
			if (result != null && "0".equals(new JSONObject(result).optString("loginStatus"))) {
				handler.sendEmptyMessage(10);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}
}
