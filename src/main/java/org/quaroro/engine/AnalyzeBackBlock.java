/*
 * Callback delivering a StateResult with either one parsed item or a list of parsed items.
 */
package org.quaroro.engine;

import java.util.List;

import org.quaroro.bean.StateResult;

public interface AnalyzeBackBlock<T> {
	public void OnAnalyzeBackBlock(StateResult result, T item);

	public void OnAnalyzeBackBlock(StateResult result, List<T> items);
}
