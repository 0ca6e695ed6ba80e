/*
 * Builds Apache HttpClient POST requests of four kinds: URL-encoded form, JSON text, multipart
 * with files, and image download. Most of them funnel through send and read. Every request runs
 * with a fresh context from newContext, so cookies travel only in the Cookie header that addCookie
 * copies from the CookieDao of GloableParameters.usrName. login is the one path that reads cookies
 * back out of that context and stores them. The client comes from the application object, and
 * getNNetType is a separate connectivity check.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnorio.data.GlobalParams;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.CookieDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 所有服务端请求：经 CrashApplication 共用的 HttpClient 发 POST，返回 200 时的响应正文（否则 null）。
 * withCookie 为真时带上当前用户存在 CookieDao 里的 cookie；客户端自身的 cookie 不会带出。
 */
public class SendData {
	private static final String TAG = "SendData";

	public static String sendData(String url, List<NameValuePair> params, Context context,
			boolean withCookie) throws IOException {
		HttpPost post = new HttpPost(url);
		// Form fields are URL-encoded as UTF-8, so non-ASCII values keep their characters.
		post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return send(post, context, withCookie);
	}

	/** 不带 cookie 的 sendData（末参数不起作用） */
	public static String sendDataNoCookie(String url, List<NameValuePair> params, Context context,
			boolean withCookie) throws IOException {
		return sendData(url, params, context, false);
	}

	/** 以 JSON 正文提交 */
	public static String postData(String url, String data, Context context) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
		return send(post, context, false);
	}

	/** 登录：不带旧 cookie，saveCookie 为真时把返回的 cookie 存到 usr 的 CookieDao */
	public static String login(String url, List<NameValuePair> params, Context context, String usr,
			boolean saveCookie) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		// The context's cookie store starts empty, so after execute it holds only cookies set
		// during this exchange.
		HttpClientContext httpContext = newContext();
		HttpResponse response = getClient(context).execute(post, httpContext);
		// On a non-200 status, body is null, but cookies are still saved when saveCookie is true.
		String body = read(response);
		if (saveCookie) {
			CookieDao dao = new CookieDao(context, usr);
			for (Cookie cookie : httpContext.getCookieStore().getCookies()) {
				dao.delSameCookie(cookie);
				dao.insertCookie(cookie);
			}
		}
		return body;
	}

	/** multipart 提交，fileParams 为 名称=本地路径，可为 null */
	public static String upload(String url, List<NameValuePair> params, List<NameValuePair> fileParams,
			Context context) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Consts.UTF_8);
		// Text parts carry an explicit UTF-8 text/plain type, so the charset travels with each
		// part.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (NameValuePair p : params) {
			builder.addTextBody(p.getName(), p.getValue(), text);
		}
		if (fileParams != null) {
			for (NameValuePair p : fileParams) {
				builder.addBinaryBody(p.getName(), new File(p.getValue()));
			}
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		// Uploads always carry the current user's cookie.
		return send(post, context, true);
	}

	public static String uploadFile(String url, List<NameValuePair> params,
			List<NameValuePair> fileParams, Context context) throws IOException {
		return upload(url, params, fileParams, context);
	}

	/** 最多三张图片，分别为 pic1、pic2、pic3，空路径不传 */
	public static String uploadPic(String url, String path1, String path2, String path3,
			List<NameValuePair> params, Context context) throws IOException {
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		String[] paths = { path1, path2, path3 };
		// Slots keep their number. With only path1 and path3 set, parts pic1 and pic3 are sent and
		// pic2 is omitted.
		for (int i = 0; i < paths.length; i++) {
			if (StringUtils.isNotBlank(paths[i])) {
				fileParams.add(new BasicNameValuePair("pic" + (i + 1), paths[i]));
			}
		}
		return upload(url, params, fileParams, context);
	}

	public static Bitmap getPic(String url, List<NameValuePair> params, Context context,
			boolean withCookie) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		if (withCookie) {
			addCookie(post, context);
		}
		// Unlike send, the status is checked after the bytes are read. A body BitmapFactory cannot
		// decode also ends as a null result.
		HttpResponse response = getClient(context).execute(post, newContext());
		byte[] data = EntityUtils.toByteArray(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200 || data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** 0 无网络，1 wifi，2 移动网络 */
	public static int getNNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected network that is not Wi-Fi reports 2, not only mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * Shared path for form, JSON and upload requests: an optional cookie header, a fresh context,
	 * then read.
	 */
	private static String send(HttpPost post, Context context, boolean withCookie) throws IOException {
		if (withCookie) {
			addCookie(post, context);
		}
		return read(getClient(context).execute(post, newContext()));
	}

	private static String read(HttpResponse response) throws IOException {
		// The entity is read before the status check, so it is consumed whatever the code is. When
		// the code is not 200 the body is dropped, so callers see null both for errors and for a
		// 200 without a body.
		String body = response.getEntity() == null ? null
				: EntityUtils.toString(response.getEntity(), Consts.UTF_8);
		int code = response.getStatusLine().getStatusCode();
		if (code != 200) {
			MyLog.e(TAG, "HTTP " + code);
			return null;
		}
		return body;
	}

	private static void addCookie(HttpPost post, Context context) {
		// The cookie follows the global user name, not any argument. With no user set, the request
		// goes out without a Cookie header.
		if (StringUtils.isBlank(GloableParameters.usrName)) {
			return;
		}
		try {
			String cookie = new CookieDao(app(context), GloableParameters.usrName).getCookieString();
			if (StringUtils.isNotBlank(cookie)) {
				post.setHeader("Cookie", cookie);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}

	/** 每次请求一个空的 cookie 仓库，cookie 只按调用方的要求发送 */
	private static HttpClientContext newContext() {
		HttpClientContext httpContext = HttpClientContext.create();
		httpContext.setCookieStore(new BasicCookieStore());
		return httpContext;
	}

	private static Context app(Context context) {
		// A null context falls back to GlobalParams.context.
		return context != null ? context.getApplicationContext() : GlobalParams.context;
	}

	private static org.apache.http.client.HttpClient getClient(Context context) {
		// The cast needs the application object to be a CrashApplication, and every request shares
		// its client.
		return ((CrashApplication) app(context)).getHttpClient();
	}
}
