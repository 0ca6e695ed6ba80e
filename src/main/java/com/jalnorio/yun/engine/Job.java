/*
 * Unit of work for FutureTask: call produces the stored result, and getTask backs getWithoutBlock.
 */
package com.jalnorio.yun.engine;

public interface Job<T> {
    public T call() throws Exception;
    public T getTask();
}
