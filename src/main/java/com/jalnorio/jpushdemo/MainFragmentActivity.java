/*
 * Hosts a five-tab bottom navigation, swapping one fragment at a time into R.id.content and
 * creating each tab's fragment only when it is first needed. onCreate reads the login extras,
 * picks the first tab (the message tab when launched from a notification, dynamics when isDt is
 * 1000, otherwise study) and starts the background work: the newest-dynamic fetch, the message
 * fetch, the nginx check, a token check every five minutes, a controller refresh every minute and
 * the sign-record fetch. Those helpers report back through the static handler, whose what codes
 * drive the badges, the version and relogin dialogs, the sign calendar and the settings parsing. A
 * broadcast receiver keeps the unread badge current, and back presses go to the child tab first,
 * then need two presses within 2000 ms to exit.
 */
package com.jalnorio.jpushdemo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalParams;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.DynamicFragment;
import com.jalnorio.fragment.FragmentMy;
import com.jalnorio.fragment.FriendDongtaiFragment;
import com.jalnorio.fragment.LearnFragment;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.fragment.NoticeListFragment;
import com.jalnorio.fragment.SettingFragment;
import com.jalnorio.fragment.StudyFragment;
import com.jalnorio.fragment.SysMsgFragment;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;
import com.jalnorio.jpushdemo.db.DynamicDao;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;
import com.jalnorio.jpushdemo.util.ActivityManager;
import com.jalnorio.jpushdemo.util.BuildUtils;
import com.jalnorio.jpushdemo.util.CheckToken;
import com.jalnorio.jpushdemo.util.CheckVersion;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.FileUtils1;
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.GetMessages;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NginxUtil;
import com.jalnorio.jpushdemo.util.PreferenceUtils;
import com.jalnorio.jpushdemo.util.ShowDialog;
import com.jalnorio.jpushdemo.util.SignUtil;
import com.jalnorio.weblog.JalnorioLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "MainFragmentActivity";
	/**
	 * 五个标签
	 */
	private View[] btn = new View[5];
	/**
	 * 五个标签对应的内容
	 */
	private Fragment[] frag = new Fragment[5];
	/**
	 * All three badges use the same view id, R.id.textNewsNum, each looked up inside a different
	 * tab view: tab 3 holds the unread count, tab 4 the update dot and tab 0 the new-dynamic dot.
	 */
	private TextView tvNewsNum, tvUpdate, tvNewDynamic;
	/**
	 * 菜单标签
	 */
	private int current = 2;
	/**
	 * 主界面title
	 */
	private String title[] = { "动态", "服务", "学习", "消息", "我的" };
	/**
	 * 标题界面详情
	 */
	private String title2[] = { "好友动态", "教务服务", "课程学习", "消息公告", "系统设置" };
	/**
	 * 导航栏图标
	 */
	private int[][] id = {
			{ R.drawable.nav1, R.drawable.nav1_over },
			{ R.drawable.nav2, R.drawable.nav2_over },
			{ R.drawable.nav3, R.drawable.nav3_over },
			{ R.drawable.nav4, R.drawable.nav4_over },
			{ R.drawable.nav6, R.drawable.nav6_over }, };
	/**
	 * handler对象
	 */
	public static Handler handler;
	/**
	 * 广播接收器
	 */
	private MyReceiver receiver;
	/**
	 * 数据库操作
	 */
	private MessageDao dao;
	/**
	 * Filled from the launch extras; onNewIntent only replaces a value that is still blank.
	 */
	private String type, userId;
	/**
	 * Passed, together with userId, to CheckToken on the first timer tick that needs a token
	 * check.
	 */
	private String pass, token;
	/**
	 * 进程开关
	 */
	static boolean run;
	/**
	 * timer提醒用户需要重新登陆
	 */
	private Timer timer = new Timer();
	/**
	 * 是否是从消息提醒进来的可判断是否有从序列化文件中获取信息，避免消息提醒的MainActivity提醒冲突，避免其他环境下无故执行消息请求
	 */
	private boolean fromNoti = false;
	/**
	 * 获取动态请求库
	 */
	private FindFriend ff;
	/**
	 * nginx本地服务器
	 */
	private NginxUtil util;
	/**
	 * 动态
	 */
	private DynamicDao dyDao;
	/**
	 * 获取消息请求库
	 */
	private GetMessages messageUtil;
	/**
	 * User ids from R.array.uncheck; the periodic token check skips any id listed here.
	 */
	private String[] unchecks;
	/**
	 * 动态
	 */
	private ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	/**
	 * 签到记录
	 */
	private ArrayList<String> signDates = new ArrayList<String>();
	/**
	 * 签到
	 */
	private SignUtil sign;
	/**
	 * 版本更新
	 */
	private CheckVersion cv;
	/**
	 * Result of the last setDynamicUi comparison between the network and local newest-dynamic
	 * times.
	 */
	private boolean hasNewDy = false;
	/**
	 * Newest dynamic time stored in DynamicDao, read once in onCreate; stays empty when there is
	 * no user name, so any network dynamic then counts as new.
	 */
	private String localDyTime = "";
	/**
	 * Set in handler case 20 when today's date is missing from the sign records.
	 */
	private boolean needSign = false;
	/**
	 * tvNewDynamic需要隐藏的标志，true，强制隐藏；false，未判决，按照正常显示 显示与否
	 * 防止onNewIntent传递数据之后第二次进入在缺少条件的情况下显示处理
	 */
	private boolean isDtNeedGone = false;
	/**
	 * Built lazily on the timer thread, so the values of userId, pass and token at the first
	 * qualifying tick are the ones it keeps.
	 */
	private CheckToken check;
	/**
	 * Cancelled in onDestroy along with timer, which stops both periodic tasks.
	 */
	Timer timer2 = new Timer();
	/**
	 * Runs on the timer's own thread, not the UI thread, and does nothing until the shared
	 * Controller exists.
	 */
	TimerTask task2 = new TimerTask() {

		public void run() {

			if (GloableParameters.myController != null) {
				GloableParameters.myController.refreshAll();
			}

		}
	};
	/**
	 * Token-check task, built in onCreate because it reads userId and unchecks, which are only set
	 * there.
	 */
	private TimerTask task;
	/**
	 * Launch extra; the value 1000 opens the dynamics tab instead of study.
	 */
	private int isDt;
	/**
	 * Created in the storage-path confirm handler; closed by _change or directly when no usable
	 * path is found, so _change needs it to exist first.
	 */
	private ProgressDialog cp_pb;

	/**
	 * Analytics session start here is paired with the end call in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JalnorioLog.LoadAnalyze(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JalnorioLog.EndAnalyze(this);
	}

	/**
	 * The static handler must exist before getDynamicNewTime, getMessage, NginxUtil and SignUtil
	 * are built, because each of them is given it. The launch intent must carry extras, since
	 * getExtras() is read without a null check.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main);
		IntentFilter filter = new IntentFilter("com.jalnorio.whatyschool.news");
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
		// Login is set up first because getDynamicNewTime reads GloableParameters.login.id on its
		// thread.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(this);
		}
		handler = new MyHandler(this);
		// A DAO is rebuilt only when the stored user name differs from the one it was opened for.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (dao == null
					|| !GloableParameters.usrName.equals(dao.getName())) {
				dao = new MessageDao(this, GloableParameters.usrName);
			}
		}
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (dyDao == null
					|| !GloableParameters.usrName.equals(dyDao.getName())) {
				dyDao = new DynamicDao(this, GloableParameters.usrName);
			}
		}
		localDyTime = dyDao != null ? dyDao.getNewDynamicTime() : "";
		ActivityManager.getInstance().addActivity(this);
		type = this.getIntent().getExtras().getString("type");
		userId = getIntent().getExtras().getString("id");
		pass = this.getIntent().getExtras().getString("pass");
		this.token = this.getIntent().getExtras().getString("token");
		fromNoti = this.getIntent().getExtras().getBoolean("fromNoti");
		isDt = this.getIntent().getExtras().getInt("isDt");
		String sysTitle = this.getIntent().getExtras().getString("title");
		MyLog.i(TAG, "fromNoti:" + fromNoti);
		run = true;
		btn[0] = findViewById(R.id.tag0);
		btn[1] = findViewById(R.id.tag1);
		btn[2] = findViewById(R.id.tag2);
		btn[3] = findViewById(R.id.tag3);
		btn[4] = findViewById(R.id.tag4);
		// Stays hidden until updateMessageNum or the receiver finds unread messages.
		tvNewsNum = (TextView) btn[3].findViewById(R.id.textNewsNum);
		tvNewsNum.setVisibility(View.INVISIBLE);

		tvUpdate = (TextView) btn[4].findViewById(R.id.textNewsNum);
		tvNewDynamic = (TextView) btn[0].findViewById(R.id.textNewsNum);
		// These calls depend on tvUpdate, tvNewsNum, dao and handler being set above; the dynamic
		// result comes back later as handler message 0.
		getDynamicNewTime();
		updateSet();
		updateMessageNum();
		getMessage();
		// Notification launch: the extra title picks a detail fragment directly, and frag[3] stays
		// null until the message tab is opened later.
		if (fromNoti) {
			current = 3;
			GloableParameters.setNotiNull();// 每次仅执行一次，防止重复使用推送进入
			if ("notice".equals(sysTitle)) {
				NoticeListFragment frag_notice = NoticeListFragment.newInstance(
						type, null);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, frag_notice)
						.commitAllowingStateLoss();
			} else if ("dynamic".equals(sysTitle)) {
				DynamicFragment frag = DynamicFragment.newInstance(type, "动态消息",
						true);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, frag).commitAllowingStateLoss();
			} else {
				SysMsgFragment frag = SysMsgFragment.newInstance(type, sysTitle,
						true);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, frag).commitAllowingStateLoss();
			}
		} else {
			if (isDt == 1000) {// 1000带来的是动态前缀
				current = 0;
				frag[0] = new FriendDongtaiFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, frag[0])
						.commitAllowingStateLoss();
				// The user is already on the dynamics tab, so setDynamicUi is forced to keep the
				// new-dynamic dot hidden.
				isDtNeedGone = true;

			} else {
				current = 2;
				MyLog.i(TAG, "进入学习界面");
				frag[2] = new StudyFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, frag[2]).commitAllowingStateLoss();
			}
		}
		// The selected tab gets the _over icon and red text; the others get the plain icon and
		// grey 0xff848484.
		for (int i = 0; i < btn.length; i++) {
			btn[i].setOnClickListener(this);
			((TextView) btn[i].findViewById(R.id.text)).setText(title[i]);
			if (i == current) {
				btn[i].findViewById(R.id.img).setBackgroundResource(
						id[i][1]);
				((TextView) btn[i].findViewById(R.id.text))
						.setTextColor(Color.RED);
			} else {
				btn[i].findViewById(R.id.img).setBackgroundResource(
						id[i][0]);
				((TextView) btn[i].findViewById(R.id.text)).setText(title[i]);
				((TextView) btn[i].findViewById(R.id.text))
						.setTextColor(0xff848484);
			}
		}
		util = new NginxUtil(this, handler);
		/**
		 * 检测本地nginx服务
		 */
		if (!GlobalParams.ISCHECKINGNGINX) {
			MyLog.w("NginxUtil", "from MainActivity!");
			util.check();
		} else {
			MyLog.d(TAG, "is checking server,from MainActivity");
		}
		unchecks = this.getResources().getStringArray(R.array.uncheck);
		task = new TimerTask() {

			public void run() {
				if (StringUtils.isNotBlank(userId)) {
					// The token check is skipped for one fixed id and for any id found in
					// unchecks.
					if (!userId.equals("1410670077")
							&& !isExistString(unchecks, userId)) {
						// 每5分钟检测一次token
						if (check == null) {
							check = new CheckToken(MainFragmentActivity.this,
									MainFragmentActivity.handler, userId, pass,
									token);
						}
						check.check();
					}
				}
			}
		};
		// First run after 2000 ms, then every 1000*60*5 = 300000 ms (five minutes).
		timer.schedule(task, 2000, 1000 * 60 * 5);
		// The Controller is shared through GloableParameters and refreshed by task2 every 60000 ms
		// after a 60000 ms delay.
		if (GloableParameters.myController == null) {
			GloableParameters.myController = new Controller(this);
		}

		// 定时刷新全部界面 每隔一分钟定时刷新

		timer2.schedule(task2, 60 * 1000, 60 * 1000);

		if (sign == null) {
			sign = new SignUtil(this, handler);
		}
		// getSign runs off the UI thread; its response arrives as handler message 20.
		new Thread() {

			public void run() {
				sign.getSign();
			};
		}.start();
	}

	/**
	 * Linear scan with no early exit. It returns false for a null array; key must be non-null
	 * whenever array is not null.
	 */
	private boolean isExistString(String[] array, String key) {
		boolean exist_flag = false;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (key.equals(array[i])) {
					exist_flag = true;
				}
			}
		} else {
			return exist_flag;
		}
		return exist_flag;
	}

	/**
	 * The helper is created once and reused; it was given the type known at its creation.
	 */
	private void getMessage() {
		if (messageUtil == null) {
			messageUtil = new GetMessages(this, type, handler);
		}
		messageUtil.getMessage();
	}

	/**
	 * GloableParameters.isNew false means an update exists, shown as an 8dp dot on tab 4; called
	 * again by handler messages 2 and 11.
	 */
	private void updateSet() {
		if (!GloableParameters.isNew) {
			tvUpdate.setVisibility(View.VISIBLE);
			tvUpdate.setBackgroundResource(R.drawable.noticenew_12_12);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvUpdate
					.getLayoutParams();
			params.width = DensityUtil.dip2px(this, 8);
			params.height = DensityUtil.dip2px(this, 8);
			tvUpdate.setLayoutParams(params);
		} else {
			tvUpdate.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 栈顶模式会调用此方法（来自据点的推送）和某些恢复栈顶操作等
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent must carry extras, since getExtras() is read without a null check.
		boolean from = intent.getExtras().getBoolean("fromNoti");
		MyLog.i(TAG, "from:" + from);
		fromNoti = from;
		String title = intent.getExtras().getString("title");
		String type2 = intent.getExtras().getString("type");
		String id2 = intent.getExtras().getString("id");
		String pass2 = intent.getExtras().getString("pass");
		String token2 = intent.getExtras().getString("token");
		// Fields are only filled when blank, so a new intent never replaces credentials that are
		// already set.
		if (StringUtils.isBlank(this.type) && StringUtils.isNotBlank(type2)) {
			this.type = type2;
		}
		if (StringUtils.isBlank(this.userId) && StringUtils.isNotBlank(id2)) {
			this.userId = id2;
		}
		if (StringUtils.isBlank(this.pass) && StringUtils.isNotBlank(pass2)) {
			this.pass = pass2;
		}
		if (StringUtils.isBlank(this.token) && StringUtils.isNotBlank(token2)) {
			this.token = token2;
		}
		// A notification switches the highlight to tab 3, then chooses the fragment by title;
		// "messageList" goes through dealChild, which, because fromNoti is now true, puts frag[3]
		// back.
		if (from) {
			GloableParameters.setNotiNull();// 每次仅执行一次，防止重复使用推送进入
			if (StringUtils.isNotBlank(title)) {
				if (current != 3) {
					// 改变标题样式
					btn[current].findViewById(R.id.img)
							.setBackgroundResource(id[current][0]);
					((TextView) btn[current].findViewById(R.id.text))
							.setTextColor(0xff848484);
					btn[3].findViewById(R.id.img).setBackgroundResource(
							id[3][1]);
					((TextView) btn[3].findViewById(R.id.text))
							.setTextColor(Color.RED);
					current = 3;
				}
				if ("notice".equals(title)) {
					// When the message list already has a live static handler, message 14 is sent
					// to it instead of replacing the content.
					if (MessageListFragment.handler != null) {
						MessageListFragment.handler.sendEmptyMessage(14);
					} else {
						getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content,
										NoticeListFragment.newInstance(type,
												true)).commitAllowingStateLoss();

					}
				} else if ("messageList".equals(title)) {
					dealChild();
				} else if ("dynamic".equals(title)) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.content,
									DynamicFragment.newInstance(type, "动态消息",
											true)).commitAllowingStateLoss();
				} else {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content,
									SysMsgFragment.newInstance(type, title,
											true)).commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * 切换前切换菜单get新消息，安全替换frag,处理退到的状态
	 * 
	 * @param to
	 */
	private void changeTag(int to) {
		// Clearing fromNoti makes the dealChild call below ask the current child fragment to go
		// back, instead of restoring the message list.
		fromNoti = false;
		// A repeat tap on the current tab is ignored, except on tab 0, where it sends 12 to
		// FriendDongtaiFragment as long as 1500 ms have passed since the last one. cTime starts at
		// 0, so the first repeat always passes, and cTime only moves when that handler exists. The
		// call then carries on, and safeaddFragment only logs because frag[0] is already added.
		if (to == current) {
			if (to != 0) {
				return;
			}
			long currentTime = System.currentTimeMillis();
			if (currentTime - cTime <= 1500) {
				return;
			}
			if (FriendDongtaiFragment.handler != null) {
				cTime = currentTime;
				FriendDongtaiFragment.handler.sendEmptyMessage(12);
			}
		}

		// Tabs 1, 3 and 4 have inner screens; dealChild lets them step back before the tab switch.
		if (current == 1 || current == 3 || current == 4) {
			dealChild();
		}
		if (to == 3) {// 第一次需要根据type参数进行消息的初始化
			if (frag[to] == null) {
				frag[to] = MessageListFragment.newInstance(title2[to], type);
			}
			safeaddFragment(frag[to]);
		} else if (to == 4) {
			if (frag[to] == null) {
				frag[to] = new FragmentMy();
			}
			safeaddFragment(frag[to]);
		} else if (to == 1) {
			if (frag[to] == null) {
				frag[to] = LearnFragment.newInstance(type, "教务服务");
			}
			safeaddFragment(frag[to]);
		} else if (to == 2) {
			if (frag[to] == null) {
				frag[to] = new StudyFragment();
			}
			safeaddFragment(frag[to]);
		} else {
			if (frag[to] == null) {
				frag[to] = new FriendDongtaiFragment();
			}
			safeaddFragment(frag[to]);
		}

		// The old tab is drawn plain before current moves, so the highlight always belongs to one
		// tab.
		btn[current].findViewById(R.id.img).setBackgroundResource(id[current][0]);
		((TextView) btn[current].findViewById(R.id.text))
				.setTextColor(0xff848484);

		btn[to].findViewById(R.id.img).setBackgroundResource(id[to][1]);
		((TextView) btn[to].findViewById(R.id.text))
				.setTextColor(0xffd80000);
		current = to;
	}

	/**
	 * replace is skipped for a fragment that is already added, for example a repeat tap on tab 0.
	 */
	private void safeaddFragment(Fragment to) {
		if (!to.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, to).commitAllowingStateLoss();
		} else {
			MyLog.e(TAG, "illegal operation form usr -_-!");
		}
	}

	/**
	 * FindFriend fills dynamics on a background thread and reports through the handler, which
	 * handles message 0 as the JSON text of the list.
	 */
	private void getDynamicNewTime() {
		if (ff == null) {
			ff = new FindFriend(this, handler);
		}
		new Thread() {
			public void run() {
				ff.getNewDynamic(GloableParameters.login.id, 1, "", "1",
						dynamics);
			};
		}.start();

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tag0:
			// The dot is hidden on tap, before the tab switch.
			tvNewDynamic.setVisibility(View.INVISIBLE);
			changeTag(0);
			break;
		case R.id.tag1:
			changeTag(1);
			break;
		case R.id.tag2:
			changeTag(2);
			break;
		case R.id.tag3:
			changeTag(3);
			break;
		case R.id.tag4:
			changeTag(4);
			break;
		}
	}

	/**
	 * @param data
	 */
	private void reLogDialog(String data) {
		// Not cancelable: the only way out is to confirm, which opens LoginActivity and finishes
		// this activity. Nothing is shown while the activity is finishing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(data);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent loginIntent = new Intent(
								MainFragmentActivity.this, LoginActivity.class);
						startActivity(loginIntent);
						finish();
					}
				});
		builder.setCancelable(false);
		if (!this.isFinishing()) {
			builder.create().show();
		}
	}

	/**
	 * Can only show the badge; hiding it is left to the receiver and handler messages 7 and 8.
	 */
	private void updateMessageNum() {
		if (dao != null) {
			int unReadNum = dao.getUnReadNum();
			if (unReadNum > 0) {
				tvNewsNum.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Triggered by handler message 88; checkUpdate runs on a new thread and reports through
	 * handler message 1100.
	 */
	private void getNetVersion() {
		if (cv == null) {
			cv = new CheckVersion(this, handler);
		}
		try {
			new Thread(new Runnable() {

				public void run() {
					cv.checkUpdate(GlobalUrl.DOWNURL, true);
				}
			}).start();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Holds the activity weakly, so queued messages do not keep it alive; a message that arrives
	 * after the activity has been collected is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<MainFragmentActivity> mActivity;

		MyHandler(MainFragmentActivity activity) {
			mActivity = new WeakReference<MainFragmentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainFragmentActivity service = mActivity.get();
			if (service != null) {

				super.handleMessage(msg);
				// Any exception thrown inside a case, for example from dao being null in cases 7
				// and 8 or from bad JSON in case 0, ends handling of that message without changing
				// anything else.
				try {

					switch (msg.what) {

					case 0:
						String dynamic = (String) msg.obj;

						String netNewDyTime = "";
						// A blank body or "[]" leaves netNewDyTime empty, and setDynamicUi then
						// reports no new dynamic.
						if (StringUtils.isNotBlank(dynamic)
								&& !"[]".equals(dynamic)) {

							netNewDyTime = service.getNetNewDyTime(dynamic);
						}
						service.setDynamicUi(netNewDyTime, service.localDyTime);
						break;
					case 1:
						// Reads these values but changes nothing.
						int I_BADSERVER = msg.arg1;
						String SPATH = service.tvNewsNum.getText().toString();
						break;
					case 2:
						service.updateSet();
						break;
					case 7:
						// Cases 7 and 8 both set the badge from the DAO count: shown above zero,
						// hidden at zero.
						int number = service.dao.getUnReadNum();
						if (number > 0) {
							service.tvNewsNum.setVisibility(View.VISIBLE);
						} else {
							service.tvNewsNum.setVisibility(View.INVISIBLE);
						}
						break;
					case 10:

						service.reLogDialog("您的账号已在其他设备登录");

						break;
					case 11:
						service.updateSet();
						if (FragmentMy.handler != null) {
							FragmentMy.handler.sendEmptyMessage(11);
						}
						break;
					case 8:
						int unReadNum = service.dao.getUnReadNum();
						if (unReadNum > 0) {
							service.tvNewsNum.setVisibility(View.VISIBLE);
						} else {
							service.tvNewsNum.setVisibility(View.INVISIBLE);
						}

						break;
					case 88:
						service.getNetVersion();
						break;
					case 1100:
						// An important release shows the update dialog. Any other release sets
						// isNew to false and sends 11 through the outer static handler, which
						// calls updateSet and passes 11 on to FragmentMy.
						SoftWareInfo info = (SoftWareInfo) msg.obj;
						if (info.isImportant) {
							ShowDialog dialog = new ShowDialog(service, this);
							dialog.showUpDialog("发现新版本！", info,
									info.enforeUpdate, info.isImportant, true);
						} else {
							Log.d("TAG", "不重要红点标记");
							GloableParameters.isNew = false;
							if (handler != null) {
								handler.sendEmptyMessage(11);
							}
						}
						break;
					case 100:
						service.updateMessageNum();
						break;
					case 20:
						String s = (String) msg.obj;
						// parseSign fills signDates, and today is formatted as yyyy-MM-dd to match
						// it; if today is missing, CalendarActivity opens with the list.
						service.sign.parseSign(s, service.signDates);
						String d = DateUtil.format(new Date(), "yyyy-MM-dd");
						if (!service.signDates.contains(d)) {
							service.needSign = true;
							Intent intent = new Intent(service,
									CalendarActivity.class);
							Bundle ext = new Bundle();
							ext.putStringArrayList("dates", service.signDates);
							intent.putExtras(ext);
							service.startActivity(intent);
						}
						break;
					case 22:
						String value = (String) msg.obj;
						// Cases 22 and 23 turn the raw text into a stream for GloableParameters;
						// getBytes() uses the platform default charset.
						GloableParameters
								.initDetailSetting(new ByteArrayInputStream(
										value.getBytes()));
						break;
					case 23:
						String menuConfig = (String) msg.obj;
						GloableParameters
								.initMenuConfigSetting(new ByteArrayInputStream(
										menuConfig.getBytes()));
						break;
					case 5000:
						// Reported after the nginx files are in place: closes the progress dialog
						// and confirms.
						service._change();
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Only the first element's publishDate is used. Input that is not a non-empty array, or lacks
	 * that key, throws JSONException, and the handler's catch absorbs it.
	 */
	private String getNetNewDyTime(String dynamic) throws JSONException {

		JSONArray array = new JSONArray(dynamic);
		JSONObject obj = array.getJSONObject(0);
		return obj.getString("publishDate");

	}

	/**
	 * Any positive difference counts as new: netTime - localTime = 1 sets hasNewDy, while equal
	 * times (0) clear it. An empty local time with a non-empty network time also counts as new,
	 * and an empty network time never does. Both strings must match DateUtil.FORMAT_LONG to parse.
	 */
	public void setDynamicUi(String netNewDyTime, String localDyTime) {
		if (StringUtils.isBlank(localDyTime)
				&& StringUtils.isNotBlank(netNewDyTime)) {
			hasNewDy = true;
		} else if (StringUtils.isNotBlank(localDyTime)
				&& StringUtils.isNotBlank(netNewDyTime)) {
			Date localDate = DateUtil.parse(localDyTime, DateUtil.FORMAT_LONG);
			Date netDate = DateUtil.parse(netNewDyTime, DateUtil.FORMAT_LONG);
			long localTime = localDate.getTime();
			long netTime = netDate.getTime();
			if (netTime - localTime > 0) {
				hasNewDy = true;
			} else {
				hasNewDy = false;
			}

		} else {
			hasNewDy = false;
		}
		// isDtNeedGone wins over hasNewDy, so the dot stays hidden after launching straight into
		// dynamics.
		if (isDtNeedGone) {
			tvNewDynamic.setVisibility(View.INVISIBLE);
		} else if (hasNewDy) {
			tvNewDynamic.setVisibility(View.VISIBLE);
			tvNewDynamic.setBackgroundResource(R.drawable.noticenew_12_12);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvNewDynamic
					.getLayoutParams();
			params.width = DensityUtil.dip2px(this, 8);
			params.height = DensityUtil.dip2px(this, 8);
			tvNewDynamic.setLayoutParams(params);
		} else {
			tvNewDynamic.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 广播接收器
	 */
	private class MyReceiver extends BroadcastReceiver {
		/**
		 * Only drives the badge when dao is null; otherwise the DAO count overwrites it.
		 */
		private int unReadNum;

		@Override
		public void onReceive(Context context, Intent intent) {
			// With "add" true, the count goes up by one, SysMsgFragment gets 7 and a toast is
			// shown. Otherwise the count is taken from the "unReadNum" extra. With no extras at
			// all, it goes down by one but not below 0.
			if (intent.getExtras() != null) {
				boolean isAdd = intent.getExtras().getBoolean("add");
				if (isAdd) {
					unReadNum += 1;
					if (SysMsgFragment.handler != null) {
						SysMsgFragment.handler.sendEmptyMessage(7);
					}
					Toast.makeText(getApplicationContext(), "收到一条新消息",
							Toast.LENGTH_SHORT).show();
				} else {
					unReadNum = intent.getExtras().getInt("unReadNum");
				}
			} else {
				if (unReadNum != 0) {
					unReadNum -= 1;
				}
			}
			// The DAO count is what decides when a DAO exists; at zero, MessageListFragment also
			// gets 8.
			if (dao != null) {
				unReadNum = dao.getUnReadNum();
				if (unReadNum == 0) {
					tvNewsNum.setVisibility(View.INVISIBLE);
					if (MessageListFragment.handler != null) {
						MessageListFragment.handler.sendEmptyMessage(8);
					}
				} else {
					tvNewsNum.setVisibility(View.VISIBLE);
				}
			} else {
				if (unReadNum == 0) {
					tvNewsNum.setVisibility(View.INVISIBLE);
				} else {
					tvNewsNum.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
		// Both timers are cancelled, so neither the token check nor the refresh outlives the
		// activity.
		timer.cancel();
		timer2.cancel();
		// Set to null after unregistering, so a second onDestroy call does not unregister twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * 先处理需要返回到标题界面的操作
	 * 
	 * @return
	 */
	private boolean dealChild() {
		// 消息公告，系统设置，教务服务，特殊处理
		boolean handled = false;
		// After a notification entry, back returns to the message list and counts as handled.
		// Otherwise tabs 1, 3 and 4 ask their fragment's dealBack, while tabs 0 and 2 always
		// report false.
		if (fromNoti) {
			MyLog.i(TAG, "deal_FromNoti:" + fromNoti);
			if (frag[3] == null) {
				frag[3] = MessageListFragment.newInstance(title2[3], type);
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, frag[3]).commitAllowingStateLoss();
			fromNoti = false;
			// 控制按钮样式
			btn[current].findViewById(R.id.img).setBackgroundResource(
					id[current][0]);
			((TextView) btn[current].findViewById(R.id.text))
					.setTextColor(0xff848484);

			btn[3].findViewById(R.id.img).setBackgroundResource(id[3][1]);
			((TextView) btn[3].findViewById(R.id.text))
					.setTextColor(Color.RED);
			current = 3;
			handled = true;
		} else {
			if (current == 1 && frag[1] instanceof LearnFragment) {
				handled = ((LearnFragment) frag[1]).dealBack();
			} else if (current == 3 && frag[3] instanceof MessageListFragment) {
				handled = ((MessageListFragment) frag[3]).dealBack();
			} else if (current == 4 && frag[4] instanceof FragmentMy) {
				handled = ((FragmentMy) frag[4]).dealBack();
			}
		}
		return handled;
	}

	/**
	 * Server state is saved and the server stopped before the process is killed, since nothing
	 * runs after killProcess.
	 */
	private void myFinish() {

		WebServerManager.saveall();
		WebServerManager.stopServer();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private long cTime = 0;
	private long waitTime = 2000;
	private long touchTime = 0;

	@Override
	public void onBackPressed() {
		// Example: a press at t shows the toast, and another at t+1500 exits; if the second comes
		// at t+2500 instead, the toast shows again and the window starts over. touchTime starts at
		// 0, so the first press always shows the toast.
		if (!dealChild()) {
			SharedPreferences p = getSharedPreferences(
					"Settings", MODE_PRIVATE);

			boolean isFinish = p.getBoolean("isFinish", false);
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, "再按一次退出...", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				GloableParameters.setAllNull();
				ActivityManager.getInstance().killAll();
				myFinish();

			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Result 103 must come with a non-null intent. isChange false offers the fallback path;
		// true tells SettingFragment, through message 1, to refresh.
		if (resultCode == 103) {
			boolean isChange = intent.getBooleanExtra("isChange", false);
			if (!isChange) {
				// 修改失败
				// 弹出dialog
				cannotWriterDialog();
			} else {
				Handler settingHandler = SettingFragment.handler;
				if (settingHandler != null) {
					settingHandler.sendEmptyMessage(1);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void cannotWriterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);

		String tempPath = null;
		// tempPath stays null when neither SDK helper matches, and the message then shows "null".
		if (BuildUtils.downSDK4_4()) {
			tempPath = BuildUtils.getExternalDIR();
		} else if(BuildUtils.upSDK4_4()){
			tempPath = BuildUtils.get4_4ExternalDIR(this);
		}
		builder.setMessage("系统没有读写权限是否将路径设置为:"+tempPath+"/.JalnorioCommon");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 清除之前那份缓存 
				delHistoryFile();
				// 设置数据
				cp_pb = new ProgressDialog(MainFragmentActivity.this);
				cp_pb.setTitle("提示");
				cp_pb.setMessage("加载配置文件,请稍等....");
				cp_pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				cp_pb.setCancelable(false);
				cp_pb.show();
				// Below API 19 the external storage root is used; it is saved and the nginx files
				// copied only when it differs from the stored cache path, otherwise _change ends
				// the dialog.
				if (Build.VERSION.SDK_INT < 19) {
					String	absolutePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String temp = PreferenceUtils.getPreference(
							PreferenceUtils.settings, PreferenceUtils.cache,
							MainFragmentActivity.this);
					if (!temp.equals(absolutePath)) {
						PreferenceUtils.putPreference(
								PreferenceUtils.settings, PreferenceUtils.cache,
								absolutePath, MainFragmentActivity.this);
						cpNginxFile(absolutePath);
					}else{
						_change();
					}

				}else if (Build.VERSION.SDK_INT >= 19) {
					// Only non-removable primary storage is scanned; otherwise the progress dialog
					// is simply closed.
					if (!Environment.isExternalStorageRemovable()) {
						LinkedList<String> paths = new LinkedList<String>();
						File[] filesDirs = getExternalFilesDirs(null);
						for (int i = 0; i < filesDirs.length; i++) {
							if(filesDirs[i] !=null &&!"".equals(filesDirs[i])){
								String absolutePath = filesDirs[i].getAbsolutePath();
								// Trims each app files dir back to its volume root, for example
								// "/storage/sdcard1/Android/data/x/files" to "/storage/sdcard1". A
								// writable root goes to the front of the list; otherwise the
								// app-specific dir goes to index 1 when the list allows. Only paths.get(1) is used
								// below.
								String str = absolutePath.substring(0, absolutePath.lastIndexOf("/Android"));
								// Each path needs "/Android" in it, since lastIndexOf returning -1
								// makes substring throw.
								boolean testAPI = testAPI(str);
								if(testAPI){
									paths.add(0, str);
								}else{
									// Example: primary root writable gives [root0]; a second
									// volume's root not writable inserts its app dir at
									// min(1,1)=1, giving [root0, appDir1]. On an empty list,
									// min(1,0)=0 puts it first.
									paths.add(Math.min(1, paths.size()), absolutePath);
								}
							}
						}
						
						// At least two candidates are needed and the second one is used; with
						// fewer, only the progress dialog is closed.
						if(paths!=null&&paths.size()>1){
							String absolutePath = paths.get(1);
							if(absolutePath!=null&&!"".equals(absolutePath)){
								String temp = PreferenceUtils.getPreference(
										PreferenceUtils.settings, PreferenceUtils.cache,
										MainFragmentActivity.this);
								if (!temp.equals(absolutePath)) {
									PreferenceUtils.putPreference(
											PreferenceUtils.settings, PreferenceUtils.cache,
											absolutePath, MainFragmentActivity.this);
									cpNginxFile(absolutePath);
								}else{
									_change();
								}
							}
						}else{
							cp_pb.dismiss();
						}
					}else{
						cp_pb.dismiss();
					}

				}
				// SettingFragment is told to refresh right away, whatever the path outcome and
				// before the copy thread finishes.
				Handler settingHandler = SettingFragment.handler;
				if (settingHandler != null) {
					settingHandler.sendEmptyMessage(1);
				}
				
				dialog.dismiss();

			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * 测试读写权限
	 * @param secPath 
	 * @return
	 */
	private boolean testAPI(final String secPath) {
		// Writes four bytes to test.a under secPath and then deletes it; returns true only when
		// the open and the write both succeed.
		File testFile = new File(secPath+"/test.a");
		boolean isTestError = true;
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(testFile);
			fout.write("test".getBytes());
			fout.close();
			fout = null;
			testFile.delete();
		} catch (Exception e) {
			isTestError = false;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
				}
			}
		}
		return isTestError;
	}

	/**
	 * 清空缓存，保存配置文件 
	 */
	private void delHistoryFile() {
		// Deletes .JalnorioCommon under the stored cache path on a background thread.
		new Thread(new Runnable() {
			public void run() {
					// Runs on its own thread and reads the cache path stored at that moment, then
					// deletes .JalnorioCommon beneath it; the callback logs each deletion count.
					String absolutePath = PreferenceUtils.getPreference(
							PreferenceUtils.settings, PreferenceUtils.cache,
							MainFragmentActivity.this);
					FileUtils1 utils = new FileUtils1();
					utils.delFile(new File(absolutePath+File.separator+".JalnorioCommon"), new FileUtils1.DelFileListener() {

						public void nolFileCallBack() {
							
						}

						public void delFileCallBack(int i) {
							Log.e( "MainFragmentActivity", "MainFragmentActivity  del file :"+i);
						}
						
					});
					
			};
		}).start();
	}
	/**
	 * 拷贝移动后的资源文件
	 * @param absolutePath
	 */
	private void cpNginxFile(final String absolutePath) {
		new Thread(new Runnable() {
			public void run() {
				// SPATH is set globally before the check, so NginxUtil works against the new
				// location; the handler is passed so it can report back.
				GlobalUrl.SPATH  = absolutePath+"/.JalnorioCommon";
				NginxUtil utils = new NginxUtil(MainFragmentActivity.this,handler);
				utils.checkNginx2(true);
			};
		}).start();
	}

	/**
	 * 刷新handler通知
	 */
	private void _change() {
		// Reached from the unchanged-path branches and from handler message 5000; cp_pb must
		// already exist.
		cp_pb.dismiss();
		showToast("设置成功!");
	}

	/**
	 * 显示Toast
	 * @param text
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

}
