/*
 * Carries one push message's type ID, date, author, level and content as strings, with a getter
 * and setter for each. Every field starts as the empty string rather than null, so reading an
 * unset field gives "". toString joins all five fields for logging.
 */
package com.jalnorio.jpushdemo.domain;

public class PushMessage {
	/**
	 * 推送消息的类型ID
	 */
	private String msgTypeId = "";
	/**
	 * Date of the message, kept as a String exactly as it was set.
	 */
	private String msgDate = "";
	
	/**
	 * 发信人
	 */
	private String msgAuthor = "";

	/**
	 * 推送消息的级别
	 */
	private String msgLevel = "";
	/**
	 * 推送内容
	 */
	private String msgPush = "";

	public String getMsgTypeId() {
		return msgTypeId;
	}

	public void setMsgTypeId(String msgTypeId) {
		this.msgTypeId = msgTypeId;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public String getMsgAuthor() {
		return msgAuthor;
	}

	public void setMsgAuthor(String msgAuthor) {
		this.msgAuthor = msgAuthor;
	}

	public String getMsgLevel() {
		return msgLevel;
	}

	public void setMsgLevel(String msgLevel) {
		this.msgLevel = msgLevel;
	}

	public String getMsgPush() {
		return msgPush;
	}

	public void setMsgPush(String msgPush) {
		this.msgPush = msgPush;
	}

	@Override
	public String toString() {
		return "PushMessage [msgTypeId=" + msgTypeId + ", msgDate=" + msgDate
				+ ", msgAuthor=" + msgAuthor + ", msgLevel=" + msgLevel + ", msgPush="
				+ msgPush + "]";
	}
}
