/*
 * Holds one saved login. Name and password come from the constructor, the password can be read
 * only through its getter, and the other profile fields are public and set directly.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * account 表中登录过的用户
 */
public class Account {
	public String name;
	private String password;
	public String loginId;
	public String nick;
	public String jginfo;
	public String tip;
	public String token;
	public String type;
	public String headphotoURL;
	public String siteName;
	public String gName;
	public String mName;
	public String eduName;
	public String sexName;

	public Account(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
