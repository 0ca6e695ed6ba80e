/*
 * Lists the chapters of one parent course with each chapter's download progress, read from the
 * shared controller, and lets the user start, pause or select chapters for deletion. A one-second
 * timer posts message 2 to a weakly held handler, which refreshes the storage figures and redraws
 * the list. Each redraw makes the adapter re-read every chapter's torrent state, and it may start
 * or stop downloads itself. Pause-all runs pauseAll on a second timer each second and posts
 * message 88 until isAllPause holds. Edit mode keeps deleteCourses and each course's isCheck flag
 * in step across the click listener, onClick, updateUi and the adapter.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DeleteCourse;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CourseChapterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "CourseChapterActivity";

	/**
	 * True while rows show checkboxes for deletion. Taps then toggle selection instead of starting
	 * or pausing.
	 */
	private boolean isEdit = false;
	/**
	 * Whether the start-all/pause-all/delete menu is open. tv_high toggles it.
	 */
	private boolean isHigh = false;

	private TextView tv_all, tv_high, tv_delete_select, tv_allPause;
	private LinearLayout ll_download_menu, ll_bottom;
	private RelativeLayout rl_bottom;

	/**
	 * Selected chapters. Every entry has isCheck set, and each exit from edit mode clears both.
	 */
	private ArrayList<Course> deleteCourses = new ArrayList<Course>();

	/**
	 * Rows from the launching intent, each a map whose "course" key holds a Course. The adapter
	 * holds this same list.
	 */
	private ArrayList<LinkedHashMap<String, Object>> child;
	private Handler handler;
	private ProgressBar bar, bar2;
	private ChapterManageAdapter adapter;

	private int i = 0;
	private ListView lv_download;

	/**
	 * Read once in onCreate. When false, starting is refused while SendData reports network type
	 * 2.
	 */
	private boolean allow3G = false;

	private Course fatherCourse;
	/**
	 * Storage root for the space figures. An empty string means external storage.
	 */
	private String path;
	private TextView use, left;

	private boolean isShow = true;

	private Timer timer = new Timer();
	/**
	 * Drives repeated pause-all. Message 88 cancels it and sets it to null once everything is
	 * paused, so onClick must be ready to create a new one.
	 */
	private Timer ptimer = new Timer();

	/**
	 * Runs on the timer thread, so it only posts message 2 and leaves the view work to the handler
	 * on the main thread.
	 */
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (isShow) {
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * The current pause-all task. It is cancelled before a replacement is scheduled, so at most
	 * one of these tasks runs.
	 */
	private TimerTask ptask;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CourseChapterActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CourseChapterActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both timers so no more messages reach the handler after the activity is gone.
		timer.cancel();
		if (ptimer != null) {
			ptimer.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager_chapter);

		SharedPreferences mySP = getSharedPreferences("allowPush", 0);
		allow3G = mySP.getBoolean("allow3G", false);

		// Creates the global controller if it is missing. Everything below, including the adapter,
		// calls it without a null check.
		if (GloableParameters.myController == null) {
			GloableParameters.myController = new Controller(CourseChapterActivity.this);
		}

		// Returns "" when the key is absent, and the storage methods then fall back to external
		// storage.
		path = this.getPreference("path");

		handler = new MyHandler(this);

		// First tick after 300 ms, then one every 1000 ms until onDestroy.
		timer.schedule(task, 300, 1000);

		// getBundleExtra returns null if the extra is missing. The bundle must therefore carry
		// "child" and "father", or the next lines throw.
		Bundle b = getIntent().getBundleExtra("bundle");
		child = (ArrayList<LinkedHashMap<String, Object>>) b
				.getSerializable("child");
		fatherCourse = (Course) b.getSerializable("father");

		MyLog.e(TAG, "Child数目：" + child.size());

		initView();

		adapter = new ChapterManageAdapter(this, child, fatherCourse);
		lv_download.setAdapter(adapter);
		lv_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes child directly because the adapter's rows are that same
				// list in the same order.
				final Course course = (Course) child.get(position).get("course");

				TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);

				// In edit mode a tap only moves the course in or out of deleteCourses. The
				// contains checks keep the list free of duplicates.
				if (isEdit) {

					if (course.isCheck) {
						course.isCheck = false;
						if (deleteCourses.contains(course)) {
							deleteCourses.remove(course);
						}

					} else {
						course.isCheck = true;
						if (!deleteCourses.contains(course)) {
							deleteCourses.add(course);
						}

					}

					if (deleteCourses.size() > 0) {
						tv_delete_select.setText("删除选中("
								+ deleteCourses.size() + ")");
					} else {
						tv_delete_select.setText("取消编辑");
					}

				} else {
					// Tapping a row to start it clears any earlier delete mark, which stops the
					// adapter from pausing it again on redraw.
					course.isDel = false;
					// With no state yet, the chapter is started with the third argument true. Rows
					// with state are started with false.
					if (torStat == null) {

						if (!allow3G && (2 == SendData.getNNetType(CourseChapterActivity.this))) {
							Toast.makeText(CourseChapterActivity.this,
									"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
									.show();
							return;
						}

						GloableParameters.myController.startDownloading(course,
								fatherCourse.filename, true);

					} else {
						int status = torStat.activity;
						// Activity 4 or 3 pauses the chapter. Any other unfinished state resumes
						// it, and a finished chapter (percentDone 1 or more) is left alone.
						if (status == 4 || status == 3) {
							GloableParameters.myController.pauseDownloading(course);
						} else {

							if (torStat.percentDone < 1) {
								
								if (!allow3G && (2 == SendData.getNNetType(CourseChapterActivity.this))) {
									Toast.makeText(CourseChapterActivity.this,
											"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
											.show();
									return;
								}

								GloableParameters.myController.startDownloading(course,
										fatherCourse.filename, false);


								// After resuming, requests the chapter's index.htm from the local
								// web server on the port WebServerManager reports. It runs on its
								// own thread because network I/O is not allowed on the main
								// thread.
								Thread thread = new Thread() {
									public void run() {
										String url = "http://127.0.0.1:"
												+ WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/"
												+ course.filename + "/index.htm";

										NetUtil.getHtml_data(url);
									}
								};
								thread.start();

							}

						}
					}
				}
				// Redraws at once rather than waiting up to a second for the next timer tick.
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void initView() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_high.setOnClickListener(this);
		ll_download_menu = (LinearLayout) findViewById(R.id.ll_download_menu);
		TextView tv_allStart = (TextView) findViewById(R.id.tv_allstart);
		tv_allStart.setOnClickListener(this);
		tv_allPause = (TextView) findViewById(R.id.tv_allpause);
		tv_allPause.setOnClickListener(this);
		TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(this);

		lv_download = (ListView) findViewById(R.id.lv_download);

		tv_delete_select = (TextView) findViewById(R.id.tv_delete_select);
		tv_delete_select.setOnClickListener(this);

		bar = (ProgressBar) findViewById(R.id.pb_space);

		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_all.setOnClickListener(this);

		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);

		use = (TextView) findViewById(R.id.use);
		left = (TextView) findViewById(R.id.left);

		bar2 = (ProgressBar) findViewById(R.id.bar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back in edit mode leaves edit mode and clears the selection instead of closing the
			// screen.
			if (isEdit) {
				isEdit = false;
				for (Course course : deleteCourses) {
					course.isCheck = false;
				}
				deleteCourses.clear();
				updateUi(isEdit);

			} else {
				finish();
				super.onBackPressed();
			}

			break;

		case R.id.tv_all:
			// Toggles the selection by count. With 3 rows and 1 selected, the other 2 are added.
			// With 3 of 3 selected, all are cleared.
			if (deleteCourses.size() == child.size()) {
				for (Course course : deleteCourses) {
					course.isCheck = false;
				}
				deleteCourses.clear();
			} else {
				for (HashMap<String, Object> map : child) {
					Course course = (Course) map.get("course");
					if (!deleteCourses.contains(course)) {
						deleteCourses.add(course);
					}
					course.isCheck = true;
				}
			}

			updateUi(isEdit);
			break;
		case R.id.tv_high:
			if (isHigh) {
				isHigh = false;
				ll_download_menu.setVisibility(View.GONE);
			} else {

				isHigh = true;
				ll_download_menu.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.tv_delete_select:
			if (deleteCourses.size() > 0) {

				// Shows the busy bar while DeleteCourse works on the same list, rows and adapter.
				// Message 100 hides it and leaves edit mode.
				bar2.setVisibility(View.VISIBLE);

				DeleteCourse dc = new DeleteCourse(CourseChapterActivity.this, handler,
						deleteCourses, child, adapter);
				dc.deleteOnlyCourses(0, "");

			} else {
				// With nothing selected the button acts as cancel. It shows a toast only when
				// there are no rows at all.
				if (child.size() > 0) {
					isEdit = false;
					for (Course course : deleteCourses) {
						course.isCheck = false;
					}
					deleteCourses.clear();
					updateUi(isEdit);
				} else {
					Toast.makeText(this, "无内容可以编辑", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.tv_allstart:
			startAll();

			ll_download_menu.setVisibility(View.GONE);
			break;
		case R.id.tv_allpause:

			// Each pause request shows the busy bar. Message 88 hides it once no chapter is active
			// or waiting.
			bar2.setVisibility(View.VISIBLE);

			// 暂停操作：由定时任务反复暂停，直到全部暂停
			try {

				// In both branches any earlier task is cancelled, and a fresh MyTimerTask is
				// scheduled after 1 s, repeating every 1 s. A new Timer is made only after message
				// 88 has set ptimer to null.
				if (ptimer == null) {
					ptimer = new Timer();

					if (ptask != null) {
						ptask.cancel();
						ptask = new MyTimerTask();
						ptimer.schedule(ptask, 1000, 1000);
					} else {
						ptask = new MyTimerTask();
						ptimer.schedule(ptask, 1000, 1000);
					}
				} else {

					if (ptask != null) {
						ptask.cancel();
						ptask = new MyTimerTask();
						ptimer.schedule(ptask, 1000, 1000);
					} else {
						ptask = new MyTimerTask();
						ptimer.schedule(ptask, 1000, 1000);
					}
				}
			} catch (Exception e) {
				// If scheduling throws, the busy bar is hidden so it does not stay up with no
				// timer to clear it.
				e.printStackTrace();

				bar2.setVisibility(View.GONE);
				MyLog.e(TAG, e.toString());
			}

			ll_download_menu.setVisibility(View.GONE);

			break;
		case R.id.tv_delete:
			isEdit = true;
			updateUi(isEdit);
			break;

		}
	}

	/**
	 * Runs on the timer thread. It pauses every unfinished chapter in activity 4 or 3, then posts
	 * 88 so the all-paused check and the view changes run on the main thread.
	 */
	private void pauseAll() {
		int len = child.size();

		for (int i = 0; i < len; i++) {

			Course course = (Course) child.get(i).get("course");

			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);

			/** 排除已经完成的 */
			if (torStat != null && torStat.percentDone < 1) {

				if (torStat.activity == 4 || torStat.activity == 3) {
					GloableParameters.myController.pauseDownloading(course);
				}

			}

		}

		// Posted on every pass, even when nothing needed pausing, so the handler can stop the
		// timer.
		handler.sendEmptyMessage(88);
	}

	/**
	 * True when no unfinished chapter is in activity 4 or 3. Chapters with no state, finished
	 * chapters and an empty list all count as paused.
	 */
	private boolean isAllPause() {
		boolean isFinished = true;
		int len = child.size();

		for (int i = 0; i < len; i++) {

			Course course = (Course) child.get(i).get("course");

			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);

			/** 排除已经完成的 */
			if (torStat != null && torStat.percentDone < 1) {

				if (torStat.activity == 4 || torStat.activity == 3) {
					isFinished = false;
					break;

				}

			}

		}

		return isFinished;
	}

	/**
	 * Refuses the whole batch on a disallowed network. Otherwise it starts every unfinished
	 * chapter that has state and is not in activity 4, so waiting chapters are started too.
	 */
	private void startAll() {

		if(!allow3G && (2==SendData.getNNetType(this))){
			Toast.makeText(this, "3G网络不允许下载，可在设置中开启",Toast.LENGTH_SHORT).show();

		}else{
			int len = child.size();

			for (int i = 0; i < len; i++) {
				Course course = (Course) child.get(i).get("course");
				TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
				// Clears the delete mark on every row, even rows it does not start.
				course.isDel = false;
				/** 排除已经完成的 */
				if (torStat != null && torStat.percentDone < 1) {
					if (torStat.activity != 4) {
						GloableParameters.myController.startDownloading(course, course.filename, false);
					}
				}
			}
		}

	}

	/**
	 * Edit mode grows the bottom bar to 44 dp, swapping the storage bar and figures for the
	 * select-all and delete controls. Normal mode shrinks it back to 22 dp. The flag is then
	 * passed on so rows show or hide their checkboxes.
	 */
	private void updateUi(boolean isEdit) {
		if (isEdit) {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.GONE);
			tv_all.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_bottom
					.getLayoutParams();
			layoutParams.height = DensityUtil.dip2px(this, 44);
			rl_bottom.setLayoutParams(layoutParams);

			bar.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);

			tv_delete_select.setVisibility(View.VISIBLE);
			if (deleteCourses.size() > 0) {
				tv_delete_select.setText("删除选中(" + deleteCourses.size() + ")");
			} else {
				tv_delete_select.setText("取消编辑");
			}

			// Labels tv_all by the same count test onClick uses to decide between select-all and
			// clear-all.
			if (deleteCourses.size() == child.size()) {
				tv_all.setText("全不选");
			} else {
				tv_all.setText("全选");
			}

			if (adapter != null) {
				adapter.update(isEdit);
			}

		} else {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.VISIBLE);
			tv_all.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_bottom
					.getLayoutParams();
			layoutParams.height = DensityUtil.dip2px(this, 22);
			rl_bottom.setLayoutParams(layoutParams);
			bar.setVisibility(View.VISIBLE);
			ll_bottom.setVisibility(View.VISIBLE);

			tv_delete_select.setVisibility(View.GONE);

			if (adapter != null) {
				adapter.update(isEdit);
			}
		}
	}

	/* 暂停选中的下载任务 */
	private void pauseSelect(ArrayList<Course> list) {
		for (Course course : list) {
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			if (torStat != null) {
				int status = torStat.activity;
				if (status == 4 || status == 3) {
					GloableParameters.myController.pauseDownloading(course);
				}
			}
		}
	}



	/* ListView数据适配类 */
	private class ChapterManageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Set to the activity's own list in the constructor, so rows DeleteCourse removes from
		 * child also disappear here.
		 */
		private ArrayList<LinkedHashMap<String, Object>> child = new ArrayList<LinkedHashMap<String, Object>>();
		private Course father;
		private boolean isEdit;

		/**
		 * Its own copy of the setting, read once when the adapter is built.
		 */
		private boolean allow3G;

		public ChapterManageAdapter(Context context,
				ArrayList<LinkedHashMap<String, Object>> child, Course father) {
			this.context = context;
			this.child = child;
			this.father = father;

			SharedPreferences mySP = context.getSharedPreferences("allowPush",
					0);
			// Like the activity's read, this defaults to false when the key is absent.
			allow3G = mySP.getBoolean("allow3G", false);
		}

		/**
		 * Needed because the adapter keeps its own edit flag. notifyDataSetChanged rebinds the
		 * visible rows to it.
		 */
		public void update(boolean isEdit) {
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return child.size();
		}

		@Override
		public Object getItem(int position) {
			return child.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private TorStat getTorrentState(String torname) {
			TorStat torStat = GloableParameters.myController.getTorrentState(torname);
			return torStat;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycles row views but looks up the child views again on every call.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_course_section, null);
			}
			TextView tv_course_name = (TextView) convertView
					.findViewById(R.id.tv_course_name);
			TextView state = (TextView) convertView
					.findViewById(R.id.tv_status);
			ImageView ib_play = (ImageView) convertView
					.findViewById(R.id.ib_play);
			TextView tv_play = (TextView) convertView.findViewById(R.id.tv_play);
			CheckBox cb_download = (CheckBox) convertView
					.findViewById(R.id.cb_download);
			TextView current = (TextView) convertView
					.findViewById(R.id.current);
			TextView total = (TextView) convertView.findViewById(R.id.total);

			LinkedHashMap<String, Object> map = child.get(position);

			final Course currentCourse = (Course) map.get("course");

			// Read fresh on every bind. The timer redraws each second, so the state shown is at
			// most about a second old.
			final TorStat torStat = getTorrentState(currentCourse.torname);

			if (isEdit) {
				cb_download.setVisibility(View.VISIBLE);
				ib_play.setVisibility(View.GONE);
				cb_download.setChecked(currentCourse.isCheck);
				tv_play.setVisibility(View.GONE);
				
			} else {
				cb_download.setVisibility(View.GONE);
				ib_play.setVisibility(View.VISIBLE);
				tv_play.setVisibility(View.VISIBLE);

			}
			// 获取当前下载状态
			if (torStat == null) {
				currentCourse.downStatus = 2;
				state.setText("正在解析");
				current.setText("0MB");
				total.setText("0MB");
				// 添加到controller中
				if (allow3G || 2 != SendData.getNNetType(context)) {
					GloableParameters.myController.startDownloading(currentCourse, father.filename,
							true);
				}
			} else {
				// The size is in decimal megabytes with the fraction kept: 5,900,000 bytes shows
				// "5.9MB" and 1,234,567,890 bytes shows "1.2GB".
				float size = (float) torStat.sizeWhenDone / 1000000f;
				DecimalFormat df_one = new DecimalFormat("######0.0");
				String totalSize;
				if (size < 1000) {
					totalSize = df_one.format(size) + "MB";
				} else {
					totalSize = df_one.format(size / 1000) + "GB";
				}

				// Built from the same size, scaled by percentDone.
				float done = (float) torStat.percentDone * size;
				String alreadydone;

				if (done < 1000) {
					alreadydone = df_one.format(done) + "MB";
				} else {
					done = done / 1000;
					alreadydone = df_one.format(done) + "GB";
				}

				// Finished chapters show the total size as both the current and total figures.
				if (torStat.percentDone >= 1) {
					// 下载完成
					currentCourse.downStatus = 0;

					state.setText("下载完成");
					current.setText(totalSize);
					total.setText(totalSize);
				} else {
					// 未下载完成
					if (torStat.activity == 4) {

						if (!allow3G&& (2==SendData.getNNetType(context))) {
							GloableParameters.myController.stopTorrent(currentCourse.torname);
						}

						currentCourse.downStatus = 1;
						state.setText("正在下载");
						current.setText(alreadydone);
						total.setText(totalSize);

						if (currentCourse.isDel) {
							GloableParameters.myController.pauseDownloading(currentCourse);
						}

					} else if (torStat.activity == 3) {

						if (!allow3G&& (2==SendData.getNNetType(context))) {
							GloableParameters.myController.stopTorrent(currentCourse.torname);
						}
						currentCourse.downStatus = 2;
						state.setText("正在排队");
						current.setText("0MB");
						total.setText("0MB");
					} else {
						currentCourse.downStatus = 2;
						state.setText("已暂停");
						current.setText(alreadydone);
						total.setText(totalSize);
					}
				}

			}

			// downStatus sets the row button: 0 hides it, 1 shows the pause icon and 2 shows the
			// continue icon.
			switch (currentCourse.downStatus) {
			case 0:
				ib_play.setVisibility(View.GONE);
				tv_play.setVisibility(View.GONE);
				break;
			case 1:
				ib_play.setImageResource(R.drawable.pause_54_54);
				tv_play.setText("暂停");

				break;
			case 2:
				ib_play.setImageResource(R.drawable.continue_54_54);
				tv_play.setText("继续");

				break;
			}

			tv_course_name.setText(currentCourse.coursename);
			// The delete mark overrides whatever status text was set above.
			if (currentCourse.isDel) {
				state.setText("已删除");
			}

			return convertView;
		}

	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity alive. Each message is dropped once the activity has been collected.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CourseChapterActivity> mActivity;

		MyHandler(CourseChapterActivity activity) {
			mActivity = new WeakReference<CourseChapterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CourseChapterActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					String tmp;
					float f;

					switch (msg.what) {
					// A null string or a percentage of -1 means StatFs failed, and that figure is
					// left unchanged.
					case 2:
						tmp = service.useSpace();
						if (tmp != null){
							service.use.setText(tmp);
						}
							
						tmp = service.remainSpace();
						if (tmp != null){
							service.left.setText(tmp);
						}

						f = service.remainSpaceInPercent();
						if (f > 0)
							service.bar.setProgress((int) f);

						if (service.adapter != null)
							service.adapter.notifyDataSetChanged();
						break;

					// Stopping and clearing ptimer here, on the main thread, ends the repeated
					// pauseAll calls.
					case 88:
						if (service.isAllPause()) {
							service.bar2.setVisibility(View.GONE);
							/** 取消timer */
							service.ptimer.cancel();
							service.ptimer = null;

						}
						break;

					// Leaves edit mode and clears the selection. updateUi already rebinds through
					// the adapter's update.
					case 100:
						service.bar2.setVisibility(View.GONE);
						service.adapter.notifyDataSetChanged();
						service.isEdit = false;
						service.updateUi(service.isEdit);
						service.deleteCourses.clear();
					break;
					}

				} catch (Exception e) {
					// Any failure in a view update is logged and the message is dropped, so one
					// bad tick does not crash the screen.
					Log.e("tag", "pad download fragment\n" + e.toString());
				}
			}
		}

	}

	/**
	 * Used bytes are (total blocks minus free blocks) times block size, divided by 1048576. Above
	 * 1024 the value is shown in G: 3000 gives "2.93G". It returns null on any exception.
	 */
	private String useSpace() {
		String temp_useSpace = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcardDir = null;
			if (path.isEmpty())
				sdcardDir = Environment.getExternalStorageDirectory();
			else
				sdcardDir = new File(path);
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			long totalCount = sf.getBlockCount();
			// use
			double num = (double) ((totalCount - availCount) * blockSize) / 1048576L;
			if (num > 1024)
				temp_useSpace = df.format(num / 1024) + "G";
			else
				temp_useSpace = df.format(num) + "MB";

		} catch (Exception e) {

		}

		return temp_useSpace;
	}

	/**
	 * Same calculation on free blocks alone. It also returns null when StatFs throws.
	 */
	private String remainSpace() {
		String temp_remainSpace = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcardDir = null;
			if (path.isEmpty())
				sdcardDir = Environment.getExternalStorageDirectory();
			else
				sdcardDir = new File(path);
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// left
			double num = (double) (availCount * blockSize) / 1048576L;
			if (num > 1024)
				temp_remainSpace = df.format(num / 1024) + "G";
			else
				temp_remainSpace = df.format(num) + "MB";
		} catch (Exception e) {
		}

		return temp_remainSpace;
	}

	/**
	 * Despite its name, returns the used share: 1000 total blocks with 250 free gives 75.0. It
	 * returns -1 on an exception. Zero total blocks gives NaN, which fails the handler's f > 0
	 * test.
	 */
	private float remainSpaceInPercent() {
		float value = -1;
		try {
			File sdcardDir;
			if (path.isEmpty())
				sdcardDir = Environment.getExternalStorageDirectory();
			else
				sdcardDir = new File(path);
			StatFs sf = new StatFs(sdcardDir.getPath());
			long availCount = sf.getAvailableBlocks();
			long totalCount = sf.getBlockCount();
			// The product is taken in long and divided by a double, so the result keeps its
			// fraction.
			value = (float) (((totalCount - availCount) * 100) / (totalCount * 1.0));
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Reads from the "Settings" store and returns "" for a missing key, never null.
	 */
	private String getPreference(String key) {
		SharedPreferences prefs = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		String data = prefs.getString(key, "");
		return data;
	}

	/**
	 * An instance field set at construction, so it is ready before onCreate calls getPreference.
	 */
	private String STORE_NAME = "Settings";

	/**
	 * Runs pauseAll on ptimer's thread each time the timer fires.
	 */
	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			pauseAll();
		}

	}

	/**
	 * Matches the back button: leaves edit mode first, and closes the screen only from normal
	 * mode.
	 */
	@Override
	public void onBackPressed() {
		if (isEdit) {
			isEdit = false;
			for (Course course : deleteCourses) {
				course.isCheck = false;
			}
			deleteCourses.clear();
			updateUi(isEdit);

		} else {
			super.onBackPressed();
		}
	}
}
