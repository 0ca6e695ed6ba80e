/*
 * Plain record of one rating comment or reply as parsed from the comment server's JSON.
 */
package com.jalnorio.jpushdemo.util;

public class ScoreItem {
	public String author;
	public String content;
	public String date;
	public String id;
	public int rate;
	public String replyTo;
}
