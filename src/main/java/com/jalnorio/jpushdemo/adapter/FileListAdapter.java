/*
 * Shows a list of strings in a ListView, one TextView per row. getView reuses a recycled TextView
 * and rewrites only its text, so each row keeps the look it was given when it was first built.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 目录选择列表，每行一个子目录名（".." 为上一级）
 */
public class FileListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so changes to the caller's list appear once notifyDataSetChanged is
	 * called.
	 */
	private List<String> list;

	public FileListAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setTextSize(18);
			tv.setPadding(30, 25, 30, 25);
		}
		tv.setText(list.get(position));
		return tv;
	}
}
