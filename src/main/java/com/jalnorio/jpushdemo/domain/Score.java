/*
 * Bean for one course score: course ID, name, credit, type ID and type name, total, a detail
 * array, plus semAct and sStatus, each with a getter and setter. Fields have no defaults, so
 * getters return null until set. Accessor names capitalise the letter after the prefix, so cId is
 * read with getCId.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * 成绩对象
 */
public class Score {
	private String cId;
	private String cName;
	private String credit;
	private String cTypeId;
	private String cType;
	private String sTotal;
	/**
	 * getSInfo and setSInfo pass this array reference through without copying, so callers share
	 * one array.
	 */
	private String[] sInfo;

	private String semAct;
	private String sStatus;

	public String getCId() {
		return cId;
	}

	public void setCId(String cId) {
		this.cId = cId;
	}

	public String getCName() {
		return cName;
	}

	public void setCName(String cName) {
		this.cName = cName;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public String getCType() {
		return cType;
	}

	public void setCType(String cType) {
		this.cType = cType;
	}

	public String getCTypeId() {
		return cTypeId;
	}

	public void setCTypeId(String cTypeId) {
		this.cTypeId = cTypeId;
	}

	public String getSTotal() {
		return sTotal;
	}

	public void setSTotal(String sTotal) {
		this.sTotal = sTotal;
	}

	public String[] getSInfo() {
		return sInfo;
	}

	public void setSInfo(String[] sInfo) {
		this.sInfo = sInfo;
	}

	public String getSemAct() {
		return semAct;
	}

	public void setSemAct(String semAct) {
		this.semAct = semAct;
	}

	public String getSStatus() {
		return sStatus;
	}

	public void setSStatus(String sStatus) {
		this.sStatus = sStatus;
	}

}
