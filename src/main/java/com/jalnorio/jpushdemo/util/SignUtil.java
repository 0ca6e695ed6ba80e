/*
 * Sends check-in and award-score requests for the logged-in user and hands each raw JSON reply to
 * the handler in msg.obj, leaving parsing to the receiver. parseSign is the helper for reading a
 * check-in reply. The constructor loads the global login when it is still null, because every
 * request reads its id and type. Requests run on the caller's thread.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignUtil {
	private static final String TAG = "SignUtil";
	
	private Context context;
	private Handler handler;
	
	public SignUtil(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
		if(GloableParameters.login == null){
			GloableParameters.initLogin(context);
		}
	}
	public void getSign() {
		// Asks for the current month's check-ins, given as year and month in yyyy-MM form.
		String signDate = DateUtil.format(new Date(), "yyyy-MM");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		params.add(new BasicNameValuePair("signDate", signDate));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String jsonStr = SendData.sendData(GlobalUrl.GET_SIGN_URL, params, context, true);
			MyLog.i(TAG, jsonStr);
			
			Message m = Message.obtain();
			m.obj = jsonStr;
			// Code 20 carries the reply; any failure sends code 4 with no text.
			m.what = 20;
			handler.sendMessage(m);
		} catch (Exception e) {
			handler.sendEmptyMessage(4);
			e.printStackTrace();
		}
	}
	public void setSign() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String jsonStr = SendData.sendData(GlobalUrl.SET_SIGN_URL, params, context, true);
			MyLog.i(TAG, jsonStr);
			
			Message m = Message.obtain();
			m.obj = jsonStr;
			// Codes 21 (check-in), 22 (add score) and 23 (read score) carry replies. Failures use
			// 7 or 17 with a text in obj, and 7 is shared by check-in and score reading, so only
			// the text tells them apart.
			m.what = 21;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(7, "签到失败").sendToTarget();
		}
	}
	
	//奖励积分   参数:loginId=用户id&score=加分分值&loginType=用户登录类型
	public void saveAwardScore(int score) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		// The score goes as its decimal text, e.g. 5 becomes "5".
		params.add(new BasicNameValuePair("score", String.valueOf(score)));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String jsonStr = SendData.sendData(GlobalUrl.SET_AWARDSCORE_URL, params, context, true);
			MyLog.i(TAG, jsonStr);
			
			Message m = Message.obtain();
			m.obj = jsonStr;
			m.what = 22;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(17, "获取积分失败").sendToTarget();
		}
	}
	
	//获取积分信息  参数:当前用户的login Id(字符串),loginType=用户登录类型
	public void getAwardScore() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String jsonStr = SendData.sendData(GlobalUrl.GET_AWARDSCORE_URL, params, context, true);
			MyLog.i(TAG, jsonStr);
			
			Message m = Message.obtain();
			m.obj = jsonStr;
			m.what = 23;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(7, "获取积分失败").sendToTarget();
		}
	}
	
	/**
	 * For each signStatuses entry whose status is the string "1", appends its date to dates
	 * without clearing the list first; a missing array or field makes it throw.
	 */
	public void parseSign(String jsonStr, List<String> dates) throws Exception {
		JSONObject json = new JSONObject(jsonStr);
		JSONArray array = json.getJSONArray("signStatuses");
		for(int i = 0;i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);
			String status = obj.getString("status");
			if("1".equals(status)) {
				dates.add(obj.getString("date"));
			}
		}
	}
}
