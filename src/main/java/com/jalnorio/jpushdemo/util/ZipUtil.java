/*
 * Writes a zip with a single entry named by the source file's name, without its directories. It
 * replaces any file already at zipPath, so each compress call produces a fresh archive.
 */
package com.jalnorio.jpushdemo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把一个文件压缩进 zipPath。
 */
public class ZipUtil {
	private String zipPath;

	public ZipUtil(String zipPath) {
		this.zipPath = zipPath;
	}

	public void compress(String srcPath) {
		File src = new File(srcPath);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				out.putNextEntry(new ZipEntry(src.getName()));
				FileInputStream in = new FileInputStream(src);
				try {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// IO failures, including a missing source, come out unchecked. By then the finally
			// blocks have closed the streams.
			throw new RuntimeException(e);
		}
	}
}
