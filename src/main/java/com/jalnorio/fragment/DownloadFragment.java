/*
 * Shows the download list as an expandable list and lets the user start or pause downloads through
 * GloableParameters.myController. The groups are courses taken from the controller's course copy.
 * The children are sub-courses parsed from a paths.xml file, which is fetched from a local HTTP
 * server once a "_wats" course's torrent is complete. Group and child clicks, the start button,
 * startAll and pauseAll turn each torrent state into a start or pause call; when allow3G is off
 * and the network type is 2, starting is refused. A one-second timer posts message 2 to MyHandler,
 * which refreshes the storage text, the progress bar, the total speed and the list. Background
 * fetch threads hand their results back to the UI thread through the same handler, so onCreateView
 * creates it before building the list or scheduling the timer.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.DownFragmentAdapter;
import com.jalnorio.jpushdemo.db.ChildTordbUtil;
import com.jalnorio.jpushdemo.util.ChildSAXHandler;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DownloadFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "DownloadFragment";
	/**
	 * isShow gates the timer ticks, isStarted tracks the phone button's start/pause toggle, and
	 * isPad comes from the fragment arguments.
	 */
	private boolean allow3G = false, isShow = true, isStarted = false,
			isPad;
	private View view;
	private ExpandableListView lv;
	private DownFragmentAdapter adapter;
	/**
	 * Parallel to group: index i always holds the sub-course rows of the course at group index i,
	 * and both lists are handed to DownFragmentAdapter, so they are changed in place and never
	 * replaced.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList = new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();
	/**
	 * Each row map holds the Course under "course" and "select" set to "f".
	 */
	private ArrayList<LinkedHashMap<String, Object>> group = new ArrayList<LinkedHashMap<String, Object>>();
	private Handler handler;
	private String STORE_NAME = "Settings";
	/**
	 * The task runs on the timer's own thread, so it only posts message 2 and leaves all view work
	 * to MyHandler.
	 */
	private Timer timer = new Timer();
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (isShow)
				handler.sendEmptyMessage(2);
		}
	};
	private TextView speedV, use, left;
	/**
	 * Storage path from preferences; an empty string means the default external storage directory.
	 */
	private String path;
	private ProgressBar bar;

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * Free space is availableBlocks * blockSize in MB, switched to G above 1024 MB; for example,
	 * 3,000,000 free blocks of 4096 bytes give 11718.75 MB, shown as "11.44G". Returns null on any
	 * exception, and the caller then leaves the text unchanged.
	 */
	private String remainSpace() {
		String remain = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard;
			if (path.isEmpty())
				sdcard = Environment.getExternalStorageDirectory();
			else
				sdcard = new File(path);
			StatFs statFs = new StatFs(sdcard.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			double tmp = (double) ((availableBlocks) * blockSize)
					/ (1024d * 1024d);
			if (tmp > 1024)
				remain = df.format(tmp / 1024) + "G";
			else
				remain = df.format(tmp) + "MB";
		} catch (Exception e) {
		}
		return remain;
	}

	/**
	 * Same formatting as remainSpace, but over used blocks (blockCount - availableBlocks); 500 MB
	 * used gives "500.00MB".
	 */
	private String useSpace() {
		String remain = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard;
			if (path.isEmpty())
				sdcard = Environment.getExternalStorageDirectory();
			else
				sdcard = new File(path);
			StatFs statFs = new StatFs(sdcard.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			long blockCount = statFs.getBlockCount();
			double tmp = (double) ((blockCount - availableBlocks) * blockSize)
					/ (1024d * 1024d);
			if (tmp > 1024)
				remain = df.format(tmp / 1024) + "G";
			else
				remain = df.format(tmp) + "MB";
		} catch (Exception e) {
		}
		return remain;
	}

	/**
	 * Despite its name, this returns the percentage of blocks in use: 1000 blocks with 250
	 * available give 75.0. Returns -1 if StatFs fails and NaN when blockCount is 0; both fail
	 * MyHandler's > 0 check.
	 */
	private float remainSpaceInPercent() {
		float usedPercent = -1;
		try {
			File sdcard;
			if (path.isEmpty())
				sdcard = Environment.getExternalStorageDirectory();
			else
				sdcard = new File(path);
			StatFs statFs = new StatFs(sdcard.getPath());
			long availableBlocks = statFs.getAvailableBlocks();
			long blockCount = statFs.getBlockCount();
			usedPercent = (float) ((100 * (blockCount - availableBlocks)) / (1.0d * blockCount));
		} catch (Exception e) {

		}
		return usedPercent;
	}

	/*
	 * 功能: 得到指定课程的子课程的信息
	 */
	@SuppressWarnings("deprecation")
	private void getChild(final Course currentCourse, final int position) {
		String path = "http://127.0.0.1:"
				+ WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/"
				+ currentCourse.filename + "/paths.xml";

		String data = NetUtil.getHtml_data(path);

		ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
		// An empty reply skips parsing, so the row gets an empty child list.
		if (data.length() > 0) {
			try {

				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// do not resolve external entities where the parser supports it
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}

				// childItem is handed to the handler here; the rows read afterwards come from this
				// same list.
				ChildSAXHandler mhandler = new ChildSAXHandler(childItem,
						currentCourse);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(data
						.getBytes())));

				// The return value is not used.
				mhandler.getResult();
			} catch (Exception e) {
				// Message 10 makes MyHandler show a toast on the UI thread.
				Message mesg = new Message();
				mesg.what = 10;
				mesg.obj = e.toString();
				handler.sendMessage(mesg);
			}
		}
		// The empty placeholder at this index, which initList adds before calling checkTorrent, is
		// overwritten on the UI thread, and only while the row still holds this course, since
		// refresh may have rebuilt the lists meanwhile. An empty or failed fetch still stores an
		// empty list and still posts message 1.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (position < group.size() && group.get(position).get("course") == currentCourse) {
					childList.set(position, childItem);
					handler.sendEmptyMessage(1);
				}
			}
		});

		// This still runs on the background thread while the posted Runnable may be storing
		// childItem; here the list is only read.
		int len = childItem.size();
		if (len > 0) {
			ChildTordbUtil db = ChildTordbUtil.getIntence(getActivity());
			db.open();

			for (int i = 0; i < len; i++) {
				// The torrent name is cut at its first ".wat", so "lesson1.wats" becomes
				// "lesson1". A name with no ".wat", or one that starts with it (index 0), is kept
				// whole.
				String tmp = ((Course) childItem.get(i).get("course")).torname;
				int index = tmp.indexOf(".wat");
				if (index > 0)
					tmp = tmp.substring(0, index);
				db.create(tmp);

			}
			db.close();
		}
	}

	/*
	 * 功能: 检查种子,如果下载完毕,解析对应的paths.xml文件
	 */
	private void checkTorrent(final Course course, final int position,
			TorStat torStat) {
		// With no state or an incomplete torrent, nothing happens and the placeholder stays empty;
		// a later group click calls this again.
		if (torStat != null && torStat.percentDone >= 1.0) {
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
	 * Returns false and leaves the lists alone when the copy has as many entries as group and
	 * every group's onlineid is a key in it. Courses with torname "local" are counted in the copy
	 * but never added to group, so having one makes the sizes differ and forces a rebuild on every
	 * call.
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
			if (same)
				return false;
		}
		Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet()
				.iterator();

		group.clear();
		// Each inner list is emptied before it is removed from the front, so any list already
		// handed to the adapter ends up empty.
		while (!childList.isEmpty()) {
			childList.get(0).clear();
			childList.remove(0);
		}

		while (itr.hasNext()) {
			Map.Entry<String, Course> entry = (Map.Entry<String, Course>) itr.next();
			Course val = entry.getValue();

			if (val.torname != null && val.torname.equals("local"))
				continue;

			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("course", val);
			map.put("select", "f");
			group.add(map);
			ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
			// An empty placeholder keeps childList aligned with group until getChild fills it.
			childList.add(childItem);

			if (val.filename.contains("_wats")) {
				TorStat torStat = GloableParameters.myController
						.getTorrentState(val.torname);
				// group.size() - 1 is the index of the row just added.
				checkTorrent(val, group.size() - 1, torStat);
			}
		}
		// Message 1 attaches the adapter on the first build and notifies it on later builds.
		handler.sendEmptyMessage(1);
		return true;
	}

	/**
	 * Notifies at once when the lists changed; adapter stays null until MyHandler has handled the
	 * first message 1.
	 */
	public void refresh() {
		if (initList())
			if (adapter != null)
				adapter.notifyDataSetChanged();
	}

	/**
	 * isPad goes into the arguments bundle so the value is still there when the fragment is
	 * recreated with its no-argument constructor.
	 */
	public static DownloadFragment newInstance(boolean isPad) {
		DownloadFragment df = new DownloadFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DownloadFragment");
		JalnorioLog.LoadAnalyze(getActivity(), "DownloadFragment");
		// Read again on every resume, so a change in settings applies when the user returns.
		allow3G = getActivity().getSharedPreferences("allowPush", Context.MODE_PRIVATE)
				.getBoolean("allow3G", false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DownloadFragment");
		JalnorioLog.EndAnalyze(getActivity(), "DownloadFragment");
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		// Missing arguments default to the pad layout behaviour.
		isPad = getArguments().getBoolean("isPad", true);
	}

	/**
	 * Returns "" when the key is absent.
	 */
	private String getPreference(String key) {
		SharedPreferences share = this.getActivity().getSharedPreferences(
				STORE_NAME, Context.MODE_PRIVATE);
		String value = share.getString(key, "");
		return value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a controller, nothing in this fragment can work, so the activity is closed and
		// no view is returned.
		if (GloableParameters.myController == null) {
			getActivity().finish();
			return null;
		}
		// Read again on each call, even when the cached view is reused.
		path = getPreference("path");
		// The view is built once per fragment instance. Later calls detach the cached view from
		// its old parent, because Android refuses to add a view that already has a parent.
		if (view == null) {

			view = inflater.inflate(R.layout.download_fragment_phone,
					container, false);
			// Created on the UI thread, so messages from the timer and fetch threads are handled
			// there.
			handler = new MyHandler(this);
			speedV = (TextView) view.findViewById(R.id.speed);
			use = (TextView) view.findViewById(R.id.use);
			left = (TextView) view.findViewById(R.id.left);
			bar = (ProgressBar) view.findViewById(R.id.progressBar1);

			startBtn = (Button) view.findViewById(R.id.start);
			startBtn.setOnClickListener(this);

			lv = (ExpandableListView) view.findViewById(R.id.list);
			lv.setGroupIndicator(null);
			lv.setBackgroundColor(Color.TRANSPARENT);
			lv.setCacheColorHint(0);

			// No state starts a new download with flag true. Activity 4 or 3 pauses the child.
			// Below 100% it resumes with flag false and then requests the child's index.htm in the
			// background. A complete child is ignored.
			lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
					final Course course = (Course) ((LinkedHashMap<?, ?>) childList
							.get(groupPosition).get(childPosition))
							.get("course");
					Course currentCourse;

					currentCourse = (Course) group.get(groupPosition).get(
							"course");

					TorStat torStat = GloableParameters.myController
							.getTorrentState(course.torname);
					if (torStat == null) {
						if (!allow3G && 2 == SendData.getNNetType(getActivity()))
							Toast.makeText(getActivity(),
									"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
									.show();
						else
							GloableParameters.myController.startDownloading(
									course, currentCourse.filename, true);
					} else if (torStat.activity == 4 || torStat.activity == 3) {
						GloableParameters.myController.pauseDownloading(course);
					} else if (torStat.percentDone < 1) {
						if (!allow3G && 2 == SendData.getNNetType(getActivity()))
							Toast.makeText(getActivity(),
									"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
									.show();
						else {
							GloableParameters.myController.startDownloading(
									course, currentCourse.filename, false);
							Thread thread = new Thread() {

								@Override
								public void run() {
									String path = "http://127.0.0.1:"
											+ WebServerManager.getNginxPort()
											+ "/WHATYP2PDATA/wats/"
											+ course.filename + "/index.htm";
									// The reply is discarded; only the request itself is made.
									NetUtil.getHtml_data(path);
								}
							};
							thread.start();
						}
					}
					return true;
				}
			});

			lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// A group whose children are already loaded only toggles open or closed; the
					// download logic below runs only for groups without children.
					if (!childList.get(groupPosition).isEmpty()) {
						if (lv.isGroupExpanded(groupPosition))
							lv.collapseGroup(groupPosition);
						else
							lv.expandGroup(groupPosition);
						return true;
					}

					final Course course = (Course) group.get(groupPosition)
							.get("course");

					TorStat torStat = GloableParameters.myController
							.getTorrentState(course.torname);
					// "_wats" groups never start or pause here; the click only retries loading
					// their children.
					if (course.filename.contains("_wats"))
						checkTorrent(course, groupPosition, torStat);
					else if (torStat == null) {// 如果未下载，则新建下载
						if (!allow3G && 2 == SendData.getNNetType(getActivity())) {
							Toast.makeText(getActivity(),
									"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
									.show();
							return true;
						} else
							GloableParameters.myController.startDownloading(
									course, "", true);
					} else if (torStat.activity == 4 || torStat.activity == 3) {// 如果正在下载或下载队列中
						GloableParameters.myController.pauseDownloading(course);
					} else if (torStat.percentDone < 1) {// 如果未下载完成，则继续下载
						if (!allow3G && 2 == SendData.getNNetType(getActivity())) {
							Toast.makeText(getActivity(),
									"3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT)
									.show();
							return true;
						} else {
							GloableParameters.myController.startDownloading(
									course, course.filename, false);
							Thread thread = new Thread() {

								@Override
								public void run() {
									String path = "http://127.0.0.1:"
											+ WebServerManager.getNginxPort()
											+ "/WHATYP2PDATA/wats/"
											+ course.filename + "/index.htm";
									NetUtil.getHtml_data(path);
								}
							};
							thread.start();
						}
					}
					// Reached by every branch except the two refused starts, so the group expands
					// even before any children exist.
					lv.expandGroup(groupPosition);
					return true;
				}

			});

			initList();
			// First tick after one second, then one tick every second.
			timer.schedule(task, 1000, 1000);
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null)
				p.removeView(view);
		}

		return view;
	}

	private Button startBtn;

	@SuppressWarnings("deprecation")
	private void startAll() {
		if (!allow3G
				&& 2 == SendData.getNNetType(this.getActivity())) {
			Toast.makeText(getActivity(), "3G网络不允许下载，可在设置中开启",
					Toast.LENGTH_SHORT).show();
			return;
		}

		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = GloableParameters.myController
					.getTorrentState(course.torname);

			if (torStat == null || torStat.percentDone >= 1
					|| torStat.activity == 4)
				continue;
			GloableParameters.myController.startDownloading(course, "", false);
		}

		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);

				if (torStat == null || torStat.percentDone >= 1
						|| torStat.activity == 4)
					continue;
				GloableParameters.myController.startDownloading(course,
						course.filename, false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private String getTotalSpeed() {
		int speed = 0;
		DecimalFormat df_one = new DecimalFormat("######0.0");

		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = GloableParameters.myController
					.getTorrentState(course.torname);

			if (torStat == null || torStat.percentDone >= 1
					|| torStat.activity != 4)
				continue;
			speed += torStat.speed;
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);

				if (torStat == null || torStat.percentDone >= 1
						|| torStat.activity != 4)
					continue;
				speed += torStat.speed;
			}
		}
		if (speed > 1000)
			return df_one.format(speed / 1000.0) + " MBps";
		else
			return df_one.format(speed) + " KBps";
	}

	/**
	 * Pauses only incomplete torrents whose activity is 4 or 3, groups first and then children.
	 */
	private void pauseAll() {
		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = GloableParameters.myController
					.getTorrentState(course.torname);
			if (torStat == null
					|| torStat.percentDone >= 1
					|| (torStat.activity != 4 && torStat.activity != 3))
				continue;
			GloableParameters.myController.pauseDownloading(course);
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int j = list.size();
			for (int k = 0; k < j; k++) {
				Course course = (Course) list.get(k).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (torStat == null
						|| torStat.percentDone >= 1
						|| (torStat.activity != 4 && torStat.activity != 3))
					continue;
				GloableParameters.myController.pauseDownloading(course);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start:
			// On phones, isStarted starts false, so the first press starts everything and the next
			// one pauses. On pads every press only starts, and the label never changes.
			if (!isPad) {
				isStarted = !isStarted;
				if (isStarted) {
					startAll();
					startBtn.setText("全部暂停");
				} else {
					pauseAll();
					startBtn.setText("全部开始ʼ");
				}
			} else
				startAll();
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the fragment through a weak reference, so queued timer messages do not keep a
	 * destroyed fragment alive. Message 1 syncs the adapter, message 2 refreshes the stats, and
	 * message 10 shows a parse-failure toast.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<DownloadFragment> mActivity;

		MyHandler(DownloadFragment activity) {
			mActivity = new WeakReference<DownloadFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the fragment has been collected are dropped.
			DownloadFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					if (msg.what == 1) {
						if (service.adapter == null) {
							// Built once and given the same group and childList objects, so later
							// rebuilds only need a notify.
							service.adapter = new DownFragmentAdapter(
									service.getActivity(), service.group,
									service.childList, service.isPad);
							service.lv.setAdapter(service.adapter);
						} else
							service.adapter.notifyDataSetChanged();
					} else if (msg.what == 2) {
						String tmp = service
								.useSpace();
						if (tmp != null)
							service.use.setText(tmp);
						tmp = service.remainSpace();
						if (tmp != null)
							service.left.setText(tmp);

						float f = service
								.remainSpaceInPercent();
						// Skips the -1 failure value and a 0 reading.
						if (f > 0.0f)
							service.bar.setProgress((int) f);
						service.speedV
								.setText(service.getTotalSpeed());
						// Called every tick, so the rows are redrawn once a second even when the
						// lists have not changed.
						if (service.adapter != null)
							service.adapter.notifyDataSetChanged();
					} else if (msg.what == 10)
						if (service.getActivity() != null)
							Toast.makeText(service.getActivity(),
									"\ufffd\ufffd\u0221\ufffd\ufffd\u013f\u00bc\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT)
									.show();
				} catch (Exception e) {
					// Any exception is logged and dropped, so the next timer tick still runs.
					Log.e("tag", "pad download fragment\n" + e.toString());
				}
			}
		}
	}
}
