/*
 * Adapts a list of network file items to rows of a shared file-row layout. Each row shows an icon
 * and the last path segment, and the layout's date and right-hand parts are hidden.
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
import com.jalnorio.jpushdemo.domain.NetFileItem;
import com.jalnorio.yun.engine.YunUitls;

import java.io.File;
import java.util.List;

/**
 * 选择网盘目录时的列表，只显示名称和图标
 */
public class NetFolderListAdapter extends BaseAdapter {

	private Context context;
	private List<NetFileItem> list;

	public NetFolderListAdapter(Context context, List<NetFileItem> list) {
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
		// Rows are reused, so every field below is set again for the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.net_file_item2, null);
		}
		NetFileItem item = list.get(position);
		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.image);
		if (item.isDir) {
			// Folders get a fixed icon. Files get an icon chosen from their path.
			iv_icon.setImageResource(R.drawable.ft_dir);
		} else {
			YunUitls.setImageBackground(iv_icon, item.path);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(new File(item.path).getName());
		convertView.findViewById(R.id.date).setVisibility(View.GONE);
		// INVISIBLE rather than GONE, so the right-hand view still takes its space in the row.
		convertView.findViewById(R.id.right_r).setVisibility(View.INVISIBLE);
		return convertView;
	}
}
