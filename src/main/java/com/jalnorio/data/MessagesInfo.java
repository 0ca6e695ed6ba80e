/*
 * Groups message lists by category together with site names and a type string; every field is null
 * until set.
 */
package com.jalnorio.data;

import java.util.ArrayList;

public class MessagesInfo {
	public String[] site;
	public ArrayList<MessageInfo> sysMsg;
	public ArrayList<MessageInfo> lessonMsg;
	public ArrayList<MessageInfo> dynamicMsg;
	public ArrayList<MessageInfo> message;
	public String type;
}
