/*
 * Wraps the server calls behind the social screens: loading the activity feed, searching for
 * friends, fetching recommended friends, following and unfollowing, deleting feed items, listing
 * followed users and loading one feed item. Every public method builds a form parameter list that
 * includes the login type from the shared GloableParameters.login and posts it through
 * SendData.sendData. Each method blocks until the request ends and reports through the caller's
 * Handler rather than a return value: the Message what code tells success and failure apart for
 * each operation, and obj carries the raw reply or an error text. Methods that return friend lists
 * fill the caller's list in place through parseFriend, which also mirrors every parsed friend into
 * a local FriendDao store.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.domain.Friend;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriend {
	private Context context;
	/**
	 * Receives every outcome; the what codes are fixed per method, so the handler must switch on
	 * the codes this class sends.
	 */
	private Handler handler;
	/**
	 * Created lazily by the first parseFriend call and then reused across calls on this instance.
	 */
	private FriendDao dao;
	private static final String TAG="FindFriend";

	/**
	 * Loads the shared login state if it is absent, because every request reads
	 * GloableParameters.login.type.
	 */
	public FindFriend(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(context);
		}
	}

	// 获取动态
	public void getNewDynamic(String studentId, int moreSize, String time,
			String type, ArrayList<Dynamic> dynamics) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("moreSize", moreSize + ""));
		params.add(new BasicNameValuePair("time", time));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		String str;
		try {
			str = SendData
					.sendData(GlobalUrl.GET_DYNAMIC_URL, params, context, true);
			// Only a non-empty reply that is not "[]" with type "1" empties the caller's list;
			// removeAll on the list itself removes every element. The list is not refilled here,
			// since the raw JSON goes to the handler for parsing.
			if (StringUtils.isNotBlank(str) && !"[]".equals(str)) {
				if ("1".equals(type)) {
					dynamics.removeAll(dynamics);
				}
			}

			MyLog.i(TAG, "dynamic: " + str);

			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = str;
			// what 0 is sent even when the reply is blank or "[]", so the handler has to cope with
			// an empty feed.
			handler.sendMessage(msg);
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

	// 搜索好友。 参数 ：开始值，请求个数
	public void findFriend(int startIndex, int moreSize, String userName,
			ArrayList<Friend> findFriends) {
		String url = GlobalUrl.FIND_FRIEND_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID",
				GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("startIndex", String
				.valueOf(startIndex)));
		params.add(new BasicNameValuePair("moreSize", String.valueOf(moreSize)));
		try {
			// If UTF-8 encoding throws, userName is left out of the request and the search still
			// goes ahead.
			params.add(new BasicNameValuePair("userName", URLEncoder.encode(
					userName, "UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String str = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "搜索的好友:" + str);
			// A new search (from 0) clears the old results only once new data has arrived, so an
			// empty search keeps the previous list on screen; a later page is added to them.
			if (StringUtils.isNotBlank(str) && !"[]".equals(str)) {

				if (startIndex == 0 && !findFriends.isEmpty()) {
					findFriends.clear();
				}
				// Duplicates are dropped by id. For example, a later page with startIndex 20 that
				// repeats an id already shown adds nothing for that id. A malformed reply throws
				// here and ends in the generic catch with what 7.
				parseFriend(str, findFriends, "find");
				handler.sendEmptyMessage(8);
			} else {
				// An empty result and every failure both use what 7; only failures put text in
				// obj, so an empty search arrives with obj null.
				handler.sendEmptyMessage(7);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "获取推荐，请稍后重试\n" + e.getMessage();
			MyLog.e(TAG, "Exception:" + e.toString());
			handler.sendMessage(msg);
		}
	}

	// 获取推荐好友 参数 ：请求个数
	public void getRecommendFriends(int moreSize, ArrayList<Friend> friends) {
		String url = GlobalUrl.TUIJIAN_FRIEND_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID",
				GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("moreSize", String.valueOf(moreSize)));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String str = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "推荐好友:" + str);
			if (StringUtils.isNotBlank(str) && !"[]".equals(str)) {
				// Recommendations have no paging, so any non-empty reply replaces the whole list.
				// A blank or "[]" reply keeps the old list and sends what 2, and success sends
				// what 0.
				if (!friends.isEmpty()) {
					friends.clear();
				}
				parseFriend(str, friends, "recommend");
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(2);
			}

		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj =  "获取推荐，请稍后重试\n" + e.getMessage();
			MyLog.e(TAG, "Exception:" + e.toString());
			handler.sendMessage(msg);
		}
	}

	// 添加关注
	public void attentionFriend(String userId) {
		String url = GlobalUrl.ADD_ATTENTION_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID",
				GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String str = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "添加关注:" + str);
			Message msg = Message.obtain();
			msg.what = 10;
			msg.obj = str;
			// The reply is passed on unchecked as what 10, so the handler must judge whether the
			// follow succeeded; request failures use what 14.
			handler.sendMessage(msg);

		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 14;
			msg.obj =  "添加关注失败，请稍后重试\n" + e.getMessage();
			MyLog.e(TAG, "Exception:" + e.toString());
			handler.sendMessage(msg);
		}
	}

	// 取消关注
	public void cancelAttention(String userId) {
		String url = GlobalUrl.CANEL_ATTENTION_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID",
				GloableParameters.login.studentId));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String str = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "取消关注:" + str);
			Message msg = Message.obtain();
			msg.what = 11;
			msg.obj = str;
			// Like attentionFriend, this passes the raw reply as what 11, and request failures use
			// what 15.
			handler.sendMessage(msg);

		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 15;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 15;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 15;
			msg.obj =  "取消关注失败，请稍后重试\n" + e.getMessage();
			MyLog.e(TAG, "Exception:" + e.toString());
			handler.sendMessage(msg);
		}
	}

	/**
	 * 删除动态
	 * 
	 * @param studentID
	 * @param dynamicId
	 * @param type
	 */
	public void delDynamic(String studentID, String dynamicId, String type) {
		String url = GlobalUrl.DEL_DYNAMIC_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentID));
		params.add(new BasicNameValuePair("dynamicId", dynamicId));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String str = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "删除动态:" + str);
			// The reply must be JSON with a boolean "success"; a missing key or a non-JSON reply
			// throws and is reported below as what 17.
			JSONObject obj = new JSONObject(str);
			boolean suc = obj.getBoolean("success");
			if (suc) {
				// type "0" answers with what 18 and type "1" with what 19, both carrying dynamicId
				// so the handler can drop that item. A successful delete with any other type sends
				// no message.
				if ("0".equals(type)) {
					Message msg = Message.obtain();
					msg.what = 18;
					msg.obj = dynamicId;
					handler.sendMessage(msg);
				} else if ("1".equals(type)) {
					Message msg1 = Message.obtain();
					msg1.what = 19;
					msg1.obj = dynamicId;
					handler.sendMessage(msg1);
				}
			} else {
				Message mesg = new Message();
				mesg.what = 17;
				mesg.obj = "删除动态失败";
				handler.sendMessage(mesg);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 17;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 17;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 17;
			msg.obj = "删除动态失败" + e.getMessage();
			MyLog.e(TAG, "Exception:" + e.toString());
			handler.sendMessage(msg);
		}
	}

	/**
	 * 我的关注
	 * 
	 * @param studentId
	 * @param startIndex
	 * @param moreSize
	 */
	public void getMyAttention(String studentId, int startIndex, int moreSize,
			ArrayList<Friend> friends) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("startIndex", startIndex + ""));
		params.add(new BasicNameValuePair("moreSize", moreSize + ""));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		String str;
		try {
			str = SendData.sendData(GlobalUrl.GET_MYATTENTION_URL, params,
					context, true);
			MyLog.i(TAG, "myAttention: " + str);
			// The first page clears the list before the reply is checked. A blank reply then fails
			// to parse, leaving the list empty and sending what 24, while "[]" parses to nothing
			// and still sends what 20.
			if (startIndex == 0) {
				friends.clear();
			}
			parseFriend(str, friends, "attention");
			handler.sendEmptyMessage(20);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求失败，请稍后重试";
			MyLog.e(TAG, e.toString());
			handler.sendMessage(msg);
			e.printStackTrace();
		}

	}

	/**
	 * Reuses the feed endpoint with a fixed time "", type "1" and page size 20 plus the dynamicId,
	 * and hands the raw reply to the handler as what 1. Failures share what 24 with
	 * getMyAttention.
	 */
	public void getDynamicDetail(String studentId, String dynamicId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("dynamicId", dynamicId));
		params.add(new BasicNameValuePair("time", ""));
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("moreSize", "20"));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		String str;
		try {
			str = SendData
					.sendData(GlobalUrl.GET_DYNAMIC_URL, params, context, true);
			MyLog.i(TAG, "获得动态详情:" + str);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = str;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 24;
			msg.obj = "请求失败，请稍后重试";
			MyLog.e(TAG, e.toString());
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * Parses a JSON array of users into the list and upserts each one into the local store under
	 * the given type tag. Each item needs id, userPic, userName, status and userRange; a missing
	 * field throws and stops the loop, so items parsed before it stay in the list and the store.
	 */
	public void parseFriend(String fr, ArrayList<Friend> friends, String type)
			throws Exception {

		JSONArray arr = new JSONArray(fr);

		if( dao == null ){
			// The store is opened with the shared user name, so stored friends are scoped to that
			// user.
			dao = new FriendDao( context, GloableParameters.usrName );
		}
		
		Friend friend = null;
		for (int i = 0; i < arr.length(); i++) {
			friend = new Friend();
			JSONObject obj = arr.getJSONObject(i);
			friend.id = obj.getString("id");
			friend.userPic = obj.getString("userPic");
			friend.userName = obj.getString("userName");
			friend.status = obj.getString("status");
			// The in-memory entry is always tagged "attention" whatever the type argument; that
			// argument only selects the store category.
			friend.type = "attention";

			JSONArray array = obj.getJSONArray("userRange");
			friend.initGx(array);

			// Only the in-memory list skips duplicate ids; the store write below still runs for
			// every item.
			if (!isFriendExist(friend.id , friends)) {
				friends.add(friend);
			}
			
			if(dao != null){
				// Updates the row if this id already exists under the type and inserts it
				// otherwise, so repeated fetches do not create duplicate rows.
				if(dao.isFriendExist( friend.id , type )){
					dao.updateFriend(friend.id, friend, type);
				}else{
					dao.insertFriend(friend, type);
				}
			}
		}


	}

	/**
	 * Linear scan by id. Parsing m items into a list of n friends therefore costs about n×m
	 * comparisons.
	 */
	private boolean isFriendExist(String id, ArrayList<Friend> friends) {
		boolean b = false;
		for( Friend fr : friends ){
			if( fr.id.equals(id) ){
				b = true;
				break;
			}
		}
		return b;
	}
}
