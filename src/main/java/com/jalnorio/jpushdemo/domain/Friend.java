/*
 * Holds a followed user's profile fields and turns a JSON range array into a list and a joined
 * string.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @ClassName: Friend
 * @Description:关注实体
 */
public class Friend implements Serializable {

	public String id = "";
	public String userPic = "";
	public String userName = "";
	public String status = "";
	public String range = "";
	public String type = "";// 老师1，学生2
	public boolean isAtSelect = false;
	public String[] userRange;

	public Friend() {

	}
	
	/**
	 * Copies each string of the array into userRange and joins them into range, then deletes the
	 * trailing comma, so ["a","b"] gives "a,b". An empty array leaves both fields unchanged.
	 */
	public void initGx(JSONArray array) throws JSONException{
		int len = array.length();
		if(len>0){
			userRange = new String[len];
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<len;i++){
				String ran = array.getString(i);
				userRange[i] = ran;
				sb.append(ran).append(",");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			this.range = sb.toString();
		}
	}
	
}
