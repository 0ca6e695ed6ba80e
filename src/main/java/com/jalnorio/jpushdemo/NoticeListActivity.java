/*
 * Shows a pull-to-refresh list of notice messages, taken from the "noticeList" extra when present
 * and fetched through GetMessages otherwise. Fetch results return to MyHandler: code 100 replaces
 * msg and rebuilds the list, and code 4 shows a network toast and loads type "0" messages from the
 * local MessageDao into offLineMessage. Tapping an item marks it read, broadcasts
 * "com.jalnorio.whatyschool.news" and opens MessageActivity. On back, and after each successful
 * fetch, the current MessagesInfo goes to MessageListFragment's handler as message 13.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.data.MessagesInfo;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.jpushdemo.adapter.MessageListAdapter;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.util.GetMessages;
import com.jalnorio.jpushdemo.util.PromptManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class NoticeListActivity extends Activity implements View.OnClickListener {
	private MessagesInfo msg;
	/**
	 * When non-null the list is showing offline database rows, and item clicks read from it
	 * instead of msg.message; code 100 resets it to null.
	 */
	public ArrayList<MessageInfo> offLineMessage;
	private ListView lvNotice;
	private PullToRefreshListView lvPull;
	private Handler handler;
	private MessageListAdapter adapter;
	private TextView tip;
	private static final String TAG = "NoticeListActivity";

	/**
	 * Bound to the user named by GloableParameters.usrName; it stays null without a user name, and
	 * then read-state updates and offline loading are skipped.
	 */
	private MessageDao dao;
	private GetMessages util;

	/**
	 * Restores the login through initLogin if it is missing, creates the GetMessages helper once
	 * with this activity's handler so results arrive in MyHandler, then starts a fetch.
	 */
	private void getMessage() {
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(this);
		}
		if (util == null && GloableParameters.login != null) {
			util = new GetMessages(NoticeListActivity.this,
					GloableParameters.login.type, handler);
		}
		util.getMessage();
	}

	/**
	 * An empty result shows the tip text instead of the list; otherwise a new adapter is built
	 * from msg.message and msg.type.
	 */
	private void setData() {
		if (msg.message.size() == 0) {
			tip.setVisibility(View.VISIBLE);
		} else {
			lvNotice.setVisibility(View.VISIBLE);
			adapter = new MessageListAdapter(NoticeListActivity.this,
					msg.message, msg.type);
			lvNotice.setAdapter(adapter);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("NoticeListActivity"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("NoticeListActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);
		handler = new MyHandler(this);
		
		// A new dao is made only when none exists yet or its name no longer matches the current
		// usrName.
		if (StringUtils.isNotBlank(GloableParameters.usrName)
				&& (dao == null || (!GloableParameters.usrName.equals(dao.getName())))) {
			dao = new MessageDao(this, GloableParameters.usrName);
		}
		lvPull = (PullToRefreshListView) findViewById(R.id.lv_notice);
		ProgressBar bar = (ProgressBar) findViewById(R.id.bar);
		tip = (TextView) findViewById(R.id.text);
		ImageButton ib_back = (ImageButton) findViewById(R.id.back);
		ib_back.setOnClickListener(this);

		lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				getMessage();
			}
		});
		lvNotice = lvPull.getRefreshableView();
		msg = new MessagesInfo();
		// A preloaded list is shown with the fixed label "通知公告"; with no extras or no such key,
		// msg.message stays null and a fetch starts behind a progress dialog.
		if (getIntent().getExtras() != null) {
			msg.message = (ArrayList<MessageInfo>) getIntent().getExtras()
					.getSerializable("noticeList");
			MessageListAdapter mAdapter = new MessageListAdapter(
					NoticeListActivity.this, msg.message, "通知公告");
			lvNotice.setAdapter(mAdapter);
		}
		if (msg.message == null) {
			PromptManager.showProgressDialog(NoticeListActivity.this);
			getMessage();
		}
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows come from offLineMessage when it is set, otherwise from the online
				// msg.message list.
				MessageInfo item;
				// 列表带有下拉刷新头部，位置需减一
				if (offLineMessage == null && msg != null && msg.message != null) {
					item = msg.message.get(position - 1);
				} else {
					item = offLineMessage.get(position - 1);
				}
				// An unread item is marked read in memory and in the database, its new badge is
				// hidden and a broadcast goes out; a "notify" item then opens MessageActivity and
				// returns, so it is not opened twice below.
				if (!item.isRead) {
					item.isRead = true;

					if (dao != null) {
						dao.updateReadStatus(item.id, item.isRead);
					}
					view.findViewById(R.id.iv_new).setVisibility(View.INVISIBLE);
					Intent reIntent = new Intent("com.jalnorio.whatyschool.news");
					sendBroadcast(reIntent);
					if (item.content.equals("notify")) {
						Intent nIntent = new Intent(NoticeListActivity.this,
								MessageActivity.class);
						nIntent.putExtra("msgPush", item.id);
						nIntent.putExtra("msgType", item.typeId);

						startActivity(nIntent);
						return;
					}
				}
				// "notify" means the body was not stored, so MessageActivity gets the push id and
				// type to load it; other items pass their stored title, date, author and content.
				if (item.content.equals("notify")) {
					Intent nIntent = new Intent(NoticeListActivity.this,
							MessageActivity.class);
					nIntent.putExtra("msgPush", item.id);
					nIntent.putExtra("msgType", item.typeId);

					startActivity(nIntent);

				} else {
					Intent intent = new Intent(NoticeListActivity.this,
							MessageActivity.class);
					intent.putExtra("title", item.title);
					intent.putExtra("date", item.date);
					intent.putExtra("author", item.author);
					intent.putExtra("content", item.content);
					intent.putExtra("msgType", item.typeId);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The back button does what onBackPressed does: send msg as message 13 to
		// MessageListFragment, then leave.
		switch (v.getId()) {
		case R.id.back:
			Message mesg = Message.obtain();
			mesg.what = 13;
			mesg.obj = msg;
			MessageListFragment.handler.sendMessage(mesg);
			super.onBackPressed();

			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Message mesg = Message.obtain();
		mesg.what = 13;
		mesg.obj = msg;
		MessageListFragment.handler.sendMessage(mesg);
		super.onBackPressed();
	}

	/**
	 * Holds the activity weakly so pending messages don't keep a finished activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<NoticeListActivity> mActivity;

		MyHandler(NoticeListActivity mActivity) {
			this.mActivity = new WeakReference<NoticeListActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			final NoticeListActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				// Any exception while handling is logged and swallowed instead of propagating on
				// the UI thread.
				try{
				switch (msg.what) {

				// Code 100 carries a fresh MessagesInfo: it closes the dialog, leaves offline
				// mode, ends the refresh, redraws and forwards the data as message 13.
				case 100:
					PromptManager.closeProgressDialog();
					service.msg = (MessagesInfo) msg.obj;
					service.offLineMessage = null;
					service.lvPull.onRefreshComplete();
					service.setData();
					Message mesg = Message.obtain();
					mesg.what = 13;
					mesg.obj = service.msg;
					MessageListFragment.handler.sendMessage(mesg);
					break;

				// Code 4 ends loading and, if a dao exists, falls back to stored type "0"
				// messages.
				case 4:
					// 接口出错
					PromptManager.closeProgressDialog();
					service.lvPull.onRefreshComplete();
					Toast.makeText(service, "当前网络不给力哦", Toast.LENGTH_SHORT)
							.show();
					if (service.dao != null) {
						service.offLineMessage = service.dao
								.getAllMessageByType("0");
						service.adapter = new MessageListAdapter(service,
								service.offLineMessage, "通知公告");
						service.lvNotice.setAdapter(service.adapter);
					}
					break;

				default:
					break;
				}
				}catch(Exception e){
					Log.e(TAG, "handleMessage failed", e);
				}
			}
		}
	}
}
