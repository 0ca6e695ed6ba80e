/*
 * Turns a JSON status response into a StateResult that holds the numeric error code, its
 * description, a timestamp and an optional extra timestamp, or builds one directly from a result
 * code and description. The resultWithData overloads only delegate to parseResult and
 * createResult. isExposedToUser and isReNickName then classify the stored error code.
 */
package org.quaroro.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求的状态结果
 *
 * */
public class StateResult extends CommonResult implements Serializable{

	private int errorcode;
	
	private MCDate timestamp;
	
	private ExtraResult extraResult;
	
	/**
	 * 1.通过请求结果数据构建网络请求结果对象
	 * 
	 * */
	public static CommonResult resultWithData(String data) {
		return parseResult(data);
	}
	
	/**
	 * 1.构建网络请求结果对象
	 * 
	 * */
	public static CommonResult resultWithData(ResultCode resultCode, String resultDesc) {
		return createResult(resultCode, resultDesc);
	}
	
	public int getErrorcode() {
		return errorcode;
	}

	public ExtraResult getExtraResult() {
		return extraResult;
	}

	public MCDate getTimestamp() {
		return timestamp;
	}
	
	/**
	 * 1.构建请求结果对象
	 * 
	 * */
	public static StateResult createResult(ResultCode resultCode, String resultDesc){
		StateResult resultObj = new StateResult();
		resultObj.setResultCode(resultCode);
		resultObj.setResultDesc(resultDesc);
		return resultObj;
	}
	
	public void show(){
	}

	public void show(String resultDesc){
	}
	
	/**
	 * 是否提示用户看状态
	 * 
	 * */
	@Override
	public boolean isExposedToUser(){
		// The range is inclusive, so 2000 and 4000 both count, while 4009 lies outside it.
		return (this.getErrorcode() >= 2000 && this.getErrorcode() <=4000);
	}
	
	public boolean isReNickName() {
		return getErrorcode() == 4009;
	}
	
	/**
	 * 2.解析请求的基本响应结果
	 * 
	 * */
	public static StateResult parseResult(String responseObject){
		// errorCode, errorDesc and timestamp are required. A missing key or malformed JSON throws
		// JSONException, which is caught here, so the caller gets whatever fields were set before
		// the failure.
		StateResult stateResultObj = new StateResult();
		try {
			JSONObject dataObj = new JSONObject(responseObject);
			
			int errorCode = dataObj.getInt("errorCode");
			stateResultObj.setErrorcode(errorCode);
			
			// Only 1000 and 1005 set a result code; any other value sets none here.
			if(errorCode == 1000){
				stateResultObj.setResultCode(ResultCode.RESULT_CODE_SUCCESS);
			}else if(errorCode == 1005){
				stateResultObj.setResultCode(ResultCode.RESULT_CODE_EMPTY);
			}
			
			String msg = dataObj.getString("errorDesc");
			stateResultObj.setResultDesc(msg);
			
			long mills = dataObj.getLong("timestamp");
			MCDate date = MCDate.dateWithMilliseconds(mills);
			stateResultObj.setTimestamp(date);
			
			if(dataObj.has("ext")){
				// ext is read as a string and parsed again as its own JSON object, and the extra
				// result is attached only when that object has a timestamp.
				String extStr = dataObj.getString("ext");
				JSONObject extObj = new JSONObject(extStr);
				
				if(extObj.has("timestamp")){
					long extTimestamp = extObj.getLong("timestamp");
					ExtraResult extResultObj = new ExtraResult();
					extResultObj.setTimestamp(extTimestamp);
					stateResultObj.setExtraResult(extResultObj);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stateResultObj;
	}
	
	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}
	
	public void setExtraResult(ExtraResult extraResult) {
		this.extraResult = extraResult;
	}
	
	public void setTimestamp(MCDate timestamp) {
		this.timestamp = timestamp;
	}
	
}
