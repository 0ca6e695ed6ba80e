/*
 * Fetches the student's course list from the server, turns each JSON course into a Course map and
 * keeps the local CourseDao database in step with it. Results go back to the caller's Handler:
 * what 1 with arg1 set to the number of JSON entries on success, what 4 for a bare "{}" reply, and
 * what 0 for blank replies, timeouts and other failures. getCourseItem opens the shared db field
 * before the loop. getCourse, checkLocalCourse and updateEndDate all use that open connection.
 * isOver and compareTime compare the stored end date with GloableParameters.date and
 * GloableParameters.time to set the expiry flag.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.CourseDao;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Market {
	private Context context;
	private Handler handler;
	/**
	 * Created lazily on the first non-empty course list and reused after that; getCourse and
	 * updateEndDate expect it to be open already.
	 */
	private CourseDao db;
	private static final String TAG="Market";
	public Market(Context context,Handler handler){
		this.context=context;
		this.handler=handler;
	}
	
	/**
	 * Reports a download of the given course using the first site's commit URL; it does nothing
	 * without login data, and send failures are only logged.
	 */
	public void changeDownloadCount(String id) {
		if(GloableParameters.login != null && GloableParameters.login.site != null){
			String url=GloableParameters.login.site[0].commitDownloadTimeAct;
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("studentID",GloableParameters.login.studentId));
			params.add(new BasicNameValuePair("siteCode",GloableParameters.login.site[0].JGID));
			params.add(new BasicNameValuePair("passwdMD5",GloableParameters.pass));
			params.add(new BasicNameValuePair("loginToken",GloableParameters.login.token));
			params.add(new BasicNameValuePair("openCourseId",id));
			try {
				SendData.sendData(url, params, context,true);
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}

	/**
	 * Clears and refills list and listAll with the entries whose courseCategoryID matches type: 0
	 * keeps categories "1" and "2", 1 keeps "3" and "4", and any other type keeps none. The arg1
	 * of the success message counts every JSON entry, not only the kept ones.
	 */
	public void getCourseItem(int pageID, int eachPage, ArrayList<LinkedHashMap<String, Object>> list, ArrayList<LinkedHashMap<String, Object>> listAll, ArrayList<LinkedHashMap<String, Object>> list_temp, LinkedHashMap<String, Course> CoursesCopy, int type) {
		if (GloableParameters.login != null) {
			String uri = GloableParameters.login.site[0].getSelectedCourseAct;
			MyLog.i("mrak-get:" , "get c list: pageID:" + pageID +" , eachPage:" + eachPage );
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("studentID", GloableParameters.login.studentId));
			params.add(new BasicNameValuePair("siteCode", GloableParameters.login.site[0].JGID));
			params.add(new BasicNameValuePair("passwdMD5", GloableParameters.pass));
			params.add(new BasicNameValuePair("loginToken", GloableParameters.login.token));
			params.add(new BasicNameValuePair("pageID", pageID + ""));
			params.add(new BasicNameValuePair("pageNum", eachPage + ""));
			params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
			try {
				String retValue = SendData.sendData(uri, params, context,true);
				if(StringUtils.isBlank(retValue)){
					handler.sendEmptyMessage(0);
					return;
				}

				//服务器返回{}的情况
				if("{}".equals(retValue)){
                    handler.sendEmptyMessage(4);
                    return;
				}

				// Both lists are cleared only after a usable reply arrives, so a failed request
				// leaves the previous contents in place.
				list.clear();
				listAll.clear();
				org.json.JSONObject jsonRoot = new org.json.JSONObject(retValue);
				JSONArray courses = jsonRoot.getJSONArray("onlineCourses");
				int len = courses.length();
				if(len > 0){
					LinkedHashMap<String, Object> imap = null;
					if(db == null){
						db = CourseDao.getIntence(this.context);
					}
					// The db stays open for the whole loop because getCourse reads local progress
					// and end times through it.
					db.open(getClass().getName());
					for (int i = 0; i < courses.length(); i++) {
						JSONObject tmp = courses.getJSONObject(i);
						String url = tmp.getString("downloadURL_android");
						String type2 = tmp.getString("courseCategoryID");
						
						if (type == 0) {
							if ("1".equals(type2)||"2".equals(type2)) {//课程类型
								imap = getCourse(tmp, url, CoursesCopy);
								Course course = (Course) imap.get("course");
								// Courses not yet stored locally are inserted with isDownload
								// forced to false; existing rows are left as they are.
								if (!db.ExistCourse(course.onlineid)) {
									course.isDownload = false;
									db.AddCourse(course);
								}
								list.add(imap);
								listAll.add(imap);
							}
						} else if (type == 1) {
							if ("3".equals(type2) || "4".equals(type2)) {//快乐空间
								imap = getCourse(tmp, url, CoursesCopy);
								Course course = (Course) imap.get("course");
								if (!db.ExistCourse(course.onlineid)) {
									course.isDownload = false;
									db.AddCourse(course);
								}
								list.add(imap);
								listAll.add(imap);
							}
						}
					}
					db.close(getClass().getName());
				}
				Message msg = handler.obtainMessage(1, len, 0);
				handler.sendMessage(msg);
            }  catch (ConnectTimeoutException e) {
                handler.obtainMessage(0, "请求超时，请稍后重试").sendToTarget();
            } catch (SocketTimeoutException e) {
                handler.obtainMessage(0, "请求超时，请稍后重试").sendToTarget();
            } catch (Exception e) {
				handler.obtainMessage(0, "获取课程列表错误，请稍后重试\n" ).sendToTarget();
			}
			// An exception inside the loop skips the close on the normal path, so the db is closed
			// here if it is still open.
			if (db != null && !db.isClose()){
				db.close(getClass().getName());
			}
		} else {
			// With no login, the session is set up again and the caller gets the timeout message
			// so it can retry.
			GloableParameters.initLogin(context);
			handler.obtainMessage(0, "请求超时，请稍后重试").sendToTarget();
		}
	}

	private LinkedHashMap<String,Object> getCourse( JSONObject item,String url,LinkedHashMap<String, Course> CoursesCopy) throws Exception {
		String watfname = "";
		// For a URL ending in "/x/lesson.wat" this gives filename "lesson" and torname
		// "lesson.wat". If no dot follows the last slash, both become "" and ".wat".
		if (url.contains("/") && url.lastIndexOf(".") > url.lastIndexOf("/")){
			watfname = url.substring(url.lastIndexOf("/") + 1,url.lastIndexOf("."));
		}

		Course temp = new Course();
		temp.onlineid = (item.getString("opencourseId"));
		temp.certificateLearnPercent = item.getString("certificateLearnPercent");
		MyLog.i(TAG,"certificateLearnPercent:"+temp.certificateLearnPercent);
		if(item.has("coursewareCode")){
			temp.courseid = item.getString("coursewareCode");
		}
		temp.filename = watfname;
		temp.torname = watfname + ".wat";
		temp.coursename = item.getString("courseName");
		String tmp = item.getString("iBookUrl");
		temp.url = item.getString("downloadURL_android");
		// When coursePic is empty, the picture is taken from the course URL by replacing the
		// trailing "wat" with "jpg". If the URL does not end in ".wat", pic and netPic stay unset.
		tmp=item.optString("coursePic");
		if(tmp.equals(""))
		{
			String courseurl = temp.url;
			if(courseurl.endsWith(".wat") && courseurl.length()>3)
			{
				tmp=courseurl.substring(0, courseurl.length()-3)+"jpg";
				temp.pic =tmp;
				temp.netPic = tmp;
			}
		}
		else
		{
			temp.pic = tmp;
			temp.netPic = tmp;
		}
		String courseReadpercent=""; //本地已保存的课程优先取本地学习进度
		// The server's certificateLearnPercent is used when the db is closed or has no saved
		// progress for this course.
		if(!db.isClose()){
			if(db.ExistCourse(temp.onlineid)){
				courseReadpercent=db.getCourseReadpercent(temp.onlineid);
			}
		}
		if(StringUtils.isNotBlank(courseReadpercent)){
			temp.readpercent =courseReadpercent;
		}else{
			temp.readpercent = item.getString("certificateLearnPercent");
		}
		temp.description = item.getString("teacherInfo") + "\n\n"+ item.getString("courseDetail");
		temp.teacher = item.getString("courseTeacher");
		temp.totalTime = item.getString("courseTime");
		temp.credit = item.getString("courseCredit");
		temp.roomid = item.getString("videoroom");
		temp.type = item.getString("courseCategoryID");
		String str = item.getString("endDatetime");
		// Splits "date time" on the space into end and endtime. A value without a space leaves
		// both empty.
		if(str.contains(" ")){
			String[] stra = str.split(" ");
			temp.end = stra[0];
			temp.endtime = stra[1];
		}else{
			temp.end = "";
			temp.endtime = "";
		}
		temp.addTime = item.getString("addTime");
		// An empty string becomes Integer.MAX_VALUE. A non-empty value that is not numeric makes
		// getInt throw, which aborts the whole list.
		if (item.getString("downloadTime").length() > 0)
			temp.downloadTime = item.getInt("downloadTime");
		else
			temp.downloadTime = Integer.MAX_VALUE;

		if (item.getString("downloadedTime").length() > 0)
			temp.downloadedTime = item.getInt("downloadedTime");
		else
			temp.downloadedTime = 0;
		if(item.has("maxTime")){
			if (item.getString("maxTime").length() > 0)
				temp.maxTime = item.getInt("maxTime");
			else
				temp.maxTime = Integer.MAX_VALUE;
		}else{
			temp.maxTime = Integer.MAX_VALUE;
		}
		// Runs against the db opened in getCourseItem, so it can rewrite the stored end time
		// before the map is returned.
		checkLocalCourse(temp);
		// Each entry holds the Course under "course", "f" under "select" and null under "thread".
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("course", temp);
		map.put("select", "f");
		map.put("thread", null);
		return map;
	}

	/**
	 * 获取课程后检查本地保存的课程是否需要更新结束时间
	 */
	private void checkLocalCourse(Course course){
		String id=course.onlineid;
		// An endDatetime with no space gives end = " ". isOver trims that to empty and treats it
		// as not expired.
		String end=course.end+" "+course.endtime;
		// Only courses already in the controller's saved copy are checked against the local table.
		if(GloableParameters.myController !=null){
			if(!GloableParameters.myController.CoursesGetCopy().isEmpty()){
				if(GloableParameters.myController.CoursesGetCopy().get(id)!=null){
					//本地保存过的数据，需要检查一下课程结束时间
					updateEndDate(id,end);
				}
			}
		}
	}

	/**
	 * 本地保存的课程需要检测时间是否一致
	 */
	private void updateEndDate(String onlineId,String end){
		// Reads the first matching row's overtime column. A missing column makes
		// getColumnIndexOrThrow throw. A null or different value is overwritten with the server
		// end time and a flag of 1 when expired, 0 otherwise.
		Cursor cursor=db.fetchAllCourses(onlineId);
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndexOrThrow("overtime");
			String date = cursor.getString(index);
			if (date == null || !date.equals(end)) {
				db.updateCourseOverTime(end, onlineId, isOver(end) ? 1 : 0);
			}
		}
		cursor.close();
	}

	/**
	 * 判断课程是否已经过期，在服务器时间一致，而且服务断安卓机时间一致的情况下
	 */
	private boolean isOver(String date){
		boolean result=false;
		boolean isver=false;
		// GloableParameters.date holds year, month and day as strings. Without it the course never
		// counts as expired.
		if(GloableParameters.date!=null){
			String str=date.trim();
			if (str.isEmpty()) {
				result=true;
			}else {
				int mYear = Integer.parseInt(GloableParameters.date[0]);
				int mMonth = Integer.parseInt(GloableParameters.date[1]);
				int mDay = Integer.parseInt(GloableParameters.date[2]);
				String[] temp = date.split(" ");
				String[] tmp = temp[0].split("-");
				int year = Integer.parseInt(tmp[0]);
				// 服务器年份小于结束年份，未过期
				if (mYear < year) {
					result = true;
				} else if (mYear == year) {
					int mon = Integer.parseInt(tmp[1]);
					// 服务器月份小于结束月份，未过期
					if (mMonth < mon) {
						result = true;
					} else if (mMonth == mon) {
						// 服务器日期小于结束日期，未过期
						if(mDay < Integer.parseInt(tmp[2])){
							result = true;
						} else if (mDay == Integer.parseInt(tmp[2])) {
							// On the same day, an end value with a time part defers to
							// compareTime. An end value with only a date counts the whole day as
							// still valid.
							if (temp.length > 1) {
								if (compareTime(temp[1])) {
									result = true;
								}
							} else {
								result = true;
							}
						}
					}

				}
			}
			// result marks "not yet past the end", so the return value is true only when today is
			// after the end date, or on the end date once compareTime returns false.
			isver=!result;
		}
		return isver;
	}

	/**
	 * 获取当前时分秒和课程结束时间进行比较，没有当前时间或解析失败时返回true
	 */
	@SuppressWarnings("deprecation")
	private boolean compareTime(String time) {
		// Compares hour, then minute, then second. For example, a current time of 10:30:00 against
		// an end of 10:30:00 reaches sec <= value and stays valid.
		boolean result = false;
		boolean ret = true;
		String[] time1=GloableParameters.time;
		try {
			if(time1!=null){
				int hour = Integer.parseInt(GloableParameters.time[0]);
				int min = Integer.parseInt(GloableParameters.time[1]);
				int sec = Integer.parseInt(GloableParameters.time[2]);
				String[] tmp = time.split(":");
				int value = Integer.parseInt(tmp[0]);
				if (hour < value) {
					result = true;
				} else if (hour == value) {
					value = Integer.parseInt(tmp[1]);
					if (min < value) {
						result = true;
					} else if (min == value) {
						value = Integer.parseInt(tmp[2]);
						if (sec <= value) {
							result = true;
						}
					}
				}
				// Any parse error, or a null GloableParameters.time, skips this assignment and
				// leaves ret true.
				ret = result;
			}
		} catch (Exception e) {
		}
		return ret;
	}


}
