package com.jalnorio.jpushdemo.domain;

public class HomeWork {

	/*
	 * "commentCount": 1, "status": 0, "id": 作业id,
	 * "title": 标题, "startDate": 开始时间, "enddate": 结束时间,
	 * "allowComment": 是否允许评论,
	 * "commentStartDate": 作业评论开始时间,
	 * "commentEndDate": 作业评论结束时间, "finalScore": 老师给的最终成绩,
	 * "chapterId": 章的id, "sectionId": 节的id, "itemId": 知识单元ID,
	 * "chapter": 章名, "note": 作业说明，作业的题干,
	 * "referenceAnswer": 参考答案, "teaName": 教师名称,
	 * "teaPhoto": 教师头像,
	 * "stuHwId": 学生作业id,
	 * "stuName": 学生作业名称,
	 * "stuPhoto": 学生头像,
	 * "stuAnswer": 学生作业答案,
	 * "teaComment": 老师点评信息
	 */

	public int commentCount;// 评论数
	/**
	 * The fields mirror the JSON keys listed above. enddate keeps that key's lower-case spelling.
	 */
	public int status;// 点评状态，点评为1
	public String id = "";
	public String title = "";
	public String startDate = "";
	public String enddate = "";
	/**
	 * -1 until the server value is assigned, so it differs from both 0 and 1.
	 */
	public int allowComment = -1;
	public String commentStartDate = "";
	public String commentEndDate = "";
	public String finalScore = "";
	public String chapterId = "";
	public String sectionId = "";
	public String itemId = "";
	public String chapter = "";

	// 作业主体
	public String note = "";
	public String referenceAnswer = "";
	public String teaName = "";
	public String teaPhoto = "";
	public String stuHwId = "";
	public String stuName = "";
	public String stuPhoto = "";
	public String stuAnswer = "";
	public String teaComment = "";

	public HomeWork() {

	}
}
