/*
 * Holds a path, a time, an int type code and a disk string.
 */
package com.jalnorio.jpushdemo.domain;

public class HistoryItem {
	public String path;
	public String time;
	public int type;
	public String disk="";
}
