/*
 * Wires a ListView to a tree adapter. Setting the adapter also installs a click listener that
 * turns the clicked row's position into that row's tree id and passes the click to the adapter.
 */
package com.jalnorio.tree.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 显示 AbstractTreeViewAdapter 的列表，点击交给适配器处理
 */
public class TreeViewList extends ListView {

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The cast runs after super.setAdapter, so any adapter given here must be an
		// AbstractTreeViewAdapter.
		final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position));
			}
		});
	}
}
