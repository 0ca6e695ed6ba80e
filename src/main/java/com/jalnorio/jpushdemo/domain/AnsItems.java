package com.jalnorio.jpushdemo.domain;

/**
 * Holds one exam or exercise entry. It repeats AnsParentItem's fields without extending it, and
 * here type is an int.
 */
public class AnsItems {

	public String endDate;// 结束时间 string 否 2013-12-31
	public String finalScore;// 最终成绩 string 否 50
	/**
	 * Compare with redo_num: 2 attempts used of 3 allowed leaves one more.
	 */
	public int hasRedoNum; // 已经做考试或练习的次数 int 否 2
	public String id;// Id string 是 16
	public int questionCount;// 题目数 int 是 18
	public int redo_num;// 一共允许考试或者练习的次数 int 是 3
	public int redo_type;// 是否立即显示成绩 int 是 1此项为习题专用
	public String startDate;// 开始时间 string 否 2000-01-01
	public String title;// 标题 string 是
	public int type;// 状态 int 否 1——类型：1.未做；2.下次从此处继续；3.从此继续；4.重新做；5.完成
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public void setFinalScore(String finalScore) {
		this.finalScore = finalScore;
	}
	public void setHasRedoNum(int hasRedoNum) {
		this.hasRedoNum = hasRedoNum;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}
	public void setRedo_num(int redo_num) {
		this.redo_num = redo_num;
	}
	public void setRedo_type(int redo_type) {
		this.redo_type = redo_type;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setType(int type) {
		this.type = type;
	}


}
