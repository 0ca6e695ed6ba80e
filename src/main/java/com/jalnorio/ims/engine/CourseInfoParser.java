/*
 * Builds local course paths and reads video locations from a course XML file. Paths are joined
 * from a parent path and the first two '/'-separated parts of h1, and h2 decides which layout is
 * used. getVideoInfo walks the XML with a pull parser and keeps the text of the last video element
 * and the last screen element, each forced to start with '/'.
 */
package com.jalnorio.ims.engine;

import android.util.Xml;

import com.jalnorio.ims.item.VideoInfo;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class CourseInfoParser {

	/**
	 * h1 must contain at least one '/', since hs[1] is read on both branches. For h1 "a/b.htm", h2
	 * "x_wats" and parent "/p/", the root is "/p/a/b.htm/"; with h2 "x" it is "/p/x/a/" and the
	 * slide is "/p/x/a/b.htm".
	 */
	public VideoInfo getVideoInfoOld(String h1, String h2, String Parentpath) {
		VideoInfo course = new VideoInfo();
		String[] hs = h1.split("/");// 构建本地文件路径
		String coursepath;
		if (h2.contains("wats")) {// 如果是_wats.zip
			coursepath = Parentpath + hs[0] + "/" + hs[1] + "/";
		} else {// 非_wats.zip
			coursepath = Parentpath + h2 + "/" + hs[0] + "/";
		}
		course.rootURL = coursepath;
		course.videoUrl = coursepath + "video.mp4";
		course.slideUrl = coursepath + hs[1];
		course.mediaUrl = coursepath + "media.xml";
		course.picUrl = coursepath + "pic";
		return course;
	}

	/**
	 * Same rule as getVideoInfoOld without the trailing slash, but only an h2 containing "_wats"
	 * takes the first branch.
	 */
	public String getCourseRootPath(String h1, String h2, String Parentpath) {
		String[] hs = h1.split("/");// 构建本地文件路径
		String coursepath;
		if (h2.contains("_wats")) {// 如果是_wats.zip
			coursepath = Parentpath + hs[0] + "/" + hs[1];
		} else {// 非_wats.zip
			coursepath = Parentpath + h2 + "/" + hs[0];
		}
		return coursepath;
	}

	/**
	 * Closes in whether or not parsing succeeds; a parse error is printed and the fields found so
	 * far are returned.
	 */
	public VideoInfo getVideoInfo(InputStream in, String result) {
		VideoInfo courseInfo = new VideoInfo();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// 获得事件类型
			int eventType = parser.getEventType();
			String eventName = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null on text events, so the comparisons are written constant-first.
				eventName = parser.getName();// 获得事件名称
				if ("video".equals(eventName)) {
					String videoPath = parser.nextText();
					if (!videoPath.startsWith("/")) {
						videoPath = "/" + videoPath;
					}
					courseInfo.videoUrl = videoPath;
				} else if ("screen".equals(eventName)) {
					String videoPath = parser.nextText();
					if (!videoPath.startsWith("/")) {
						videoPath = "/" + videoPath;
					}
					courseInfo.screenUrl = videoPath;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return courseInfo;
	}

	public String getScormPath() {
		return null;
	}
}
