/*
 * Feeds a TreeStateManager's visible-node list to a list view: position i maps to the i-th visible
 * id, whose TreeNodeInfo drives the subclass's row view. An observer registered at construction
 * turns every manager refresh into notifyDataSetChanged, so expanding or collapsing through
 * handleItemClick redraws the list.
 */
package com.jalnorio.tree.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 以树的可见节点为列表项；子类画每一行（缩进、箭头按 getLevel/isExpanded 自行处理）。
 * 各层共用同一种行，故沿用 BaseAdapter 的单一 view type，任意层数都适用。
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;

	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		treeStateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	/**
	 * Positions are valid only against the current visible list; after an expand or collapse, the
	 * same position can name another node.
	 */
	public T getTreeId(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	public TreeNodeInfo<T> getTreeNodeInfo(int position) {
		return treeStateManager.getNodeInfo(getTreeId(position));
	}

	@Override
	public int getCount() {
		return treeStateManager.getVisibleList().size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> info = getTreeNodeInfo(position);
		// A recycled row goes through updateView and a fresh one through getNewChildView. Both
		// must return the view to show.
		return convertView == null ? getNewChildView(info) : updateView(convertView, info);
	}

	/**
	 * 点击有子节点的项时展开/收起；叶子由子类处理
	 */
	@SuppressWarnings("unchecked")
	public void handleItemClick(View view, Object id) {
		// id must be a T, such as the value getItem returns.
		T treeId = (T) id;
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				treeStateManager.collapseChildren(treeId);
			} else {
				treeStateManager.expandDirectChildren(treeId);
			}
		}
	}
}
