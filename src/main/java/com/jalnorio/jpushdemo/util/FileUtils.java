/*
 * Builds file paths in a jalnorio folder on external storage, naming each file by the current time
 * in milliseconds. Only saveImage creates the folder and writes a file.
 */
package com.jalnorio.jpushdemo.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照、图片、上传压缩包的存放路径（外部存储 jalnorio 目录）。
 */
public class FileUtils {

	private static String getDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/jalnorio/";
	}

	public static String getTakePhotoPath() {
		return getDir() + System.currentTimeMillis() + ".jpg";
	}

	public static String getZipPath() {
		return getDir() + System.currentTimeMillis() + ".zip";
	}

	public static String getGzipPath() {
		return getDir() + System.currentTimeMillis() + ".gz";
	}

	/** 保存为 jpg，返回文件路径 */
	public static String saveImage(Bitmap bitmap) throws IOException {
		File file = new File(getDir() + "img_" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 is the highest JPEG setting; the returned path points at the file just
		// written.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.flush();
		out.close();
		return file.getAbsolutePath();
	}
}
