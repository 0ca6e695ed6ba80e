package com.jalnorio.jpushdemo.domain;

public class AnsRule {
	// 试卷上部分规则
	public String showanswer;// 显示模式： on交卷后显示、on-the-fly每次做完显示、none不显示
	public boolean showpointsofknowledge;// 是否显示知识点得分情况
	public int scoreshownow;// 立即显示成绩
	public String onanswerbuttonclick;// 当交卷时按钮显示文字，比如说继续/重做/完成测试
	/**
	 * Stays false unless a caller sets it.
	 */
	public boolean localtest=false;
}
