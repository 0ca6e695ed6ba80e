/*
 * Makes threads named from the given name plus a counter (name-0, name-1, and so on) that set
 * their own Android thread priority before running the task.
 */
package com.jalnorio.yun.engine;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

//带优先级的线程工厂
public class PriorityThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    private final AtomicInteger mNumber = new AtomicInteger();
    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
	public Thread newThread(Runnable r) {
    	return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
    		@Override
            public void run() {
    			// This must run inside the new thread, since setThreadPriority changes the
    			// priority of the calling thread.
    			Process.setThreadPriority(mPriority);
                super.run();
    		}	
    	};
    }
}
