/*
 * Started service that initialises JPush with the application context and then stops itself at
 * once.
 */
package com.jalnorio.jpushdemo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用启动时初始化推送，完成后即停止。
 */
public class InitService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JPushInterface.init(getApplicationContext());
		stopSelf();
		// Not sticky, so the system does not recreate it after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
