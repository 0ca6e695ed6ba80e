/*
 * Base adapter that returns null for every item and uses the position as id.
 */
package com.jalnorio.jpushdemo.adapter;

import android.widget.BaseAdapter;

/**
 * 子类只需实现 getCount 和 getView
 */
public abstract class MyBaseAdatper extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
