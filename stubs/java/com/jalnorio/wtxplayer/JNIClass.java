// Stand-in for the native WTX decoder (a closed format): decodes nothing, reports no frames and no time.
package com.jalnorio.wtxplayer;

import android.os.Handler;

public class JNIClass {
	public static void setHandler(Handler handler) {
	}

	public static void newSource() {
	}

	public static void init(String path, int fileSize) {
	}

	public static void initFileEnd(byte[] data, int len) {
	}

	public static int initFileEnd2(String settingPath) {
		return 0;
	}

	public static int getFileEndObj(byte[] obj, int len) {
		return 0;
	}

	public static int toRead() {
		return 0;
	}

	public static void setDownloadSize(int size) {
	}

	public static void setBuffer(byte[] buffer, int len) {
	}

	public static int getTotleTime() {
		return 0;
	}

	public static int getPlayTime() {
		return 0;
	}

	public static void seek(int msec) {
	}

	public static void pause(int paused) {
	}

	public static void setLoadOver() {
	}

	public static void stop() {
	}
}
