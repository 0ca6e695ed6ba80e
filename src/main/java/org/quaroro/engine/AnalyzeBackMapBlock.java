/*
 * Callback delivering a StateResult together with a raw, untyped Map.
 */
package org.quaroro.engine;

import java.util.Map;

import org.quaroro.bean.StateResult;

public interface AnalyzeBackMapBlock {
	public void OnAnalyzeBackBlock(StateResult result, Map map);
}
