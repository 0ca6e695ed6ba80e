/*
 * Each loadBitmap call starts its own thread. That thread downloads one image to a file, checks
 * that the file decodes, then posts 4105 carrying the position given to the constructor. Any
 * failure is only logged and sends nothing.
 */
package com.jalnorio.jpushdemo.util;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * 在后台把课程封面下载到外部存储 jalnorio/cover_*.jpg，成功后发 4105
 * （data: position，sendPath 为真时 bitmapURL 为该文件路径）。
 * 只给了课程地址时，封面取 .wat 同名的 .jpg。
 */
public class AsyncBitmapLoader {
	private Handler handler;
	private int position;
	private boolean sendPath;

	public AsyncBitmapLoader(Handler handler, int position, boolean sendPath) {
		this.handler = handler;
		this.position = position;
		this.sendPath = sendPath;
	}

	public void loadBitmap(String url) {
		loadBitmap(url, null);
	}

	public void loadBitmap(final String url, final String picUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					// A blank picUrl means the image URL is derived from url by replacing the text
					// after the last dot, so a.wat becomes a.jpg; a url with no dot makes
					// substring throw, and the catch logs it.
					String imgUrl = StringUtils.isNotBlank(picUrl) ? picUrl
							: url.substring(0, url.lastIndexOf(".")) + ".jpg";
					File file = new File(Environment.getExternalStorageDirectory(),
							"jalnorio/cover_" + Integer.toHexString(imgUrl.hashCode()) + ".jpg");
					file.getParentFile().mkdirs();
					InputStream in = new URL(imgUrl).openStream();
					try {
						FileOutputStream out = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[4096];
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					// A download that is not a decodable image is deleted so that no broken cover
					// is reported.
					if (BitmapFactory.decodeFile(file.getAbsolutePath()) == null) {
						file.delete();
						return;
					}
					Message msg = handler.obtainMessage(4105);
					Bundle data = new Bundle();
					data.putInt("position", position);
					if (sendPath) {
						data.putString("bitmapURL", file.getAbsolutePath());
					}
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					MyLog.e("AsyncBitmapLoader", e.toString());
				}
			}
		}.start();
	}
}
