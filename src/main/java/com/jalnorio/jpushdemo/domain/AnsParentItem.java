package com.jalnorio.jpushdemo.domain;

/**
 * Fields shared by list entries and papers. A subclass that redeclares one hides it.
 */
public class AnsParentItem {
	// 父类，整合考试列表与试卷
	public String title;// 标题
	public String startDate;// 开始时间
	public String endDate;// 结束时间
	public int questionCount;// 题目数
	public String type;// 状态 1.未做；2.下次从此处继续；3.从此继续；4.重新做；5.完成
	public String finalScore;// 最终成绩
	public int hasRedoNum; // 已经做过的次数
	public int redo_num;// 一共允许考试或者练习的次数
	public int redo_type;// 是否立即显示成绩 此项为习题专用
	public String id;// 题id

}
