package com.jalnorio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.data.MessagesInfo;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LeftAndRightActivity;
import com.jalnorio.jpushdemo.LessonMsgActivity;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SysMsgActivity;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.domain.PushMessage;
import com.jalnorio.jpushdemo.engine.BaseEngine;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.GetMessageDetail;
import com.jalnorio.jpushdemo.util.GetMessages;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 消息列表Fragment
 */
public class MessageListFragment extends Fragment implements
		android.view.View.OnClickListener {

	private static final String TAG = "MessageListFragment";
	
	private android.widget.LinearLayout ll_notice;
	private View view;
	private String title;
	private String type;
	private MessageDao dao;
	private MessagesInfo msg;
	private MessagesInfo mesg;
	public static Handler handler;
	private GetMessages util;
	
	public static int current = 0;
	
	private ImageView iv_lesson;
	private ImageView iv_sys;
	private ImageView iv_notice;
	private ImageView iv_dynamic;
	private TextView tip;
	private ProgressBar bar;
	
	private NoticeListFragment frag1;
	private SysMsgFragment frag2;
	private SysMsgFragment frag3;
	private DynamicFragment frag4;//动态
	private ArrayList<MessageInfo> offLineMessage;
	private MyNewsReceiver mReceiver;//动态接收广播
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		
		if (dao != null) {
			int unDy = dao.getUnReadNum("3");
			if (unDy>0) {
				iv_dynamic.setVisibility(View.VISIBLE);
			} else {
				iv_dynamic.setVisibility(View.INVISIBLE);
			}
		}
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}
	
	private void getMessage(){
		if(util==null){
    		util = new GetMessages(getActivity(),type,handler);
		}
		util.getMessage();
	}

	public static MessageListFragment newInstance(String title, String type) {
		final MessageListFragment df = new MessageListFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("type", type);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		title = getArguments().getString("title");
		type = getArguments().getString("type");
		Log.i(TAG, "type:"+type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mesg = new MessagesInfo();
		
		if(getActivity()!=null&&StringUtils.isNotBlank(GloableParameters.usrName)&&(dao==null||!GloableParameters.usrName.equals(dao.getName()))){
			dao = new MessageDao(getActivity(), GloableParameters.usrName);
		}
		
		if (view == null) {
			view = inflater.inflate(R.layout.message_list_fragment, container,
					false);

			final TextView tv = ((TextView) view.findViewById(R.id.title));
			tv.setText(title);

			tip = (TextView) view.findViewById(R.id.text);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			bar.setVisibility(View.GONE);

			final LinearLayout ll_schoolmain = (LinearLayout) view
					.findViewById(R.id.ll_schoolmain);
			ll_schoolmain.setOnClickListener(this);

			ll_notice = (LinearLayout) view.findViewById(R.id.ll_notice);
			ll_notice.setOnClickListener(this);

			final LinearLayout ll_sysmsg = (LinearLayout) view
					.findViewById(R.id.ll_sysmsg);
			ll_sysmsg.setOnClickListener(this);

			final LinearLayout ll_lessonmsg = (LinearLayout) view
					.findViewById(R.id.ll_lessonmsg);
			ll_lessonmsg.setOnClickListener(this);
			
			final LinearLayout ll_dynamics = (LinearLayout) view
					.findViewById(R.id.ll_dynamics);
			ll_dynamics.setOnClickListener(this);

			iv_lesson = (ImageView) view.findViewById(R.id.iv_lesson_new);
			iv_sys = (ImageView) view.findViewById(R.id.iv_sys_new);
			iv_notice = (ImageView) view.findViewById(R.id.iv_notice_new);
			iv_dynamic = (ImageView) view.findViewById(R.id.iv_dynamic_new);

			
			if (dao != null) {
				final int unReadMsg = dao.getUnReadNum("0");
				if (unReadMsg > 0) {
					int unReadNum = dao.getUnReadNum();
					iv_notice.setVisibility(View.VISIBLE);
					final Intent intent2 = new Intent("com.jalnorio.whatyschool.news");
					intent2.putExtra("unReadNum", unReadNum);
					getActivity().sendBroadcast(intent2);
				}
			}
			
			handler = new MyHandler(this);
			getMessage();
			
		} else {
			final ViewGroup p = (ViewGroup) view.getParent();
			if (null != p) {
				p.removeView(view);
			}
		}
		
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (null != getActivity()) {
			IntentFilter filter = new IntentFilter(JPushInterface.ACTION_MESSAGE_RECEIVED);
			// 设置接收广播的类型
			filter.addCategory("com.jalnorio.jpushdemo");

			mReceiver = new MyNewsReceiver();
			// 当系统调用此方法的时候，就是注册了一个广播
			getActivity().registerReceiver(mReceiver, filter);
			
			if(StringUtils.isNotBlank(GloableParameters.usrName)&&(dao==null||!GloableParameters.usrName.equals(dao.getName()))){
				dao = new MessageDao(getActivity(), GloableParameters.usrName);
			}
		}
		
		if (dao != null) {
			mesg.sysMsg = dao.getAllMessageByType("1");
			mesg.lessonMsg = dao.getAllMessageByType("2");
			
			int unReadSysMsg = 0;// 未读数
			int unReadLessonMsg = 0;// 未读数
			if (mesg.sysMsg.size()>0) {
				for (MessageInfo mi : mesg.sysMsg) {
					if (!mi.isRead) {
						unReadSysMsg++;
					}
				}
				if (unReadSysMsg > 0) {
					iv_sys.setVisibility(View.VISIBLE);
				}
			} else {
				iv_sys.setVisibility(View.INVISIBLE);
			}
			if (mesg.lessonMsg.size()>0) {
				for (MessageInfo mi : mesg.lessonMsg) {
					if (!mi.isRead) {
						unReadLessonMsg++;
					}
				}
				if (unReadLessonMsg > 0) {
					iv_lesson.setVisibility(View.VISIBLE);
				}
			} else {
				iv_lesson.setVisibility(View.INVISIBLE);
			}
			
			int unDy = dao.getUnReadNum("3");
			if (unDy>0) {
				iv_dynamic.setVisibility(View.VISIBLE);
			} else {
				iv_dynamic.setVisibility(View.INVISIBLE);
			}
			
			final int unOther = unReadSysMsg + unReadLessonMsg;
			
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = unOther;
			MainFragmentActivity.handler.sendMessage(msg);
		}
	}
	
	
	public boolean dealBack() {
		boolean forceBack = false;
		MainFragmentActivity.handler.sendEmptyMessage(8);
		if (current == 1) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(frag1).commitAllowingStateLoss();
			current = 0;
			forceBack = true;
		} else if (current == 2) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(frag2).commitAllowingStateLoss();
			current = 0;
			forceBack = true;
		} else if (current == 3) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(frag3).commitAllowingStateLoss();
			current = 0;
			forceBack = true;
		} else if (current == 4) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(frag4).commitAllowingStateLoss();
			current = 0;
			forceBack = true;
		}
		return forceBack;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_schoolmain:
			Intent nIntent = new Intent(getActivity(),
					LeftAndRightActivity.class);
			startActivity(nIntent);
			break;
		case R.id.ll_notice:
			if (msg != null) {
				current = 1;
				if (frag1 == null) {
					frag1 = NoticeListFragment.newInstance(type, msg.message);
					frag1.setOnBackListener(new NoticeListFragment.onNoticeFragBackListener() {
						@Override
						public void back() {
							dealBack();
						}
					});
				}
				if (!frag1.isAdded()) {
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.content, frag1).commitAllowingStateLoss();
				}
			} else {
				msg = new MessagesInfo();
				msg.message = new ArrayList<MessageInfo>();
				current = 1;
				if (frag1 == null) {
					frag1 = NoticeListFragment.newInstance(type, msg.message);
					frag1.setOnBackListener(new NoticeListFragment.onNoticeFragBackListener() {
						
						@Override
						public void back() {
							dealBack();
						}
					});
				}
				try {
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.content, frag1).commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.toString());
				}
			}
			break;
		case R.id.ll_sysmsg:
			iv_sys.setVisibility(View.INVISIBLE);

			if (dao != null) {
				mesg.sysMsg = dao.getAllMessageByType("1");
				for (MessageInfo mi : mesg.sysMsg) {
					final String msgId = mi.id;
					new Thread() {
						@Override
						public void run() {
							markRead(msgId, getActivity());
						}
					}.start();
				}
			}

			current = 2;
			if (frag2 == null) {
				frag2 = SysMsgFragment.newInstance(type, "系统消息", null);
				frag2.setOnBackListener(new SysMsgFragment.onSysMsgBackListener() {
					
					@Override
					public void back() {
						dealBack();
					}
				});
			}
			if (!frag2.isAdded()) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content, frag2).commitAllowingStateLoss();
			}
			break;
		case R.id.ll_lessonmsg:
			iv_lesson.setVisibility(View.INVISIBLE);

			if (dao != null) {
				mesg.lessonMsg = dao.getAllMessageByType("2");
				MyLog.e("JumpMsg", mesg.lessonMsg.size()+"==>");
				for (MessageInfo mi : mesg.lessonMsg) {
					final String msgId = mi.id;
					new Thread() {
						@Override
						public void run() {
							markRead(msgId, getActivity());
						}
					}.start();
				}
			}

			current = 3;
			if (frag3 == null) {
				frag3 = SysMsgFragment.newInstance(type, "课程消息", null);
				frag3.setOnBackListener(new SysMsgFragment.onSysMsgBackListener() {
					
					@Override
					public void back() {
						dealBack();
					}
				});
			}
			if (!frag3.isAdded()) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content, frag3).commitAllowingStateLoss();
			}
			break;
		case R.id.ll_dynamics:
			current = 4;
			if (frag4 == null) {
				frag4 = DynamicFragment
						.newInstance(type, "动态消息", null);
				frag4.setOnBackListener(new DynamicFragment.OnDynamicBackListener() {
					
					@Override
					public void back() {
						dealBack();
					}
				});
			}
			try {
				if (!frag4.isAdded()) {
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.content, frag4).commitAllowingStateLoss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e(TAG, e.toString());
			}
			break;

		default:
			break;
		}

	}
	
	public void markRead(String msgId,Context context){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgId", msgId));
		params.add(new BasicNameValuePair("loginType", type));
		try {
			SendData.sendData(GlobalUrl.MARK_READ_URL, params, context, true);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 17;
			msg.obj = "标记已读未读状态失败,"+e.toString();
			if(handler!=null){
				handler.sendMessage(msg);
			}
		}
	}
	
	public void markReadThread(final String msgId,final Context context){
		new Thread() {
			@Override
			public void run() {
				markRead(msgId, context);
			}
		}.start();
	}
	
	final void getMessageDetail(MessageInfo msg) {
		MessageDetail messageDetail = GetMessageDetail.getMessageDetail(msg.id, type, msg.typeId, GlobalUrl.NOTIFY_CLICK_URL, getActivity(),handler);
		if(StringUtils.isBlank(messageDetail.getMsgDate())){
			messageDetail.setMsgDate(DateUtil.format(new Date(), DateUtil.FORMAT_EASY));
		}
		Log.i(TAG, "messageDetail:"+messageDetail.toString());
		Message msgs = Message.obtain();
		msgs.what = 11;
		msgs.obj = messageDetail;
		msgs.arg1 = Integer.parseInt(msg.typeId);
		handler.sendMessage(msgs);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
	}
	
	
	static class MyHandler extends Handler {
		private final WeakReference<MessageListFragment> mActivity;

		MyHandler(MessageListFragment activity) {
			mActivity = new WeakReference<MessageListFragment>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			final MessageListFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					service.bar.setVisibility(View.GONE);
					switch (msg.what) {
					case 4:
						MyLog.e(TAG, msg.obj.toString());
						if (service.dao != null) {
							service.msg = new MessagesInfo();
							service.msg.message = service.dao
									.getAllMessageByType("0");
							
							int unreadNum = service.dao.getUnReadNum("0");
							if (unreadNum>0) {
								service.iv_notice.setVisibility(View.VISIBLE);
							} else {
								service.iv_notice.setVisibility(View.INVISIBLE);
							}
								
							int unReadNum = service.dao.getUnReadNum();
							final Intent intent2 = new Intent("com.jalnorio.whatyschool.news");
							intent2.putExtra("unReadNum", unReadNum);
							service.getActivity().sendBroadcast(intent2);
						}
						
						break;
					case 100:
						// 未读数
						service.msg = (MessagesInfo) msg.obj;
						int unRead = 0;// 未读数
						for (MessageInfo mi : service.msg.message) {
							if (!mi.isRead) {
								unRead++;
							}
						}
						if (unRead > 0) {
							service.iv_notice.setVisibility(View.VISIBLE);
						} else {
							service.iv_notice.setVisibility(View.INVISIBLE);
						}
						break;
					case 14:
						if (!NoticeListFragment.isRun) {
							service.ll_notice.performClick();
						}
						break;
					case 5:{
						final MessageInfo info = (MessageInfo) msg.obj;
						// 在后台线程中拉取消息详情
						new Thread() {
							@Override
							public void run() {
								service.getMessageDetail(info);
							}
						}.start();
						break;}
					case 18:// 隐藏课程消息 "NEW"
						service.iv_lesson.setVisibility(View.INVISIBLE);
						break;

					case 19:// 隐藏系统消息 "NEW"
						service.iv_sys.setVisibility(View.INVISIBLE);
						break;
						
					case 20:// 隐藏动态消息 "NEW"
						service.iv_dynamic.setVisibility(View.INVISIBLE);
						break;

					case 7:
						String msgid = (String) msg.obj;
						for (MessageInfo i : service.msg.message) {
							if (i.id.equals(msgid)) {
								i.isRead = true;// 标记为已读
								break;
							}
						}
						break;
					case 8:
						service.iv_notice.setVisibility(View.INVISIBLE);
						break;
					case 6:
						String result = (String) msg.obj;
						MyLog.i(TAG, "MarkRead:"+result);
						final String[] split = result.split("&");
						if (split.length > 1) {
							if(StringUtils.isBlank(split[0])){
								service.markReadThread(split[1], service.getActivity());
							}else if(split[0].contains("false")){//已读接口出错时，重新开始调用已读状态修改接口
								service.markReadThread(split[1], service.getActivity());
							}
						}
						break;
					case 11:// 收到服务端发送的消息详情
						final MessageDetail info3 = (MessageDetail) msg.obj;
						final String typeId = String.valueOf(msg.arg1);
						if (info3 != null) {
							if (service.dao != null) {
								if (service.dao.isMessageExist(info3.getMsgId())) {
									service.dao.updateMessageInfo(info3, false);
								} else {
									MessageInfo info = new MessageInfo();
									info.id = info3.getMsgId();
									String date = info3.getMsgDate();
									info.date = date;
									info.author = info3.getMsgAuthor();
									info.content = info3.getMsgContent();
									info.isRead = false;
									info.title = info3.getMsgTitle();
									info.typeId = typeId;
									service.dao.insert(info);
								}
							}
							if(typeId.equals("1")){
								service.mesg.sysMsg = service.dao.getAllMessageByType("1");
							}else if(typeId.equals("2")){
								service.mesg.lessonMsg = service.dao.getAllMessageByType("2");
							}
						}
						break;

					case 13:
						// 未读数
						service.msg = (MessagesInfo) msg.obj;
						int unReadTz = 0;// 未读数
						for (MessageInfo mi : service.msg.message) {
							if (!mi.isRead) {
								unReadTz++;
							}
						}
						if (unReadTz > 0) {
							service.iv_notice.setVisibility(View.VISIBLE);
						} else {
							service.iv_notice.setVisibility(View.INVISIBLE);
						}
						break;
					}
				} catch (Exception e) {
					Log.i(TAG , "eeeeeeee:"+e.toString());
				}
			}
		}
	}
	//动态接收广播
	private class MyNewsReceiver extends BroadcastReceiver {
		private static final String TAG = "MyNewsReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			//发送小红点广播
			final Intent rreIntent = new Intent("com.jalnorio.whatyschool.news");
			rreIntent.putExtra("add", true);
			getActivity().sendBroadcast(rreIntent);
			Bundle bundle = intent.getExtras();

			final String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

			PushMessage pushMessage = BaseEngine.getObjFromJson(extras, PushMessage.class);
			if (null != pushMessage) {
				//更改消息列表
				getMessage();
				
				MessageInfo info = new MessageInfo();
				info.id = pushMessage.getMsgPush();
				String date = pushMessage.getMsgDate();
				Log.i(TAG, "date1:"+date);
				if (StringUtils.isBlank(date)) {
					date = DateUtil.format(new Date(), DateUtil.FORMAT_LONG);
					Log.i(TAG, "date2:"+date);
				} else {
					if(date.length() > 11){
						date=DateUtil.format(DateUtil.parse(date, DateUtil.FORMAT_LONG), "yyyy-MM-dd HH:mm");
						if(date.contains(DateUtil.getYear(new Date()))){
							date=DateUtil.format(DateUtil.parse(date, "yyyy-MM-dd HH:mm"), "MM-dd HH:mm");
						}
					}
				}
				info.date = date;
				info.author = pushMessage.getMsgAuthor();
				info.content = "notify";
				info.isRead = false;
				info.title = title;
				info.typeId = pushMessage.getMsgTypeId();
				
				if((StringUtils.isNotBlank(info.id))){
					if(dao!=null&&!dao.isMessageExist(info.id)&&!"3".equals(info.typeId)){
						dao.insert(info);
					}
				}
				
				if (StringUtils.isNotBlank(info.typeId)) {
					if (info.typeId.equals("1")) {
						iv_sys.setVisibility(View.VISIBLE);
						Log.i(TAG, "messageInfo:"+info.toString());
						Message mesg = Message.obtain();
						mesg.what = 5;
						mesg.obj = info;
						handler.sendMessage(mesg);
						if(SysMsgActivity.handler!=null){//将消息通知到消息详情界面
							Message msg = Message.obtain();
							msg.what = 5;
							msg.obj = info;
							SysMsgActivity.handler.sendMessage(msg);
						}
					} else if (info.typeId.equals("2")) {
						mesg.lessonMsg.add(info);
						iv_lesson.setVisibility(View.VISIBLE);
						Log.i(TAG, "messageInfo:"+info.toString());
						Message mesg = Message.obtain();
						mesg.what = 5;
						mesg.obj = info;
						handler.sendMessage(mesg);
						if(LessonMsgActivity.handler!=null){//将消息通知到消息详情界面
							Message msg = Message.obtain();
							msg.what = 5;
							msg.obj = info;
							LessonMsgActivity.handler.sendMessage(msg);
						}
					} else if (info.typeId.equals("3")) {
						iv_dynamic.setVisibility(View.VISIBLE);
					}
				}
			}

		}
	}

}
