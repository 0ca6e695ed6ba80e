/*
 * Keeps the tree as linked Node objects under a hidden root, plus a map from id to node. It serves
 * a lazily built list of visible ids in pre-order. Structural and expand/collapse changes drop the
 * cached list, but only expand and collapse also call refresh to notify the registered observers.
 */
package com.jalnorio.tree.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final Node<T> parent;
		final int level;
		/**
		 * New nodes start expanded, so a freshly built tree shows every node.
		 */
		boolean expanded = true;
		final List<Node<T>> children = new ArrayList<Node<T>>();

		Node(T id, Node<T> parent, int level) {
			this.id = id;
			this.parent = parent;
			this.level = level;
		}
	}

	/**
	 * Sentinel parent of the top-level nodes. Its null id and level -1 give those nodes level 0,
	 * and a null id passed in means this root.
	 */
	private final Node<T> root = new Node<T>(null, null, -1);
	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	private List<T> visibleList;

	private Node<T> node(T id) {
		return id == null ? root : nodes.get(id);
	}

	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> n = nodes.get(id);
		return new TreeNodeInfo<T>(id, n.level, !n.children.isEmpty(), n.expanded);
	}

	public List<T> getChildren(T id) {
		List<T> list = new ArrayList<T>();
		for (Node<T> child : node(id).children) {
			list.add(child.id);
		}
		return list;
	}

	public T getParent(T id) {
		return nodes.get(id).parent.id;
	}

	public T getNextSibling(T id) {
		return sibling(id, 1);
	}

	public T getPreviousSibling(T id) {
		return sibling(id, -1);
	}

	private T sibling(T id, int offset) {
		Node<T> n = nodes.get(id);
		List<Node<T>> siblings = n.parent.children;
		int i = siblings.indexOf(n) + offset;
		return i >= 0 && i < siblings.size() ? siblings.get(i).id : null;
	}

	public void addChild(T parent, T id) {
		Node<T> p = node(parent);
		Node<T> n = new Node<T>(id, p, p.level + 1);
		p.children.add(n);
		nodes.put(id, n);
		// Only invalidates the cache; observers hear nothing until refresh is called.
		visibleList = null;
	}

	public void expandDirectChildren(T id) {
		// Only this node's flag changes and descendants keep theirs, so after collapseChildren the
		// tree reopens one level at a time.
		node(id).expanded = true;
		visibleList = null;
		refresh();
	}

	public void collapseChildren(T id) {
		// Collapses the node and all its descendants. For the root (null), only the descendants
		// collapse, so top-level nodes stay listed.
		collapse(node(id), id != null);
		visibleList = null;
		refresh();
	}

	private void collapse(Node<T> n, boolean self) {
		if (self) {
			n.expanded = false;
		}
		for (Node<T> child : n.children) {
			collapse(child, true);
		}
	}

	public List<T> getVisibleList() {
		if (visibleList == null) {
			visibleList = new ArrayList<T>();
			addVisible(root);
		}
		// Returns the cached list itself, so a caller's change to it alters what adapters see
		// until the next rebuild.
		return visibleList;
	}

	private void addVisible(Node<T> n) {
		for (Node<T> child : n.children) {
			visibleList.add(child.id);
			if (child.expanded) {
				addVisible(child);
			}
		}
	}

	public void clear() {
		root.children.clear();
		nodes.clear();
		visibleList = null;
	}

	public void refresh() {
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}
}
