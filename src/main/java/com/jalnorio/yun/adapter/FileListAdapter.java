/*
 * Shows a local directory listing. Folders get a folder icon and a navigation arrow; files get
 * their size and a checkbox that reflects whether their absolute path is in the caller's selection
 * set. Readable and unreadable entries get different icons. The list and the set are held by
 * reference, so the caller updates them and then notifies the adapter.
 */
package com.jalnorio.yun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

//本地文件列表
public class FileListAdapter extends BaseAdapter {

	private Context context;
	private List<File> list;
	private HashSet<String> set;

	public FileListAdapter(Context context, List<File> list, HashSet<String> set) {
		this.context = context;
		this.list = list;
		this.set = set;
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

		// Returns no row for a negative index instead of passing it to list.get.
		if (position < 0) {
			return null;
		}

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.local_file_item, null);
		}

		File f = list.get(position);

		TextView tv_name = (TextView) convertView.findViewById(R.id.name);
		tv_name.setText(f.getName());

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
		TextView tv_date = (TextView) convertView.findViewById(R.id.date);

		// Both branches set the date visibility, the arrow slot and the icon, because a recycled
		// row may last have shown the other kind of entry.
		if (f.isDirectory()) {

			tv_date.setVisibility(View.GONE);
			arrow.setImageResource(R.drawable.upload_bottom_arrow);

			if (f.canRead()) {
				icon.setImageResource(R.drawable.ft_dir);
			} else {
				icon.setImageResource(R.drawable.filetype_sys_dir);
			}

		} else {

			tv_date.setVisibility(View.VISIBLE);

			tv_date.setText(getSize(f.length()));

			// The same ImageView serves as the arrow for folders and the checkbox for files.
			if (set.contains(f.getAbsolutePath())) {
				arrow.setImageResource(R.drawable.checkbox_on);
			} else {
				arrow.setImageResource(R.drawable.checkbox_off);
			}
			if (f.canRead()) {
				icon.setImageResource(R.drawable.filetype_generic);
			} else {
				icon.setImageResource(R.drawable.filetype_sys_file);
			}

		}

		return convertView;

	}

	/**
	 * Uses the same thresholds as the formatter in DocListAdapter. For example, 99 gives "99B",
	 * while 150000 is past 102400 and gives 150000 / 1048576 ≈ 0.14, shown as "0.1MB".
	 */
	private String getSize(long t) {
		String s = "";
		DecimalFormat df = new DecimalFormat("######0.0");
		if (t < 100) {
			s = t + "B";
		} else if (t < 100 * 1024) {
			s = df.format(t / 1024f) + "KB";
		} else {
			float r = t / 1024f / 1024f;
			if (r < 1024) {
				s = df.format(r) + "MB";
			} else {
				r = r / 1024f;
				s = df.format(r) + "GB";
			}
		}
		return s;
	}
}
