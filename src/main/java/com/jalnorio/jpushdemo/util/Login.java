/*
 * Performs a user login on a background thread and reports the result to the caller's Handler. The
 * request sends the username, the password and an alias derived from the username. A successful
 * reply is read into a LoginInfo and sent as what 0, and it also registers a JPush alias whose
 * outcome comes back through gotResult. Each failure path posts a what 4 or what 2 message with a
 * user-facing text and sends an error report through sendLog.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jalnorio.data.GlobalParams;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.LoginInfo;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quaroro.bean.CommonResult;
import org.quaroro.core.MyHttpClient;
import org.quaroro.core.NetworkBackListener;
import org.quaroro.engine.BaseRequest;
import org.quaroro.http.RequestParams;

public class Login implements TagAliasCallback {
	private Handler handler;
	private Context context;
	/**
	 * Non-null while a login runs; login() uses it to ignore calls made before the current attempt
	 * finishes.
	 */
	private Thread thread;
	private String url;
	private static final String TAG = "Login";

	public Login(Context context, Handler handler) {

		this.context = context;
		this.handler = handler;
		url = GlobalUrl.LOGIN_URL;
	}

	public void login(final String usr, final String pass) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					logIn(usr, pass);
					// Cleared at the end of run, so a later call can start a new attempt,
					// including after a failed login.
					thread = null;
				};
			};
			thread.start();
		}
	}

	private void logIn(String usr, String pass) {
		String result = "";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", usr));
			params.add(new BasicNameValuePair("passwd", pass));
			// For example, user a.b@c-d gives the alias a_b_c_d.
			String alias = getAlias(usr);
			params.add(new BasicNameValuePair("alias", alias));
			params.add(new BasicNameValuePair("appType", "1"));
			result = SendData.login(url, params, context, usr, true);

			MyLog.i(TAG, "login response received");

			JSONObject loginObj = new JSONObject(result);
			String loginStatus = loginObj.getString("loginStatus");
			// Status 0 is a rejected login, and the server's loginTip becomes the message text.
			if (loginStatus.equals("0")) { // 登录失败
				sendLog(usr, "登陆失败了,服务器返回的数据:" + result);
				Message msg = new Message();
				msg.what = 4;
				msg.obj = loginObj.getString("loginTip");
				handler.sendMessage(msg);
			} else {
				// 登录成功
				LoginInfo info = new LoginInfo();
				info.id = loginObj.getString("userID");
				info.studentId = loginObj.getString("studentID");
				info.trueName = loginObj.getString("nickName");
				info.nick = loginObj.getString("trueName");
				info.tip = loginObj.getString("loginTip");
				info.token = loginObj.getString("loginToken");
				info.type = loginObj.getString("loginType");
				info.headphotoURL = loginObj.getString("headphotoURL");
				info.siteName = loginObj.getString("siteName");
				info.gName = loginObj.getString("gName");
				info.mName = loginObj.getString("mName");
				info.eduName = loginObj.getString("eduName");
				info.sexName = loginObj.getString("sexName");
				JSONArray jsonArray = loginObj.getJSONArray("JGInfo");
				info.jginfo = jsonArray.toString();
				int jgLen = jsonArray.length();
				
				 // An empty JGInfo array is reported as a failure with what 4; the success branch
				 // reads info.site[0].
				 if (jgLen ==0) { // 登录成功，但无有效学习单位
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "无效的用户名和密码";
					handler.sendMessage(msg);
					 sendLog(usr,"登陆失败了,服务器返回的数据:"+result);
				 }else{	
				info.initSite(jsonArray);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = info;

					// Joins the sanitized JGProxyURL of the first site with the username alias.
					// For JGProxyURL x.y and user a.b this gives x_y_a_b.
					String jpushAlias = getAlias(info.site[0].JGProxyURL)
							+ "_" + alias;
					MyLog.d("Alias", jpushAlias);

					// The registration outcome is delivered to gotResult; the what 0 message below
					// does not depend on it.
					JPushInterface.setAlias(context, jpushAlias, this);
					handler.sendMessage(msg);
				}
			}
		}  catch (ConnectTimeoutException e) {
			sendLog(usr, "登陆失败了,连接超时,抛出"+" ConnectTimeoutException 异常。");
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "登录超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			sendLog(usr, "登陆失败了,连接超时,抛出"+" SocketTimeoutException 异常。");
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "登录超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (JSONException e) {
			sendLog(usr, "登陆失败了,抛出"+" JSONException 异常,服务器返回的Json为:"+result);
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "您访问的网站正在维护中,请稍候再试...";
			handler.sendMessage(msg);
		} catch (Exception e) {
			sendLog(usr, "登陆失败了,抛出"+" 了一个未知异常 : "+e.toString());
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "登录失败，请稍候重试...";
			MyLog.e(TAG, e.toString());
			handler.sendMessage(msg);
		}
	}
	/**
	 * Builds a JSON error report by hand and posts it as the json form field. id and info go
	 * through JSONObject.quote, so quotes or newlines in them keep the JSON valid. The target URL
	 * comes from the logger.url system property, with a built-in default, and the listener ignores
	 * the response.
	 */
	public void sendLog(String id ,String info){
		StringBuilder builder=new StringBuilder();
		builder.append("{");
		builder.append("\"SaveTime\":\""+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())+"\"" +",");
		builder.append("\"UserId\":"+JSONObject.quote(id) +",");
		builder.append("\"ErrorMessage\":"+JSONObject.quote(info) +",");
		builder.append("\"PhoneModel\":\""+Build.MODEL+"\"" +",");
		builder.append("\"PhoneVersion\":\""+Build.VERSION.RELEASE+"\"");
		builder.append("}");
		MyLog.d(TAG, builder.toString());
		
		BaseRequest request = new BaseRequest();
		request.requestUrl=System.getProperty("logger.url", "http://203.0.113.10:9299/app/mobile/logger_printLog.action?");
		RequestParams params = new RequestParams();
		params.addBodyParameter("json", builder.toString());
		request.requestParams = params;
		request.listener = new NetworkBackListener() {
					
					@Override
					public void onNetworkBackListener(CommonResult commonResult,
							String responeData) {

					}
				};
		// Uses GlobalParams.context, not the context given to this Login.
		MyHttpClient.post(request, GlobalParams.context);
	}

	// 把 @ . - 替换为下划线
	private String getAlias(String use) {
		String alias = use.replace("@", "_");
		alias = alias.replace(".", "_");
		alias = alias.replace("-", "_");
		return alias;
	}

	/**
	 * JPush callback for setAlias; it only logs the three values it receives.
	 */
	@Override
	public void gotResult(int arg0, String arg1, Set<String> arg2) {
		MyLog.i("Alias", "arg0=" + arg0 + " arg1=" + arg1 + " arg2=" + arg2);
	}

}
