/*
 * Adapts two parallel structures for an expandable list: group holds one map per course, and
 * childList holds, at the same index, that group's child maps. Every row, group or child, is a
 * plain TextView that getRow builds from the Course stored under the course key. Groups are
 * indented 20 px and children 60 px. The status text is recomputed from the shared controller on
 * each bind, so new progress shows only when the list is redrawn.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalnorio.TorStat;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.Course;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 下载列表：组为课程，子项为多资源课程的各个资源，每行显示名称和下载状态
 */
public class DownFragmentAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<LinkedHashMap<String, Object>> group;
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList;
	private boolean isPad;

	public DownFragmentAdapter(Context context,
			ArrayList<LinkedHashMap<String, Object>> group,
			ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList,
			boolean isPad) {
		this.context = context;
		this.group = group;
		this.childList = childList;
		this.isPad = isPad;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// childList needs an entry for every group index, even an empty list, or this throws.
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they do not survive data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return getRow((Course) group.get(groupPosition).get("course"),
				convertView, 20);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return getRow((Course) childList.get(groupPosition).get(childPosition)
				.get("course"), convertView, 60);
	}

	private View getRow(Course course, View convertView, int left) {
		// A recycled TextView keeps the text size set when it was created, while padding and text
		// are set again on every bind.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setTextSize(isPad ? 20 : 16);
		}
		tv.setPadding(left, 20, 20, 20);
		tv.setText(course.coursename + "    " + getStatus(course));
		return tv;
	}

	private String getStatus(Course course) {
		// Looks up the torrent state by the course's torrent name; no state means not downloaded.
		TorStat stat = GloableParameters.myController.getTorrentState(course.torname);
		if (stat == null)
			return "未下载";
		// Checked first, so a finished download reads as downloaded whatever its activity value.
		if (stat.percentDone >= 1)
			return "已下载";
		// Truncates, so 0.457 gives 45%.
		int percent = (int) (stat.percentDone * 100);
		// Any activity value other than 4 or 3 falls through to paused.
		if (stat.activity == 4)
			return "下载中 " + percent + "%";
		if (stat.activity == 3)
			return "等待中 " + percent + "%";
		return "已暂停 " + percent + "%";
	}
}
