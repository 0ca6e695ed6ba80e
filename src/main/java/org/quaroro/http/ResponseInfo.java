/*
 * Immutable wrapper around a request's result. HttpUtils passes the body string here.
 */
package org.quaroro.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
