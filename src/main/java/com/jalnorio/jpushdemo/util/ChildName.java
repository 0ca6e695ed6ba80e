/*
 * Write-only holder for a child courseware entry: its three fields are set through setters and
 * have no getters here.
 */
package com.jalnorio.jpushdemo.util;

/**
 * WebStudy 子课件：id、名称和文件名。
 */
public class ChildName {
	private String id;
	private String courseName;
	private String fileName;

	public void setId(String id) {
		this.id = id;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
