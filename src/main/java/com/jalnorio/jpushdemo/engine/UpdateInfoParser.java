/*
 * Sends an update-check request through SendData.sendData and returns the raw response text,
 * leaving its interpretation to the caller. One overload sends the caller's URL with six named
 * parameters; the other sends an empty parameter list to the fixed DOWNURL. Both log any exception
 * and return an empty string, so an empty result can mean a failed request as well as an empty
 * reply.
 */
package com.jalnorio.jpushdemo.engine;

import android.content.Context;

import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 更新信息解析类
 *
 */
public class UpdateInfoParser {

	private static final String TAG = "UpdateInfoParser";
	/**
	 * Address used by the overload that takes only a Context.
	 */
	private static final String DOWNURL = "http://software.vendor.example/cms/mobile/index.htm";

	public static String getNewAppVersion(String url, String method,
			String appType, String curAppVersion, String enforeUpdate,
			String desc, String apkUrl, Context context) {

		// The keys are sent exactly as spelled here, including enforeUpdate.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("method", method));
		nameValuePairs.add(new BasicNameValuePair("appType", appType));
		nameValuePairs.add(new BasicNameValuePair("curAppVersion",
				curAppVersion));
		nameValuePairs.add(new BasicNameValuePair("enforeUpdate", enforeUpdate));
		nameValuePairs.add(new BasicNameValuePair("desc", desc));
		nameValuePairs.add(new BasicNameValuePair("apkUrl", apkUrl));

		String res = "";
		try {
			res = SendData.sendData(url, nameValuePairs, context, true);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.i(TAG, e.toString());
			res = "";
		}
		return res;
	}

	public static String getNewAppVersion(Context context) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		String res = "";
		try {
			res = SendData.sendData(DOWNURL, nameValuePairs, context, true);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.i(TAG, e.toString());
			res = "";
		}
		return res;
	}
}
