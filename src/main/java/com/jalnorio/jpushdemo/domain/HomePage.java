/*
 * Holds a user's home-page header fields and that user's own feed posts; the fields mirror the
 * JSON sample kept in the comment inside the class.
 */
package com.jalnorio.jpushdemo.domain;

import java.util.ArrayList;

public class HomePage {
	/*	"userId": "admin",
        "userPic": "",
        "content": "123456",
        "time": "14年2月19日 16:32",
        "nick": "admin",*/
	
	public String userId = "";
	public String userPic = "";
	public String content = "";
	public String time = "";
	public String nick = "";
	public String attentionStatus = "";
	public ArrayList<Dynamic> selfDynamics = new ArrayList<Dynamic>();
	
	public HomePage(){
		
	}
}
