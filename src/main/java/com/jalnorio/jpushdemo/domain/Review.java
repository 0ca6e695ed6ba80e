/*
 * Holds one online comment as strings that default to empty, plus the Friend it mentions. It is
 * Serializable so it can be passed whole.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;

/**
 * 在线评论
 */
public class Review implements Serializable {
	/** 评论信息id */
	public String comId = "";
	/** 评论人头像 */
	public String comUserPic = "";
	/** 评论人名称 */
	public String comUserName = "";
	/** 课程评论记录内容 */
	public String comContent = "";
	/** 评论日期 */
	public String comPublishDate = "";
	/**
	 * ID of the user who wrote the comment.
	 */
	public String comUserId = "";
	/** 0：不能删除，1：可以删除 */
	public String isCanDel = "";
	/** @某人 */
	public Friend atFriend;
}
