/*
 * Shows a list of strings, drawing the row at index current in red and the others in dark gray;
 * setCurrent changes the index and redraws.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

import java.util.List;

/**
 * 排序方式列表，当前选中的一项用红色显示
 */
public class SortAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	/**
	 * -1 matches no position, so nothing is highlighted until setCurrent is called.
	 */
	private int current = -1;

	public SortAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	public void setCurrent(int current) {
		this.current = current;
		notifyDataSetChanged();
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
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_select_list, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_plan_detail);
		tv.setText(list.get(position));
		// The color is set on every call because a recycled row may still be red from another
		// position.
		tv.setTextColor(position == current ? 0xffc21322 : 0xff333333);
		return convertView;
	}
}
