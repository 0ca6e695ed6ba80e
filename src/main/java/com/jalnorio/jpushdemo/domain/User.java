package com.jalnorio.jpushdemo.domain;

/**
 * 用户
 */
public class User {
	/** 获取当前用户id */
	public String userId = "";
	/** 当前用户名 */
	public String userName = "";
	/** 用户头像 */
	public String photo = "";
	/** 电话号码 */
	public String phone = "";
	/** QQ */
	public String QQ = "";
	/** 邮箱 */
	public String email = "";
	/** 专业 */
	public String major = "";
	/** 所在学院 */
	public String site = "";
	/** 层次（本科/专科） */
	public String edu = "";
	/** 所在年级 */
	public String grade = "";
	/** 用户动态Id */
	public String dynamicId = "";
}
