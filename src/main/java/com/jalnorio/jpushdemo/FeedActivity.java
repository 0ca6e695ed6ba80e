/*
 * Collects feedback text and a contact number and submits them off the UI thread. send checks the
 * text, hides the keyboard, shows the progress bar and builds a device and app info body. A worker
 * thread then emails that body through MailSenderUtil and posts the note to
 * GlobalUrl.IDEA_FEED_URL through sendIdea, but only while GloableParameters.login is set. Results
 * come back to the UI thread as Messages to MyHandler: what 1 carries the server reply and what 4
 * an error text. MyHandler holds the activity weakly and drops messages once it is gone.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.PromptDialog;
import com.jalnorio.sendmail.MailSenderUtil;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class FeedActivity extends Activity{
	
	 protected static final String TAG ="FeedActivity" ;
	private ProgressBar bar;
	private EditText edit;
	private Handler handler;
	private EditText num;
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedActivity"); 
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedActivity");
		MobclickAgent.onPause(this);
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		bar=(ProgressBar) this.findViewById(R.id.bar);
		edit=(EditText) this.findViewById(R.id.edit);
		num=(EditText) this.findViewById(R.id.num);
		// Created on the main thread in onCreate, so every message posted from the worker is
		// handled on the UI thread.
		handler=new MyHandler(this);

		this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeedActivity.this.finish();
			}
		});
		this.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A visible bar means a submission is still pending, so further taps are ignored
				// until the handler hides it.
				if (bar.getVisibility()!=View.VISIBLE) {
					send();
				}

			}
		});
	}
	/**
	 * Any failure here is swallowed, including getCurrentFocus returning null when no view has
	 * focus.
	 */
	private void hideInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
		}
	}
	private void send() {
		final String str=edit.getText().toString().trim();
		final String phone=num.getText().toString().trim();
		// Text that is empty after trim only shows a toast; nothing is sent and the bar stays
		// hidden.
		if (str.isEmpty()) {
			Toast.makeText(FeedActivity.this, "请填写意见", Toast.LENGTH_SHORT).show();
		}else{
			hideInput();
			bar.setVisibility(View.VISIBLE);
			try {
				final String body=getAppInfo(str, this);
				new Thread(){
					// The Message is obtained when the thread object is built on the calling
					// thread, and is sent later from run.
					Message msg=Message.obtain(); 
					public void run() {
						// Without a login, an empty what 1 arrives; its obj is null, so the
						// handler only hides the bar.
						if (GloableParameters.login!=null) {
							sendFeedEmail(body);
							// The note becomes text + ",联系方式:" + phone, sent with the first site's
							// JGID and the login token.
							String result= sendIdea(str+",联系方式:"+phone, GloableParameters.usrName,
									GloableParameters.login.site[0].JGID, GloableParameters.login.token, FeedActivity.this);
							msg.what=1;
							msg.obj=result;
							// When sendIdea failed, it has already posted a what 4 message and
							// returned null. This what 1 message still follows, but with a null
							// result the handler only hides the bar again.
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
	}
	private void sendFeedEmail(String body) {
		MailSenderUtil mailSenderUtil = new MailSenderUtil(body);
		
		mailSenderUtil.sendFeedBackEmail();	
		
	}
	/**
	 * Returns the feedback text followed by brace-wrapped fields: Build.DEVICE, the OS release,
	 * the telephony device id, a fixed app name and the package versionName.
	 */
	private String getAppInfo(String str, Context context) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		PackageInfo packInfo = pm.getPackageInfo(this.getPackageName(),0);
		String appVersion = packInfo.versionName;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Activity.TELEPHONY_SERVICE); // 直接通过tm获取

		String deviceId = tm.getDeviceId();
		String version = Build.VERSION.RELEASE;
		
		
		String nNote = "{设备名称:" + Build.DEVICE + "}" + "{系统版本:" + version
				+ "}" + "{设备号:" + deviceId
				+ "}{App应用名称:学历在线}{App应用版本:"+appVersion+"}";
		return str+nNote;
	}

	/**
	 * Builds the same info string again for the appInfo form field. If the package lookup throws,
	 * appInfo is sent as an empty string.
	 */
	private String sendIdea(String note,String userId,String site,
			String loginToken, Context context) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		  
		String nNote = "";
		try { 
			PackageManager pm = getPackageManager(); 
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			
			String appVersion = packInfo.versionName;

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Activity.TELEPHONY_SERVICE); // 直接通过tm获取

			String deviceId = tm.getDeviceId();
			String version = Build.VERSION.RELEASE;
			

			nNote = "{设备名称:" + Build.DEVICE + "}" + "{系统版本:" + version
					+ "}" + "{设备号:" + deviceId
					+ "}{App应用名称:学历在线}{App应用版本:"+appVersion+"}";
			Log.i("DEVICE", nNote);
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		
		
		// Four form fields are posted: userID, note, appInfo and JGID.
		params.add(new BasicNameValuePair("userID", userId));
		params.add(new BasicNameValuePair("note", note));
		params.add(new BasicNameValuePair("appInfo", nNote));
		params.add(new BasicNameValuePair("JGID", site));

		try {
			String result = SendData.sendData(GlobalUrl.IDEA_FEED_URL,
					params, context,true);
			
			return result;
			
		} catch (ConnectTimeoutException e) {
			Message msg=new Message();
			msg.what=4;
			msg.obj="网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e){
			Message msg=new Message();
			msg.what=4;
			msg.obj="网络超时，请稍后重试";
			handler.sendMessage(msg);
		}catch (Exception e) {
			Message msg=new Message();
			msg.what=4;
			msg.obj="获取数据失败，请稍后重试, "+e.toString();
			handler.sendMessage(msg);
		}
		return null;
	}
	
	/**
	 * The weak reference lets the activity be collected while messages are still queued; the null
	 * check below then discards them.
	 */
	static class MyHandler extends Handler{
		private final WeakReference<FeedActivity> mActivity;

		MyHandler(FeedActivity mActivity) {
			this.mActivity = new WeakReference<>(mActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			final FeedActivity service = mActivity.get();
			if(service == null){
				return;
			}
			super.handleMessage(msg);
			try{
			switch (msg.what) {
			case 0:
				Toast.makeText(service, "感谢您的意见", Toast.LENGTH_SHORT).show();
				service.finish();
				break;
			case 1:
				service.bar.setVisibility(View.GONE);
				String result=(String)msg.obj;
				
				Log.i(TAG,"result::::::::"+result);
				if (result!=null) {
					// Success is detected when the reply contains "true", which is checked before
					// "false", so a reply containing both counts as success. A reply with neither
					// only hides the bar.
					if (result.contains("true")) {
						service.edit.setText("");
						PromptDialog dialog=new PromptDialog(service,R.style.dialog);
						dialog.setTitle("意见反馈");
						dialog.setMessage("恭喜您提交成功");
						dialog.setBtCount(1);
						dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {
							
							@Override
							public void onClick() {
								service.finish();
							}
						});
						dialog.show();
					}
					else if (result.contains("false")) {
						Toast.makeText(service, "对不起,提交未成功,请继续提交", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 4:
				service.bar.setVisibility(View.GONE);
				String e=(String)msg.obj;
				// The user sees only a generic network toast; the detailed text goes to the log.
				Toast.makeText(service, "当前网络不给力哦", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "eeeeeeeee:::"+e.toString());
				break;
				default:
					break;
			}
			}catch(Exception e){
				Log.e("tag",e.toString());
			}
		
		}
		
	}

}
