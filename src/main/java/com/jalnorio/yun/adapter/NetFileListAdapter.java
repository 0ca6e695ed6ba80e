/*
 * Renders remote file entries. Each row shows a folder icon or a type image, the size and
 * modification date for files, a name that gets a suffix when the item is flagged deleted, and a
 * selection checkbox whose presence depends on the mode. Selection is read from a caller-owned map
 * keyed by item path. setMode switches the checkbox behaviour and redraws the list.
 */
package com.jalnorio.yun.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.NetFileItem;
import com.jalnorio.yun.engine.YunUitls;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class NetFileListAdapter extends BaseAdapter {

	private Context context;
	private List<NetFileItem> list;
	/**
	 * Holds the selected items keyed by path; only the presence of a key is checked here.
	 */
	private HashMap<String, NetFileItem> map;

	/**
	 * In mode 0 the checkbox is hidden, in modes 1 and 3 it shows on every row, and in mode 2 it
	 * shows only on files. Any other value leaves the checkbox as the recycled row had it.
	 */
	private int mode = 0;

	private static final String TAG = "NetFileListAdapter";

	public NetFileListAdapter(Context context, List<NetFileItem> list,
			HashMap<String, NetFileItem> map) {
		this.context = context;
		this.list = list;
		this.map = map;
	}

	public void setMode(int mode) {
		this.mode = mode;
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
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.net_file_item2, null);
		}

		TextView tv_name = (TextView) convertView.findViewById(R.id.name);
		TextView tv_date = (TextView) convertView.findViewById(R.id.date);

		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.image);

		NetFileItem item = list.get(position);

		if (item.isDir) {
			iv_icon.setImageResource(R.drawable.ft_dir);

			tv_date.setVisibility(View.GONE);

		} else {

			// The icon, size and date strings come from YunUitls, based on the item's path, size
			// and modification value.
			YunUitls.setImageBackground(iv_icon, item.path);
			tv_date.setVisibility(View.VISIBLE);
			tv_date.setText(YunUitls.getSize(item.size) + "   "
					+ YunUitls.getDate(item.modify));
			Log.d(TAG, item.toString());
		}

		// Used only to take the last path segment as the display name.
		File f = new File(item.path);

		if (item.deleted) {
			tv_name.setText(f.getName() + " (\ufffd\ufffd\u027e\ufffd\ufffd)");
		} else {
			tv_name.setText(f.getName());
		}

		ImageView iv_choose = (ImageView) convertView
				.findViewById(R.id.right_r);

		if (mode == 0) {
			// INVISIBLE keeps the checkbox's layout space, so row contents don't shift when the
			// mode changes.
			iv_choose.setVisibility(View.INVISIBLE);
		} else if (mode == 1) {
			iv_choose.setVisibility(View.VISIBLE);
			if (map.containsKey(item.path)) {
				iv_choose.setImageResource(R.drawable.checkbox_on);
			} else {
				iv_choose.setImageResource(R.drawable.checkbox_off);
			}
		} else if (mode == 2) {

			// In mode 2, folders cannot be chosen, so only file rows show the checkbox.
			if (item.isDir) {
				iv_choose.setVisibility(View.INVISIBLE);
			} else {
				iv_choose.setVisibility(View.VISIBLE);
				if (map.containsKey(item.path)) {
					iv_choose.setImageResource(R.drawable.checkbox_on);
				} else {
					iv_choose.setImageResource(R.drawable.checkbox_off);
				}
			}

		} else if (mode == 3) {

			iv_choose.setVisibility(View.VISIBLE);
			if (map.containsKey(item.path)) {
				iv_choose.setImageResource(R.drawable.checkbox_on);
			} else {
				iv_choose.setImageResource(R.drawable.checkbox_off);
			}

		}

		return convertView;
	}
}
