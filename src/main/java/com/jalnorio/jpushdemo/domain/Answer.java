/*
 * Represents an answer with its images and replies, built from JSON. initReplyAnswers turns a JSON
 * array into child Answer objects through parserAnswer, which calls initImageArray on each child
 * that has an imgUrlList. initImageArray keeps the images list and the three URL arrays aligned by
 * index.
 */
package com.jalnorio.jpushdemo.domain;

import com.jalnorio.jpushdemo.GloableParameters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Answer implements Serializable{

	public String id = "";
	public String body = "";
	public String reAnswerId = "";
	public String siteCode = "";
	public ArrayList<ImageData> images;
	public String publishDate="";
	public String isRecommend="";
	public String answerReplyCount="";
	public String[] originalUrls;
	public String[] smallSquareUrls;
	public String[] smallScaleUrls;
	public String reuserId="";
	public String reuserName="";
	public String reuserType="";
	public String userPic="";
	public ArrayList<Answer> replyAnswers;
	public String imgArray="";
	
	public Answer() {

	}

	/**
	 * Each path is made absolute by prefixing the first site's JGURL from GloableParameters.login
	 * plus "/learning/", so originalUrl "a.jpg" becomes JGURL + "/learning/a.jpg". smallScaleUrl
	 * is built from "squareUrl" and smallSquareUrl from "smallUrl". A missing key makes getString
	 * throw, which ends the loop.
	 */
	public void initImageArray(JSONArray jsonArray) throws Exception {
		images = new ArrayList<ImageData>();
		int len = jsonArray.length();
		originalUrls = new String[len];
		smallSquareUrls = new String[len];
		smallScaleUrls = new String[len];
		for (int i = 0; i < len; i++) {
			ImageData img = new ImageData();
			JSONObject obj = jsonArray.getJSONObject(i);
			img.imgId = obj.getString("id");
			img.originalUrl = GloableParameters.login.site[0].JGURL+"/learning/"+obj.getString("originalUrl");
			img.smallScaleUrl = GloableParameters.login.site[0].JGURL+"/learning/"+obj.getString("squareUrl");
			img.smallSquareUrl = GloableParameters.login.site[0].JGURL+"/learning/"+obj.getString("smallUrl");
			images.add(img);
			originalUrls[i] = img.originalUrl;
			smallScaleUrls[i] = img.smallScaleUrl;
			smallSquareUrls[i] = img.smallSquareUrl;
		}
	}
	
	public void initReplyAnswers(JSONArray jsonArray) {
		replyAnswers = new ArrayList<Answer>();
		try {
			parserAnswer(jsonArray, replyAnswers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parserAnswer(JSONArray answerList, ArrayList<Answer> answers)
			throws Exception {
		int len = answerList.length();
		for (int i = 0; i < len; i++) {
			Answer answer = new Answer();
			JSONObject obj = answerList.getJSONObject(i);
			// id, body, reuserName, reuserId and reuserType are required, because getString throws
			// when a key is absent. The other keys are read only when isNull is false, meaning the
			// key is present and not JSON null; otherwise the field keeps its "" default.
			answer.id = obj.getString("id");
			answer.body = obj.getString("body");
			answer.reuserName = obj.getString("reuserName");
			answer.reuserId = obj.getString("reuserId");
			if(!obj.isNull("imgUrlList")){
				JSONArray array = obj.getJSONArray("imgUrlList");
				answer.initImageArray(array);
			}
			if(!obj.isNull("reAnswerId")){
				answer.reAnswerId = obj.getString("reAnswerId");
			}
			if(!obj.isNull("avatarUrl")){
				answer.userPic = obj.getString("avatarUrl");	
			}
			
			answer.reuserType = obj.getString("reuserType");
			if(!obj.isNull("siteCode")){
				answer.siteCode = obj.getString("siteCode");
			}
			if(!obj.isNull("isRecommend")){
				answer.isRecommend = obj.getString("isRecommend");
			}
			if(!obj.isNull("answerReplyCount")){
				answer.answerReplyCount = obj.getString("answerReplyCount");
			}
			if(!obj.isNull("publishDate")){
				answer.publishDate = obj.getString("publishDate");
			}
			answers.add(answer);
		}
	}
}
