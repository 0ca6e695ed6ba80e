/*
 * A single shared instance that hands every request to the Universal Image Loader singleton. It
 * turns bare file paths into file URIs and uses one placeholder for the loading, empty and failed
 * states. The context passed to from is not used.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.widget.ImageView;

import com.jalnorio.jpushdemo.CrashApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 显示本地或网络图片，加载中和失败时显示默认图（交给应用的 ImageLoader）。
 */
public class ImageManager2 {
	private static ImageManager2 instance;

	public static synchronized ImageManager2 from(Context context) {
		if (instance == null) {
			instance = new ImageManager2();
		}
		return instance;
	}

	public void displayImage(ImageView imageView, String path, int defaultRes) {
		ImageLoader.getInstance().displayImage(toUri(path), imageView, options(defaultRes));
	}

	public void displayImage(ImageView imageView, String path, int defaultRes, int width, int height) {
		ImageLoader.getInstance().displayImage(toUri(path), new ImageViewAware(imageView),
				options(defaultRes), new ImageSize(width, height), null, null);
	}

	private String toUri(String path) {
		return path != null && path.startsWith("/") ? "file://" + path : path;
	}

	private DisplayImageOptions options(int defaultRes) {
		// Starts from the app-wide options so their other settings are kept and only the three
		// placeholders change.
		return new DisplayImageOptions.Builder().cloneFrom(CrashApplication.option)
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes).build();
	}
}
