/*
 * Callback receiving a request's CommonResult together with the raw response text.
 */
package org.quaroro.core;

import org.quaroro.bean.CommonResult;

public interface NetworkBackListener {
	public void onNetworkBackListener(CommonResult result, String responseTxt);
}
