/*
 * Loads a bitmap for one URL through a static cache that all instances share. getBitmap checks the
 * cache first and, on a miss, downloads the image with the stored user cookies. If decoding fails
 * or the stream ends early, it falls back to SendData.getPic. Each result is passed through
 * PictureUtils.small, and non-null results are cached.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.CookieDao;
import com.jalnorio.jpushdemo.domain.MyCookie;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.util.SendData;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;

@SuppressWarnings("unused")
public class WebImageSmall implements SmartImage {
	private static final String TAG = "WebImage";
	/**
	 * Static and created lazily from the first Context passed to getBitmap, then reused by every
	 * instance.
	 */
	private static WebImageCache webImageCache;
	private String url;
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
	public WebImageSmall(String url) {
		this.url = url;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		// The first call fixes the Context that backs the cache; later contexts are not used for
		// it.
		if (webImageCache == null) {
			webImageCache = new WebImageCache(context);
		}

		Bitmap bitmap = null;
		// Try getting bitmap from cache first
		if (url != null) {
			bitmap = webImageCache.get(url);
			if (bitmap == null) {
				bitmap = getBitmapFromUrl(url,context);
				// Save bitmap to cache for future use.
				if (bitmap != null) {
					webImageCache.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns PictureUtils.small applied to the result, and calls small even when every attempt
	 * left bitmap null.
	 */
	private Bitmap getBitmapFromUrl(String url,Context context) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			String  cookie="";
			// The cookie header is built only when a user name is set; for cookies a=1 and b=2 it
			// becomes "a=1;b=2;".
			if(StringUtils.isNotBlank(GloableParameters.usrName)){
			CookieDao cookieDao=new CookieDao(context,GloableParameters.usrName);
			ArrayList<MyCookie> myCookies = cookieDao.getCookies();
			StringBuffer sb=new StringBuffer();
			for(MyCookie c:myCookies){
				sb.append(c.getName()+"=");
				sb.append(c.getValue()+";");
			}
			cookie=sb.toString();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			
			conn.setConnectTimeout(CONNECT_TIMEOUT);
	        conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setInstanceFollowRedirects(true);
			if (StringUtils.isNotBlank(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			conn.setRequestProperty("Connection", "close");// 如果不设置这个，jdk会在不同请求中复用tcp/ip链路。
			conn.connect();
			// The status code is only logged; the body is decoded whatever the code is.
			int code=conn.getResponseCode();
			MyLog.i(TAG, "状态码："+code);
			InputStream in = (InputStream) conn.getContent();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A stream that does not decode as an image triggers a second attempt through
			// SendData.getPic with an empty parameter list.
			if(bitmap==null){
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				bitmap = SendData.getPic(url, params, context,false);
			}
		}catch(java.io.EOFException e){
			MyLog.e(TAG,e.toString());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				bitmap = SendData.getPic(url, params, context,false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		} finally {
			// The connection is disconnected on every path, including the fallback paths.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return PictureUtils.small(bitmap);
	}

	/**
	 * Does nothing if no image has been loaded yet, because the cache is still null.
	 */
	public static void removeFromCache(String url) {
		if (webImageCache != null) {
			webImageCache.remove(url);
		}
	}
}
