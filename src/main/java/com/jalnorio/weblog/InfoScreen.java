/*
 * Fills a new BeanScreen from the context's display metrics: pixel width and height, with
 * densityDpi stored as colorDepth.
 */
package com.jalnorio.weblog;

import android.content.Context;
import android.util.DisplayMetrics;

public class InfoScreen {

	public static BeanScreen getScreen(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = ctx.getResources().getDisplayMetrics();
		BeanScreen scrWidth = new BeanScreen();
		scrWidth.setColorDepth(dm.densityDpi);
		scrWidth.setHeight(dm.heightPixels);
		scrWidth.setWidth(dm.widthPixels);
		return scrWidth;
	}
}
