/*
 * Immutable snapshot built by the state manager. A held instance does not follow later expand or
 * collapse, so adapters fetch a new one per row.
 */
package com.jalnorio.tree.treeview;

/**
 * 某一时刻树节点的状态
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	private final boolean withChildren;
	private final boolean expanded;

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public String toString() {
		return "TreeNodeInfo [id=" + id + ", level=" + level + ", withChildren=" + withChildren
				+ ", expanded=" + expanded + "]";
	}
}
