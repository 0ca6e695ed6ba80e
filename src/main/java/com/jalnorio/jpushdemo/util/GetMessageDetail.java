/*
 * Fetches the detail of one message by posting its id, the login type and the message type to the
 * given URL, then maps the JSON reply to a MessageDetail through BaseEngine.getObjFromJson. It
 * returns null for a blank reply or any failure. Failures also send what 12 with a text to the
 * handler, while a blank reply sends nothing.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.engine.BaseEngine;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取消息详情
 *
 */
public class GetMessageDetail {
	
	public static MessageDetail getMessageDetail(String messageId, String loginType, String msgType,
			String url, Context context, Handler handler){
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("msgId", messageId)); 
		params.add(new BasicNameValuePair("loginType", loginType)); 
		params.add(new BasicNameValuePair("msgType", msgType)); 
		
		String result;
		try {
			result = SendData.sendData(url, params, context, true);
			if( StringUtils.isBlank(result) ){
				return null;
			}
			// A reply that cannot be mapped throws into the generic catch, which returns null and
			// sends what 12.
			return (MessageDetail) BaseEngine.getObjFromJson(result, MessageDetail.class);
		}catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 12;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 12;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 12;
			msg.obj = "获取数据失败，请稍后重试, " ;
			handler.sendMessage(msg);
		}
		return null;
	}
}
