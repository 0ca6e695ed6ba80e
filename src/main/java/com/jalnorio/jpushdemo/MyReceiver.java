/*
 * Handles push broadcasts from the JPush SDK: registration, notification and rich-push events are
 * only logged, while custom messages become a local notification unless the "allowPush" preference
 * is false. For a custom message, showNotification parses the extras JSON into a PushMessage and
 * builds a MessageInfo record from it. It stores that record per user through add2MessageDb or
 * add2Db, then picks the tap target with notiClickOne when one push is pending, or with
 * isAllNotice and notiClickMore when several are. The unread count, the list of type ids, the id
 * counters and the login state are static fields of GloableParameters, shared with the activities.
 * The DynamicFragment and MainFragmentActivity handlers get message 8 when they are set.
 */
package com.jalnorio.jpushdemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.jalnorio.data.MessageInfo;
import com.jalnorio.fragment.DynamicFragment;
import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.Account;
import com.jalnorio.jpushdemo.domain.PushMessage;
import com.jalnorio.jpushdemo.engine.BaseEngine;
import com.jalnorio.jpushdemo.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		MyLog.d(TAG, "bundle" + bundle. toString());
		if(bundle != null){
			MyLog.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		}
		// Each branch compares the action with a JPush constant; only ACTION_MESSAGE_RECEIVED does
		// more than log.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
			
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			
			// The preferences file and the key are both named "allowPush"; an absent value reads
			// as true, so pushes show until something stores false.
			SharedPreferences pref = context.getSharedPreferences("allowPush", Context.MODE_PRIVATE);
			boolean allowPush = pref.getBoolean("allowPush", true);
	
			if(allowPush){
			MyLog.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
				showNotification(context, bundle);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 用户点击打开通知时不做处理
		} else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())){
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
			
		}
	}
	
	/**
	 * Builds one custom-view notification for a custom message, records the message in the local
	 * database and attaches a tap intent chosen from the accumulated unread types.
	 */
	private void showNotification(Context context, Bundle bundle) {
		// 获取系统的通知管理器
		 NotificationManager nm = (NotificationManager) context
				 .getSystemService(Context.NOTIFICATION_SERVICE);
		 
		 String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		 String mes=bundle.getString(JPushInterface.EXTRA_MESSAGE);
		 String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		 // When parsing the extras gives null, an empty PushMessage takes its place so the getters
		 // below can still be called.
		 PushMessage pushMessage = (PushMessage) BaseEngine.getObjFromJson(extras, PushMessage.class);

		 if (pushMessage == null) {
			 pushMessage = new PushMessage();
		 }
		 // 为Notification设置图标、内容等属性
		 Notification noti = new Notification();
		 // 设置它显示的时间为当前时间
		 noti.when = System.currentTimeMillis();
		 // 在状态栏中显示的提示信息
		 noti.tickerText = "学历在线";
		 // 设置通知的图标
		 noti.icon =  R.drawable.ic_launcher;
		 // 使用默认的声音
		 noti.defaults = Notification.DEFAULT_SOUND;
		 // FLAG_AUTO_CANCEL removes the notification from the status bar once it is tapped.
		 noti.flags = Notification.FLAG_AUTO_CANCEL;

		 // The layout shows the title in R.id.text and the unread total in R.id.tv_count.
		 RemoteViews mContentView = new RemoteViews(context.getPackageName(),
				 R.layout.course_notification);
		 mContentView.setTextViewText(R.id.text, title);

		 MessageInfo info=new MessageInfo();
		 info.id=pushMessage.getMsgPush();
		 String pushid=pushMessage.getMsgPush();
		 // A push id such as "123|abc" is split on the pipe, escaped because split takes a regex,
		 // and only "123" is kept as the stored id.
		 if(pushid.contains("|")){
			 String[] sids=pushid.split("\\|");
			 info.id=sids[0];
		 }

		 info.author=pushMessage.getMsgAuthor();
		 // Only type "2" keeps the message body; other types store the placeholder "notify", which
		 // NoticeListActivity checks to open MessageActivity by push id instead of showing stored
		 // content.
		 if("2".equals( pushMessage.getMsgTypeId())){
			 info.content=mes;
		 }else{
			 info.content="notify";
		 }
		 info.isRead=false;
		 info.title=title;
		 info.typeId=pushMessage.getMsgTypeId();
		 // With no date in the push, the current time is formatted as month-day hour:minute, e.g.
		 // "03-07 14:05".
		 if(StringUtils.isBlank(pushMessage.getMsgDate())){
			 info.date=new SimpleDateFormat("MM-dd HH:mm").format(new Date());
		 }else{
			 info.date=pushMessage.getMsgDate();
		 }
		 // Type "3" ids get "@" plus the current millis appended, so repeated pushes with the same
		 // id pass the isMessageExist check and each is stored.
		 if("3".equals(info.typeId)){
			 info.id=info.id+"@"+System.currentTimeMillis();
		 }

		 Log.i(TAG,"Tyepeid=="+ pushMessage.getMsgTypeId());

		 if (pushMessage != null) {
			 // The count and type list grow with every shown push; both the unread text and the
			 // single-versus-many routing below read them.
			 GloableParameters.notiCount++;
			 GloableParameters.notiTypeList.add(pushMessage.getMsgTypeId());
			 mContentView.setTextViewText(R.id.tv_count,"您有"+GloableParameters.notiCount+"条未读消息");	// 拼装打开app，并传递附加参数，附加参数的设置必须通过setData()或putExtra()了
			 Intent notifyIntent = new Intent();
			 Log.i(TAG,"Tyepeid2=="+ pushMessage.getMsgTypeId());
			// Types "1" to "4" are written to the database; type "0" and any other value are not
			// stored here.
			if ("1".equals(pushMessage.getMsgTypeId())) {

				add2MessageDb(context, info);//处理status消息入库

			} else  if ("2".equals(pushMessage.getMsgTypeId())) {
				// 课程消息
				info.content=mes;
				Log.i(TAG,"Content=="+info.content);
				add2MessageDb(context, info);

			} else  if ("3".equals(pushMessage.getMsgTypeId())) {
				// 动态推送
				add2MessageDb(context, info);
				if(DynamicFragment.handler!=null) {
					DynamicFragment.handler.sendEmptyMessage(8);
				}

			} else  if ("4".equals(pushMessage.getMsgTypeId())) {

				add2MessageDb(context, info);
			}




			// MainFragmentActivity gets message 8 for every type whenever its static handler is
			// set.
			if(MainFragmentActivity.handler!=null){
				MainFragmentActivity.handler.sendEmptyMessage(8);
			}
			// With more than one pending push, the target depends on whether every recorded type
			// is the same; mixed types go to the message list.
			if(GloableParameters.notiCount>1){
				// 打开activity操作
				int typeAll=isAllNotice(GloableParameters.notiTypeList);
				if(typeAll==0){
					notifyIntent=notiClickMore(context,"need2notice","notice");
				}else if(typeAll==1){
					notifyIntent=notiClickMore(context,"need2sys","系统消息");
				}else if(typeAll==2){
					notifyIntent=notiClickMore(context,"need2lesson","课程消息");
				}else if(typeAll==3){
					notifyIntent=notiClickMore(context,"need2dynamic","dynamic");
				}else {
					// These three branches build the same intents notiClickMore would build for
					// "need2messageList" and "messageList".
					if(GloableParameters.login==null){
						notifyIntent = new Intent(context,
								SplashActivity.class);
						notifyIntent.putExtra("need2messageList", true);
					}else if(MainFragmentActivity.run){
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "messageList");
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}else{
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "messageList");
						notifyIntent.putExtra("type", GloableParameters.login.type);
						notifyIntent.putExtra("id", GloableParameters.login.id);
						notifyIntent.putExtra("pass", GloableParameters.pass);
						notifyIntent.putExtra("token", GloableParameters.login.token);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
			}else{
				// notiClickOne receives the empty Intent made above and returns it unchanged when
				// no type branch matches.
				notifyIntent=notiClickOne(context,pushMessage, notifyIntent);
			}
			 // 创建一个启动其他Activity的Intent
			 PendingIntent appIntent = PendingIntent.getActivity(context,
					 GloableParameters.mId++,
					 notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			 // The PendingIntent above takes GloableParameters.mId++ as its request code, so each
			 // notification gets a distinct PendingIntent and FLAG_UPDATE_CURRENT does not
			 // overwrite an earlier one's extras.
			 noti.contentView = mContentView;
			 noti.contentIntent = appIntent;
			 // Dismissing the notification broadcasts "com.jalnorio.noticlear", using request code
			 // 0.
			 Intent i2 = new Intent("com.jalnorio.noticlear");
			 noti.deleteIntent=PendingIntent.getBroadcast(context, 0, i2, 0);
	 }
		 // 用上面的属性发通知
		 MyLog.i(TAG, "count:"+GloableParameters.notiCount);
	 // Every notification is posted under the same GloableParameters.nId, so a new push replaces
	 // the previous one in the status bar while the count text carries the total.
	 nm.notify(GloableParameters.nId, noti);
	}

	/**
	 * Without a login it defers to add2Db and the last account; with a login it writes to the
	 * usrName database only when usrName is non-blank and the id is not yet stored.
	 */
	private void add2MessageDb(Context context, MessageInfo info) {
		if(GloableParameters.login==null){
			add2Db(context,info);
		}else{
			if(StringUtils.isNotBlank(GloableParameters.usrName)){
			MessageDao mDao=new MessageDao(context,GloableParameters.usrName);
			if(!mDao.isMessageExist(info.id)){
				mDao.insert(info);
			}
			}
		}
	}

	/**
	 * Picks one of three targets: with no login, SplashActivity with the boolean extra named by
	 * need; with MainFragmentActivity running, that activity brought to the top with only the
	 * title; otherwise MainFragmentActivity started with the login type, id, pass and token as
	 * extras.
	 */
	private Intent notiClickMore(Context context,String need,String title) {
		Intent notifyIntent;
		if(GloableParameters.login==null){
			notifyIntent = new Intent(context,
					SplashActivity.class);
			notifyIntent.putExtra(need, true);
		}else if(MainFragmentActivity.run){
			notifyIntent = new Intent(context, MainFragmentActivity.class);
			notifyIntent.putExtra("fromNoti", true);
			notifyIntent.putExtra("title", title);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
		}else{
			notifyIntent = new Intent(context, MainFragmentActivity.class);
			notifyIntent.putExtra("fromNoti", true);
			notifyIntent.putExtra("title", title);
			notifyIntent.putExtra("type", GloableParameters.login.type);
			notifyIntent.putExtra("id", GloableParameters.login.id);
			notifyIntent.putExtra("pass", GloableParameters.pass);
			notifyIntent.putExtra("token", GloableParameters.login.token);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return notifyIntent;
	}

	/**
	 * Counts each type id "0" to "3" and returns that type's number when every entry has it, else
	 * 4; e.g. ["2","2"] gives 2 and ["1","2"] gives 4.
	 */
	private int isAllNotice(List<String> notiTypeList) {
		int notice=0;
		int sysMsg=0;
		int lessonMsg=0;
		int dynamicMsg=0;
		for(int i=0;i<notiTypeList.size();i++){
			if("0".equals(notiTypeList.get(i))){
				notice++;
			}else if("1".equals(notiTypeList.get(i))){
				sysMsg++;
			}else if("2".equals(notiTypeList.get(i))){
				lessonMsg++;
			}else if("3".equals(notiTypeList.get(i))){
				dynamicMsg++;
			}
		}
		// Checks run in the order 0, 1, 2, 3, so an empty list, where every count equals size 0,
		// returns 0.
		return notice==notiTypeList.size()?0:sysMsg==notiTypeList.size()?1:lessonMsg==notiTypeList.size()?2:dynamicMsg==notiTypeList.size()?3:4;
	}

	/**
	 * Type "0" opens MessageActivity directly with the push id, or SplashActivity when not logged
	 * in; types "1" to "3" open MainFragmentActivity on a titled tab, passing credentials when it
	 * is not running.
	 */
	private Intent notiClickOne(Context context, PushMessage pushMessage, Intent notifyIntent) {
		if ("0".equals(pushMessage.getMsgTypeId())) {
				if(GloableParameters.login==null){
					 notifyIntent = new Intent(context,
							SplashActivity.class);
					 notifyIntent.putExtra("message", true);
					 notifyIntent.putExtra("msgPush", pushMessage.getMsgPush());
					 notifyIntent.putExtra("msgType",
						 pushMessage.getMsgTypeId());
				}else{
					notifyIntent = new Intent(context, MessageActivity.class);
					notifyIntent
							.putExtra("msgPush", pushMessage.getMsgPush());
					notifyIntent.putExtra("loginType", GloableParameters.login.type);
					notifyIntent.putExtra("msgType",
							pushMessage.getMsgTypeId());
					notifyIntent.putExtra("fromLogin", true);
				}

		} else if ("1".equals(pushMessage.getMsgTypeId())) {
			// 系统消息
			if(GloableParameters.login==null){
				notifyIntent = new Intent(context,
						SplashActivity.class);
				notifyIntent.putExtra("need2sys", true);
			}else if(StringUtils.isNotBlank(GloableParameters.usrName)){
				if(MainFragmentActivity.run){
					notifyIntent = new Intent(context, MainFragmentActivity.class);
					notifyIntent.putExtra("fromNoti", true);
					notifyIntent.putExtra("title", "系统消息");
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				}else{
					notifyIntent = new Intent(context, MainFragmentActivity.class);
					notifyIntent.putExtra("fromNoti", true);
					notifyIntent.putExtra("title", "系统消息");
					notifyIntent.putExtra("type", GloableParameters.login.type);
					notifyIntent.putExtra("id", GloableParameters.login.id);
					notifyIntent.putExtra("pass", GloableParameters.pass);
					notifyIntent.putExtra("token", GloableParameters.login.token);
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				}

			}
		} else if ("2".equals(pushMessage.getMsgTypeId())) {
				if(GloableParameters.login==null){
					notifyIntent = new Intent(context,
							SplashActivity.class);
					notifyIntent.putExtra("need2lesson", true);
				}else if(StringUtils.isNotBlank(GloableParameters.usrName)){
					if(MainFragmentActivity.run){
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "课程消息");
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}else{
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "课程消息");
						notifyIntent.putExtra("type", GloableParameters.login.type);
						notifyIntent.putExtra("id", GloableParameters.login.id);
						notifyIntent.putExtra("pass", GloableParameters.pass);
						notifyIntent.putExtra("token", GloableParameters.login.token);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}

				}
		} else if ("3".equals(pushMessage.getMsgTypeId())) {
// 动态推送
				if(GloableParameters.login==null){
					notifyIntent = new Intent(context,
							SplashActivity.class);
					notifyIntent.putExtra("need2dynamic", true);
				}else if(StringUtils.isNotBlank(GloableParameters.usrName)){
					if(MainFragmentActivity.run){
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "dynamic");
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}else{
						notifyIntent = new Intent(context, MainFragmentActivity.class);
						notifyIntent.putExtra("fromNoti", true);
						notifyIntent.putExtra("title", "dynamic");
						notifyIntent.putExtra("type", GloableParameters.login.type);
						notifyIntent.putExtra("id", GloableParameters.login.id);
						notifyIntent.putExtra("pass", GloableParameters.pass);
						notifyIntent.putExtra("token", GloableParameters.login.token);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					}

				}
		} else if ("4".equals(pushMessage.getMsgTypeId())) {
			// Type "4" goes to the message list through the same routing notiClickMore uses for
			// several pushes.
			notifyIntent=notiClickMore(context,"need2messageList","messageList");
		}
		return notifyIntent;
	}

	/**
	 * Stores the message in the database of the account AccountDao reports as the last user; blank
	 * ids are skipped and an id already present is not inserted again.
	 */
	private void add2Db(Context context, MessageInfo info) {
		AccountDao aDao=new AccountDao(context);
		Account lastUsr=aDao.queryLastUsr();
		MessageDao mDao=new MessageDao(context,lastUsr.name);
		if(StringUtils.isNotBlank(info.id))
			if(!mDao.isMessageExist(info.id)){
				mDao.insert(info);
			}
	}


	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// The notification id is stored as an int, so it is read with getInt; every other key is
		// read with getString.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
