/*
 * Holder for the GET/POST request type enum used by BaseRequest.
 */
package org.quaroro.define;

public class BaseDefine {
	/**
	 * 定义两种网络请求类型
	 */
	public enum MCNetworkRequestType {
		MC_NETWORK_REQUEST_GET, MC_NETWORK_REQUEST_POST
	}
}
