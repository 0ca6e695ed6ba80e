/*
 * Writes a string to a gzip file and returns its path.
 */
package com.jalnorio.jpushdemo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

	/** 文本按 UTF-8 压缩到 path，返回 path */
	public static String gzip(String text, String path) throws IOException {
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(path));
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			// Closing writes the gzip trailer, so it runs even when the write fails.
			out.close();
		}
		return path;
	}
}
