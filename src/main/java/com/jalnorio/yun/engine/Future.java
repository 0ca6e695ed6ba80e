/*
 * Handle to asynchronous work that can be waited on, queried or cancelled.
 */
package com.jalnorio.yun.engine;

public interface Future<T> {
	void waitDone();
    T get();
    void cancel();
    boolean isCancelled();
    boolean isDone();
    T getWithoutBlock();
}
