/*
 * One menu entry that nests: items holds child SlidInfo objects of the same type, so a whole menu
 * tree is built from this one class. It is Serializable, so a tree can be passed in one piece.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 侧栏菜单的一项，items 为下一级
 */
public class SlidInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String type;
	private String url;
	private String imgUrl;
	/**
	 * Null until setItems is called, so code walking the tree must allow for that.
	 */
	private List<SlidInfo> items;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public List<SlidInfo> getItems() {
		return items;
	}

	public void setItems(List<SlidInfo> items) {
		this.items = items;
	}
}
