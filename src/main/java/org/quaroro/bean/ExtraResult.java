/*
 * A serializable holder whose only field is a timestamp, set through a setter.
 */
package org.quaroro.bean;

import java.io.Serializable;

/**
 * 请求结果的附加信息（ext）
 */
public class ExtraResult implements Serializable {

	private long timestamp;

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
