/*
 * One answer message with layout flags (isLeft, isText), author fields, text or picture content,
 * and local upload state with a failure path.
 */
package com.jalnorio.jpushdemo.domain;

public class MyAnswer {
	public boolean isLeft=true;
	public boolean isText=true;
	public String userId="";
	public String userName="";
	public String userPic="";
	public String content="";
	public String answerPic="";
	public String answerPicBig="";
	public String time="";
	public boolean isLocal=false;
	public int uploadStatus = 0;
	public String failPath="";
	
	public MyAnswer(){
		
	}
}
