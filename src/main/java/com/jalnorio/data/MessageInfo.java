/*
 * A single message record with empty-string and false defaults, so fields are never null unless
 * set. It implements Serializable so it can go through Java object serialization.
 */
package com.jalnorio.data;

import com.jalnorio.jpushdemo.domain.User;

import java.io.Serializable;

/**消息用户信息*/
@SuppressWarnings("serial")
public class MessageInfo implements Serializable{
	public String id = "";
	public String date = "";
	public String author = "";
	public String title = "";
	public String content = "";
	public boolean isRead = false;
	public String typeId = "";
	public String msgTop = "";
	public boolean isDelete = false;
	/**
	 * Left null by default, unlike the other fields.
	 */
	public User usr;
	/**
	 * A selection flag kept next to the data rather than in a separate selection set.
	 */
	public boolean isCheck = false; /*是否选择删除*/

	@Override
	public String toString() {
		// Leaves out usr and isCheck.
		return "MessageInfo [id=" + id + ", date=" + date + ", author="
				+ author + ", title=" + title + ", content=" + content
				+ ", isRead=" + isRead + ", typeId=" + typeId + ", msgTop="
				+ msgTop + ", isDelete=" + isDelete + "]";
	}
	
}
