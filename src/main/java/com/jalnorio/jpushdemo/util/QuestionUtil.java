/*
 * Sends question, answer, collection and image-upload requests to server endpoints through
 * SendData, and parses returned question and answer JSON into domain objects cached in
 * QuestionDao. Each request method builds a name/value parameter list, makes one SendData call and
 * reports the outcome to the caller's Handler as a Message whose what code marks success or
 * failure. Error paths usually carry a user-facing text in obj. Fetch methods hand the raw
 * response back with the page number in arg1. searchQuestion is the one request that also parses
 * its response here, through parseQuestion, which fills the caller's list and updates the local
 * cache.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.QuestionDao;
import com.jalnorio.jpushdemo.domain.Answer;
import com.jalnorio.jpushdemo.domain.GroupAnswer;
import com.jalnorio.jpushdemo.domain.Question;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionUtil {
	
	private static final String TAG = "QuestionUtil";
	/**
	 * Passed to every SendData call and used to open QuestionDao when parsing.
	 */
	private Context context;
	/**
	 * Receives every result of this class; the what codes used here are 0, 1, 2, 3, 4, 8, 14 and
	 * 77, and callers must handle the ones their method sends.
	 */
	private Handler handler;

	public QuestionUtil(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
		// Login is initialized only when absent, so an existing global login is reused. Later
		// methods read login.type, login.id and login.site with no null check of their own.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(context);
		}
	}
	
	/**
	 * 发表疑问
	 * 
	 * @param userId
	 * @param userName
	 * @param userType
	 * @param siteCode
	 * @param courseId
	 * @param title
	 * @param question
	 * @param groupId
	 * @param imgPaths
	 * @throws UnsupportedEncodingException
	 */
	public void sendQuestion(String userId, String userName, String userType,
			String siteCode, String courseId, String title, String question, String groupId,ArrayList<String> imgPaths)
			throws UnsupportedEncodingException {
		// Free-text fields (userName, title, question) are URL-encoded as UTF-8 before being put
		// in the form. Ids and codes go in as given.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opt", "2"));
		params.add(new BasicNameValuePair("entity.submituserId", userId));
		params.add(new BasicNameValuePair("entity.submituserName", URLEncoder
				.encode(userName, "UTF-8")));
		params.add(new BasicNameValuePair("entity.submituserType", userType));
		params.add(new BasicNameValuePair("entity.siteCode", siteCode));
		params.add(new BasicNameValuePair("entity.opencourseId", courseId));
		params.add(new BasicNameValuePair("entity.title", URLEncoder.encode(title, "UTF-8")));
		params.add(new BasicNameValuePair("entity.content", URLEncoder.encode(
				question, "UTF-8")));
		params.add(new BasicNameValuePair("entity.groupid", groupId));
		// Every image path goes under the same key entity.imgUrl, so two paths give two pairs with
		// identical names and the server receives a repeated parameter.
		if(imgPaths!=null&&imgPaths.size()>0){
			for (int i = 0;i<imgPaths.size();i++) {
				params.add(new BasicNameValuePair("entity.imgUrl", imgPaths.get(i)));
			}
			
		}
		try {
			String question_info = SendData.sendData(GlobalUrl.SAVE_QUESTION_URL, params, context, true);
			MyLog.i(TAG, "question: " + question_info);
			// A blank response or the literal "[]" sends no message at all, so the handler hears
			// nothing for that case.
			if (StringUtils.isNotBlank(question_info)&&!"[]".equals(question_info)) {
				JSONObject obj = new JSONObject(question_info);
				// Only success equal to "1" gives what 1. Any other value, or a missing or null
				// success field, gives what 4 with no obj.
				if(!obj.isNull("success")){
					String success = obj.getString("success");
					if ("1".equals(success)) {
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(4);
					}
				}else{
					handler.sendEmptyMessage(4);
				}
			}
		} catch (ConnectTimeoutException e) {
			// Both timeout types give what 4 with the timeout text. Every other exception,
			// including a JSONException from a non-JSON response, falls to the last branch with
			// the connection-failure text.
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}

	/**
	 * 提交回复
	 * 
	 * @param questionId
	 * @param loginId
	 * @param userName
	 * @param userType
	 * @param siteCode
	 * @param answer
	 * @param isReplyAnswer
	 * @param reAnswerId
	 * @param old
	 * @throws Exception
	 */
	public void saveAnswer(int position,String loginId, String userName,
			String userType, String siteCode, String questionId, String answer,
			String isReplyAnswer, String reAnswerId,String old) throws Exception {
		// position is not sent to the server. It is echoed in arg1 of every result message so the
		// caller can tie the reply to a row.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opt", "2"));
		params.add(new BasicNameValuePair("entity.submituserId", loginId));
		params.add(new BasicNameValuePair("entity.submituserName", URLEncoder
				.encode(userName, "UTF-8")));
		params.add(new BasicNameValuePair("entity.submituserType", userType));
		params.add(new BasicNameValuePair("entity.siteCode", siteCode));
		params.add(new BasicNameValuePair("entity.questionId", questionId));
		params.add(new BasicNameValuePair("entity.isReplyAnswer", isReplyAnswer));
		params.add(new BasicNameValuePair("entity.reAnswerId", reAnswerId));
		// loginType comes from the global login that the constructor ensured.
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		params.add(new BasicNameValuePair("entity.content", URLEncoder.encode(answer, "UTF-8")));
		// old is added as imgUrl only when non-blank. It is also returned in obj on every failure
		// path so the caller can recover it.
		if (StringUtils.isNotBlank(old)) {
			params.add(new BasicNameValuePair("entity.imgUrl", old));
		}
		try {
			String info = SendData.sendData(GlobalUrl.SAVE_ANSWER_URL, params,
					context,true);
			// A blank response sends nothing. A response without a success key makes getString
			// throw JSONException, which lands in the generic catch and is reported as what 4.
			if (StringUtils.isNotBlank(info)) {
				JSONObject obj = new JSONObject(info);
				String success = obj.getString("success");
				if ("1".equals(success)) {
					// Success sends what 0 and the failure reply sends what 4, both carrying
					// position in arg1.
					Message msg = Message.obtain();
					msg.what = 0;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}else{
					Message msg = Message.obtain();
					msg.what = 4;
					msg.arg1 = position;
					msg.obj = old;
					handler.sendMessage(msg);
				}
			}
			// The log line runs after the message is sent, and it also runs when nothing was sent.
			MyLog.i(TAG, "发表回复: " + info);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = position;
			msg.obj = old;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = position;
			msg.obj = old;
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = position;
			msg.obj = old;
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}

	}
	
	/**
	 * 保存收藏
	 * @param userId
	 * @param userName
	 * @param userType
	 * @param siteCode
	 * @param questionId
	 * @param courseId
	 * @throws UnsupportedEncodingException
	 */
	public void saveCollection(String userId, String userName, String userType,
			String siteCode, String questionId, String courseId) throws UnsupportedEncodingException {
		// Same submitter fields as the other save calls, plus the question and course ids. The
		// user name is the only encoded field.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opt", "2"));
		params.add(new BasicNameValuePair("entity.submituserId", userId));
		params.add(new BasicNameValuePair("entity.submituserName", URLEncoder
				.encode(userName, "UTF-8")));
		params.add(new BasicNameValuePair("entity.submituserType", userType));
		params.add(new BasicNameValuePair("entity.siteCode", siteCode));
		params.add(new BasicNameValuePair("entity.questionId", questionId));
		params.add(new BasicNameValuePair("entity.opencourseId", courseId));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String result = SendData.sendData(GlobalUrl.SAVE_COLLECTION_URL, params, context, true);
			// The raw server reply goes to the handler as obj with what 0, without any check of
			// its content, so the receiver has to interpret it.
			handler.obtainMessage(0, result).sendToTarget();
		}catch(ConnectTimeoutException | SocketTimeoutException e){
			// Timeouts and other failures both use what 4 and differ only in the text.
			handler.obtainMessage(4, "连接超时，请您稍候重试").sendToTarget();
		}catch (Exception e) {
			handler.obtainMessage(4, "连接失败，请您稍候重试").sendToTarget();
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除收藏
	 * @param loginId
	 * @param questionId
	 * @param siteCode
	 */
	public void removeCollection(String loginId,String questionId,String siteCode) {
		// Unlike saveCollection, no user name or type is sent, only ids, site code and loginType.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opt", "2"));
		params.add(new BasicNameValuePair("entity.submituserId", loginId));
		params.add(new BasicNameValuePair("entity.questionId ", questionId));
		params.add(new BasicNameValuePair("entity.siteCode", siteCode));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String result = SendData.sendData(GlobalUrl.REMOVE_COLLECTION_URL, params, context, true);
			MyLog.d(TAG, result);
			// The raw reply is delivered with what 1, not 0, so a shared handler can tell removal
			// from saving.
			handler.obtainMessage(1, result).sendToTarget();
		}catch(ConnectTimeoutException | SocketTimeoutException e){
			handler.obtainMessage(4, "连接超时，请您稍候重试").sendToTarget();
		}  catch (Exception e) {
			handler.obtainMessage(4, "连接失败，请您稍候重试").sendToTarget();
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取疑问
	 * @param courseId
	 * @param siteCode
	 * @param groupId
	 * @param questions
	 */
	public void getQuestion(String curPage,String pageSize,String type,String siteCode, String courseId,String groupId ,ArrayList<Question> questions) {
		
		// Paged query. The response is not parsed here; the caller gets the raw string and is
		// expected to parse it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage", curPage));
		params.add(new BasicNameValuePair("page.pageSize", pageSize));
		params.add(new BasicNameValuePair("page.searchItem.type", type));
		params.add(new BasicNameValuePair("page.searchItem.siteCode",siteCode));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId",courseId));
		params.add(new BasicNameValuePair("page.searchItem.groupId",groupId));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String response = SendData.sendData(GlobalUrl.GET_QUESTION_URL, params, context,true);
			
			
			if (StringUtils.isNotBlank(response)) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = response;
				// arg1 holds the page number parsed from curPage, for example "2" gives arg1 2. A
				// non-numeric curPage throws NumberFormatException, which the generic catch
				// reports as what 4 with the failure text.
				msg.arg1 = Integer.parseInt(curPage);
				handler.sendMessage(msg);
				
			}else{
				// A blank response gives what 4 with no obj, unlike the exception paths, which
				// carry a text.
				handler.sendEmptyMessage(4);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}

	/**
	 * 解析疑问
	 * @param items 请求的JSONArray对象
	 * @param questions 需要添加到的Question集合
	 * @param type 请求的类型
	 * @throws Exception
	 */
	public void parseQuestion(JSONArray items, ArrayList<Question> questions,String type) throws Exception {
		int len = items.length();
		// A DAO is opened on each call, keyed by the global user name, so cached questions are
		// kept per user.
		QuestionDao dao = new QuestionDao(context, GloableParameters.usrName);
		// An empty items array sends what 77 once and the loop adds nothing. A non-empty array
		// sends no message from this method.
		if (len>0) {
		}else{
			handler.sendEmptyMessage(77);
		}
		for (int i = 0; i < len; i++) {
			JSONObject obj = items.getJSONObject(i);
			Question q = new Question();
			q.type = type;
			// Optional keys are read only when present and non-null, leaving the Question defaults
			// otherwise. body is read unconditionally, so an item without it throws JSONException
			// and stops the loop with the earlier items already added and cached.
			if (!obj.isNull("imgUrlList")) {
				q.initImageArray(obj.getJSONArray("imgUrlList"));
			}
			
			q.body = obj.getString("body");
			if (!obj.isNull("replyCount")) {
				q.replyCount = obj.getString("replyCount");
			}
			if (!obj.isNull("keyword")) {
				q.keyword = obj.getString("keyword");
			}
			if (!obj.isNull("submituserType")) {
				q.submituserType = obj.getString("submituserType");
			}
			if (!obj.isNull("lastReplyDate")) {
				q.lastReplyDate = obj.getString("lastReplyDate");
			}
			if (!obj.isNull("courseId")) {
				q.courseId = obj.getString("courseId");
			}
			if (!obj.isNull("isCollect")) {
				
				// isCollect becomes true only for the string "1". Any other value sets false, and
				// a missing key leaves the default.
				String isCollect = obj.getString("isCollect");
				
				if ("1".equals(isCollect)) {
					q.isCollect = true;
				}else{
					q.isCollect = false;
				}
			}
			if (!obj.isNull("siteCode")) {
				q.siteCode = obj.getString("siteCode");
			}
			if (!obj.isNull("id")) {
				q.id = obj.getString("id");
			}
			if (!obj.isNull("lastReplyUserName")) {
				q.lastReplyUserName =  obj.getString("lastReplyUserName");
			}
			if (!obj.isNull("groupId")) {
				q.groupId = obj.getString("groupId");
			}
			if (!obj.isNull("title")) {
				q.title = obj.getString("title");
			}
			if (!obj.isNull("submituserId")) {
				q.submituserId = obj.getString("submituserId");
			}
			if (!obj.isNull("teacherReplyCount")) {
				q.teacherReplyCount = obj.getString("teacherReplyCount");
			}
			if (!obj.isNull("lastReplyUserId")) {
				q.lastReplyUserId =  obj.getString("lastReplyUserId");
			}
			if (!obj.isNull("publishData")) {
				// The server key is publishData, but it is stored in the publishDate field.
				q.publishDate = obj.getString("publishData"); 
			}
			if (!obj.isNull("submituserName")) {
				q.submituserName = obj.getString("submituserName");
			}
			if (!obj.isNull("teacherRecommendCount")) {
				q.teacherRecommendCount = obj.getString("teacherRecommendCount");
			}
			if (!obj.isNull("avatarUrl")) {
				q.userPic = obj.getString("avatarUrl");
			}
			// For type "teacher", a blank count is treated as "0" and only items with a count
			// above zero join the list. For example "0" is skipped and "3" is added. A non-numeric
			// count throws NumberFormatException. Every other type adds all items.
			if ("teacher".equals(type)) {
				if (StringUtils.isBlank(q.teacherReplyCount)) {
					q.teacherReplyCount = "0";
				}
				int teacherRepCount = Integer.parseInt(q.teacherReplyCount);
				if (teacherRepCount>0) {
					questions.add(q);
				}
			}else{
				questions.add(q);
			}
			// Every parsed item is cached, including teacher items left out of the list. Rows are
			// looked up by id and type: a new pair is inserted, an existing one is updated.
			if (!dao.isQuestionExist(q.id,type)) {
				dao.insert(q);
			}else{
				dao.update(q);
			}
		}
	}
	
	/**
	 * 获取我的疑问
	 * @param siteCode
	 * @param courseId
	 * @param groupId
	 * @param loginId
	 */
	public void getMyQuestion(String curPage,String pageSize,String type,String siteCode, String courseId,String groupId,String loginId,ArrayList<Question> questions) {
		
		// Same endpoint and paging as getQuestion, with an extra loginId filter.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage", curPage));
		params.add(new BasicNameValuePair("page.pageSize", pageSize));
		params.add(new BasicNameValuePair("page.searchItem.type", type));
		params.add(new BasicNameValuePair("page.searchItem.siteCode",siteCode));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId",courseId));
		params.add(new BasicNameValuePair("page.searchItem.groupId",groupId));
		params.add(new BasicNameValuePair("page.searchItem.loginId",loginId));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			
			String response = SendData.sendData(GlobalUrl.GET_QUESTION_URL, params, context,true);
			
			if (StringUtils.isNotBlank(response)) {
				
				Message msg = new Message();
				msg.what = 3;
				// arg1 carries the page number parsed from curPage, and response is passed back
				// unparsed with what 3.
				msg.arg1 = Integer.parseInt(curPage);
				msg.obj = response;
				handler.sendMessage(msg);
			}else{
				handler.sendEmptyMessage(4);
			}
			MyLog.i(TAG, "我的疑问: " + response);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * 保存上传图片
	 * @param imgPaths 上传的图片路径
	 * @param fileType 文件类型
	 * @param rules
	 * @param security 安全等级
	 */
	public void saveUploadFile(ArrayList<String> imgPaths, String fileType,
			String rules, String security) {
		// Form fields and file parts travel in separate lists to SendData.upload.
		List<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			List<NameValuePair> fileParams = null;
			params.add(new BasicNameValuePair("opt", "2"));
			// With null or empty imgPaths, fileParams stays null and params holds only opt, yet
			// the upload call still runs.
			if(imgPaths!=null&&imgPaths.size()>0){
				fileParams = new ArrayList<NameValuePair>();
				for (int i = 0;i < imgPaths.size();i++) {
					String path = imgPaths.get(i);
					//使用同一个key
					fileParams.add(new BasicNameValuePair("entity.file.file", path));
					// The metadata pairs are appended once per image, so with two images each of
					// these keys appears twice, in the same order as the files.
					params.add(new BasicNameValuePair("entity.file.fileType", fileType));
					params.add(new BasicNameValuePair("entity.file.rules", rules));
					// The file name joins login id, the first site's JGID, the current time in
					// milliseconds and the loop index. For example, id "u1", JGID "j9", time 1000
					// and i 0 give "u1_j9_1000_img0.jpg". The index keeps names distinct when the
					// milliseconds are the same.
					String fileName = GloableParameters.login.id
							+ "_" + GloableParameters.login.site[0].JGID
							+ "_" + System.currentTimeMillis() + "_img"+i +".jpg";
					params.add(new BasicNameValuePair("entity.file.filename", fileName));
					params.add(new BasicNameValuePair("entity.file.security", security));
					params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
				}
			}
			String result = SendData.upload(GlobalUrl.SAVE_UOLOADFILE_URL,
					params, fileParams,context);
			Message msg = new Message();
			// Success uses what 8 with the raw result, and failures use 14 rather than 4, so
			// upload results are told apart from other calls on a shared handler.
			msg.what = 8;
			msg.obj = result;
			handler.sendMessage(msg);
			MyLog.i(TAG, "上传图片: " + result);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * 获取答案
	 * 
	 * @param questionId
	 * @param siteCode
	 * @param courseId
	 * @param loginId
	 * @param groupAnswers
	 */
	public void getAnswers(String curPage,String pageSize,String questionId,String siteCode,String courseId, 
			String loginId,ArrayList<GroupAnswer> groupAnswers) {
		// loginId is sent with the paged answer query. Grouping is left to the caller, since this
		// method only forwards the raw response.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage", curPage));
		params.add(new BasicNameValuePair("page.pageSize", pageSize));
		params.add(new BasicNameValuePair("page.searchItem.questionId", questionId));
		params.add(new BasicNameValuePair("page.searchItem.siteCode", siteCode));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId", courseId));
		params.add(new BasicNameValuePair("page.searchItem.loginId", loginId));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String response = SendData.sendData(GlobalUrl.GET_ANSWER_URL, params,context, true);
			
			// The response is logged under a second tag before the blank check, so a blank reply
			// is logged too.
			MyLog.f("课程详情", response);
			
			if (StringUtils.isNotBlank(response)) {
				
				Message msg = new Message();
				msg.what = 3;
				msg.obj = response;
				// As with the question fetches, arg1 is the parsed page number, and a non-numeric
				// curPage ends in what 4.
				msg.arg1 = Integer.parseInt(curPage);
				handler.sendMessage(msg);
			}else{
				handler.sendEmptyMessage(4);
			}
			MyLog.i(TAG, "获取答案: " + response);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * 解析答案
	 * 
	 * @param questionId
	 * @param answerList
	 * @param groupAnswers
	 * @throws JSONException
	 */
	private void parserAnswer(String questionId,
			JSONArray answerList,ArrayList<GroupAnswer> groupAnswers)
			throws JSONException {
		// The whole raw answer array is written to the DAO for questionId before parsing, so the
		// cache holds the server text even if a later item fails to parse.
		int len = answerList.length();
		QuestionDao dao = new QuestionDao(context, GloableParameters.usrName);
		dao.updateAnswers(questionId, answerList.toString());
		for (int i = 0; i < len; i++) {
			Answer answer = new Answer();
			JSONObject obj = answerList.getJSONObject(i);
			// id, body, reuserName, reuserId and reuserType are required. A missing one throws
			// JSONException out of this method, and groups built so far remain in the caller's
			// list.
			answer.id = obj.getString("id");
			answer.body = obj.getString("body");
			answer.reuserName = obj.getString("reuserName");
			answer.reuserId = obj.getString("reuserId");
			if(!obj.isNull("reAnswerId")){
				answer.reAnswerId = obj.getString("reAnswerId");
			}
			if(!obj.isNull("avatarUrl")){
				answer.userPic = obj.getString("avatarUrl");
			}
			answer.reuserType = obj.getString("reuserType");
			if (!obj.isNull("siteCode")) {
				answer.siteCode = obj.getString("siteCode");
			}
			if (!obj.isNull("isRecommend")) {
				answer.isRecommend = obj.getString("isRecommend");
			}
			if (!obj.isNull("answerReplyCount")) {
				answer.answerReplyCount = obj.getString("answerReplyCount");
			}
			if (!obj.isNull("publishDate")) {
				answer.publishDate = obj.getString("publishDate");
			}
			// Answers are grouped by reuserId. A new group is appended at the end, so groups
			// follow the first appearance of each user. For example, answers by A, B, A give
			// groups A with the first and third answers and B with the second.
			GroupAnswer groupAnswer = isAnswerExist(answer.reuserId, groupAnswers);
			if (groupAnswer != null) {
				groupAnswer.answers.add(answer);
			}else{
				GroupAnswer newGroupAnswer = new GroupAnswer();
				newGroupAnswer.userId = answer.reuserId;
				newGroupAnswer.answers.add(answer);
				groupAnswers.add(newGroupAnswer);
			}
		}
	}
	
	/**
	 * Linear search that returns the first group whose userId equals reuserId, or null when none
	 * matches or the list is empty.
	 */
	private GroupAnswer isAnswerExist(String reuserId,ArrayList<GroupAnswer> groupAnswers){
		GroupAnswer groupAnswer = null;
		Iterator<GroupAnswer> iterator = groupAnswers.iterator();
		while(iterator.hasNext()){
			groupAnswer = iterator.next();
			if (groupAnswer.userId.equals(reuserId)) {
				return groupAnswer;
			}
		}
		return null;
	}
	
	/**
	 * 搜索疑问
	 * @param title 疑问标题
	 * @param courseId 课程id
	 * @param groupId 
	 * @param searchQuestions 需要填充的集合
	 * @throws UnsupportedEncodingException
	 */
	public void searchQuestion(String curPage,String pageSize,String title,String courseId,String groupId,ArrayList<Question> searchQuestions)
			throws UnsupportedEncodingException {
		// The search is fixed to type "general", and only the title is URL-encoded. Ids, content
		// and groupId are sent as empty strings.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage", curPage));
		params.add(new BasicNameValuePair("page.pageSize", pageSize));
		params.add(new BasicNameValuePair("page.searchItem.type", "general"));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId",courseId));
		params.add(new BasicNameValuePair("page.searchItem.Ids",""));
		params.add(new BasicNameValuePair("page.searchItem.title", URLEncoder.encode(title, "UTF-8")));
		params.add(new BasicNameValuePair("page.searchItem.content", ""));
		params.add(new BasicNameValuePair("page.searchItem.groupId", ""));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String response = SendData.sendData(GlobalUrl.GET_QUESTION_URL, params,context, true);
			
			
			if (StringUtils.isNotBlank(response)) {
				// Page "1" clears the list so a new search replaces old results. Later pages
				// append.
				if ("1".equals(curPage)) {
					searchQuestions.clear();
				}
				// The response is expected to be an object whose page object holds an items array.
				// A missing key throws JSONException and is reported as what 4.
				JSONObject pageObj = new JSONObject(response);
				JSONObject page = pageObj.getJSONObject("page");
				JSONArray items = page.getJSONArray("items");
				// Parsing with an empty type skips the teacher filter and caches the results under
				// type "".
				parseQuestion(items, searchQuestions,"");
				// what 2 is sent after parsing. For an empty result, parseQuestion has already
				// sent 77 before this. A blank response sends neither message.
				handler.sendEmptyMessage(2);
			}
			MyLog.i(TAG, "搜索问题: " + response);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}
}
