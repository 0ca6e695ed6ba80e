/*
 * Mutable holder that MyHttpClient reads for the URL, the parameters and the listener. The caller
 * picks get or post, and neither of them reads type.
 */
package org.quaroro.engine;

import org.quaroro.core.NetworkBackListener;
import org.quaroro.define.BaseDefine;
import org.quaroro.http.RequestParams;

public class BaseRequest {

	public BaseDefine.MCNetworkRequestType type;				//请求类型
	public String requestUrl;				//请求地址
	public NetworkBackListener listener;	//请求回调
	public RequestParams requestParams;
}
