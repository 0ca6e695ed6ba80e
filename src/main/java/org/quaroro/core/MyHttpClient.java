/*
 * Sends a BaseRequest over HTTP through HttpUtils and reports the outcome to the request's
 * NetworkBackListener as a CommonResult plus the raw text. Both get and post first call
 * checkedNetwork. When neither Wi-Fi nor mobile is up, they report RESULT_CODE_NETWORK_FAILURE and
 * send nothing. Otherwise the callback maps a non-empty body to success, and a null or empty body
 * or a transport error to failure. Nothing is reported when the request has no listener.
 */
package org.quaroro.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import org.quaroro.bean.CommonResult;
import org.quaroro.engine.BaseRequest;
import org.quaroro.exception.HttpException;
import org.quaroro.http.HttpUtils;
import org.quaroro.http.ResponseInfo;
import org.quaroro.http.callback.RequestCallBack;
import org.quaroro.http.client.HttpRequest;

public class MyHttpClient {
	protected static final String TAG = MyHttpClient.class.getSimpleName();
	
	/**
	 * Returns true when either the Wi-Fi or the mobile network is connected or connecting. Any
	 * exception, for example from a null context, is caught and yields false.
	 */
	public static boolean checkedNetwork(Context context) {
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean mWiFiSTAT = mWiFiNetworkInfo != null
					&& mWiFiNetworkInfo.isConnectedOrConnecting();

			boolean mMobileSTAT = false;
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				mMobileSTAT = mMobileNetworkInfo.isConnectedOrConnecting();
			}

			return mWiFiSTAT || mMobileSTAT;

		} catch (Exception e) {

			// The trace is only printed, and control then falls through to return false.
			e.printStackTrace();
		}

		return false;
	}
	
	public static void post(final BaseRequest request,Context context) {
		if (checkedNetwork(context)) {
			// A new HttpUtils is created on every call and is not kept afterwards.
			HttpUtils http = new HttpUtils(); 
			http.send(HttpRequest.HttpMethod.POST,
					request.requestUrl, 
					request.requestParams, 
					new RequestCallBack<String>() {

						// Start and progress events are ignored, so only onSuccess and onFailure
						// reach the listener.
						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if(request.listener!= null){
								// A completed request whose body is null or empty is still
								// reported as RESULT_CODE_FAILURE. For example, body "" gives a
								// failure with data "".
								if (null!= responseInfo.result &&!TextUtils.isEmpty(responseInfo.result)) {
									request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_SUCCESS, responseInfo.result),responseInfo.result);
								}else{
									request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_FAILURE, responseInfo.result),responseInfo.result);

								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if(request.listener!= null){
								// The message msg becomes both the result data and the raw text,
								// and the HttpException itself is not passed on.
								request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_FAILURE, msg),msg);
							}
						}
					});
		}else if(request.listener!= null){
			// In the offline case the listener is called directly inside post, before post
			// returns, with the code's name as both data and text.
			request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_NETWORK_FAILURE, "RESULT_CODE_NETWORK_FAILURE"),"RESULT_CODE_NETWORK_FAILURE");
		}
	}

	/**
	 * Mirrors post step for step but sends with GET.
	 */
	public static void get(final BaseRequest request,Context context) {
		if (checkedNetwork(context)) {
			HttpUtils http = new HttpUtils(); 
			// 发送GET 获取请求
			http.send(HttpRequest.HttpMethod.GET,
					request.requestUrl, 
					request.requestParams, 
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Only GET logs the body at debug level, and String.valueOf turns a
							// null body into the text "null".
							Log.d(TAG, String.valueOf(responseInfo.result));
							if(request.listener!= null){
								if (null!= responseInfo.result &&!TextUtils.isEmpty(responseInfo.result)) {
									request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_SUCCESS, responseInfo.result),responseInfo.result);
								}else{
									request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_FAILURE, responseInfo.result),responseInfo.result);

								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if(request.listener!= null){
								request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_FAILURE, msg),msg);
							}
						}
					});
		}else if(request.listener!= null){
			request.listener.onNetworkBackListener(CommonResult.resultWithData(CommonResult.ResultCode.RESULT_CODE_NETWORK_FAILURE, "RESULT_CODE_NETWORK_FAILURE"),"RESULT_CODE_NETWORK_FAILURE");
		}
	}
}
