/*
 * Lists seven courseware kinds, each holding a display label, a numeric value and three path
 * strings; every constant starts with empty paths and value 0. Because each field has a public
 * setter and enum constants are single shared instances, a change made through one reference is
 * seen by all code using that constant.
 */
package com.jalnorio.jpushdemo.enums;

public enum CourseType {
	WTX("WTX课件", "", "", "", 0), PPT("PPT课件", "", "", "", 0), SINGLEVIDEO(
			"大视频课件", "", "", "", 0), SCREEN("双视频课件", "", "", "", 0), OTHER(
			"其他类型课件", "", "", "", 0), WEBDIRECT("网页课件A", "", "", "", 0), WEBWITHMODEL(
			"网页课件B", "", "", "", 0);

	private CourseType(String name, String mediapath, String videopath,
			String screenpath, int value) {
		this.name = name;
		this.value = value;
		this.mediapath = mediapath;
		this.videopath = videopath;
		this.screenpath = screenpath;
	}

	private String name;
	private int value;
	private String mediapath;
	private String videopath;
	private String screenpath;

	public void setValue(int value) {
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMediapath(String mediapath) {
		this.mediapath = mediapath;
	}

	public void setVideopath(String videopath) {
		this.videopath = videopath;
	}

	public void setScreenpath(String screenpath) {
		this.screenpath = screenpath;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getMediapath() {
		return mediapath;
	}

	public String getVideopath() {
		return videopath;
	}

	public String getScreenpath() {
		return screenpath;
	}

	@Override
	public String toString() {
		// Reports only the label and value, leaving out the three paths.
		return "name= " + name + " ; value= " + value;
	}

}
