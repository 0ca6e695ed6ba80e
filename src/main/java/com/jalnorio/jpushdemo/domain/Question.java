/*
 * Holds one discussion question as string fields, plus its attached images. initImageArray turns a
 * JSON array of image objects into ImageData entries and three parallel URL arrays. It builds each
 * URL from the first site's JGURL in GloableParameters.login, then "/learning/", then the relative
 * path from the JSON. GloableParameters.login must be set before it is called.
 */
package com.jalnorio.jpushdemo.domain;

import com.jalnorio.jpushdemo.GloableParameters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Serializable {
	/** 问题ID */
	public String id = "";
	/** 标题 */
	public String title = "";
	/** 问题内容 */
	public String body = "";
	/** 关键字 */
	public String keyword = "";
	/** 提问时间 */
	public String publishDate = "";
	/** 课程ID */
	public String courseId = "";
	/** 提问人ID */
	public String submituserId = "";
	/** 提问人名字 */
	public String submituserName = "";
	/** 提问人类型 */
	public String submituserType = "";
	/** 站点代码 */
	public String siteCode = "";
	/** 最后回复日期 */
	public String lastReplyDate = "";
	/** 最后回复人ID */
	public String lastReplyUserId = "";
	/** 最后回复人 */
	public String lastReplyUserName = "";
	/** 回复数 */
	public String replyCount = "";
	/** 老师回复数 */
	public String teacherReplyCount = "";
	/** 老师推荐数 */
	public String teacherRecommendCount = "";
	/** 所属组ID */
	public String groupId = "";
	/** 用户头像 */
	public String userPic = "";
	/** 问题类别 */
	public String type = "";
	// 投票
	public String answers = "";
	// 是否收藏了该问题
	public boolean isCollect = false;
	/** 讨论图片 */
	public String imgArray = "";
	/** 讨论图片列表 */
	public ArrayList<ImageData> images;
	/** 讨论图片原图列表 */
	public String[] originalUrls;
	/** 讨论图片小图列表 */
	public String[] smallScaleUrls;
	/** 讨论图片更小图列表 */
	public String[] smallSquareUrls;

	/**
	 * Replaces images and the three URL arrays on each call, and index i in every one refers to
	 * the same image. An empty JSON array gives empty arrays. A missing key makes getString throw,
	 * which leaves images and the arrays only partly filled.
	 */
	public void initImageArray(JSONArray jsonArray) throws Exception {
		images = new ArrayList<ImageData>();
		int length = jsonArray.length();
		originalUrls = new String[length];
		smallSquareUrls = new String[length];
		smallScaleUrls = new String[length];
		for (int i = 0; i < length; i++) {
			ImageData image = new ImageData();
			JSONObject imgItem = jsonArray.getJSONObject(i);
			image.imgId = imgItem.getString("id");
			// With JGURL "base" and originalUrl "a.jpg", the result is "base/learning/a.jpg".
			image.originalUrl = GloableParameters.login.site[0].JGURL
					+ "/learning/" + imgItem.getString("originalUrl");
			// smallScaleUrl is built from the "squareUrl" key, and smallSquareUrl from "smallUrl".
			image.smallScaleUrl = GloableParameters.login.site[0].JGURL
					+ "/learning/" + imgItem.getString("squareUrl");
			image.smallSquareUrl = GloableParameters.login.site[0].JGURL
					+ "/learning/" + imgItem.getString("smallUrl");
			images.add(image);
			originalUrls[i] = image.originalUrl;
			smallScaleUrls[i] = image.smallScaleUrl;
			smallSquareUrls[i] = image.smallSquareUrl;
		}
	}
}
