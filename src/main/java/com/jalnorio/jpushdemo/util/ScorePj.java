/*
 * Talks to a comment server about one course, identified by onlineid, and reports each result back
 * through the caller's Handler. Each public method starts a worker thread that runs the matching
 * private method to register the project, post a rated comment, fetch all comments or post a
 * reply. Results arrive as message codes: 0/1 for the project, 2/3 for a comment, 4/5 for the
 * query and 6/7 for a reply, with the odd code sent on an exception. Every request also reads the
 * logged-in user and site[0].JGID from GloableParameters.login, and HTTP goes through SendData
 * with the stored Context.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScorePj {
	private String onlineid;
	private String coursename;

	private Handler handler;

	private Context context;

	public ScorePj(String id, String title, Handler h,Context c) {
		onlineid = id;
		coursename = title;
		handler = h;
		context=c;
	}

	/**
	 * Acts as a busy flag shared by all four public methods: while a request runs, any new call
	 * returns without doing anything, and each worker clears the flag when its private method
	 * returns.
	 */
	private volatile Thread thread = null;

	public void addProject(){
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					AddProject();
					thread = null;
				}
			};
			thread.start();
		}
	}
	private void AddProject(){
		String url = "http://comments.example/comment/addProject";
		try{
			JSONObject obj = new JSONObject();
			obj.put("code", onlineid);
			obj.put("name", coursename);
			obj.put("type", 0);
			obj.put("siteCode",GloableParameters.login.site[0].JGID);
			HttpPostData(url, obj.toString());
			// The delayed success message (code 0) is sent whatever the server replies; only an
			// exception produces code 1.
			handler.sendEmptyMessageDelayed(0,500);
			
		}catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(1);
		}
	}

	

	public void addComment(final int rate,final String content) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					AddComment(rate,content);
					thread = null;
				}
			};
			thread.start();
		}

	}

	/**
	 * The author is the nickname when it is not blank and otherwise the login id, while userKey is
	 * always the id. A non-empty reply sends code 2 with arg1 = 1 and the new ScoreItem in obj. An
	 * empty or null reply gives arg1 = 0. A parse error or a missing key falls to code 3.
	 */
	private void AddComment(int rate,String content) {
		try {
			String url = "http://comments.example/comment/addComment";
			JSONObject obj = new JSONObject();
			obj.put("rating", rate);
			if (StringUtils.isNotBlank(GloableParameters.login.nick)) {
				obj.put("author", GloableParameters.login.nick);
			} else {
				obj.put("author", GloableParameters.login.id);
			}
			obj.put("userKey", GloableParameters.login.id);
			obj.put("content", content);
			obj.put("siteCode",GloableParameters.login.site[0].JGID);
			JSONObject obj2 = new JSONObject();
			obj2.put("code", onlineid);
			obj.put("project", obj2);

			String data = HttpPostData(url, obj.toString());
			Message m = new Message();
			m.what = 2;
			if (data != null && !data.isEmpty()) {
				JSONObject json = new JSONObject(data);

				m.arg1 = 1;
				ScoreItem item = new ScoreItem();
				item.author = StringUtils.isBlank(GloableParameters.login.nick)
						?  GloableParameters.login.id : GloableParameters.login.nick;
				item.content = content;
				item.date = json.getString("sendDate");
				item.id = json.getString("id");
				item.rate = json.getInt("rating");
				item.replyTo = json.getString("replyTo");
				m.obj = item;

			} else {
				m.arg1 = 0;
			}
			handler.sendMessage(m);
			
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(3);
		}
	}

	public void queryAllComments(final List<ScoreItem> list,
			final HashMap<String, Integer> map) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					QueryAllComments(list, map);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Fills the caller's list and map on the worker thread. The list is cleared first, but the map
	 * is not. Each map entry holds the item's 1-based position, so the first comment maps to 1.
	 * arg1 of message 4 is 1 when some top-level comment (replyTo "0") was written by the current
	 * user's id or nickname. Any failure, including bad JSON, sends code 5.
	 */
	private void QueryAllComments(List<ScoreItem> list,
			HashMap<String, Integer> map) {
		try {
			String url = "http://comments.example/comment/queryAllComments";
			
			boolean scored = false;
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("projectCode", onlineid));
			nvps.add(new BasicNameValuePair("siteCode",GloableParameters.login.site[0].JGID));
			String data = this.getData(url, nvps);
				JSONArray arr = new JSONArray(data);
				int len = arr.length();
				list.clear();
				for (int i = 0; i < len; i++) {
					JSONObject jobj = arr.getJSONObject(i);
					ScoreItem item = new ScoreItem();
					item.author = jobj.getString("author");

					String tmp=jobj.getString("content");
			    	 HtmlCleaner hc = new HtmlCleaner();
			    	    TagNode clean=null;
						try {
							// Strips HTML from the content. If cleaning throws, clean stays null
							// and the getText call below throws, which sends code 5.
							clean = hc.clean(new ByteArrayInputStream(tmp.getBytes("UTF-8")) );
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					item.content = clean.getText().toString();
					item.date = jobj.getString("sendDate");
					item.id = jobj.getString("id");
					item.rate = jobj.getInt("rating");
					item.replyTo = jobj.getString("replyTo");
					list.add(item);
					map.put(item.id, list.size());

					if (!scored && item.replyTo.equals("0")
							&& (item.author.equals(GloableParameters.login.id) || item.author
									.equals(GloableParameters.login.nick))) {
						scored = true;
					}
				}
				Message m = new Message();
				m.what = 4;
				if (scored) {
					m.arg1 = 1;
				} else {
					m.arg1 = 0;
				}
				handler.sendMessage(m);

		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(5);
		}
	}

	// 添加回复
	public void addReply(final String content, final String id) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					AddReply(content, id);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Posts a reply to the comment whose id is given. On a non-empty response the returned item
	 * always uses the login id as author and a fixed rate of 3, sent as code 6. Failures send code
	 * 7.
	 */
	private void AddReply(String content, String id) {
		try {
			String url = "http://comments.example/comment/addReply";

			JSONObject obj = new JSONObject();
			if (StringUtils.isNotBlank(GloableParameters.login.nick)) {
				obj.put("author", GloableParameters.login.nick);
			} else {
				obj.put("author", GloableParameters.login.id);
			}
			obj.put("userKey", GloableParameters.login.id);
			obj.put("siteCode",GloableParameters.login.site[0].JGID);
			obj.put("replyTo", id);
			obj.put("content", content);
			JSONObject obj2 = new JSONObject();
			obj2.put("code", onlineid);
			obj.put("project", obj2);

			String data = HttpPostData(url, obj.toString());
			Message m = new Message();
			m.what = 6;
			if (data != null && !data.isEmpty()) {
				JSONObject json = new JSONObject(data);

				m.arg1 = 1;
				ScoreItem item = new ScoreItem();
				item.author = GloableParameters.login.id;
				item.content = content;
				item.date = json.getString("sendDate");
				item.id = json.getString("id");
				item.rate = 3;
				item.replyTo = json.getString("replyTo");
				m.obj = item;

			} else {
				m.arg1 = 0;
			}
			handler.sendMessage(m);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(7);
		}
	}

	/**
	 * Sends the JSON body through SendData.postData and returns its response text unchanged.
	 */
	private String HttpPostData(String url, String data) throws Exception {
		String result=SendData.postData(url, data,context);
		return result;
	}

	private String getData(String url, List<NameValuePair> nvps)
			throws Exception {
		String result=SendData.sendData(url, nvps, context,true);
			return result;
	}

}
