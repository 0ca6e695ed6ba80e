/*
 * Lists CourseChild chapters from a LinkedList, one reused row per chapter showing a zero-based
 * index, the chapter name and a check icon. Chapters whose isDownload flag is set get opaque red
 * text and the choose_1 icon; the others get near-black text and choose_07.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.TorStat;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.CourseChild;

import java.util.LinkedList;

public class ChapterAdapter extends BaseAdapter {

	private static final String TAG = "ChapterAdapter";

	private Context context;
	private LinkedList<CourseChild> list;

	/**
	 * Keeps the caller's list by reference, so later changes to it appear only after
	 * notifyDataSetChanged.
	 */
	public ChapterAdapter(Context context, LinkedList<CourseChild> list) {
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
		// Inflates a row only when no recycled view is passed in, so every field below is reset on
		// each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_chapter, null);
		}

		final CourseChild course = list.get(position);
		final TextView tv_content = (TextView) convertView
				.findViewById(R.id.tv_content);
		tv_content.setText(course.courseName);

		TextView tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
		ImageView iv_check = (ImageView) convertView
				.findViewById(R.id.iv_check);
		// Both text views and the icon are set in each branch, so a recycled row never keeps the
		// previous chapter's colours.
		if (course.isDownload) {
			tvIndex.setTextColor(0xffd80000);
			tv_content.setTextColor(0xffd80000);
			iv_check.setImageResource(R.drawable.choose_1);
		} else {
			tvIndex.setTextColor(0xff1d1d1d);
			tv_content.setTextColor(0xff1d1d1d);
			iv_check.setImageResource(R.drawable.choose_07);
		}

		// Uses the raw position, so the first chapter is labelled "0.".
		tvIndex.setText(position + ".");

		return convertView;
	}

	private TorStat getTorrentState(String torname) {
		return GloableParameters.myController != null ? GloableParameters.myController
				.getTorrentState(torname) : null;
	}

	private String getImgUrl(String url) {
		return (GloableParameters.login != null) ? url + "?showImg=1&loginId="
				+ GloableParameters.login.id : url;

	}

}
