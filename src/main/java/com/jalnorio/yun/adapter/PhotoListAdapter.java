/*
 * Lists photo folders. Each row shows the folder name, a photo count, an optional selection
 * checkbox, and a cover taken from the first image file found in the folder. The type set at
 * construction decides the count label and whether the checkbox appears. Selection state lives on
 * each PhotoDirItem rather than in the adapter.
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
import com.jalnorio.jpushdemo.domain.PhotoDirItem;
import com.jalnorio.jpushdemo.util.ImageManager2;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class PhotoListAdapter extends BaseAdapter {

	private Context context;
	private List<PhotoDirItem> list;

	/**
	 * With type 0 the checkbox is hidden; with type 2 it is hidden and the count is labelled as
	 * backed up; any other value shows the checkbox.
	 */
	private int type = 0;

	public PhotoListAdapter(Context context, List<PhotoDirItem> list, int type) {
		this.context = context;
		this.list = list;
		this.type = type;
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

	/**
	 * Caches the four child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView image, choose;
		TextView name, num;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_item, null);

			holder = new ViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.num = (TextView) convertView.findViewById(R.id.size);
			holder.choose = (ImageView) convertView.findViewById(R.id.choose);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PhotoDirItem item = list.get(position);

		holder.name.setText(item.f.getName());
		
		if (type == 2) {
			// The label reads "backed up: N photos" in Chinese; the other types show only "N
			// photos".
			holder.num.setText("已备份：" + item.num + "张");
		} else {
			holder.num.setText(item.num + "张");
		}

		if (type == 0 || type == 2) {
			holder.choose.setVisibility(View.GONE);
		} else {
			holder.choose.setVisibility(View.VISIBLE);
			if (item.selected) {
				holder.choose.setImageResource(R.drawable.checkbox_on);
			} else {
				holder.choose.setImageResource(R.drawable.checkbox_off);
			}
		}

		// 用目录中的第一张图片作为封面
		if (item.f.listFiles() != null) {
			// listFiles returns null when the folder cannot be read, and then no cover is
			// requested. "First" means first in the order the file system returns, which is not
			// sorted.
			for (File file : item.f.listFiles()) {
				if (isPhoto(file)) {
					// Passes the file's path, the loading drawable and 100 by 100; the loop stops
					// at the first match.
					ImageManager2.from(context).displayImage(holder.image,
							file.getAbsolutePath(),
							R.drawable.load, 100, 100);

					break;
				}
			}
		}

		return convertView;
	}

	/**
	 * Matches by file extension only, ignoring case, so "A.JPG" counts while ".bmp" or ".webp"
	 * files do not.
	 */
	private boolean isPhoto(File file) {
		String name = file.getName().toLowerCase(Locale.CHINA);
		return name.endsWith(".jpg") || name.endsWith(".png")
				|| name.endsWith(".jpeg") || name.endsWith(".gif");
	}

}
