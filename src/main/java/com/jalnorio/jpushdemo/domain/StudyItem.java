/*
 * Holds one growth category of the personal center: its name, a summary Record and an array of
 * Records. initResultInfo and initRecord copy the four record fields out of JSON. Both throw if
 * any key is missing.
 */
package com.jalnorio.jpushdemo.domain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心模块：学习成长
 */
public class StudyItem {
	/** 成长类别名称（包括成长档案、成长记录、奖惩信息、成长感言） */
	public String resultType;
	/** 类别信息（存储在此类别中的通用信息即recordId，recordTitle，recordContent，recordDate） */
	public Record resultInfo;
	/** 成长记录列表对象 */
	public Record[] resultList;

	/**
	 * Non-static inner class, so each Record belongs to a StudyItem instance and is created with
	 * new Record() inside it.
	 */
	public class Record {
		/** 成长记录id */
		public String recordId;
		/** 成长记录标题 */
		public String recordTitle;
		/** 成长记录内容 */
		public String recordContent;
		/** 成长记录日期 */
		public String recordDate;
	}

	public void initResultInfo(JSONObject resultInfo) throws Exception {
		this.resultInfo = new Record();
		this.resultInfo.recordId = resultInfo.getString("recordId");
		this.resultInfo.recordTitle = resultInfo.getString("recordTitle");
		this.resultInfo.recordContent = resultInfo.getString("recordContent");
		this.resultInfo.recordDate = resultInfo.getString("recordDate");
	}

	/**
	 * Replaces resultList with a new array sized to the JSON array, so an empty array gives length
	 * 0. If an exception occurs partway, the remaining slots stay null.
	 */
	public void initRecord(JSONArray records) throws Exception {
		int length = records.length();
		resultList = new Record[length];
		for (int i = 0; i < length; i++) {
			Record record = new Record();
			JSONObject jsonItem = records.getJSONObject(i);
			record.recordId = jsonItem.getString("recordId");
			record.recordTitle = jsonItem.getString("recordTitle");
			record.recordContent = jsonItem.getString("recordContent");
			record.recordDate = jsonItem.getString("recordDate");
			resultList[i] = record;
		}
	}
}
