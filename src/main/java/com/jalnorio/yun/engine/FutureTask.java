/*
 * Runs a Job once when run is called, stores the result and wakes every thread waiting in get,
 * calling the listener inside the lock first. An exception from the job is printed and the task
 * still finishes, with a null result.
 */
package com.jalnorio.yun.engine;

public class FutureTask<T> implements Runnable,Future<T>{
    private Job<T> mJob;
    private T mResult;
    private boolean isDone;
    private volatile boolean isCancelled;
    private FutureListener<T> mListener;

    public FutureTask(Job<T> job, FutureListener<T> listener) {
        mJob = job;
        mListener = listener;
    }

    public FutureTask(Job<T> job) {
        this(job, null);
    }

    public boolean isCancelled() {
    	return isCancelled;
    }
    public synchronized boolean isDone() {
        return isDone;
    }

    public synchronized T get() {
        // Loops because wait can return early; an interrupt is printed and the wait goes on.
        while (!isDone) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return mResult;
    }

    public void run() {
        T result = null;
        if(!isCancelled) {
            try {
            	result = mJob.call();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        // A task cancelled before this point is never marked done, so get and waitDone keep
        // waiting on it.
        if(!isCancelled) {
            synchronized (this) {
                mResult = result;
                isDone = true;
                if (mListener != null) {
                	mListener.onFutureDone(this);
                }
                notifyAll();
            }
        }
    }
    public void cancel() {
    	isCancelled = true;
    }
	@Override
	public void waitDone() {
        get();		
	}
	@Override
	public T getWithoutBlock() {
		return mJob == null ? null : mJob.getTask();
	}

}
