/*
 * Serializable wrapper that pairs an int id with a list of SlidInfo items. getItems returns the
 * stored list itself. toString prints the list using the list's own toString.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;
import java.util.List;

public class SlidInfos implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;

	private List<SlidInfo> items;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<SlidInfo> getItems() {
		return items;
	}

	public void setItems(List<SlidInfo> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "SlidInfos [id=" + id + ", items=" + items + "]";
	}

}
