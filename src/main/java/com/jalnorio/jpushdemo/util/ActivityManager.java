/*
 * Keeps one shared list of activities so that killAll can finish them together. addActivity prunes
 * finishing entries each time, so closed screens do not pile up.
 */
package com.jalnorio.jpushdemo.util;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 记录打开的界面，退出时一起关闭。
 */
public class ActivityManager {
	private static ActivityManager instance;
	private LinkedList<Activity> activities = new LinkedList<Activity>();

	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		Iterator<Activity> it = activities.iterator();
		while (it.hasNext()) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}

	public void killAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Cleared afterwards so that a later addActivity starts from an empty list.
		activities.clear();
	}
}
