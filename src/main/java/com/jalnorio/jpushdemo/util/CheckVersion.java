/*
 * checkUpdate runs on the caller's thread. It checks the network, fetches the two config texts,
 * then fetches the update page, and reports everything through handler messages. A config failure
 * is logged and skipped, while an update-page failure ends the check with a failure message.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 版本检查。先把 DETAIL_CONFIG_URL、SITE_CONFIG_URL 的文本以 22、23 发出，再读更新页（JSON：
 * appType、curAppVersion、appSize、desc、apkUrl、enforeUpdate "1"/"0"、isImportant "1"/"0"）。
 * 版本号与本机不同即有新版：wifi 发 1100，移动网络自动检查发 1101、手动检查发 1111（obj 为 SoftWareInfo）；
 * 相同时自动 1002、手动 1103；读取失败时自动 1005、手动 1105；手动检查没有网络时发 1106。
 */
public class CheckVersion {
	private static final String TAG = "CheckVersion";
	private Context context;
	private Handler handler;

	public CheckVersion(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void checkUpdate(String url, boolean auto) {
		int netType = SendData.getNNetType(context);
		// 0 is the no-network case; an automatic check stays silent here.
		if (netType == 0) {
			if (!auto) {
				handler.sendEmptyMessage(1106);
			}
			return;
		}
		// These two messages are queued before any version result, and a failed fetch only logs,
		// so the check goes on.
		sendConfig(GlobalUrl.DETAIL_CONFIG_URL, 22);
		sendConfig(GlobalUrl.SITE_CONFIG_URL, 23);
		SoftWareInfo info;
		try {
			JSONObject obj = new JSONObject(get(url));
			// getString throws when curAppVersion or apkUrl is missing, which turns into a failure
			// message; the other keys fall back to empty strings or false.
			info = new SoftWareInfo().setAppType(obj.optString("appType"))
					.setCurAppVersion(obj.getString("curAppVersion"))
					.setAppSize(obj.optString("appSize")).setDesc(obj.optString("desc"))
					.setApkUrl(obj.getString("apkUrl"))
					.setEnforeUpdate("1".equals(obj.optString("enforeUpdate")))
					.setIsImportant("1".equals(obj.optString("isImportant"))).setNetType(netType);
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
			handler.sendEmptyMessage(auto ? 1005 : 1105);
			return;
		}
		// Example: server version 2.1 against local 2.0 on mobile data sends 1101 for an automatic
		// check and 1111 for a manual one.
		if (info.curAppVersion.equals(getVersion())) {
			handler.sendEmptyMessage(auto ? 1002 : 1103);
		} else if (netType == 1) {
			handler.obtainMessage(1100, info).sendToTarget();
		} else {
			handler.obtainMessage(auto ? 1101 : 1111, info).sendToTarget();
		}
	}

	private void sendConfig(String url, int what) {
		try {
			handler.obtainMessage(what, get(url)).sendToTarget();
		} catch (Exception e) {
			MyLog.e(TAG, url + " " + e.toString());
		}
	}

	private String get(String url) throws IOException {
		HttpResponse response = ((CrashApplication) context.getApplicationContext()).getHttpClient()
				.execute(new HttpGet(url));
		// The body is read before the status check, so the response is fully consumed even for an
		// error status.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		}
		return body;
	}

	private String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// An unreadable local version becomes the empty string, which never equals a non-empty
			// server version.
			return "";
		}
	}
}
