/*
 * Shows the download manager screen: a list of downloaded and downloading courses built from the
 * shared Controller's course map, with storage usage, bulk start and pause actions, and a
 * multi-select delete mode. initList fills the parallel lists group and childList. For
 * chapter-based courses (filenames containing "_wats") whose torrent is fully fetched, a worker
 * thread reads paths.xml from the local web server, parses the chapters with ChildSAXHandler and
 * records them in the chapter database. Worker threads and a 1.5-second Timer do not touch views;
 * they post numbered messages to the static handler, which updates the adapter, storage labels and
 * spinner on the UI thread. Deletion runs from row selection, through a confirm dialog that queues
 * courses in deleteQ, to a worker that stops torrents and removes files, and it ends with message
 * 100.
 */
package com.jalnorio.jpushdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.adapter.DownloadManageAdapter;
import com.jalnorio.jpushdemo.db.ChildTordbUtil;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.util.ChildSAXHandler;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DownloadManagerActivityNew extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "DownloadManagerActivityNew";
	private TextView tv_high;
	private TextView tv_delete_select;// 删除
	private LinearLayout ll_download_menu;// 开始，暂停，删除
	private TextView tv_allStart;// 开始
	private TextView tv_allPause;// 暂停
	private TextView tv_delete;// 删除
	private ListView lv_download;// listview
	private TextView tv_none;// 没有下载任务

	private DownloadManageAdapter mAdapter;

	private LinearLayout ll_bottom;// 底部布局
	private ProgressBar bar;
	private ProgressBar bar2;// 正在暂停中。。。
	private TextView use, left;// 已用和剩余容量

	/**
	 * Courses ticked in edit mode. The list is kept in step with each Course.isCheck flag and each
	 * row's "select" entry, and its size drives the delete label and the select-all toggle.
	 */
	private ArrayList<Course> deleteCourses = new ArrayList<Course>();// 删除课程列表
	private AlphaAnimation anim;// 渐变动画
	private ScaleAnimation sa1;// 显示动画
	private ScaleAnimation sa2;// 隐藏动画
	private TextView tv_all;
	/**
	 * Overwritten in onCreate from the "allowPush" preferences, where the default is false.
	 * startAll refuses to start downloads when this is false and the network type is 2.
	 */
	private boolean allow3G = true;// 移动网络是否允许下载
	/**
	 * True while the bulk-action menu (start, pause, delete) is expanded. Its buttons are
	 * clickable only then, and each bulk action checks this first.
	 */
	private boolean isHigh = false;
	private boolean isEdit = false;// 是否是删除模式
	/**
	 * Read from the "Settings" preference "path". An empty value makes the storage readouts
	 * measure the external storage root instead.
	 */
	private String path;// 下载路径
	/**
	 * Static and replaced by a new MyHandler in each onCreate, so worker threads and the timer
	 * post to whichever instance was created last.
	 */
	public static Handler handler;
	private RelativeLayout rl_bottom;
	private int i = 0;
	/**
	 * The timer posts storage refreshes only while this is true; setShow is the only shown way to
	 * change it.
	 */
	private boolean isShow = true;// 当前页面是否显示，默认当前页面显示
	private boolean isPad = false;// 是否是pad环境，默认不是Pad环境
	private boolean isStarted = false;

	/**
	 * Parallel to group: entry i holds the parsed chapter rows for group row i and stays empty
	 * until getChild fills it, so every insert or removal must be mirrored in both lists.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList = new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();// ListView的子项目
	/**
	 * Each row map holds the Course under "course" and "t" or "f" under "select". The adapter is
	 * built on this same list, so changes appear after notifyDataSetChanged.
	 */
	private ArrayList<LinkedHashMap<String, Object>> group = new ArrayList<LinkedHashMap<String, Object>>();// ListView的父项目
	/**
	 * Filled on the UI thread by the confirm dialog and drained by the deletion worker thread, so
	 * every add and poll locks on the list itself.
	 */
	private LinkedList<Course> deleteQ = new LinkedList<Course>();// 存放删除的课程
	private String STORE_NAME = "Settings";// 跟本地下载路径关联
	/**
	 * Torrent names that had no state during a pause pass. stopWaiting keeps stopping these until
	 * none reports activity, then empties the set.
	 */
	private HashSet<String> yeild = new HashSet<String>();

	public void setShow(boolean s) {
		isShow = s;
	}

	/**
	 * Returns free space on the download volume with two decimals, switching from MB to G above
	 * 1024 MB, or null when the path or StatFs fails. Example: 524288 available blocks of 4096
	 * bytes give 2048.0 MB, which prints as "2.00G", while exactly 1024.0 MB stays "1024.00MB".
	 */
	private String remainSpace() {
		String strBuf = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			StatFs statFs = new StatFs(sdcard.getPath());
			long blockSize = statFs.getBlockSize();
			long avaialble = statFs.getAvailableBlocks();
			// The block product is a long and is divided by 1048576.0, so the result is in MB as a
			// double.
			double ava = avaialble * blockSize / (1024 * 1024.0);
			if (ava > 1024) {
				strBuf = df.format(ava / 1024.0) + "G";
			} else {
				strBuf = df.format(ava) + "MB";
			}
		} catch (Exception ex) {
		}
		return strBuf;
	}

	/**
	 * Same steps as remainSpace, but used space is total blocks minus available blocks, so blocks
	 * reserved for the system count as used.
	 */
	private String useSpace() {
		String strBuf = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			StatFs statFs = new StatFs(sdcard.getPath());
			long blockSize = statFs.getBlockSize();
			long avaialble = statFs.getAvailableBlocks();
			long count = statFs.getBlockCount();
			double ava = (count - avaialble) * blockSize / (1024 * 1024.0);
			if (ava > 1024) {
				strBuf = df.format(ava / 1024.0) + "G";
			} else {
				strBuf = df.format(ava) + "MB";
			}
		} catch (Exception ex) {
		}
		return strBuf;
	}

	/**
	 * Computes the share of blocks in use, not free, as a percentage: 1000 blocks with 250
	 * available give 750 * 100 / 1000.0 = 75.0. Returns -1 if StatFs fails, and the handler sets
	 * the bar only for values above 0.
	 */
	private float remainSpaceInPercent() {
		float d = -1;
		try {
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			StatFs statFs = new StatFs(sdcard.getPath());
			long avaialble = statFs.getAvailableBlocks();
			long count = statFs.getBlockCount();
			d = (float) ((count - avaialble) * 100 / (count * 1.0));
		} catch (Exception ex) {
		}
		return d;
	}

	/**
	 * Runs on a worker thread started by checkTorrent. It fetches the course's paths.xml from the
	 * local web server, parses its chapters into rows, stores them in childList at position and
	 * posts message 1 so the UI thread refreshes the list. position must still be the row's index
	 * in childList when the thread runs.
	 */
	private void getChild(final Course currentCourse, final int position) {
		String url = "http://127.0.0.1:" + WebServerManager.getNginxPort()
				+ "/WHATYP2PDATA/wats/" + currentCourse.filename + "/paths.xml";
		String data = NetUtil.getHtml_data(url);
		// 直接读取网页，分析章节路径
		ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
		// An empty response skips parsing, so the row gets an empty chapter list and item clicks
		// keep asking the user to wait.
		if (data.length() > 0) {
			try {
				// 新建工厂对象
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				// 获取解析器对象
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 建立处理器对象
				ChildSAXHandler mhandler = new ChildSAXHandler(childItem,
						currentCourse);
				reader.setContentHandler(mhandler);
				// 开始解析文档
				reader.parse(new InputSource(new ByteArrayInputStream(data
						.getBytes())));
				mhandler.getResult();
			} catch (Exception e) {
				// A parse failure is sent as message 10 with the exception text, which the handler
				// logs and shows as a "正在解析..." toast.
				Message mesg = new Message();
				mesg.what = 10;
				mesg.obj = e.toString();
				handler.sendMessage(mesg);
			}
		}
		// Set in place rather than added, so the index pairing with group is kept.
		childList.set(position, childItem);
		handler.sendEmptyMessage(1);

		// 将该项目下所有章节写入子表
		int len = childItem.size();
		// Records each chapter's torrent name in the chapter table, cut at the first ".wat". For
		// example, "ch1.wat" becomes "ch1", while a name starting with ".wat" (index 0) is stored
		// unchanged.
		if (len > 0) {
			ChildTordbUtil db = ChildTordbUtil
					.getIntence(DownloadManagerActivityNew.this);
			db.open();
			for (int i = 0; i < len; i++) {
				String tmp = ((Course) childItem.get(i).get("course")).torname;
				int index = tmp.indexOf(".wat");
				if (index > 0) {
					tmp = tmp.substring(0, index);
				}
				db.create(tmp);
			}
			db.close();
		}
	}

	/**
	 * Starts chapter parsing only for a torrent that has a state and a percentDone of at least 1.
	 * A null state or a partial download does nothing, so parsing is retried by later calls from
	 * initList or from item clicks. Parsing runs on its own thread because getChild does an HTTP
	 * read and database writes.
	 */
	private void checkTorrent(final Course course, final int position,
			TorStat torStat) {
		if (torStat == null) {
			return;
		}
		// 种子解析完成，开始进行章节信息解析
		if (torStat.percentDone >= 1) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					getChild(course, position);
				}
			};
			thread.start();
		}
	}

	/**
	 * Rebuilds group and childList from a copy of the Controller's courses and returns true. It
	 * returns false and leaves the lists untouched when the copy has the same count and contains
	 * every onlineid already in group. For example, rows for ids A and B checked against a copy
	 * holding B and C match in size but miss A, so everything is rebuilt.
	 */
	private boolean initList() {
		LinkedHashMap<String, Course> CoursesCopy = GloableParameters.myController
				.CoursesGetCopy();
		if (CoursesCopy.size() == group.size()) {
			boolean same = true;
			int len = group.size();
			for (int i = 0; i < len; i++) {
				String id = ((Course) group.get(i).get("course")).onlineid;
				if (!CoursesCopy.containsKey(id)) {
					same = false;
					break;
				}
			}
			if (same) {
				return false;
			}
		}
		Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet().iterator();
		group.clear();
		// Empties and drops every old chapter list, so childList starts empty and stays
		// index-aligned with the rebuilt group.
		while (!childList.isEmpty()) {
			childList.get(0).clear();
			childList.remove(0);
		}
		while (itr.hasNext()) {
			Map.Entry<String, Course> entry = itr.next();
			Course val = entry.getValue();
			// Courses whose torname is "local" get no row here.
			if (val.torname != null && val.torname.equals("local")) {
				continue;
			}
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("course", val);
			// New rows start unselected, whatever the Course.isCheck flag holds.
			map.put("select", "f");
			group.add(map);
			ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
			childList.add(childItem);
			// 判断该项目种子是否解析
			if (val.filename.contains("_wats")) {
				TorStat torStat = GloableParameters.myController
						.getTorrentState(val.torname);
				checkTorrent(val, group.size() - 1, torStat);
			}
		}
		// Posted rather than touching the adapter directly, so the first call creates the adapter
		// on the UI thread.
		handler.sendEmptyMessage(1);
		return true;
	}

	/**
	 * Rebuilds the rows only if the course set changed, then shows the empty-list label when
	 * either list is empty.
	 */
	public void refresh() {
		if (initList()) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		if (group.size() > 0 && childList.size() > 0) {
			tv_none.setVisibility(View.GONE);
		} else {
			tv_none.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads a string from the "Settings" preferences and returns "" for a missing key.
	 */
	private String getPreference(String key) {
		SharedPreferences preferences = getSharedPreferences(STORE_NAME,
				MODE_PRIVATE);
		String value = preferences.getString(key, "");
		return value;
	}

	/**
	 * Reports the page start and resume to MobclickAgent; onPause reports the matching end and
	 * pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DownloadManagerActivityNew");
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DownloadManagerActivityNew");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the storage timer so its task no longer posts to the static handler once the
		// activity is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		// The stored preference, defaulting to false, replaces the field's initial true.
		allow3G = getSharedPreferences("allowPush", Context.MODE_PRIVATE)
				.getBoolean("allow3G", false);
		path = getPreference("path");
		handler = new MyHandler(this);
		// The shared login and Controller are created only when still null, so initList below
		// always finds a Controller.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(this);
		}
		if (GloableParameters.myController == null) {
			GloableParameters.myController = new Controller(this);
		}
		// Views must be bound before initList, whose message 1 sets the adapter on lv_download and
		// toggles tv_none.
		initView();
		initAnim();
		initList();
		// First storage refresh after 500 ms, then every 1500 ms until onDestroy cancels the
		// timer.
		timer.schedule(task, 500, 1500);
		// With no rows, the bulk-action toggle and select-all are hidden.
		if (group.size() > 0 && childList.size() > 0) {
			tv_high.setVisibility(View.VISIBLE);
		} else {
			tv_high.setVisibility(View.GONE);
			tv_all.setVisibility(View.GONE);
		}
		lv_download
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press on any row switches the whole list to edit mode.
						isEdit = true;
						updateUi(isEdit);
						return false;
					}
				});
		lv_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both modes read the row from group at the clicked position, so group must match
				// what the adapter shows.
				Course course = (Course) group.get(position).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (!isEdit) {// 浏览模式
					// In browse mode only chapter-based courses react. The chapter screen receives
					// the parsed chapter rows and the parent course in a Bundle stored under
					// "bundle".
					if (course.filename.contains("_wats")) {
						Intent intent = new Intent(
								DownloadManagerActivityNew.this,
								CourseChapterActivity.class);
						ArrayList<LinkedHashMap<String, Object>> child = childList
								.get(position);
						Course course2 = (Course) group.get(position).get(
								"course");
						if (child.size() > 0 && course2 != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("child", child);
							bundle.putSerializable("father", course2);
							intent.putExtra("bundle", bundle);
							startActivity(intent);
						} else {
							// No chapters yet: parsing is retried if the torrent is complete, and
							// the user is asked to wait.
							checkTorrent(course2, position, torStat);
							Toast.makeText(DownloadManagerActivityNew.this,
									"请您稍等解析完毕...", Toast.LENGTH_SHORT).show();
						}
					}
				} else {// 编辑模式
					// Edit mode toggles the row and keeps isCheck, deleteCourses and the "select"
					// flag in agreement; the contains checks stop a course from being listed
					// twice.
					if (course.isCheck) {
						course.isCheck = false;
						if (deleteCourses.contains(course)) {
							deleteCourses.remove(course);
						}
						group.get(position).put("select", "f");
					} else {
						course.isCheck = true;
						if (!deleteCourses.contains(course)) {
							deleteCourses.add(course);
						}
						group.get(position).put("select", "t");
					}
					if (deleteCourses.size() > 0) {
						tv_delete_select.setText("删除选中"
								+ "(" + deleteCourses.size() + ")");
					} else {
						tv_delete_select.setText("取消编辑");
					}
				}
				// Runs in both modes, so the row's tick and the bottom labels follow the new
				// state.
				mAdapter.notifyDataSetChanged();
				updateUi(isEdit);
			}
		});
	}

	private void initAnim() {
		// sa1 grows the menu vertically from zero to full height and sa2 shrinks it back. Both
		// pivot on the top edge (pivot type 1, value 0, relative to the view itself) over 300 ms,
		// and fillAfter holds the end frame.
		anim = new AlphaAnimation(0.2f, 1.0f);
		anim.setDuration(1000);
		sa1 = new ScaleAnimation(1, 1, 0, 1, 1, 0, 1, 0);
		sa1.setDuration(300);
		sa1.setFillAfter(true);
		sa2 = new ScaleAnimation(1, 1, 1, 0, 1, 0, 1, 0);
		sa2.setDuration(300);
		sa2.setFillAfter(true);
	}

	private void initView() {
		// Binds views and routes every button click to onClick; lv_download gets its listeners in
		// onCreate instead.
		ImageButton back = (ImageButton) findViewById(R.id.back);// 返回
		back.setOnClickListener(this);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_high.setOnClickListener(this);
		ll_download_menu = (LinearLayout) findViewById(R.id.ll_download_menu);
		tv_allStart = (TextView) findViewById(R.id.tv_allstart);
		tv_allStart.setOnClickListener(this);
		tv_allPause = (TextView) findViewById(R.id.tv_allpause);
		tv_allPause.setOnClickListener(this);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(this);
		lv_download = (ListView) findViewById(R.id.lv_download);
		tv_delete_select = (TextView) findViewById(R.id.tv_delete_select);
		tv_delete_select.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.pb_space);
		bar2 = (ProgressBar) findViewById(R.id.bar);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_all.setOnClickListener(this);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		use = (TextView) findViewById(R.id.use);
		left = (TextView) findViewById(R.id.left);
	}

	/**
	 * Holds the activity weakly, so pending messages do not keep a destroyed activity in memory,
	 * and once it is collected the messages are dropped. The handler is created in onCreate, so
	 * every case runs on the main thread.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<DownloadManagerActivityNew> mActivity;

		MyHandler(DownloadManagerActivityNew mActivity) {
			this.mActivity = new WeakReference<DownloadManagerActivityNew>(
					mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadManagerActivityNew service = this.mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 1:
						// The adapter is created on the first message 1 and shares group and
						// childList by reference, so later changes only need notifyDataSetChanged.
						if (service.mAdapter == null) {
							service.mAdapter = new DownloadManageAdapter(
									service, service.group, service.childList);
							service.lv_download.setAdapter(service.mAdapter);
						} else {
							service.mAdapter.notifyDataSetChanged();
						}
						if (service.group.size() > 0
								&& service.childList.size() > 0) {
							service.tv_none.setVisibility(View.GONE);
						} else {
							service.tv_none.setVisibility(View.VISIBLE);
						}
						break;
					// Posted by the timer: refreshes used and free space, the usage bar (only for
					// a positive percentage), the list and the empty label.
					case 2:
						String tmp = service.useSpace();
						if (tmp != null) {
							service.use.setText(tmp);
						}
						tmp = service.remainSpace();
						if (tmp != null) {
							service.left.setText(tmp);
						}
						float f = service.remainSpaceInPercent();
						if (f > 0)
							service.bar.setProgress((int) f);
						if (service.mAdapter != null) {
							service.mAdapter.notifyDataSetChanged();
						}
						if (service.group.size() > 0
								&& service.childList.size() > 0) {
							service.tv_none.setVisibility(View.GONE);
						} else {
							service.tv_none.setVisibility(View.VISIBLE);
						}
						break;
					// Marks row arg1 for deletion and opens the confirm dialog; a negative arg1 is
					// ignored.
					case 8:
						int positon = msg.arg1;
						if (positon >= 0) {
							service.group.get(positon).put("select", "t");
							service.deleteCourse(1, "您确定删除该课程吗？");
						}
						break;
					case 10:
						String ex = (String) msg.obj;
						MyLog.e(TAG, ex);
						Toast.makeText(service, "正在解析...", Toast.LENGTH_SHORT)
								.show();
						break;
					// The pause worker found every torrent with a state stopped; message 99 shows
					// the same spinner.
					case 22:
						service.bar2.setVisibility(View.GONE);
						break;
					// Sent by pauseAll. The spinner is hidden and ptimer is stopped only once
					// isAllPause finds no active chapter torrent; otherwise the spinner stays.
					case 88:
						if (service.isAllPause()) {
							service.bar2.setVisibility(View.GONE);
							service.ptimer.cancel();
							service.ptimer = null;
						}
						break;
					case 99:
						service.bar2.setVisibility(View.VISIBLE);
						break;
					case 100:// 删除课程完成
						// The rows were already removed from group, so only the edit-mode state,
						// spinner and selection are reset.
						service.isEdit = false;
						service.updateUi(service.isEdit);
						service.bar2.setVisibility(View.GONE);
						service.deleteCourses.clear();// 清空删除的课程
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// A failure in any case is logged and swallowed, so one bad message does not
					// crash the UI thread.
					Log.e("tag", "pad download fragment" + "\n" + e.toString());
				}
			}
		};

	}

	private Timer timer = new Timer();
	private Timer ptimer = new Timer();
	/**
	 * Runs on the Timer's thread, so it only posts message 2 and leaves view updates to the
	 * handler.
	 */
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (isShow) {
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	public void onClick(View view) {
		// The three bulk actions and the delete entry act only while the menu is expanded
		// (isHigh), and each one collapses it afterwards.
		switch (view.getId()) {
		case R.id.back://返回
			// In edit mode, back only leaves edit mode and clears the selection; otherwise the
			// screen closes.
			if (isEdit) {
				isEdit = false;
				clearDeleteCourses();
				updateUi(isEdit);
			} else {
				finish();
				super.onBackPressed();
			}
			break;
		case R.id.tv_all:
			// Select-all becomes select-none once every row is selected. For example, 3 of 3
			// ticked clears all, while 2 of 3 ticks the third.
			if (deleteCourses.size() == group.size()) {// 全不选
				clearDeleteCourses();
			} else {
				for (LinkedHashMap<String, Object> map : group) {// 全选
					Course course = (Course) map.get("course");
					if (!deleteCourses.contains(course)) {
						deleteCourses.add(course);
					}
					map.put("select", "t");
					course.isCheck = true;
				}
			}
			updateUi(isEdit);
			break;
		case R.id.tv_high:
			if (isHigh) {
				isHigh = false;
				// Hiding starts sa2 before setting GONE, and showing sets VISIBLE before starting
				// sa1. Clickability follows, so hidden items cannot be tapped.
				ll_download_menu.startAnimation(sa2);
				ll_download_menu.setVisibility(View.GONE);
				tv_allStart.setClickable(false);
				tv_allPause.setClickable(false);
				tv_delete.setClickable(false);
			} else {
				isHigh = true;
				ll_download_menu.setVisibility(View.VISIBLE);
				ll_download_menu.startAnimation(sa1);
				tv_allStart.setClickable(true);
				tv_allPause.setClickable(true);
				tv_delete.setClickable(true);
			}

			break;
		case R.id.tv_delete_select:
			try {
				// With a selection, the spinner is shown and confirmation is requested; the dialog
				// hides the spinner again on cancel or when nothing could be queued.
				if (deleteCourses.size() > 0) {
					bar2.setVisibility(View.VISIBLE);
					deleteCourse(1, "您确定删除该课程吗？");
				} else {
					// Nothing is selected, so the label offered to exit and edit mode is simply
					// left.
					isEdit = false;
					Iterator<Course> iterator = deleteCourses.iterator();
					while (iterator.hasNext()) {
						iterator.next().isCheck = false;
					}
					deleteCourses.clear();
					updateUi(isEdit);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e(TAG, e.toString());
			}
			break;

		case R.id.tv_allstart:
			Log.d("neting", "Button say : 开始了!");
			if (isHigh) {
				// Starting runs synchronously on the UI thread.
				startAll();
				isHigh = false;
				ll_download_menu.startAnimation(sa2);
				ll_download_menu.setVisibility(View.GONE);
				updateUi(isEdit);
			}

			break;
		case R.id.tv_allpause:
			/**
			 * 显示等待效果，并停止所有种子
			 */
			if (isHigh) {
				bar2.setVisibility(View.VISIBLE);
				// Pausing waits on torrent states, so doPause moves the work to a worker thread
				// and the spinner stays until message 22.
				doPause();
				isHigh = false;
				updateUi(isEdit);
				ll_download_menu.startAnimation(sa2);
				ll_download_menu.setVisibility(View.GONE);
			}

			break;
		case R.id.tv_delete:
			if (isHigh) {
				isHigh = false;
				ll_download_menu.startAnimation(sa2);
				ll_download_menu.setVisibility(View.GONE);
				// The delete action only switches to edit mode; rows are chosen afterwards.
				isEdit = true;
				updateUi(isEdit);
			}

			break;
		}
	};

	private void clearDeleteCourses() {
		// Unticks every selected course and marks every row "f" before emptying the list, so no
		// stale isCheck carries into the next edit session.
		Iterator<Course> iterator = deleteCourses.iterator();
		while (iterator.hasNext()) {
			iterator.next().isCheck = false;
		}
		for (LinkedHashMap<String, Object> map : group) {
			map.put("select", "f");
		}
		deleteCourses.clear();
	}

	/**
	 * 删除课程
	 * 
	 * @param value
	 *            0：使用默认提示（删除课程将会删除学习记录），其他：使用 mesg
	 * @param mesg
	 *            提示内容
	 */
	private void deleteCourse(int value, String mesg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (value == 0) {
			mesg = "删除课程将会删除学习记录，请同步记录后再删除\n" + "确定删除选中课程？";
		}
		builder.setTitle("提示");
		builder.setMessage(mesg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For each row marked "t": courses whose onlineid is in the Controller's freshMap
				// stay in place and trigger a toast, and the rest are queued in deleteQ and their
				// rows removed at once.
				Iterator<LinkedHashMap<String, Object>> itr = group.iterator();
				while (itr.hasNext()) {
					LinkedHashMap<String, Object> item = itr.next();
					Course tempCourse = (Course) item.get("course");
					if (item.get("select").toString().equals("t")) {
						if (!GloableParameters.myController.freshMap
								.contains(tempCourse.onlineid)) {
							synchronized (deleteQ) {
								deleteQ.add(tempCourse);
							}
							// The chapter list is removed first because its index comes from
							// group.indexOf(item), which only works while item is still in group.
							childList.remove(group.indexOf(item));
							itr.remove();
						} else {
							Toast.makeText(
									DownloadManagerActivityNew.this,
									tempCourse.coursename
											+ " 正在同步学习记录，请稍后删除",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				// 执行删除动作
				if (deleteQ.size() > 0) {
					// Stopping torrents, fetching paths.xml and deleting files run on a worker
					// thread, which ends by posting message 100.
					new Thread() {
						public void run() {
							deleteCourses();
						}
					}.start();
				} else {
					// Nothing was queued, for example because every selected course was syncing,
					// so only the spinner is hidden.
					bar2.setVisibility(View.GONE);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				bar2.setVisibility(View.GONE);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Drains deleteQ, polling at most the size seen at the start, drops any row still holding the
	 * same onlineid, and deletes each course through one CourseDao session opened and closed under
	 * this class name. Message 100 is posted even when the queue was empty.
	 */
	private void deleteCourses() {
		int len = deleteQ.size();
		if (len > 0) {
			CourseDao db = CourseDao.getIntence(this);
			db.open(getClass().getName());
			for (int i = 0; i < len; i++) {
				Course course;
				synchronized (deleteQ) {
					// Polled under the same lock the dialog adds with; a null ends the loop early.
					course = deleteQ.poll();
				}
				if (course == null) {
					break;
				}
				int size = group.size();
				for (int j = 0; j < size; j++) {
					Course c = (Course) group.get(j).get("course");
					if (c.onlineid.equals(course.onlineid)) {
						group.remove(j);
						break;
					}
				}
				deleteCourse(course, db);
			}
			db.close(getClass().getName());
		}
		handler.sendEmptyMessage(100);
	}

	/**
	 * Removes one course. Online courses go through the Controller's myDeleteCourse, and local
	 * ones are removed by id from CoursesGetCopy(). It then stops and removes the chapter torrents
	 * listed in paths.xml, stops and removes the course's own torrent when online, and finally
	 * deletes its files.
	 */
	private void deleteCourse(Course course, CourseDao db) {
		if (!course.local) {
			try {
				GloableParameters.myController.myDeleteCourse(course.onlineid,
						db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			GloableParameters.myController.CoursesGetCopy()
					.remove(course.onlineid);
		}
		if (course.filename.contains("_wats")) {
			String path = "";
			// Local and online chapter courses are served from different folders of the local web
			// server.
			if (course.local) {
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort()
						+ "/wats/jalnorioWats/" + course.filename + "/paths.xml";
			} else {
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort()
						+ "/WHATYP2PDATA/wats/" + course.filename
						+ "/paths.xml";
			}
			String data = NetUtil.getHtml_data(path);
			// 直接读取网页，分析章节路径
			ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
			// A failed fetch or parse leaves the list empty, so no chapter torrents are stopped,
			// but file deletion still goes ahead.
			if (data.length() > 0) {
				try {
					// 新建工厂对象
					SAXParserFactory saxFactory = SAXParserFactory
							.newInstance();
					// 获取解析器对象
					SAXParser parser = saxFactory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// 建立处理器对象
					ChildSAXHandler mhandler = new ChildSAXHandler(list, course);
					reader.setContentHandler(mhandler);
					// 开始解析文档
					reader.parse(new InputSource(new ByteArrayInputStream(data
							.getBytes())));
					mhandler.getResult();
				} catch (Exception e) {

				}
			}
			int len = list.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					Course c = (Course) list.get(i).get("course");
					GloableParameters.myController.stopTorrent(c.torname);
					GloableParameters.myController.removeTorrent(c.torname);
				}
			}
		}
		if (!course.local) {
			GloableParameters.myController.stopTorrent(course.torname);
			GloableParameters.myController.removeTorrent(course.torname);
		}
		String coursesDirPath;// 删除的路径
		// Local courses live under /wats/jalnorioWats/ on external storage; online ones live under
		// GlobalUrl.SPATH + /html/jalnorioData/wats/.
		if (course.local) {
			coursesDirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/wats/jalnorioWats/"
					+ course.filename;// 本地课程
		} else {
			coursesDirPath = GlobalUrl.SPATH + "/html/jalnorioData/wats/"
					+ course.filename; // 在线课程存放地址
		}
		Log.i("tag", "delete path" + coursesDirPath);
		File coursefiles = new File(coursesDirPath);
		// A course folder is removed recursively. A local course without a folder is handled as
		// single files sharing the base name: name.wat, name.txt and, if present, name.jpg.
		if (coursefiles.isDirectory() && coursefiles.exists()) {
			delFolder(coursesDirPath);// 删除课程文件夹内所有内容
		} else if (course.local) {
			File f = new File(coursesDirPath + ".wat");
			f.delete();
			File f1 = new File(coursesDirPath + ".txt");
			f1.delete();
			File f2 = new File(coursesDirPath + ".jpg");
			if (f2.exists()) {
				f2.delete();
			}
		}
		Log.i("tag", "delete one course");
	}

	/**
	 * File.delete removes only an empty directory, so the contents go first; errors are logged,
	 * not thrown.
	 */
	private void delFolder(String folderPath) {
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			String filePath = folderPath;
			filePath = filePath.toString();
			File myFilePath = new File(filePath);
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Deletes everything inside path, recursing into subfolders and removing each once it is
	 * empty. A missing path or a plain file returns at once, and a null from file.list() skips the
	 * loop.
	 */
	private void delAllFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		if (tempList != null) {
			for (int i = 0; i < tempList.length; i++) {
				// Adds the separator only when path lacks a trailing one, so "a/" + "b" gives
				// "a/b", not "a//b".
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					temp.delete();
				}
				if (temp.isDirectory()) {
					delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
					delFolder(path + "/" + tempList[i]);// 再删除空文件夹
				}
			}
		}
	}

	// 点击全部暂停之后的动作
	private void doPause() {
		bar2.setVisibility(View.VISIBLE);
		// Retries pauseAll2 every 500 ms until every torrent with a state reports activity 0. It
		// then hides the spinner via message 22 and, if some torrents had no state, keeps stopping
		// those in stopWaiting on this same thread.
		new Thread() {
			public void run() {
				while (!pauseAll2()) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
				}
				handler.sendEmptyMessage(22);
				if (!yeild.isEmpty()) {
					stopWaiting();
				}
			}
		}.start();
	}

	// 反复停止尚未取得状态或仍在运行的种子，直到全部停止
	private void stopWaiting() {
		boolean allStop = true;
		// A name whose state is still null is skipped and cannot hold the loop. Example: yeild {a,
		// b} with a null and b active calls stoptor(b) and loops again after 500 ms, ending on the
		// first pass where b is inactive.
		do {
			allStop = true;
			Iterator<String> itr = yeild.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				TorStat torStat = GloableParameters.myController
						.getTorrentState(key);
				if (torStat == null) {
					continue;
				}
				if (torStat.activity != 0) {
					allStop = false;
					WebServerManager.stoptor(key);
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {

			}
		} while (!allStop);
		yeild.clear();
	}

	/**
	 * One pass over group rows and all chapter rows. Any torrent with nonzero activity is asked to
	 * pause and makes the result false, while a torrent with no state is noted in yeild and does
	 * not block the result. Repeated calls re-send the pause to torrents still active.
	 */
	private boolean pauseAll2() {
		boolean allStop = true;
		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = GloableParameters.myController
					.getTorrentState(course.torname);
			if (torStat == null) {
				yeild.add(course.torname);
			} else {
				if (torStat.activity != 0) {
					allStop = false;
					GloableParameters.myController.pauseDownloading(course);
				}
			}
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (torStat == null) {
					yeild.add(course.torname);
				}
				if (torStat != null) {
					if (torStat.activity != 0) {
						allStop = false;
						GloableParameters.myController.pauseDownloading(course);
					}
				}
			}
		}
		return allStop;
	}

	private void startAll() {
		// Proceeds when mobile downloads are allowed or getNNetType does not return 2; otherwise
		// it only shows a toast. It starts every group and chapter torrent that has a state, is
		// below percentDone 1 and has an activity other than 4. Group courses pass "" as the
		// second argument, and chapters pass their filename.
		if (allow3G || 2 != SendData.getNNetType(this)) {
			int len = group.size();
			for (int i = 0; i < len; i++) {
				Course course = (Course) group.get(i).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (torStat != null
						&& torStat.percentDone < 1
						&& torStat.activity != 4) {
					GloableParameters.myController.startDownloading(course, "",
							false);// 开始单个课程
				}
			}
			len = childList.size();
			for (int i = 0; i < len; i++) {
				ArrayList<LinkedHashMap<String, Object>> list = childList
						.get(i);
				int j = list.size();
				for (int k = 0; k < j; k++) {
					Course course = (Course) list.get(k).get("course");
					TorStat torStat = GloableParameters.myController
							.getTorrentState(course.torname);
					if (torStat != null
							&& torStat.percentDone < 1
							&& torStat.activity != 4) {
						GloableParameters.myController
								.startDownloading(course, course.filename,
										false);
					}
				}
			}
		} else {
			Toast.makeText(this, "3G网络不允许下载，可在设置中开启",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pauses incomplete torrents whose activity is 3 or 4 across group and chapter rows, then
	 * posts message 88 so the handler can check isAllPause.
	 */
	private void pauseAll() {
		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = GloableParameters.myController
					.getTorrentState(course.torname);
			if (torStat != null
					&& torStat.percentDone < 1
					&& (torStat.activity == 4 || torStat.activity == 3)) {
				GloableParameters.myController.pauseDownloading(course);
				MyLog.d("NetReceiver", "Group:KILL A DOWNLOADTASK");
			}
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (torStat != null
						&& torStat.percentDone < 1
						&& (torStat.activity == 4 || torStat.activity == 3)) {
					GloableParameters.myController.pauseDownloading(course);
					MyLog.d("NetReceiver", "Childs:KILL A DOWNLOADTASK");
				}
			}
		}
		handler.sendEmptyMessage(88);
	}

	/**
	 * Checks chapter rows only. Returns false at the first incomplete chapter torrent with
	 * activity 3 or 4, and true when there are no chapters at all.
	 */
	private boolean isAllPause() {
		int len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (torStat != null
						&& torStat.percentDone < 1
						&& (torStat.activity == 4 || torStat.activity == 3)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Mirrors the back button: edit mode is left before the screen is allowed to close.
		if (isEdit) {
			isEdit = false;
			clearDeleteCourses();
			updateUi(isEdit);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Applies the current mode to the bottom bar. Menu item clickability follows isHigh; edit mode
	 * uses a 44 dp bar with the delete and select-all labels, and browse mode a 22 dp bar with the
	 * storage readouts. Every shown caller passes the isEdit field itself.
	 */
	private void updateUi(boolean isEdit) {
		if (isHigh) {
			tv_allStart.setClickable(true);
			tv_allPause.setClickable(true);
			tv_delete.setClickable(true);
		} else {
			tv_allStart.setClickable(false);
			tv_allPause.setClickable(false);
			tv_delete.setClickable(false);
		}
		if (isEdit) {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.GONE);
			tv_all.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_bottom
					.getLayoutParams();
			params.height = DensityUtil
					.dip2px(DownloadManagerActivityNew.this, 44);
			rl_bottom.setLayoutParams(params);
			bar.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
			tv_delete_select.setVisibility(View.VISIBLE);
			if (deleteCourses.size() > 0) {
				tv_delete_select.setText("删除选中(" + deleteCourses.size() + ")");
			} else {
				tv_delete_select.setText("退出编辑");
			}
			// The label reads select-none once every row is ticked, matching the toggle in
			// onClick.
			if (deleteCourses.size() == group.size()) {
				tv_all.setText("全不选");
			} else {
				tv_all.setText("全选");
			}
			if (mAdapter != null) {
				mAdapter.update(isEdit);
			}
		} else {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.VISIBLE);
			tv_all.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_bottom
					.getLayoutParams();
			params.height = DensityUtil
					.dip2px(DownloadManagerActivityNew.this, 22);
			rl_bottom.setLayoutParams(params);
			bar.setVisibility(View.VISIBLE);
			ll_bottom.setVisibility(View.VISIBLE);
			tv_delete_select.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.update(isEdit);
			}
		}
		// In either mode, an empty list hides the menu toggle, select-all and the menu.
		if (group.size() <= 0 || childList.size() <= 0) {
			tv_high.setVisibility(View.GONE);
			tv_all.setVisibility(View.GONE);
			ll_download_menu.setVisibility(View.GONE);
		}
	}

}
