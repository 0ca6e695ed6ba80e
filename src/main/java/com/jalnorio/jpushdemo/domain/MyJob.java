/*
 * Adapts an UploadTask to the Job interface.
 */
package com.jalnorio.jpushdemo.domain;

import com.jalnorio.yun.engine.Job;
import com.jalnorio.yun.engine.UploadTask;

public class MyJob implements Job<UploadTask> {

	private UploadTask task;

	public MyJob(UploadTask task) {
		this.task = task;
	}

	/**
	 * Starts the wrapped task and returns that same instance, which getTask also hands out.
	 */
	@Override
	public UploadTask call() throws Exception {
		task.start();
		return task;
	}

	@Override
	public UploadTask getTask() {
		return task;
	}

}
