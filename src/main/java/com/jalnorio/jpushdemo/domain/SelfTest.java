/*
 * Holds a name and grade for a self-study exam. clear resets both to empty strings, not null.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * 自考
 */
public class SelfTest {
	/** 姓名 */
	public String name;
	/** 成绩（等级信息） */
	public String grade;

	public void clear() {
		name = "";
		grade = "";
	}

	@Override
	public String toString() {
		return "SelfTest [name=" + name + ", grade=" + grade + "]";
	}
}
