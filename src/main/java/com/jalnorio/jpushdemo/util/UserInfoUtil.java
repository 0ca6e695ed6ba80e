/*
 * Sends profile requests for a student and reports each outcome only through the given Handler.
 * Each public method builds form parameters that include the login type from
 * GloableParameters.login, calls SendData synchronously, and turns the response into a message.
 * getUserInfo posts 0 with a parsed User, or 7. setUserInfo posts 1 or 4, and updateHeadPho posts
 * 2 or 4. Timeouts and other exceptions post the same failure code, with a text in obj. When an
 * update response carries a photo, both the shared login record and the stored account are
 * updated.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.domain.User;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUtil {
	private static final String TAG = "UserInfoUtil";
	private Context context;
	private Handler handler;
	private FriendDao dao;

	public UserInfoUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// Every request reads GloableParameters.login.type, so the login has to be loaded before
		// any method runs.
		if (GloableParameters.login == null)
			GloableParameters.initLogin(context);
	}

	/**
	 * 获取用户信息
	 */
	public void getUserInfo(String userId, String dynamicId) {
		String url = GlobalUrl.GET_USERINFO_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", userId));
		MyLog.i(TAG, "用户Id:" + userId);
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String resultStr = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "用户信息:" + resultStr);
			// A blank body or an empty JSON array posts 7 with no text, unlike the exception
			// paths, which attach one.
			if (!StringUtils.isNotBlank(resultStr) || "[]".equals(resultStr)) {
				handler.sendEmptyMessage(7);
			} else {
				User u = parseUserInfo(resultStr);
				// dynamicId is not part of the response; it is copied onto the User so the
				// receiver gets it back together with the result.
				u.dynamicId = dynamicId;
				handler.obtainMessage(0, u).sendToTarget();
			}
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			// 请求超时
			handler.obtainMessage(7, "请求超时,请稍后重试").sendToTarget();
		} catch (Exception e) {
			// 数据获取异常
			handler.obtainMessage(7, "获取用户信息失败，请稍后重试").sendToTarget();
			e.printStackTrace();
		}
	}

	public void setUserInfo(String userId, String photo, String phone,
			String email, String QQ) {
		String url = GlobalUrl.SET_USERINFO_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", userId));
		// The value 暂无 is sent as an empty string rather than literally; the same holds for email
		// and QQ below.
		if ("暂无".equals(phone))
			phone = "";
		if ("暂无".equals(email))
			email = "";
		if ("暂无".equals(QQ))
			QQ = "";
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("QQ", QQ));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		// The photo goes out as a file part only when a path is given; otherwise the request
		// carries only the text fields.
		if (StringUtils.isNotBlank(photo)) {
			fileParams.add(new BasicNameValuePair("photoFile", photo));
		}
		try {
			String resultStr = SendData.upload(url, params, fileParams, context);
			MyLog.i(TAG, "用户信息:" + resultStr);
			if (!StringUtils.isNotBlank(resultStr) || "[]".equals(resultStr)) {
				handler.sendEmptyMessage(4);
			} else {
				JSONObject jo = new JSONObject(resultStr);
				boolean success = jo.getBoolean("success");
				// The returned photo is applied to the in-memory login and to AccountDao before
				// success is checked, so it is kept even when success is false.
				if (!jo.isNull("photo")) {
					GloableParameters.login.headphotoURL = jo.getString("photo");
					AccountDao aDao = new AccountDao(context);
					aDao.updateHeadpic(GloableParameters.login.id,
							GloableParameters.login.headphotoURL);
				}
				if (success) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(4);
				}
			}
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			// 请求超时
			handler.obtainMessage(4, "请求超时,请稍后重试").sendToTarget();
		} catch (Exception e) {
			// 数据获取异常
			handler.obtainMessage(4, "获取用户信息失败,请稍后重试").sendToTarget();
			e.printStackTrace();
		}
	}

	public void updateHeadPho(String userId, String photoPath) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", userId));
		// Uses the same URL as setUserInfo, with onlyPhoto set to 1 and no contact fields. Success
		// posts 2 rather than 1, so the receiver can tell the two calls apart.
		params.add(new BasicNameValuePair("onlyPhoto", "1"));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		if (StringUtils.isNotBlank(photoPath)) {
			fileParams.add(new BasicNameValuePair("photoFile", photoPath));
		}
		try {
			String resultStr = SendData.upload(GlobalUrl.SET_USERINFO_URL,
					params, fileParams, context);
			MyLog.d(TAG, "用户信息:" + resultStr);
			if (!StringUtils.isNotBlank(resultStr) || "[]".equals(resultStr)) {
				handler.sendEmptyMessage(4);
			} else {

				JSONObject jo = new JSONObject(resultStr);
				boolean success = jo.getBoolean("success");
				if (!jo.isNull("photo")) {
					GloableParameters.login.headphotoURL = jo.getString("photo");
					AccountDao aDao = new AccountDao(context);
					aDao.updateHeadpic(GloableParameters.login.id,
							GloableParameters.login.headphotoURL);
				}
				if (success) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(4);
				}

			}
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			// 请求超时
			handler.obtainMessage(4, "请求超时,请稍后重试").sendToTarget();
		} catch (Exception e) {

			// 数据获取异常
			handler.obtainMessage(4, "获取用户信息失败,请稍后重试").sendToTarget();
			e.printStackTrace();
		}

	}

	/**
	 * getString throws on any missing key, which getUserInfo catches and reports as message 7.
	 * Only photo and phone are trimmed.
	 */
	private User parseUserInfo(String s) throws JSONException {
		JSONObject jo = new JSONObject(s);
		User u = new User();
		u.userId = jo.getString("userId");
		u.userName = jo.getString("userName");
		u.photo = jo.getString("photo").trim();
		u.phone = jo.getString("phone").trim();
		u.QQ = jo.getString("QQ");
		u.email = jo.getString("email");
		u.major = jo.getString("major");
		u.edu = jo.getString("edu");
		u.grade = jo.getString("grade");
		u.site = jo.getString("site");
		return u;
	}

}
