/*
 * Plain holder for a message's id, title, content, date and author, all kept as strings with no
 * parsing or checks; each field is null until its setter is called.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * 消息详情
 */
public class MessageDetail {
	private String msgId;
	private String msgTitle;
	private String msgContent;
	/**
	 * Kept as text; no date parsing is done here.
	 */
	private String msgDate;
	private String msgAuthor;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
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
}
