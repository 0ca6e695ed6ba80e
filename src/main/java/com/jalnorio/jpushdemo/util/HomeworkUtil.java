/*
 * Wraps the homework requests to the server. Each request method builds form parameters, adds the
 * loginType of the shared GloableParameters.login, calls SendData, and reports the outcome to the
 * caller's Handler as a Message instead of returning a value. The Message's what code tells
 * success from failure. The two parse methods turn server JSON into HomeWork objects. The
 * constructor has to run first, because it loads the shared login when none is set, and the
 * request methods read from it.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.HomeWork;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkUtil {
	private static final String TAG = "HomeworkUtil";
	private Context context;
	/**
	 * Receives every result and error Message; receivers tell them apart only by what, obj and,
	 * for submissions, arg1.
	 */
	private Handler handler;

	public HomeworkUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// The requests below read GloableParameters.login.type, so the login is loaded here when
		// nothing has set it yet.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(context);
		}
	}

	/**
	 * Posts courseId and loginId for the homework list. The raw reply goes out as what 0 with no
	 * check for blank or failed content. Timeouts post what 4 with a timeout text, and any other
	 * exception posts what 4 with a general failure text.
	 */
	public void getHomeworks(String courseId, String loginId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("params.courseId", courseId));
		params.add(new BasicNameValuePair("params.loginId", loginId));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));

		try {
			String json = SendData.sendData(GlobalUrl.GET_HOMEWORKLIST_URL,
					params, context, true);
			handler.obtainMessage(0, json).sendToTarget();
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
	 * Follows the same protocol as getHomeworks for a single item: what 0 carries the raw JSON,
	 * and what 4 carries a timeout or failure text. Other exceptions are printed to the stack
	 * trace but not written to MyLog.
	 */
	public void getHomeworkDetail(String itemId, String loginId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("params.itemId", itemId));
		params.add(new BasicNameValuePair("params.loginId", loginId));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String json = SendData.sendData(GlobalUrl.GET_HOMEWORKDETAIL_URL,
					params, context, true);
			handler.obtainMessage(0, json).sendToTarget();
			MyLog.i(TAG, "课程作业详情：" + json);
		}  catch (ConnectTimeoutException | SocketTimeoutException e) {
			handler.obtainMessage(4, "连接超时，请您稍候重试").sendToTarget();
		} catch (Exception e) {
			handler.obtainMessage(4, "连接失败，请您稍候重试").sendToTarget();
			e.printStackTrace();
		}
	}
	/**
	 * Submits a hand-in and copies position into arg1 of every message, so the receiver can match
	 * each outcome to the caller's position. what 2 means the reply parsed with success true. what
	 * 4 covers success false (obj is the raw reply), a blank reply, a timeout, or any other
	 * exception (obj is a text).
	 */
	public void sendHomework(String homeworkInfoId, String loginId, String homeworkHandInId,
			String handInNote, String state, int position) throws UnsupportedEncodingException{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("params.loginId", loginId));//学生id
		params.add(new BasicNameValuePair("params.homeworkInfoId", homeworkInfoId));
		params.add(new BasicNameValuePair("params.homeworkHandInId",  homeworkHandInId));//文件合辑id
		params.add(new BasicNameValuePair("params.handInNote", handInNote));//提交备注
		params.add(new BasicNameValuePair("params.state", state));//作业状态
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String json = SendData.sendData(GlobalUrl.SEND_HOMEWORK_URL,
					params, context, true);
			if (StringUtils.isNotBlank(json)) {
				JSONObject jsonObject = new JSONObject(json);
				// getBoolean throws JSONException when success is missing or not a boolean. That
				// lands in the general catch and reports what 4 with the failure text.
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = json;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.what = 4;
					msg.obj = json;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = "连接失败，请您稍候重试";
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
				// Logged after the message is sent, for both blank and non-blank replies.
				MyLog.i(TAG, "提交作业：" + json);
			
		}catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			msg.arg1 = position;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = position;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = position;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}

	/**
	 * 保存上传文件
	 * 
	 * @param imgPaths
	 *            图片绝对路径列表
	 * @param fileType
	 *            文件格式
	 * @param rules
	 *            文件上传凭证
	 * @param security
	 *            安全级别
	 */
	public void saveUploadFile(ArrayList<String> imgPaths, String fileType, String rules, String security) {
		// 创建名称值对
		List<NameValuePair> fileParams = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("opt", "2"));
			// With no images, params holds only opt and fileParams stays null, and the upload
			// request is still sent.
			if (imgPaths != null && imgPaths.size() > 0) {
				fileParams = new ArrayList<NameValuePair>();
				// Each image adds its own file entry plus a full set of fileType, rules, filename,
				// security and loginType fields. With two paths, each of these keys appears twice,
				// in image order.
				for (int i = 0; i < imgPaths.size(); i++) {
					String filePath = imgPaths.get(i);
					fileParams
							.add(new BasicNameValuePair("entity.file.file", filePath));
					params.add(new BasicNameValuePair("entity.file.fileType",
							fileType));
					params.add(new BasicNameValuePair("entity.file.rules", rules));
					// Joins the user id, the first site's JGID, the current millis and the image
					// index. For id 12, JGID 7, millis 1000 and i 1 this gives 12_7_1000_img1.jpg.
					String filename = String.valueOf(GloableParameters.login.id)
							+ "_" + GloableParameters.login.site[0].JGID + "_"
							+ System.currentTimeMillis()
							+ "_img" + i+ ".jpg";
					params.add(new BasicNameValuePair("entity.file.filename",
							filename));
					params.add(new BasicNameValuePair("entity.file.security",
							security));
					params.add(new BasicNameValuePair("loginType",
							GloableParameters.login.type));
				}
			}
			String json = SendData.upload(GlobalUrl.SAVE_UOLOADFILE_URL, params,
					fileParams, context);
			// Success is what 8 with the raw reply, and failures use what 14. These codes are
			// separate from the 0/2/4 codes of the other requests.
			Message msg = new Message();
			msg.what = 8;
			msg.obj = json;
			handler.sendMessage(msg);
			MyLog.i(TAG, "上传图片: " + json);
		}  catch (ConnectTimeoutException e) {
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
	 * Replaces the contents of homeworkList with one HomeWork per array element. The list is
	 * cleared before parsing starts. If a required key (allowComment, chapter, chapterId, id,
	 * itemId, sectionId, startDate, status, title) is missing, the JSONException leaves the list
	 * holding only the items parsed before it.
	 */
	public void parseHomwork(JSONArray array, ArrayList<HomeWork> homeworkList)
			throws JSONException {
		int len = array.length();
		if(len>=0){
			homeworkList.clear();
		}
		for (int i = 0; i < len; i++) {
			HomeWork homeWork = new HomeWork();
			JSONObject json = array.getJSONObject(i);
			homeWork.allowComment = json.getInt("allowComment");
			homeWork.chapter = json.getString("chapter");
			homeWork.chapterId = json.getString("chapterId");
			// Optional keys are read only when present and non-null; otherwise the new HomeWork
			// keeps its field defaults.
			if(!json.isNull("commentCount")){
				homeWork.commentCount = json.getInt("commentCount");
			}			
			if (!json.isNull("commentEndDate")) {
				homeWork.commentEndDate = json.getString("commentEndDate");
			}
			if (!json.isNull("commentStartDate")) {
				homeWork.commentStartDate = json.getString("commentStartDate");
			}
			if (!json.isNull("enddate")) {
				homeWork.enddate = json.getString("enddate");
			}
			if (!json.isNull("finalScore")) {
				homeWork.finalScore = json.getString("finalScore");
			}
			homeWork.id = json.getString("id");
			homeWork.itemId = json.getString("itemId");
			homeWork.sectionId = json.getString("sectionId");
			homeWork.startDate = json.getString("startDate");
			homeWork.status = json.getInt("status");
			homeWork.title = json.getString("title");
			homeworkList.add(homeWork);
		}
		
	}

	/**
	 * Fills an existing HomeWork in place from the nested homework object. Keys that are absent or
	 * null leave whatever values homeWork already held. Only id, startDate and title are required,
	 * and a missing one throws JSONException.
	 */
	public void parseHomeworkDetail(JSONObject json, HomeWork homeWork)
			throws JSONException {
		JSONObject data = json.getJSONObject("homework");
		if (!data.isNull("allowComment")) {
			homeWork.allowComment = data.getInt("allowComment");
		}
		if (!data.isNull("commentCount")) {
			homeWork.commentCount = data.getInt("commentCount");
		}
		if (!data.isNull("commentEndDate")) {
			homeWork.commentEndDate = data.getString("commentEndDate");
		}
		if (!data.isNull("commentStartDate")) {
			homeWork.commentStartDate = data.getString("commentStartDate");
		}
		// The detail reply names this key endDate, while list items use enddate; both fill the
		// same field.
		if (!data.isNull("endDate")) {
			homeWork.enddate = data.getString("endDate");
		}
		if (!data.isNull("finalScore")) {
			homeWork.finalScore = data.getString("finalScore");
		}
		homeWork.id = data.getString("id");
		homeWork.startDate = data.getString("startDate");
		// Here status arrives as a string. A blank value keeps the old status, and a non-numeric
		// one throws NumberFormatException rather than JSONException.
		if (!data.isNull("status")) {
			String status = data.getString("status");
			if (StringUtils.isNotBlank(status)) {
				homeWork.status = Integer.parseInt(status);
			}
		}
		
		homeWork.title = data.getString("title");

		if (!data.isNull("note")) {
			homeWork.note = data.getString("note");
		}
		if (!data.isNull("referenceAnswer")) {
			homeWork.referenceAnswer = data.getString("referenceAnswer");
		}
		if (!data.isNull("teaName")) {
			homeWork.teaName = data.getString("teaName");
		}
		if (!data.isNull("teaPhoto")) {
			homeWork.teaPhoto = data.getString("teaPhoto");
		}
		if (!data.isNull("stuHwId")) {
			homeWork.stuHwId = data.getString("stuHwId");
		}
		if (!data.isNull("stuName")) {
			homeWork.stuName = data.getString("stuName");
		}
		
		if (!data.isNull("stuPhoto")) {
			homeWork.stuPhoto = data.getString("stuPhoto");
		}
		if (!data.isNull("stuAnswer")) {
			homeWork.stuAnswer = data.getString("stuAnswer");
		}
		if (!data.isNull("teaComment")) {
			homeWork.teaComment = data.getString("teaComment");
		}
	}


}
