/*
 * Callbacks a caller extends to follow one request, from its start through progress to either a
 * wrapped result or an HttpException with its message.
 */
package org.quaroro.http.callback;

import org.quaroro.exception.HttpException;
import org.quaroro.http.ResponseInfo;

/**
 * 请求回调，均在主线程执行
 */
public abstract class RequestCallBack<T> {

	public abstract void onStart();

	public abstract void onLoading(long total, long current, boolean isUploading);

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
