/*
 * Holds the logged-in user's profile strings and an array of per-site URL settings parsed from a
 * JSON array. initSite fills the Site array one entry per JSON object, copying each named key into
 * the matching field. When exactly one site is present, it is handed to GlobalUrl.updateUrl, so
 * that call depends on initSite having run first.
 */
package com.jalnorio.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录用户信息
 */
public class LoginInfo {
	/**
	 * Profile fields start as empty strings rather than null, so they can be read before the
	 * server data arrives.
	 */
	public String tip = "";
	public String id = "";
	public String studentId = "";
	public String nick = "";
	public String trueName = "";
	public String token = "";
	public String type = "";
	public String jginfo = "";
	public String headphotoURL = "";
	public String siteName = "";
	public String gName = "";
	public String mName = "";
	public String eduName = "";
	public String sexName = "";

	/**
	 * Null until initSite runs; afterwards it has one entry per element of the parsed JSON array.
	 */
	public Site[] site;

	/**
	 * Inner (non-static) class, so each Site is tied to the enclosing LoginInfo instance that
	 * initSite creates it from.
	 */
	public class Site {
		public String getPublicMsgContent;/*获取完整公告信息*/
		public String getCourseMsgAct;/*获取选修课题（学期信息）*/
		public String getSelectedCourseAct;/*获取已选课程*/
		public String getRecCoursesAct;/*获取可选课程信息*/
		public String JGID;/*空格教研室ID*/
		public String getCourseScoreList;/*获取课程学习记录，成绩列表*/
		public String markMsgReaded;/*设置公告已读*/
		public String commitRecordAct;/*提交播放学习记录*/
		public String selectCourseAct;/*选择新课程*/
		public String getProgramList;/*获取培养计划列表（学期信息）*/
		public String JGTitle;/*教研室名称*/
		public String themeURL;/*主题信息*/
		public String isShowWaterMark;
		public String limitDevMax;
		public String commitDownloadTimeAct;
		public String JGProxyURL;/*地址*/
		public String JGURL;/*公共服务器访问地址*/
		public String getRecCourseCategoryAct;
		public String getPublicMsgAct;/*获取公告信息列表*/
		public String getRecordAct;
		/*活动相关*/
		public String getDynamics;
		public String getMyAttentions;
		public String getMyFans;
		public String getSelfDynamic;
		public String getMyRecommendFriends;
		public String publishDynamic;
		public String getMyFridends;
		public String addAttention;
		public String cancelAttention;
		public String commentDynamic;
		public String delDynamic;
		/*interact*/
		public String getMenus;
		public String getItems;
		public String getRecords;
		
		public String getStuInfo;
		public String setStuInfo;

		/**
		 * Prints only the fields up to getPublicMsgAct; getRecordAct and the activity, interact
		 * and student-info URLs do not appear in the output.
		 */
		@Override
		public String toString() {
			return "Site [getPublicMsgContent=" + getPublicMsgContent
					+ ", getCourseMsgAct=" + getCourseMsgAct
					+ ", getSelectedCourseAct=" + getSelectedCourseAct
					+ ", getRecCoursesAct=" + getRecCoursesAct + ", JGID="
					+ JGID + ", getCourseScoreList=" + getCourseScoreList
					+ ", markMsgReaded=" + markMsgReaded + ", commitRecordAct="
					+ commitRecordAct + ", selectCourseAct=" + selectCourseAct
					+ ", getProgramList=" + getProgramList + ", JGTitle="
					+ JGTitle + ", themeURL=" + themeURL
					+ ", isShowWaterMark=" + isShowWaterMark
					+ ", limitDevMax=" + limitDevMax
					+ ", commitDownloadTimeAct=" + commitDownloadTimeAct
					+ ", JGProxyURL=" + JGProxyURL + ", JGURL=" + JGURL
					+ ", getRecCourseCategoryAct=" + getRecCourseCategoryAct
					+ ", getPublicMsgAct=" + getPublicMsgAct + "]";
		}
		
	}

	/**
	 * Any missing key makes getString throw, and the exception propagates to the caller.
	 */
	public void initSite(JSONArray jsonArray) throws Exception {
		// The array is replaced before the loop, so if parsing throws at element i, entries i and
		// later stay null in the new array.
		site = new Site[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// getJSONObject throws if an element is not a JSON object; getString likewise requires
			// each key to be present.
			JSONObject obj = jsonArray.getJSONObject(i);
			site[i] = new Site();
			site[i].commitDownloadTimeAct = obj
					.getString("commitDownloadTimeAct");
			site[i].commitRecordAct = obj.getString("commitRecordAct");
			site[i].getCourseMsgAct = obj.getString("getCourseMsgAct");
			site[i].getCourseScoreList = obj.getString("getCourseScoreList");
			site[i].getProgramList = obj.getString("getProgramList");
			site[i].getPublicMsgAct = obj.getString("getPublicMsgAct");
			site[i].getPublicMsgContent = obj.getString("getPublicMsgContent");
			site[i].getRecCourseCategoryAct = obj
					.getString("getRecCourseCategoryAct");
			site[i].getRecCoursesAct = obj.getString("getRecCoursesAct");
			site[i].getSelectedCourseAct = obj.getString("getSelectedCourseAct");
			site[i].isShowWaterMark = obj.getString("isShowWaterMark");
			site[i].JGID = obj.getString("JGID");
			site[i].JGProxyURL = obj.getString("JGProxyURL");
			site[i].JGTitle = obj.getString("JGTitle");
			site[i].JGURL = obj.getString("JGURL");
			site[i].limitDevMax = obj.getString("limitDevMax");
			site[i].markMsgReaded = obj.getString("markMsgReaded");
			site[i].selectCourseAct = obj.getString("selectCourseAct");
			site[i].themeURL = obj.getString("themeURL");
			site[i].getRecordAct=obj.getString("getRecordAct");	
			
			/*活动相关*/
			site[i].getDynamics=obj.getString("getDynamics");
			site[i].getMyAttentions=obj.getString("getMyAttentions");
			site[i].getMyFans=obj.getString("getMyFans");
			site[i].getSelfDynamic=obj.getString("getSelfDynamic");
			site[i].getMyRecommendFriends = obj.getString("getMyRecommendFriends");
			site[i].publishDynamic=obj.getString("publishDynamic");
			site[i].getMyFridends=obj.getString("getMyFridends");
			site[i].addAttention=obj.getString("addAttention");
			site[i].cancelAttention=obj.getString("cancelAttention");
			site[i].commentDynamic=obj.getString("commentDynamic");
			site[i].delDynamic=obj.getString("delDynamic");
			
			site[i].getMenus=obj.getString("getMenus");
			site[i].getItems=obj.getString("getItems");
			site[i].getRecords=obj.getString("getRecords");
			site[i].getStuInfo=obj.getString("getStuInfo");
			site[i].setStuInfo=obj.getString("setStuInfo");
		}
		// Only a single-site result updates GlobalUrl: an empty array (length 0) or two or more
		// sites leave it untouched.
		if (site.length == 1) {
			GlobalUrl.updateUrl(site[0]);
		}
	}
}
