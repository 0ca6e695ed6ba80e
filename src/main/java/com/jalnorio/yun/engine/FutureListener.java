/*
 * Called with the finished task once its result has been stored.
 */
package com.jalnorio.yun.engine;

public interface FutureListener<T> {
	public void onFutureDone(FutureTask<T> future);
}
