/*
 * Times how long a page stays open and appends one JSON record per visit to a private app file.
 * LoadAnalyze stores a start time under a page key, and the matching EndAnalyze takes it back out.
 * EndAnalyze then builds an event bean and a device and app detail bean, turns both into JSON by
 * reflection, and appends them. Keys default to the context's simple class name, so both calls for
 * one activity match without passing a name.
 */
package com.jalnorio.weblog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DeviceUuidFactory;
import com.jalnorio.jpushdemo.util.MyLog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 页面访问日志：LoadAnalyze 记下进入时间，EndAnalyze 把一条 "@@{"detail":..,"event":..}" 追加到
 * 应用 files 目录的 jalnorioLog.txt，下次启动时由 CrashApplication 上传。
 */
public class JalnorioLog {
	private static final String TAG = "JalnorioLog";
	private static final String FILE_NAME = "jalnorioLog.txt";
	/**
	 * Start times by page key. Every access locks the map itself. A second LoadAnalyze for the
	 * same key overwrites the earlier start.
	 */
	private static final HashMap<String, Long> beginTimes = new HashMap<String, Long>();

	public static void LoadAnalyze(Context context) {
		LoadAnalyze(context, context.getClass().getSimpleName());
	}

	public static void LoadAnalyze(Context context, String page) {
		synchronized (beginTimes) {
			beginTimes.put(page, System.currentTimeMillis());
		}
	}

	public static void EndAnalyze(Context context) {
		EndAnalyze(context, context.getClass().getSimpleName());
	}

	public static void EndAnalyze(Context context, String page) {
		Long begin;
		synchronized (beginTimes) {
			// Using remove rather than get means each start time yields at most one record. An
			// EndAnalyze with no stored start writes nothing.
			begin = beginTimes.remove(page);
		}
		if (begin == null) {
			return;
		}
		long end = System.currentTimeMillis();
		try {
			BeanEvent event = new BeanEvent();
			event.beginTime = DateUtil.format(new Date(begin), DateUtil.FORMAT_LONG);
			event.endTime = DateUtil.format(new Date(end), DateUtil.FORMAT_LONG);
			// The duration is in milliseconds, as text: begin 1000 and end 4500 give "3500".
			event.duration = String.valueOf(end - begin);
			event.eventType = "page";
			event.pageTitle = page;
			event.url = page;

			PackageManager pm = context.getPackageManager();
			BeanDetail detail = new BeanDetail();
			detail.screen = InfoScreen.getScreen(context);
			detail.terminal = new BeanTerminal()
					.setDeviceID(new DeviceUuidFactory(context).getDeviceUuid().toString())
					.setDeviceName(Build.MODEL).setOs("android " + Build.VERSION.RELEASE);
			detail.app = new BeanApp().setCode(context.getPackageName())
					.setName(String.valueOf(pm.getApplicationLabel(context.getApplicationInfo())))
					.setVersion(pm.getPackageInfo(context.getPackageName(), 0).versionName);

			JSONObject record = new JSONObject();
			record.put("detail", toJson(detail));
			record.put("event", toJson(event));
			FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			// Records carry no newline, so the "@@" prefix is what separates them in the appended
			// file.
			out.write(("@@" + record.toString()).getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}

	private static JSONObject toJson(Object bean) throws Exception {
		JSONObject json = new JSONObject();
		for (Field f : bean.getClass().getDeclaredFields()) {
			// Static fields and compiler-made synthetic fields are skipped, so only the bean's own
			// instance data is written.
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(bean);
			// null, strings and numbers are stored as they are. Any other value is treated as a
			// nested bean and turned into its own JSON object the same way.
			json.put(f.getName(), value == null || value instanceof String || value instanceof Number
					? value : toJson(value));
		}
		return json;
	}
}
