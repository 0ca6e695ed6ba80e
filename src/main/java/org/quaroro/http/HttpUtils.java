/*
 * Runs each request on a new thread with its own Apache client, then posts every callback to a
 * handler on the main looper. send posts onStart, builds a GET or a form-encoded POST, and reads
 * the whole body as UTF-8 text. It then reports success or failure. The client's connections are
 * shut down in every case.
 */
package org.quaroro.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.quaroro.exception.HttpException;
import org.quaroro.http.callback.RequestCallBack;
import org.quaroro.http.client.HttpRequest;

/**
 * 异步HTTP请求：在后台线程执行，回调切回主线程
 */
public class HttpUtils {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// This is posted before the worker starts, so onStart is queued on the main thread ahead
		// of any result the worker posts.
		mainHandler.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					HttpUriRequest request;
					if (method == HttpRequest.HttpMethod.POST) {
						HttpPost post = new HttpPost(url);
						if (params != null) {
							post.setEntity(new UrlEncodedFormEntity(params.bodyParams, "UTF-8"));
						}
						request = post;
					} else {
						// GET ignores params. Only POST sends them, as a UTF-8 form body.
						request = new HttpGet(url);
					}
					HttpResponse response = client.execute(request);
					StatusLine status = response.getStatusLine();
					// The body is read before the status check, so error responses are consumed
					// too. A reply with no entity gives a null result.
					final String body = response.getEntity() == null ? null
							: EntityUtils.toString(response.getEntity(), "UTF-8");
					// Any code below 300 counts as success. For a 404 reply, the failure message
					// is the status line's text.
					if (status.getStatusCode() < 300) {
						mainHandler.post(new Runnable() {
							public void run() {
								callBack.onSuccess(new ResponseInfo<String>(body));
							}
						});
					} else {
						postFailure(callBack, new HttpException(status.toString(), null));
					}
				} catch (Exception e) {
					// Connection and reading errors are wrapped, with the original exception kept
					// as the cause.
					postFailure(callBack, new HttpException(e.toString(), e));
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	private void postFailure(final RequestCallBack<String> callBack, final HttpException error) {
		mainHandler.post(new Runnable() {
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
