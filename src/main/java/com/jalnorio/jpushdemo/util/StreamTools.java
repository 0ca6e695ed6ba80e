/*
 * Drains a stream into memory and decodes it once at the end. This way UTF-8 characters split
 * across 1024-byte reads stay intact. The stream is closed even when reading fails.
 */
package com.jalnorio.jpushdemo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTools {

	/** 读完并关闭流，按 UTF-8 转为文本 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return baos.toString("UTF-8");
	}
}
