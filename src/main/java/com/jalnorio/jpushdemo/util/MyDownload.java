/*
 * Downloads a URL into a local file while driving a progress dialog. Both methods copy the
 * response body in 1024-byte chunks and, in finally, dismiss the dialog and close the output and
 * then the input stream, even when the copy fails. myDown saves under external storage and reports
 * progress in kilobytes. myDown2 writes to the given path, sends the saved cookies of the current
 * user and reports progress in bytes, or switches to an indeterminate display when the length is
 * unknown.
 */
package com.jalnorio.jpushdemo.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.CookieDao;
import com.jalnorio.jpushdemo.domain.MyCookie;
import com.jalnorio.jpushdemo.view.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MyDownload {

	private static final String TAG = "MyDownload";

	public static File myDown(String url,MyProgressDialog pd,String FireName) throws Exception{
		URL ul = new URL(url);
		HttpURLConnection con = (HttpURLConnection) ul.openConnection();
		int loadLenth = 0;

    	con.setConnectTimeout(10000);
    	con.setRequestProperty("Accept-Encoding", "identity");
		con.connect();
		int contentLength = con.getContentLength();
		// Integer division to kilobytes: 2,560,000 bytes gives a max of 2500, and an unknown
		// length (-1) gives 0.
		pd.setMax(contentLength/1024);
		pd.setCancelable(false);
		System.out.println("长度 :" + contentLength);
		InputStream in = con.getInputStream();
		OutputStream os = null;
		try {
		int available = in.available();
		System.out.println("大小 :" + available);
		File file = new File(Environment.getExternalStorageDirectory(),FireName);
		byte[] bs = new byte[1024];
		int len;
		os = new FileOutputStream(file.getAbsolutePath());
		while ((len = in.read(bs)) != -1) {
			os.write(bs, 0, len);
			loadLenth += len;
			pd.setProgress(loadLenth/1024);
		}
		return file;
		} finally {
		pd.dismiss();
		// Nested finally blocks make sure the input stream is closed even when closing the output
		// stream throws.
		try {
			if (os != null)
				os.close();
		} finally {
			in.close();
		}
		}
	}

	/*
	*  参数二： url
	* */
	public static File myDown2(Context context, String url, ProgressDialog pd,String FireName) throws Exception{
		// Drops everything from the last "?valid" on, so "lesson.wat?valid=1" is saved as
		// "lesson.wat".
		if(FireName.contains("?valid")){
			FireName=FireName.substring(0, FireName.lastIndexOf("?valid"));
		}
		String cookie="";
		// Joins the stored cookies as "name=value;" pairs, for example "a=1;b=2;". No Cookie
		// header is sent when there is no user name or no cookies.
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			CookieDao dao=new CookieDao(context, GloableParameters.usrName);
			ArrayList<MyCookie> myCookies=dao.getCookies();
			StringBuffer sb=new StringBuffer();
			for(MyCookie c:myCookies){
				sb.append(c.getName()+"=");
				sb.append(c.getValue()+";");
			}
			cookie=sb.toString();
		}
		URL ul = new URL(url);
		HttpURLConnection con = (HttpURLConnection) ul.openConnection();
		int loadLenth = 0;

		con.setConnectTimeout(8000);
		con.setReadTimeout(8000);
		con.setRequestMethod("GET");
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("Accept-Encoding", "identity");
		if(StringUtils.isNotBlank(cookie)){
			con.setRequestProperty("Cookie", cookie);
		}

		con.setRequestProperty("Connection", "close");
		con.connect();
		// Sends the request and reads the status before the length is taken. A non-2xx status
		// makes getInputStream throw an IOException.
		con.getResponseCode();
		int contentLength = con.getContentLength();
		// When the length is not positive, the dialog goes indeterminate and the loop below skips
		// progress updates.
		if(pd != null){
			if(contentLength > 0)
				pd.setMax(contentLength);
			else
				pd.setIndeterminate(true);
		}
		MyLog.i(TAG, "长度 :" + contentLength);
		InputStream in = con.getInputStream();
		OutputStream os = null;
		try {
		int available = in.available();
		MyLog.i(TAG, "大小=" + available );
		// The cleaned name is used directly as the file path rather than being placed under
		// external storage.
		File file = new File(FireName);
		byte[] bs = new byte[1024];
		int len;
		os = new FileOutputStream(file.getAbsolutePath());
		while ((len = in.read(bs)) != -1) {
			os.write(bs, 0, len);
			loadLenth += len;
			if(pd != null && contentLength > 0){
				pd.setProgress(loadLenth);
				MyLog.d(TAG,"--->" + loadLenth);
			}
		}
		return file;
		} finally {
		if(pd != null)
			pd.dismiss();
		try {
			if (os != null)
				os.close();
		} finally {
			in.close();
		}
		}
	}

}
