/*
 * Lists the sites of a LoginInfo as rows of white text, one row per array element; position serves
 * as both the id and the index into the array.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.data.LoginInfo;

/**
 * 登录机构选择列表，每行显示机构名称
 */
public class JGAdapter extends BaseAdapter {

	private Context context;
	private LoginInfo.Site[] sites;

	public JGAdapter(Context context, LoginInfo.Site[] sites) {
		this.context = context;
		this.sites = sites;
	}

	@Override
	public int getCount() {
		return sites.length;
	}

	@Override
	public Object getItem(int position) {
		return sites[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Styling is applied only when a new view is made; a recycled view already has it, so only
		// the text is replaced.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(18);
			tv.setPadding(30, 25, 30, 25);
		}
		tv.setText(sites[position].JGTitle);
		return tv;
	}
}
