package com.jalnorio.tree.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * 树的结构与展开状态；id 为 null 表示根
 */
public interface TreeStateManager<T> {

	TreeNodeInfo<T> getNodeInfo(T id);

	List<T> getChildren(T id);

	T getParent(T id);

	T getNextSibling(T id);

	T getPreviousSibling(T id);

	/** 在 parent 的子节点末尾加入 id */
	void addChild(T parent, T id);

	/** 展开 id，使其直接子节点可见 */
	void expandDirectChildren(T id);

	/** 收起 id 及其所有后代；null 收起整棵树 */
	void collapseChildren(T id);

	/** 当前可见（祖先均已展开）的节点，按显示顺序 */
	List<T> getVisibleList();

	void clear();

	/** 通知观察者重新显示 */
	void refresh();

	void registerDataSetObserver(DataSetObserver observer);
}
