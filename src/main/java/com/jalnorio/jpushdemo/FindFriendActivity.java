/*
 * Shows recommended classmates in one pull-to-refresh list and name-search results in another. The
 * work runs on background threads that hand the shared lists and the handler to FindFriend.
 * MyHandler, on the UI thread, acts on the message codes it receives. It ends the refresh, hides
 * the progress bar, and binds or refreshes an adapter, or falls back to recommendations cached in
 * FriendDao. The search dialog sets findUserName, swaps which list is visible and starts the first
 * search page; pulling up then pages from startIndex, which setFindAdapter keeps updated.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.adapter.FriendAdapter;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.MyLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class FindFriendActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "FindFriendActivity";
	private PullToRefreshListView list, listFind;
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private ArrayList<Friend> findFriends = new ArrayList<Friend>();
	private BaseAdapter adapter, findAdapter;
	private Handler handler;
	private TextView title;
	private ProgressBar bar;
	private FindFriend findFriend;
	private ListView lvFind, lvTuijian;
	/**
	 * Page size for both the recommendation fetch and the search; 15 rows per request.
	 */
	private int moreSize = 15;
	private FriendDao dao;
	/**
	 * Offset for the next search page, set by setFindAdapter from the result count.
	 */
	private int startIndex = 0;// 搜索结果的起始位置
	private EditText et_search;
	/**
	 * Empty until a search is submitted; the pull handlers do nothing while it is blank.
	 */
	private String findUserName = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Restores login state when the process was recreated and the static value was lost.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(this);
		}
		MobclickAgent.onPageStart("FindFriendActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindFriendActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friend2);
		handler = new MyHandler(this);
		// The DAO is built per user name and rebuilt if the name changed; with a blank name dao
		// stays null, and the cached fallback in case 4 is skipped.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (dao == null) {
				dao = new FriendDao(FindFriendActivity.this,
						GloableParameters.usrName);
			} else if (!GloableParameters.usrName.equals(dao.getName())) {
				dao = new FriendDao(FindFriendActivity.this,
						GloableParameters.usrName);
			}
		}
		initView();
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});
		listFind.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (StringUtils.isNotBlank(findUserName)) {
					refFind(findUserName);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (StringUtils.isNotBlank(findUserName)) {
					nextPage(findUserName);
				}
			}
		});

		lvTuijian = list.getRefreshableView();
		lvTuijian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Subtracts one for the header row the pull-to-refresh view places before the
				// items.
				Friend friend = friends.get(position - 1);
				Intent intent = new Intent(FindFriendActivity.this,
						HomePageActivity.class);
				intent.putExtra("userId", friend.id);
				intent.putExtra("nick", friend.userName);
				intent.putExtra("pic", friend.userPic);
				FindFriendActivity.this
						.startActivityForResult(intent, 1001);
			}
		});
		lvFind = listFind.getRefreshableView();
		// Only recommendations are visible at first; the search list is shown once a search is
		// submitted.
		lvFind.setVisibility(View.GONE);
		listFind.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
		// The progress bar stays up until the handler receives a result code.
		refresh();
	}

	private void initView() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("找同学");
		ImageView iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		list = (PullToRefreshListView) findViewById(R.id.list);
		listFind = (PullToRefreshListView) findViewById(R.id.listFind);
		bar = (ProgressBar) findViewById(R.id.bar);
	}

	private void refresh() {
		if (findFriend == null) {
			findFriend = new FindFriend(this, handler);// 好友推荐 间接推荐
		}
		new Thread() {
			public void run() {
				findFriend.getRecommendFriends(moreSize, friends);
			}
		}.start();
	}

	private void refFind(final String userName) {
		if (findFriend == null) {
			findFriend = new FindFriend(FindFriendActivity.this, handler);
		}
		new Thread() {

			public void run() {
				int pageSize = 0;
				// The first search loads 15 rows. Later refreshes reload from offset 0 as many
				// rows as are already held; for example, 30 loaded rows reload 30.
				if (startIndex == 0) {
					pageSize = moreSize;
				} else {
					pageSize = findFriends.size();
				}
				findFriend.findFriend(0, pageSize, userName, findFriends);
			}
		}.start();
	}

	/**
	 * Uses findFriend without a null check, so it depends on refresh or refFind having created it;
	 * onCreate's refresh does that.
	 */
	private void nextPage(final String userName) {
		new Thread() {
			public void run() {
				findFriend.findFriend(startIndex, moreSize, userName,
						findFriends);
			}
		}.start();
	}

	private void setAdapter() {
		// The adapter wraps the friends list itself, so list changes only show after
		// notifyDataSetChanged.
		if (adapter == null) {
			adapter = new FriendAdapter(FindFriendActivity.this, friends);
			lvTuijian.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void setFindAdapter() {
		if (findAdapter == null) {
			findAdapter = new FriendAdapter(FindFriendActivity.this,
					findFriends);
			lvFind.setAdapter(findAdapter);
		} else {
			findAdapter.notifyDataSetChanged();
		}
		if (findFriends.size() > 0) {
			// With 15 results, the next page starts at index 14; with none, startIndex keeps its
			// value.
			startIndex = findFriends.size() -1;
		}
	}

	/**
	 * Static, and holds the activity through a WeakReference, so queued messages do not keep a
	 * destroyed activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<FindFriendActivity> activityRef;

		MyHandler(FindFriendActivity activity) {
			activityRef = new WeakReference<FindFriendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FindFriendActivity activity = activityRef.get();
			if (activity == null)
				return;
			super.handleMessage(msg);
			try {
				switch (msg.what) {
					case 0:// 获取推荐好友成功
						activity.list.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						if (activity.friends != null) {
							activity.setAdapter();
						}
						break;
					case 2:// 推荐好友为空
						activity.list.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						Toast.makeText(activity, "推荐好友为空", Toast.LENGTH_SHORT)
								.show();
						break;
					case 4:// 获取推荐好友异常
						activity.list.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						// msg.obj is expected to be a String error text; any other type throws and
						// is caught below.
						MyLog.e(TAG, ((String) msg.obj).toString());
						if (activity.dao != null) {
							ArrayList<Friend> friendList = activity.dao
									.getFriends("recommend");
							// Swaps in a new list object, so the adapter is cleared and setAdapter
							// builds a new one bound to it.
							activity.friends = friendList;
							activity.adapter = null;
							activity.setAdapter();
						}
						break;
					case 7:// 搜索好友为空
						activity.listFind.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						Toast.makeText(activity, "搜索的好友为空", Toast.LENGTH_SHORT).show();
						break;
					case 8:// 搜索好友成功
						activity.listFind.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						if (activity.findFriends != null) {
							activity.setFindAdapter();
						}
						break;
					// Sent by showSearchDialog after the dialog appears.
					case 11:
						activity.showSoftInput();
						break;
				}
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				super.onBackPressed();
				break;
			case R.id.iv_search:
				showSearchDialog();
				break;
		}
	}

	private void showSearchDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View search = View.inflate(this, R.layout.search_dialog, null);
		dialog.setContentView(search);
		et_search = (EditText) search.findViewById(R.id.et_search);
		et_search.requestFocus();
		TextView tv_search = (TextView) search.findViewById(R.id.tv_search);
		tv_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String usrName = et_search.getText().toString().trim();
				if (StringUtils.isBlank(usrName)) {
					Toast.makeText(FindFriendActivity.this, "输入的姓名不能为空", Toast.LENGTH_SHORT).show();
				} else {
					findUserName = usrName;
					bar.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					lvTuijian.setVisibility(View.GONE);
					listFind.setVisibility(View.VISIBLE);
					lvFind.setVisibility(View.VISIBLE);
					refFind(usrName);
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
		Window win = dialog.getWindow();
		win.setGravity(Gravity.TOP);
		WindowManager.LayoutParams lp = win.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The dialog is one 48dp row pinned to the top, across the full screen width.
		lp.height = DensityUtil.dip2px(this, 48);
		lp.width = dm.widthPixels * 1;
		lp.alpha = 1.0f;
		win.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// The 100 ms delay lets the dialog show before the keyboard is toggled through case 11.
		handler.sendEmptyMessageDelayed(11, 100);
	}

	/**
	 * 显示输入法
	 */
	private void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so it opens it only when it is currently
		// hidden.
		imm.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2001 is the result code this screen treats as a follow-status update for the friend with
		// the given id.
		if (resultCode == 2001 && data != null) {
			String id = data.getStringExtra("id");
			for (Friend friend : friends) {
				if (friend.id.equals(id)) {
					Log.d(TAG, "att: id= "+ id + ", status = " + data.getStringExtra("status"));
					// Any status other than "1", including a missing one, is stored as "0".
					if ("1".equals(data.getStringExtra("status"))) {
						friend.status = "1";
					} else {
						friend.status = "0";
					}
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
