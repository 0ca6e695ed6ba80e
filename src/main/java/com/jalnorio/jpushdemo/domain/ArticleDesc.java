/*
 * Plain holder for one article's id, title, time and description; it is Serializable so it can be
 * passed as a whole.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;

/**
 * 文章列表中的一篇文章
 */
public class ArticleDesc implements Serializable {
	/**
	 * Fixed so that instances serialized before a change to the class can still be read.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String time;
	private String desc;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
