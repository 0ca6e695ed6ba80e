/*
 * Holds a course chapter's name, its index and its download progress text.
 */
package com.jalnorio.jpushdemo.domain;

public class CourseChild {
	public int courseChapterIndex;
	public String courseChapterTorname = "";
	public boolean isDownload = false;
	public String downPercent = "0.0%";
	public String courseName = "";

}
