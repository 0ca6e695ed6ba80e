/*
 * Adapts a list of local image files to grid cells, each with a thumbnail and a check mark. The
 * selection set is held by reference, so any change the screen makes to it shows on the next
 * redraw.
 */
package com.jalnorio.yun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.ImageManager2;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * 本地图片网格，选中状态取自与界面共享的绝对路径集合
 */
public class PhotoGridAdapter extends BaseAdapter {

	private Context context;
	private List<File> list;
	/**
	 * Holds absolute paths. Membership is tested with getAbsolutePath, so a relative path added to
	 * the set never matches a cell.
	 */
	private HashSet<String> select;

	public PhotoGridAdapter(Context context, List<File> list, HashSet<String> select) {
		this.context = context;
		this.list = list;
		this.select = select;
	}

	/**
	 * 全选或全不选后，按 select 重绘所有格子
	 */
	public void setAll() {
		// Nothing changes here. The caller fills or empties select first, and this redraw makes
		// every visible cell read it again.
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_photo_grid, null);
		}
		String path = list.get(position).getAbsolutePath();
		ImageView image = (ImageView) convertView.findViewById(R.id.img);
		ImageManager2.from(context).displayImage(image, path, R.drawable.load, 100, 100);
		((ImageView) convertView.findViewById(R.id.select)).setImageResource(select
				.contains(path) ? R.drawable.grid_check_on : R.drawable.grid_check_off);
		return convertView;
	}
}
