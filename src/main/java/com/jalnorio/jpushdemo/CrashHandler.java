/*
 * Installs a single process-wide instance as the default uncaught exception handler. init stores
 * the context that the report reads and keeps the handler that was installed before it, so a crash
 * is written to a file and then passed on to that handler.
 */
package com.jalnorio.jpushdemo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常时把设备信息和堆栈写到外部存储 ws/crash/ 下（CrashApplication 会把这些文件发邮件），
 * 再交给系统默认的处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// 再次 init 时不把自己当作系统默认的处理
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is built in memory before any file is opened, and a failure while collecting
		// or writing is only logged, so the handler below still runs.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("package=" + context.getPackageName());
			pw.println("version=" + context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
			pw.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
			ex.printStackTrace(pw);
			pw.close();
			// Creates the directory if it is missing; the millisecond timestamp in the name gives
			// each crash its own file.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ws/crash/");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
			out.write(sw.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Passing the crash on lets the previous handler deal with it in its usual way.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
