/*
 * Lazily created, process-wide executor of background-priority threads; submit wraps a Job in a
 * FutureTask, queues it and returns the task as its Future.
 */
package com.jalnorio.yun.engine;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private static final int CORE_POOL_SIZE = 5;
    private static final int CORE_POOL_MAX_SIZE = 100;
    private static final int KEEP_ALIVE_TIME = 1000;	
	private final Executor mExecutor;
	public static ThreadPool pool = null;
	private ThreadPool() {
		// Because the queue is unbounded, the executor never grows past the five core threads, and
		// further jobs wait in the queue.
		mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, 
	            CORE_POOL_MAX_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
	            new LinkedBlockingQueue<Runnable>(),
	            new PriorityThreadFactory("thread-pool",Process.THREAD_PRIORITY_BACKGROUND));
	}
	
	/**
	 * Synchronized so that concurrent first calls still build a single pool.
	 */
	public static synchronized ThreadPool getInstance() {
		if(null == pool) {
			pool = new ThreadPool();
		}
		return pool;
	}
	
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        FutureTask<T> task = new FutureTask<T>(job, listener);
        mExecutor.execute(task);
        return task;
    }	
    public <T> Future<T> submit(Job<T> job) {
        return submit(job,null);
    }	
}
