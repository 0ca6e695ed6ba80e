/*
 * Calls the server for a learner's self-tests: listing the tests of a course, loading one test's
 * questions, saving an answer and marking a test as submitted. Each method builds form pairs from
 * its arguments and the global login (first site's code, student id, login type) and sends them
 * through SendData on the caller's thread. It then passes the JSON to a TestsEngine parser that
 * fills the caller's list or result, and reports the outcome to the shared handler as a message
 * code. GloableParameters.login, with at least one site, must be set before any call.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.AnsItem;
import com.jalnorio.jpushdemo.domain.AnsListItem;
import com.jalnorio.jpushdemo.domain.AnsResult;
import com.jalnorio.jpushdemo.engine.TestsEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class SelfTest {
	
	private Context context;
	private Handler handler;
	private static final String TAG = "SelfTest";
	public SelfTest(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}

	//获取试卷采集点
	public void getTestList(ArrayList<AnsListItem> list,String opencourseId){
		// Asks for page 1 with a page size of 111 for this site, course and student. The parser
		// fills the list passed in, so the size check below counts whatever that list holds
		// afterwards.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage","1"));
		params.add(new BasicNameValuePair("page.pageSize","111"));
		params.add(new BasicNameValuePair("page.searchItem.siteCode",GloableParameters.login.site[0].JGID));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId",opencourseId));
		params.add(new BasicNameValuePair("page.searchItem.loginId",GloableParameters.login.studentId));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String jsonStr = SendData.sendData(GlobalUrl.GET_TEST_LIST, params, context, true);
			TestsEngine.parserTestList(jsonStr, handler, list);
			// Code 0 means at least one test is in the list, 1 means it is empty, and 2 covers any
			// exception from the request or the parser.
			if(list.size() > 0){
				handler.obtainMessage(0).sendToTarget();	
			}else{
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
	}
	
	//获取WEB问题
	public void getTest(String courseId,String testId,ArrayList<AnsItem> list){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page.curPage", "1"));
		params.add(new BasicNameValuePair("page.pageSize", 100+""));
		params.add(new BasicNameValuePair("page.searchItem.testId", testId));
		params.add(new BasicNameValuePair("page.searchItem.siteCode", GloableParameters.login.site[0].JGID));
		params.add(new BasicNameValuePair("page.searchItem.opencourseId",courseId));
		params.add(new BasicNameValuePair("page.searchItem.loginId", GloableParameters.login.studentId));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String jsonStr = SendData.sendData(GlobalUrl.GET_TEST_ANS, params, context, true);
			TestsEngine.parserAnsList(jsonStr, handler, list);
			// Code 0 is sent once parsing returns, even if no questions were added; every failure,
			// JSON or otherwise, becomes code 3.
			handler.sendEmptyMessage(0);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			handler.sendEmptyMessage(3);
		}
	}
	
	//答案保存   参数testId=问题ID&answer=答案&flag=提交类型(目前为1)
	public void saveTest(String testId,String answer,AnsResult result){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity.testId",testId));
		params.add(new BasicNameValuePair("entity.loginId",GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("entity.answer",answer));
		params.add(new BasicNameValuePair("entity.flag","1"));
		
		//获登录类型
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		
		try {
			String jsonStr = SendData.sendData(GlobalUrl.SAVE_TEXT, params, context, true);
			MyLog.d("answer", jsonStr);
			TestsEngine.parserResult(jsonStr,result,handler);	
			// Code 2 means the answer was saved and result filled. Failures come as code 3, with
			// arg1 1 for a JSON parse error and 2 for any other exception.
			handler.sendEmptyMessage(2);
		} catch (JSONException e) {
			e.printStackTrace();
			Message message=Message.obtain();
			message.what=3;
			message.arg1=1;
			handler.sendMessage(message);
		} catch (Exception e) {
			Message message=Message.obtain();
			message.what=3;
			message.arg1=2;
			handler.sendMessage(message);
		}
	}
	
	//提交试卷   参数testId=问题ID&loginId=学生ID&flag=标志位(目前为1)
	public void saveTestCommitFlag(String testId){
		// Unlike the other requests, this one sends no loginType and no handler message; the reply
		// is only logged, and jsonStr stays null if the request threw.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity.testId",testId));
		params.add(new BasicNameValuePair("entity.loginId",GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("entity.flag","1"));
		String jsonStr = null;
		try {
			jsonStr = SendData.sendData(GlobalUrl.SAVE_TEXT_FLAG, params, context, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyLog.d(TAG, jsonStr);
		
	}
	
	/**
	 * Reads a class-loader resource into a string through StreamTools and returns null when
	 * reading throws IOException.
	 */
	public String getStr(String path) {
		String testStr = null;
		try {
			testStr = StreamTools.readStream(getClass().getClassLoader().getResourceAsStream(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return testStr;
	}
}
