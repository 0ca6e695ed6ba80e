/*
 * Holds one subtitle entry: begin and end times as int milliseconds, plus its text. The setters
 * store values as given.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * 一条字幕：起止时间（毫秒）与内容
 */
public class SRT {
	private int beginTime;
	private int endTime;
	private String srtBody;

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getSrtBody() {
		return srtBody;
	}

	public void setSrtBody(String srtBody) {
		this.srtBody = srtBody;
	}
}
