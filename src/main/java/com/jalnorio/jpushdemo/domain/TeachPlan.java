/*
 * Bean for one teaching-plan course: an info array, type ID, name, credit, course ID and type,
 * each with a getter and setter. It is Serializable. toString prints cInfo element by element
 * through Arrays.toString.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 教学计划
 */
public class TeachPlan implements Serializable {
	private String[] cInfo;
	private String cTypeId;
	private String cName;
	private String credit;
	private String cId;
	private String cType;

	public String[] getCInfo() {
		return cInfo;
	}

	/**
	 * Stores the given array reference without copying it.
	 */
	public void setCInfo(String[] cInfo) {
		this.cInfo = cInfo;
	}

	public String getCTypeId() {
		return cTypeId;
	}

	public void setCTypeId(String cTypeId) {
		this.cTypeId = cTypeId;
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

	public String getCId() {
		return cId;
	}

	public void setCId(String cId) {
		this.cId = cId;
	}

	public String getCType() {
		return cType;
	}

	public void setCType(String cType) {
		this.cType = cType;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" while cInfo is unset.
		return "TeachPlan [cInfo=" + Arrays.toString(cInfo) + ", cTypeId=" + cTypeId + ", cName=" + cName
		       + ", credit=" + credit + ", cId=" + cId + ", cType=" + cType + "]";
	}

}
