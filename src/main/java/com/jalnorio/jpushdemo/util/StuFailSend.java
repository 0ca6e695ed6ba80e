/*
 * Sends user feedback to the server from background threads. feedStu zips a given path and uploads
 * the archive, and sendStuIdea posts a note along with a device and app description. Each public
 * method starts a new Thread, which reports through the shared handler: 2 for an upload reply, 3
 * for a note reply, and 4 with a text when a note fails.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class StuFailSend {

	private Context context;
	
	private Handler handler;
	
	public StuFailSend(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	private void feedFile(String path) {
		File f = new File(path);
		// A missing path is ignored without any message; otherwise the path is compressed into the
		// file at FileUtils.getZipPath, creating that file's folder first.
		if(!f.exists()) return;
		String gzipPath = FileUtils.getZipPath();
		File file = new File(gzipPath);
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		ZipUtil zpUtil = new ZipUtil(file.getAbsolutePath());
		zpUtil.compress(path);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		// Only the archive is uploaded, under the field name upload, and params stays empty. A
		// failed upload is only printed, so the handler hears nothing.
		fileParams.add(new BasicNameValuePair("upload", file.getAbsolutePath()));
		
		try {
			String jsonStr = SendData.upload(GlobalUrl.IDEA_FEED_UPLOAD_URL, params, fileParams, context);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = jsonStr;
			handler.sendMessage(msg);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void feedStu(final String f) {
		new Thread(){
			public void run() {
				feedFile(f);
			}
		}.start();
	}
	
	public void sendStuIdea(final String note){
    	new Thread(){
    		public void run() {
    			// The login fields are read when the thread runs, not when the method is called.
    			sendIdea(note, GloableParameters.usrName, GloableParameters.login.site[0].JGID,
    					GloableParameters.login.token,context);
    		}
    	}.start();
    }
	
	private void sendIdea(final String note,final String userId, final String site,
			final String loginToken,Context context){
		String appVersion = null;
		String deviceId = null;
		String version = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String nNote = "";
		try {
		    PackageManager packageManager = context.getPackageManager();
		    PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
		  
		    /**得到版本名**/
		    appVersion = packInfo.versionName;
		    TelephonyManager tm = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			version = Build.VERSION.RELEASE;
			//设备名称:... 系统版本:... 设备号:...APP应用名称... APP应用版本...
			nNote = "{设备名称:"+Build.DEVICE+"}{系统版本:"+version+"}{设备号:"+deviceId+"}{App应用名称:学历在线}{App应用版本:"+appVersion+"}";
			Log.i("DEVICE", nNote);
	   } catch (PackageManager.NameNotFoundException e) {
	       e.printStackTrace();
	   }
		
		params.add(new BasicNameValuePair("userID", userId));
		params.add(new BasicNameValuePair("note", note));
		params.add(new BasicNameValuePair("appInfo",nNote));
		params.add(new BasicNameValuePair("JGID", site));

		try {
			String jsonStr = SendData.sendData(GlobalUrl.IDEA_FEED_URL, params, context, true);
			
			Message msg = new Message();
			msg.what = 3;
			msg.obj = jsonStr;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		}catch (SocketTimeoutException e){
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "获取数据失败，请稍后重试, "+e.toString();
			handler.sendMessage(msg);
		}
	}
}
