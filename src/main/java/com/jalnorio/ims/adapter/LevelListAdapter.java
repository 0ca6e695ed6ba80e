/*
 * Backs an expandable list of groups, each with its own list of child entries, all drawn from the
 * courselist layout with a title and an hh:mm:ss time. Groups and children share one flat
 * numbering in which each group takes one position, followed by its children. setCurrent picks the
 * position whose row is drawn highlighted. A group row shows a down arrow when expanded and an up
 * arrow when collapsed if it has children, and no arrow otherwise.
 */
package com.jalnorio.ims.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.ims.item.ListItem;
import com.jalnorio.jpushdemo.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LevelListAdapter extends BaseExpandableListAdapter {

	private List<ListItem> group = new ArrayList<ListItem>();
	/**
	 * Children of group i are at index i, so this list must be at least as long as the group list.
	 */
	private List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();

	private Context context;
	/**
	 * Flat position of the highlighted row, set through setCurrent; it starts at 0, the first
	 * group.
	 */
	private int current;

	public LevelListAdapter(Context c, List<ListItem> l,
			List<LinkedList<ListItem>> h) {
		this.context = c;
		this.group = l;
		this.child = h;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	@Override
	public Object getChild(int h1, int h2) {
		return child.get(h1).get(h2);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	/**
	 * Milliseconds to a zero-padded hh:mm:ss string with hours wrapping at 24, prefixed by two
	 * spaces; 3725000 ms gives "  01:02:05".
	 */
	private String formatTime(long time) {
		String time1 = null;

		long h = time % 86400000 / 3600000;
		long m = time % 3600000 / 60000;
		long s = time % 60000 / 1000;

		time1 = h >= 10 ? (h + "") : "0" + h;
		time1 += ":";
		time1 += m >= 10 ? (m + "") : "0" + m;
		time1 += ":";
		time1 += s >= 10 ? (s + "") : "0" + s;

		return "  " + time1;
	}

	@Override
	public View getChildView(int h1, int h2, boolean isLastChild,
			View convertView, ViewGroup arg4) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.courselist, null);
		}

		ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
		// The shared layout's arrow is cleared, so child rows never show one.
		arrow.setImageDrawable(null);

		TextView tv = (TextView) convertView.findViewById(R.id.index_title);
		TextView time = (TextView) convertView.findViewById(R.id.index_time);

		tv.setText(child.get(h1).get(h2).title);
		// Item time is in seconds, hence the scaling to milliseconds.
		time.setText(formatTime(child.get(h1).get(h2).time * 1000));

		// Flat position of this child: all children of earlier groups, plus one position for each
		// group up to and including this one, plus the child index. With 3 children in group 0,
		// child 2 of group 1 gets k = 3 + 1 + 1 + 2 = 7.
		int k = 0;
		for (int i = 0; i < h1; i++) {
			k += child.get(i).size();
		}
		k = k + h1 + 1 + h2;

		if (current == k) {
			tv.setTextColor(Color.BLACK);
			time.setTextColor(Color.BLACK);
			convertView.setBackgroundColor(0xfff1f1f1);
		} else {
			tv.setTextColor(Color.BLACK);
			time.setTextColor(0xff023f6c);
			convertView.setBackgroundResource(R.drawable.setting_click_gray);
		}

		// Padding is set on every call, so a reused view does not keep the other row kind's
		// indent.
		convertView.setPadding(20, 0, 0, 0);

		return convertView;
	}

	@Override
	public int getChildrenCount(int h1) {
		return child.get(h1).size();
	}

	@Override
	public Object getGroup(int arg0) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int position) {
		return position;
	}

	@Override
	public View getGroupView(int h1, boolean isExpanded, View convertView,
			ViewGroup arg3) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.courselist, null);
		}

		ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
		if (child.get(h1).isEmpty()) {
			arrow.setImageDrawable(null);
		} else {
			if (isExpanded) {
				arrow.setImageResource(R.drawable.arr_down_25_15);
			} else {
				arrow.setImageResource(R.drawable.arr_up_15_25);
			}
		}

		TextView tv = (TextView) convertView.findViewById(R.id.index_title);
		TextView time = (TextView) convertView.findViewById(R.id.index_time);

		tv.setText(group.get(h1).title);
		// A negative group time hides the time text.
		if (group.get(h1).time < 0) {
			time.setText("");
		} else {
			time.setText(formatTime(group.get(h1).time * 1000));
		}

		// Group's flat position: all earlier children plus one for each earlier group; with 3
		// children in group 0, group 1 is at 4.
		int k = 0;
		for (int i = 0; i < h1; i++) {
			k += child.get(i).size();
		}
		k = k + h1;

		// The highlighted row gets black time text on a flat light background; other rows get time
		// text in a fixed colour and the gray click drawable.
		if (current == k) {
			tv.setTextColor(Color.BLACK);
			time.setTextColor(Color.BLACK);
			convertView.setBackgroundColor(0xfff1f1f1);
		} else {
			tv.setTextColor(Color.BLACK);
			time.setTextColor(0xff023f6c);
			convertView.setBackgroundResource(R.drawable.setting_click_gray);
		}

		convertView.setPadding(0, 0, 0, 0);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
