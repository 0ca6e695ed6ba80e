/*
 * Wraps a list of ArticleDesc; the list is null until setItems is called.
 */
package com.jalnorio.jpushdemo.domain;

import java.util.ArrayList;

/**
 * 文章列表
 */
public class Arricles {
	private ArrayList<ArticleDesc> items;

	public ArrayList<ArticleDesc> getItems() {
		return items;
	}

	public void setItems(ArrayList<ArticleDesc> items) {
		this.items = items;
	}
}
