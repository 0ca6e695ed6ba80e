/*
 * Holds the learning state of one course entry as plain public fields; the constructor starts each
 * entry as not attempted, with zeroed hour:minute:second time strings and an empty location.
 */
package com.jalnorio.ims.item;

public class ImsItem {
	public String rid;
	public String status;
	public String sid;
	public String title;
	public String session;
	public String uncommit;
	public String total;
	public String href;
	public boolean visible;
	public boolean sco;
	public String location;
	public int totalNumOfScoPoint;
	public int margin;
	public boolean needExp;
	public ImsItem() {
		this.status = "not attempted";
		this.session = "00:00:00";
		this.uncommit = "00:00:00";
		this.total = "00:00:00";
		this.location = "";
		this.totalNumOfScoPoint = 0;
		this.margin = 0;
		this.needExp = false;
	}
	/**
	 * Only title, status and the three time strings appear in the text; the other fields are left
	 * out.
	 */
	@Override
	public String toString() {
		return "ImsItem [title=" + title + ", status=" + status + ", session="
				+ session + ", uncommit=" + uncommit + ", total=" + total + "]";
	}
}
