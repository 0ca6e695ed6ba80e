/*
 * Pairs a result code with a description. resultWithData builds one in a single call.
 */
package org.quaroro.bean;

/**
 * 网络请求结果
 */
public class CommonResult {

	public enum ResultCode {
		/**
		 * These codes let a caller tell a network failure from other failures, and an empty result
		 * from a success.
		 */
		RESULT_CODE_SUCCESS, RESULT_CODE_FAILURE, RESULT_CODE_NETWORK_FAILURE, RESULT_CODE_EMPTY
	}

	private ResultCode resultCode;
	private String resultDesc;

	public static CommonResult resultWithData(ResultCode resultCode, String resultDesc) {
		CommonResult result = new CommonResult();
		result.setResultCode(resultCode);
		result.setResultDesc(resultDesc);
		return result;
	}

	public void setResultCode(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	/**
	 * 是否提示用户看状态
	 */
	public boolean isExposedToUser() {
		// Always false in this class, so no CommonResult asks for the user's attention.
		return false;
	}
}
