/*
 * Shows a month calendar of the user's sign-in days, lets the user sign in for today, and shows
 * the award score. Network calls run on plain worker threads, either through SignUtil (which is
 * given the same handler) or through getSign and setSign. Results come back as Message codes to
 * MyHandler on the main thread, which parses the JSON and updates views, preferences and
 * GloableParameters. A confirmed sign-in saves the award score, plays an animation in today's cell
 * and closes the activity two seconds later.
 */
package com.jalnorio.jpushdemo.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.FragmentMy;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NumUtil;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.SignUtil;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnClickListener {

	private static final String TAG = "CalendarActivity";

	private GestureDetector gestureDetector = null;
	private CalendarAdapter calV = null; // 日历gridview的适配器

	private GridView gridView = null;
	private TextView topText = null;

	// 当前的年月日
	private int year_c = 0;
	private int month_c = 0;
	private int day_c = 0;
	private String currentDate = "";

	// gridview中跳转的年月
	private static int jumpMonth = 0;
	private static int jumpYear = 0;

	private Bundle bd = null;

	/**
	 * Set only when the server confirms sign-in (code 1); once true, further taps on the sign-in
	 * button start no request.
	 */
	private boolean isSign = false;
	/**
	 * Guards against a second request while one is pending; it is set on the worker thread and
	 * cleared by handler codes 1 and 7.
	 */
	private boolean signing = false;// 正在签到中
	private ArrayList<String> signDates = new ArrayList<String>();

	private LinearLayout llQd;

	private SharedPreferences sp;
	private TextView tvJf;
	private SignUtil sign;
	private TextView tv1;
	private TextView tv2;
	private String lidianTime;
	private String ruzhuTime;
	private Handler handler;

	/**
	 * Award amount shown on the button; code 22 adds it to scoreHaven, so a total of 30 becomes
	 * 40.
	 */
	private int score = 10;
	private int scoreHaven = 0;
	private TextView tvNum;
	private ProgressBar bar;

	/**
	 * The pattern "yyyy-M-d" gives month and day without leading zeros, so splitting on "-" yields
	 * three plain integers for the adapter.
	 */
	public CalendarActivity() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		currentDate = sdf.format(date); // 当期日期
		year_c = Integer.parseInt(currentDate.split("-")[0]);
		month_c = Integer.parseInt(currentDate.split("-")[1]);
		day_c = Integer.parseInt(currentDate.split("-")[2]);

	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the exit animation R.anim.ac_out replaces the default
		// transition, including for the delayed finish after sign-in.
		overridePendingTransition(0, R.anim.ac_out);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		// Created before SignUtil because SignUtil posts its results to this handler.
		handler = new MyHandler(this);
		sign = new SignUtil(this, handler);

		Intent in = getIntent();
		if (in != null) {
			Bundle extras = in.getExtras();
			if (extras != null) {
				// The caller's list replaces the empty default; code 0 later appends to this same
				// list.
				signDates = extras.getStringArrayList("dates");
			}
		}

		// The preferences file is named by the login id, so each user keeps a separate "lastSign"
		// value.
		sp = getSharedPreferences(GloableParameters.login.id,
				Context.MODE_PRIVATE);

		gestureDetector = new GestureDetector(this);

		// 初始化日历的事件
		calV = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear,
				year_c, month_c, day_c);
		// Must run before setAdapter, because addGridView is what assigns gridView.
		addGridView();
		gridView.setAdapter(calV);

		topText = (TextView) findViewById(R.id.tv_month);
		// Runs after calV is built, because the title is read from calV.getShowMonth().
		addTextToTopTextView(topText);

		llQd = (LinearLayout) findViewById(R.id.ll_qd);
		llQd.setOnClickListener(this);
		findViewById(R.id.iv3).setOnClickListener(this);
		tvJf = (TextView) findViewById(R.id.tv_jf);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tvNum = (TextView) findViewById(R.id.tv_num);
		tvNum.setText(score + "");
		calV.setSignStatus(signDates);
		bar = (ProgressBar) findViewById(R.id.bar);
		// A non-negative jifen is treated as an already known score, so the bar stays hidden;
		// otherwise it shows until code 7, 22 or 23 hides it.
		if (GloableParameters.jifen >= 0) {
			bar.setVisibility(View.GONE);
		} else {
			bar.setVisibility(View.VISIBLE);
		}
		// Runs the score request on a worker thread; the answer arrives as code 23.
		getScore();
	}

	private void getScore() {
		new Thread() {
			public void run() {
				if (sign != null) {
					sign.getAwardScore();
				}
			};
		}.start();
	}

	private void setScore() {
		new Thread() {

			public void run() {
				if (sign != null) {
					sign.saveAwardScore(score);
				}
			}

		}.start();
	}

	private void getSignStatus(final String date) {

		new Thread() {
			public void run() {
				getSign(date);
			}
		}.start();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a closed activity alive; once it is
	 * collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CalendarActivity> mActivity;

		MyHandler(CalendarActivity activity) {
			mActivity = new WeakReference<CalendarActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			CalendarActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				String sss = null;
				JSONObject obj = null;
				try {
					switch (msg.what) {
					case 0:
						String s = (String) msg.obj;
						obj = new JSONObject(s);
						JSONArray arr = obj.getJSONArray("signStatuses");
						// Only entries with status "1" are added, and add does not check for
						// duplicates, so a date the caller already passed is listed twice.
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							String status = o.getString("status");
							if ("1".equals(status)) {
								service.signDates.add(o.getString("date"));
							}
						}

						service.calV.setSignStatus(service.signDates);// 更新背景
						break;

					case 1:
						service.signing = false;
						String ss = (String) msg.obj;
						obj = new JSONObject(ss);
						JSONObject o = obj.getJSONObject("signStatus");
						String sta = o.getString("status");
						// Status "1" means the server accepted today's sign-in; anything else only
						// shows a failure toast and leaves isSign false.
						if ("1".equals(sta)) {
							service.isSign = true;// 是否签到过
							service.llQd
									.setBackgroundResource(R.drawable.button2_15_15);
							service.tv1.setText("已签到,明天继续哦");
							service.tv2.setVisibility(View.GONE);
							service.tvNum.setVisibility(View.GONE);
							SharedPreferences.Editor edit = service.sp.edit();
							// Stores the time of the last successful sign-in for this user's
							// preferences file.
							edit.putLong("lastSign", System.currentTimeMillis());
							edit.commit();
							Toast.makeText(service, "签到成功", Toast.LENGTH_SHORT)
									.show();
							// Message 88 is sent to FragmentMy's static handler only when that
							// handler exists.
							if (FragmentMy.handler != null)
								FragmentMy.handler
										.sendEmptyMessage(88);
							service.setScore();
							// Uses calV.getCurrent() as a child index of the grid, which holds
							// only while that cell is among the grid's current children.
							ImageView ivNum = (ImageView) service.gridView.getChildAt(service.calV.getCurrent()).findViewById(R.id.iv_num);
							ivNum.setBackgroundResource(R.drawable.animation_qd);
							AnimationDrawable d = (AnimationDrawable) ivNum.getBackground();
							d.start();
							// Closes only after the two-second delay, so the sign-in animation is
							// visible first.
							service.delayMillisfinish();
						} else {
							Toast.makeText(service, "签到失败,请您重试",
									Toast.LENGTH_SHORT).show();
						}
						break;
					// Shows the text SignUtil posted, then requests saving the score again.
					case 17:
						sss = (String) msg.obj;
						Toast.makeText(service, sss, Toast.LENGTH_SHORT).show();
						service.setScore();
						break;
					case 7:
						service.signing = false;
						sss = (String) msg.obj;
						Toast.makeText(service, sss, Toast.LENGTH_SHORT).show();
						service.bar.setVisibility(View.GONE);
						break;
					case 22:
						service.bar.setVisibility(View.GONE);
						String str = (String) msg.obj;
						obj = new JSONObject(str);
						boolean suc = obj.getBoolean("success");
						// Adds the award to the local total instead of reloading it, and marks the
						// global state as signed in.
						if (suc) {
							service.scoreHaven += service.score;
							service.tvJf.setText(service.scoreHaven + "分");
							GloableParameters.jifen = service.scoreHaven;
							GloableParameters.isQd = true;
						}
						break;
					case 23:
						service.bar.setVisibility(View.GONE);
						String score = (String) msg.obj;
						JSONObject jo = new JSONObject(score);
						boolean b = jo.getBoolean("success");
						if (b) {
							String string = jo.getString("score");
							// Takes the server's score string as the new total; a non-numeric
							// value throws and is only logged below.
							service.scoreHaven = Integer.parseInt(string);
							service.tvJf.setText(service.scoreHaven + "分");
							GloableParameters.jifen = service.scoreHaven;
						}
						break;
					}
				} catch (Exception e1) {
					MyLog.e(TAG, e1.toString());
				}
			}
		}
	}

	/**
	 * Posts the raw response as code 0; on failure it sends code 4, which MyHandler has no case
	 * for, so nothing changes on screen.
	 */
	private void getSign(final String date) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		params.add(new BasicNameValuePair("signDate", date));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String sss = SendData.sendData(GlobalUrl.GET_SIGN_URL, params,
					this, true);
			MyLog.i(TAG, sss);
			Message m = Message.obtain();
			m.obj = sss;
			m.what = 0;
			handler.sendMessage(m);
		} catch (Exception e) {
			handler.sendEmptyMessage(4);
			e.printStackTrace();
		}
	}

	/**
	 * Blocking call, started from the onClick worker thread; success posts code 1, failure posts
	 * code 7 with a failure text.
	 */
	public void setSign() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", GloableParameters.login.id));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			String sss = SendData.sendData(GlobalUrl.SET_SIGN_URL, params,
					this, true);
			MyLog.i(TAG, sss);
			Message m = Message.obtain();
			m.obj = sss;
			m.what = 1;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(7, "签到失败").sendToTarget();
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the activity go to the detector, but every callback here returns false, so no
		// gesture is acted on.
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 在顶部显示当前月份
	 */
	public void addTextToTopTextView(TextView view) {
		// The shown month is passed through NumUtil.num2Hanzi, and "月" is appended after it.
		StringBuffer textDate = new StringBuffer();

		textDate.append(
				NumUtil.num2Hanzi(Integer.parseInt(calV.getShowMonth())))
				.append("月");
		view.setText(textDate);
	}

	private void addGridView() {
		gridView = (GridView) findViewById(R.id.gridview);
		// Forwards grid touches to the same gesture detector as the activity.
		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_qd:
			if (signing) {
				Toast.makeText(this, "正在签到中，请稍候...", Toast.LENGTH_SHORT).show();
				return;
			}
			// A tap after a confirmed sign-in does nothing; the close button (iv3) only finishes
			// the activity.
			if (!isSign) {
				new Thread() {
					public void run() {
						signing = true;
						setSign();
					};
				}.start();
			}
			break;
		case R.id.iv3:
			finish();
			break;
		}
	}

	/**
	 * 判断是否连续如何多少天
	 * 
	 * @param con
	 *            _天数
	 * @return 连续如何多少天
	 */
	private int getContinueDays(int con) {
		int index = 0;
		for (int i = 1; i <= con; i++) {
			int current = 1;
			if (signDates.contains(getlastDay(1))) {
				index++;
				if (signDates.contains(getlastDay(i))) {
					if (i - current == 1) {
						index++;
					} else {
						return index;
					}
				} else {
					return index;
				}
			} else {
				index = 0;
			}
		}
		return index;
	}

	/**
	 * Uses zero-padded "yyyy-MM-dd", unlike the "yyyy-M-d" format in the constructor; last = 1
	 * gives yesterday.
	 */
	private String getlastDay(int last) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.add(java.util.Calendar.DAY_OF_MONTH, -last);// 日期加减
		Date date = calendar.getTime();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}

	public void delayMillisfinish() {
		// Posted on the grid view so finish() runs on the main thread after 2000 ms.
		gridView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
