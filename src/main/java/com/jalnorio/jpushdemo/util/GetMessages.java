package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.data.MessagesInfo;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.MessageDao;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the message list on a worker thread and reports through the handler: what 100 carries a
 * MessagesInfo, 4 an error text and 6 a mark-read result.
 */
public class GetMessages {

	private static final String TAG = "GetMessages";
	private Context context;
	private String url;
	private String type;
	private Thread thread = null;
	private Handler handler;

	public GetMessages(Context context, String type, Handler handler) {
		this.context = context;
		this.type = type;
		this.url = GlobalUrl.GET_MESSAGES_URL;
		this.handler = handler;
	}

	public void getMessage() {
		// Only one fetch runs at a time, and calls made while one is running are ignored. run()
		// clears thread when it finishes, so the next call starts a new fetch.
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					GetMessage();
					thread = null;
				}
			};
			thread.start();
		}
	}

	private void GetMessage() {
		MessageDao messageDao = null;
		// login must be set before login.id and login.type are read below.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(context);;
		}
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			messageDao = new MessageDao(context, GloableParameters.usrName);
		}
		try {
			int unReadNum = 0;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userID", GloableParameters.login.id));
			params.add(new BasicNameValuePair("loginType",
					GloableParameters.login.type));
			

			String result = SendData.sendData(url, params, context, true);
			MyLog.i(TAG, "result:" + result);
			JSONObject jObject = new JSONObject(result);

			MessagesInfo messagesInfo = new MessagesInfo();

			messagesInfo.type = jObject.getString("msgType");

			JSONArray jArray = jObject.getJSONArray("messages");
			int length = jArray.length();
			messagesInfo.message = new ArrayList<MessageInfo>();
			messagesInfo.lessonMsg = new ArrayList<MessageInfo>();
			messagesInfo.sysMsg = new ArrayList<MessageInfo>();

			for (int i = 0; i < length; i++) {
				JSONObject mobject = jArray.getJSONObject(i);
				MessageInfo message = new MessageInfo();
				message.author = mobject.getString("msgAuthor");
				message.date = mobject.getString("msgDate");
				message.id = mobject.getString("msgId");
				message.title = mobject.getString("msgTitle");
				message.typeId = mobject.getString("msgTypeId");
				message.msgTop = mobject.getString("msgTop");
				String isRead = "0";
				if(mobject.has("msgRead")){
					isRead = mobject.getString("msgRead");
				}
				// A missing msgRead counts as unread. Any value other than "0" or "1" leaves
				// isRead at its MessageInfo default.
				if (isRead.equals("0"))
					message.isRead = false;
				else if(isRead.equals("1"))
					message.isRead = true;
				
				
				if (messageDao != null) {
					if (messageDao.isMessageExist(message.id)) {
						message.content = messageDao
								.getMsgContent(message.id);
						boolean read = messageDao.isMessageRead(message.id);
						// If the server says unread but the local copy is read, the local state
						// wins. The server is told through MARK_READ_URL, and "result&id" goes to
						// the handler as what 6. In the other case the server's flag is written
						// locally.
						if(message.isRead != read){
							if(!message.isRead){
								message.isRead = read;
								
								List<NameValuePair> readParams = new ArrayList<NameValuePair>();
								readParams.add(new BasicNameValuePair("msgId", message.id));
								readParams.add(new BasicNameValuePair("loginType",
										GloableParameters.login.type));
								String markResult = SendData.sendData(
										GlobalUrl.MARK_READ_URL, readParams, context, true);
								Message msg = Message.obtain();
								msg.what = 6;
								msg.obj = markResult+"&"+message.id;
								handler.sendMessage(msg);
							}
							else
								messageDao.updateReadStatus(message.id, message.isRead);
						}
						// For stored messages the unread count follows the local flag.
						if(!read)
							unReadNum++;
					} else {
						// Only new messages with typeId "0" are stored and counted.
						if (message.typeId.equals("0")){
							if(!message.isRead)
								unReadNum++;
							messageDao.insert(message);
						}
					}
				}

				if (message.typeId.equals("0"))
					messagesInfo.message.add(message);

			}
			// Deletes stored type "0" messages that are absent from this response. This is skipped
			// when the response has none, so an empty list never clears the store.
			if (messageDao != null && messagesInfo.message != null
					&& messagesInfo.message.size() > 0) {
				deleteUselessData(messagesInfo.message, messageDao);
			}

			if (!jObject.isNull("webCode")) {
				jArray = jObject.getJSONArray("webCode");
				length = jArray.length();
				messagesInfo.site = new String[length];
				for (int i = 0; i < length; i++) {
					JSONObject mobject = jArray.getJSONObject(i);
					messagesInfo.site[i] = mobject.getString("code");
				}
			}		
			
			
			
			// Broadcasts the unread count even when no user name was set, in which case it is 0.
			Intent intent = new Intent("com.jalnorio.whatyschool.news");
			intent.putExtra("unReadNum", unReadNum);
			context.sendBroadcast(intent);

			Message msg = new Message();
			msg.what = 100;
			msg.obj = messagesInfo;
			handler.sendMessage(msg);

		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "获取消息列表失败，请稍后重试, " + e.toString();
			handler.sendMessage(msg);
			Log.e(TAG, e.toString());
		}
	}

	private void deleteUselessData(ArrayList<MessageInfo> list,
			MessageDao messageDao) {
		ArrayList<String> allIds = messageDao.getAllMessageIds("0");
		for (String id : allIds) {
			if (!isIdExist(id, list)) {
				messageDao.deleteMsg(id);
			}
		}
	}

	private boolean isIdExist(String id, ArrayList<MessageInfo> list) {
		for (MessageInfo msg : list) {
			if (id.equals(msg.id)) {
				return true;
			}
		}
		return false;
	}
}
