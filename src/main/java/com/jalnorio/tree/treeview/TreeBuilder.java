/*
 * lastAtLevel[k] holds the latest id at level k. Adding A(0), B(1), C(1) gives parents none, A, A.
 * A level more than one deeper than the previous node throws.
 */
package com.jalnorio.tree.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * 按先序依次加入节点：level 比上一个节点深一层即为其子节点，否则为该层上一个节点的兄弟
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;
	private final List<T> lastAtLevel = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public void sequentiallyAddNextNode(T id, int level) {
		manager.addChild(level == 0 ? null : lastAtLevel.get(level - 1), id);
		while (lastAtLevel.size() > level) {
			lastAtLevel.remove(lastAtLevel.size() - 1);
		}
		lastAtLevel.add(id);
	}
}
