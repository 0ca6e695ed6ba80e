/*
 * Downloads one remote file on a background thread into a fixed file under external storage and
 * reports progress through a Handler and JNIClass. The constructor fixes the target directory and
 * creates it. run calls down_file and turns its outcome into messages: 14 with the expected size
 * before writing, 9 once past 10 KiB, 13 when the file is complete or reused, and 8 with the
 * exception text on failure. setStop, called from another thread, ends the read loop and
 * suppresses message 13.
 */
package com.jalnorio.ims.item;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.wtxplayer.JNIClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadWtx extends Thread {

	int fileSize;
	String storeDir;
	String filePath;
	String url;
	boolean notifyed = false;
	int downLoadFileSize;
	Handler handler;
	int index;
	private boolean stop;
	int offset;

	public DownloadWtx(String url, Handler handler, int index) {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		this.url = url;
		this.storeDir = dir + "/." + "wt/record_file/";
		this.handler = handler;
		this.index = index;
		File file = new File(storeDir);
		if (!file.exists() || !file.isDirectory())
			file.mkdirs();
	}

	public void run() {
		try {
			down_file(this.url, this.storeDir);
			// This runs after every normal return of down_file, including when an existing file is
			// reused, but not when the download was stopped part way.
			if (!stop) {
				JNIClass.setDownloadSize(fileSize);
				handler.sendEmptyMessage(13);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = e.toString();
			msg.what = 8;
			handler.sendMessage(msg);
		}

	}

	public void down_file(String url, String path) throws Exception {
		String filename = "video" + ".wtx";
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(20000);
		conn.connect();
		InputStream is = conn.getInputStream();
		this.fileSize = conn.getContentLength();
		// A missing length (getContentLength returns -1) or an empty body is rejected with an
		// exception, which run reports as message 8.
		if (this.fileSize <= 0) {
			is.close();
			throw new RuntimeException("文件格式错误 ");
		}
		if (is == null) {
			throw new RuntimeException("video.wtx为空");
		}
		Message msg = new Message();
		msg.what = 14;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
		this.filePath = path + filename;// 拼接文件名
		File file = new File(this.filePath);
		// A file whose length equals the announced size counts as complete and is kept; a file of
		// any other length is deleted and downloaded again from the start.
		if (file.exists()) {
			if (file.length() == fileSize) {
				JNIClass.setDownloadSize(fileSize);
				is.close();
				return;
			} else {
				file.delete();
			}
		}
		FileOutputStream fos = new FileOutputStream(this.filePath);// 打开该路径的文件流
		try {
		byte buf[] = new byte[1024];
		downLoadFileSize = 0;
		while (true && !stop) {
			int numread = is.read(buf);
			if (numread == -1) {// 数据存完，跳出循环
				break;
			} else {
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				// notifyed is never reset, so message 9 is sent at most once per thread, on the
				// first read that takes the total past 10240 bytes.
				if (downLoadFileSize > 10 * 1024
						&& (!notifyed)) {
					notifyed = true;
					handler.sendEmptyMessage(9);
				}
				JNIClass.setDownloadSize(downLoadFileSize);
			}

		}
		} finally {
			fos.close();
			is.close();
		}
	}

	public void  setStop(boolean stop) {
		this.stop = stop;
	}

}
