/*
 * Plays a course video together with a native player, and builds an outline of its pages that can
 * be searched and used to jump within the video. Starting up runs a chain of steps: onResume calls
 * init once, which starts the .wtx download, a progress timer and two loader threads; getList
 * builds the outline, and initFileEnd reads the file tail through HTTP Range requests and hands it
 * to JNIClass. Background threads and timer tasks never touch views. They update shared fields
 * such as current, isChanging and fileSize, then post numbered messages to handler. startVideo and
 * pauseVideo keep the started and paused flags in step with both the VideoView and JNIClass, and
 * sync maps the play position to an outline entry.
 */
package com.jalnorio.ims;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.item.DownloadWtx;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.ims.item.WtxSAXHandler;
import com.jalnorio.ims.view.CYRotateView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.wtxplayer.JNIClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WtxBaseActivity extends BaseActivity {
	protected com.jalnorio.ims.view.CustomVideoView vv;
	protected SeekBar seekbar;
	protected ImageView image;
	private boolean isFirst = true;
	private String torName;

	/**
	 * Root of external storage; the native player's working file is path +
	 * "/.wt/record_file/video.wtx".
	 */
	protected String path = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private String wtxPath, mediaPath, settingPath;
	protected String videoPath;
	/**
	 * 1 means not playing and 0 means playing; the value is passed straight to JNIClass.pause.
	 */
	protected int paused = 1;
	/**
	 * Set when a seek-bar drag starts while another seek is still running, so that the matching
	 * stop event is dropped.
	 */
	private boolean ignore = false;
	/**
	 * Stays true until the first startVideo, which starts the timers; after that, a restart has to
	 * feed the native side its data again.
	 */
	protected boolean flag = true;
	private float s;
	protected boolean downloadOver = false;
	/**
	 * True while a seek is in progress; the position timer and sync both skip their work until the
	 * seek thread clears it.
	 */
	protected boolean isChanging = false;
	/**
	 * initFileEnd waits in a polling loop until this becomes true and only then posts message 10.
	 */
	protected boolean downloadOK = false;
	/**
	 * True between a successful startVideo and a stop, the end of playback, or a toggle back off.
	 */
	private boolean started = false;
	/**
	 * Flat outline in play order; group and child are views built from it, and jump and sync index
	 * into it directly.
	 */
	protected List<ListItem> list = new ArrayList<ListItem>();
	private Course course;
	private DownloadWtx down;
	private long stayTime = 0;

	protected List<ListItem> group = new ArrayList<ListItem>();
	protected List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();
	protected LevelListAdapter adapter;
	protected ExpandableListView lv;

	private ProgressDialog m_pDialog;

	protected int fileSize;

	/**
	 * Tail blocks of the .wtx file, read by initFileEnd and given to JNIClass again when playback
	 * restarts.
	 */
	protected byte[] fileEndData, fileEndObj;

	private Timer timer = new Timer();
	/**
	 * Stays true until init runs and again once the timer is cancelled; it blocks startVideo and
	 * stops the timer from being cancelled twice.
	 */
	private boolean cancel = true;

	/**
	 * Once a second while playing and not seeking, sets current from the native play time, using
	 * the VideoView position only as a fallback, then posts message 3.
	 */
	private TimerTask task = new TimerTask() {
		public void run() {
			if (paused == 1 || isChanging)
				return;// 如果进行快进操作时return

			// 根据时间更新显示
			try {
				// 测得当前进度
				current = vv.getCurrentPosition();
				// 获取JNI的进度
				int spos = JNIClass.getPlayTime();
				// When the video is ahead of the native time, the native time is pulled back by
				// the same gap: with current 10000 and spos 9000, spos becomes 8000.
				if (current > spos) {// 进度异常特殊处理
					spos = spos * 2 - current;
				}
				if (spos > 0)
					current = spos;// 取到有效进度赋值
				handler.sendEmptyMessage(3);
			} catch (Exception e) {
			}
		}
	};
	protected int currentlist;
	protected TextView currentTv;
	/**
	 * Play position in milliseconds, written by the timer thread and the seek threads and read by
	 * sync.
	 */
	private int current;

	protected Button pauseBtn, startBtn;

	protected CYRotateView rotate;

	protected String nick;
	protected byte[] picbuff;

	private SharedPreferences sp;

	/**
	 * The value is in seconds; startVideo multiplies it by 1000.
	 */
	private int mark;// 断点

	private long recordTime;

	private long startTime;

	/**
	 * Each edit reruns doSearch on the trimmed text, lower-cased with Locale.US so that it matches
	 * the way titles are lower-cased.
	 */
	protected TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			doSearch(editable.toString().trim().toLowerCase(Locale.US));
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
		}
	};

	/**
	 * Keyword length from the previous search, used to tell whether the text grew or shrank.
	 */
	private int currentLen = 0;

	protected TextView titleTv;

	private int position;

	private boolean isNode;

	/**
	 * Every 2 s after a 1 s delay, posts message 15 with the download percent in arg1 and the
	 * speed in arg2. A fraction of 0.425 is multiplied by 100 and truncated to 42; a local course
	 * always reports 100, and an unknown torrent reports 0.
	 */
	protected TimerTask task2 = new TimerTask() {
		public void run() {
			Message msg = new Message();
			msg.what = 15;
			// 根据时间更新显示
			if (course.local) {
				// 本地文件直接返回下载100%
				msg.arg1 = 100;
				msg.arg2 = 0;
			} else {
				TorStat stat = GloableParameters.myController
						.getTorrentState(torName);
				if (stat == null) {
					msg.arg1 = 0;
					msg.arg2 = 0;
				} else {
					msg.arg1 = (int) (stat.percentDone * 100);
					msg.arg2 = (int) stat.speed;
				}
			}
			if (handler != null)
				handler.sendMessage(msg);
		}
	};

	/**
	 * Scheduled only when the watermark is on: it posts message 16 every 30 s, starting after 1 s.
	 */
	private TimerTask task3 = new TimerTask() {
		public void run() {
			if (handler != null)
				handler.sendEmptyMessage(16);
		}
	};

	/**
	 * Splits list into top-level groups and their children, with levels measured relative to the
	 * first item's level. If the first level is 2, an item at level 2 opens a new group, an item
	 * at level 3 joins the latest group, and an item at level 1 is clamped to 0 and so also opens
	 * a group.
	 */
	private void getLevelList() {

		if (list.isEmpty())
			return;

		int min = list.get(0).level;// 最小level

		int i;

		// min now holds the offset that moves the first item's level to 0.
		i = 0 - min;

		min = i;

		LinkedList<ListItem> l = null;
		for (int a = 0; a < list.size(); a++) {
			ListItem item = list.get(a);

			i = item.level + min;

			if (item.title.trim().isEmpty()) {
				item.title = "没有合适结果";
			}

			if (i < 0)
				i = 0;

			if (i == 0) {
				group.add(item);
				l = new LinkedList<ListItem>();
				child.add(l);
			} else {
				if (l != null)
					l.add(item);
			}
		}
	}

	/**
	 * Rebuilds group and child from list; it does nothing until the adapter exists.
	 */
	private void doSearch(String keyword) {
		if (adapter != null) {
			group.clear();
			child.clear();
			// A non-empty keyword gives one made-up group with time -1 that holds every title
			// containing it; an empty keyword restores the level outline.
			if (!keyword.isEmpty()) {
				LinkedList<ListItem> temp = new LinkedList<ListItem>();
				for (int i = 0; i < list.size(); i++) {
					if ((list.get(i).getTitle()).toLowerCase(Locale.US)
							.contains(keyword)) {
						temp.add(list.get(i));
					}
				}
				child.add(temp);
				ListItem item = new ListItem();
				item.title = "搜索结果";
				item.time = -1;
				group.add(item);
			} else {
				getLevelList();
			}
			// Reset so that the next sync sees a change of index and marks the current item again.
			currentlist = -1;
			adapter.notifyDataSetChanged();
			// The keyboard is hidden only when the text grew or was cleared, not while the user
			// deletes characters; errors such as having no focused view are ignored.
			if (keyword.length() > currentLen || keyword.length() == 0) {
				try {
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (manager.isActive()) {
						manager.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {
				}
			}
			currentLen = keyword.length();
		}
	}

	/**
	 * Before playback has started, it starts playback through the start button. After that, it
	 * toggles between playing and paused, and adds each paused stretch to plong.
	 */
	protected void pauseVideo() {
		if (!started) {
			pauseBtn.setBackgroundResource(R.drawable.pause_button);
			startBtn.performClick();// 开始播放
		} else {
			if (paused == 0) {
				paused = 1;
				pauseBtn.setBackgroundResource(R.drawable.play_button);
				vv.pause();
				pstart = System.currentTimeMillis();
			} else {
				paused = 0;
				pauseBtn.setBackgroundResource(R.drawable.pause_button);
				vv.start();
				if (pstart > 0) {
					plong += (System.currentTimeMillis() - pstart);
				}
			}
			// Keeps the native player's pause state the same as the VideoView's.
			JNIClass.pause(paused);
		}
	}

	/**
	 * Works as a toggle: the first call after init starts playback, and a call while playing stops
	 * it and rewinds to 0.
	 */
	protected void startVideo() {
		if (cancel)
			return;
		if (!started) {
			started = true;

			if (downloadOver) {// 文件已经下载完
				JNIClass.setDownloadSize(fileSize);
			}

			// Only for a restart: flag is still true on the very first call, when setVideo's
			// onPrepared does the native init.
			if (!flag) {
				JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);
				JNIClass.initFileEnd(fileEndData, fileEndData.length);

				JNIClass.init(path + "/.wt/record_file/video.wtx", fileSize);
			}

			if (flag) {// 第一次打开
				flag = false;
				image.setBackgroundColor(0);
				// Starts the position timer at once, with a 1 s period.
				timer.schedule(task, 0, 1000);

				// 是否显示水印
				boolean wtmi = false;
				try {
					wtmi = Boolean
							.parseBoolean(GloableParameters.login.site[0].isShowWaterMark);
				} catch (Exception e) {
				}
				if (wtmi) {
					nick = GloableParameters.login.nick;
					// A long nick is shortened for the watermark: a 7-character nick gives
					// substring(2, 6), which is four characters.
					int i = nick.length();
					if (i > 5) {
						nick = nick.substring(i - 5, i - 1);
					}
					timer.schedule(task3, 1000, 30000);
				}

				// Polls the native total time every 500 ms until it is positive, then posts it as
				// message 4.
				Thread bar = new Thread() {
					public void run() {
						int totleTime;
						while (true) {
							totleTime = JNIClass.getTotleTime();
							if (totleTime > 0)
								break;
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
						}

						Message msg = new Message();
						msg.what = 4;
						msg.arg1 = totleTime;
						if (handler != null)
							handler.sendMessage(msg);
					}
				};
				bar.start();
			}

			// Node files resume from mark, except for course names that contain "_wats"; their
			// saved position is then cleared. Other files resume from the "msec" value that
			// onKeyDown saved.
			if (isNode) {// 是节点文件
				if (!course.coursename.contains("_wats")) {// 不是新版wat文件
					current = mark * 1000;
					MyLog.d("wtxplay", "单wat , Pre Time :" + formatTime(current));
				}
				sp.edit().clear().commit();
			} else {
				// 断点处理
				current = sp.getInt("msec", 0);
				MyLog.d("wtxplay", "Pre Time :" + formatTime(current));
			}
			// A positive resume point is reached through a native seek on a worker thread, which
			// then posts message 5; otherwise the video just starts.
			if (current > 0) {
				Thread jump = new Thread() {
					public void run() {
						JNIClass.seek(current);
						Message msg = Message.obtain();
						msg.what = 5;
						msg.arg1 = current;
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				};
				jump.start();
			} else {
				vv.start();
			}
		} else {
			// 停止解析
			started = false;
			// Stopping: the native side is told loading is over before it is stopped, and the
			// video is rewound so that the next start begins cleanly.
			JNIClass.setLoadOver();
			JNIClass.stop();
			vv.pause();
			vv.seekTo(0);
		}
	}

	/**
	 * isFirst makes init, and the loading dialog, run only once per activity; onPrepared or
	 * onError of the video dismisses the dialog.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFirst) {
			isFirst = false;
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("数据加载中");
			m_pDialog.setMessage("请稍候...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCanceledOnTouchOutside(false);
			m_pDialog.show();
			init();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Coming back from request 0 with result 0 (RESULT_CANCELED) toggles pause through the pause
	 * button.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == 0) {
				pauseBtn.performClick();
			}
		}
	};

	/**
	 * Once the video is prepared, the playback clock starts, paused becomes 0 and the native
	 * player is initialised with the current fileSize. A video error closes the activity through
	 * ExitDialog.
	 */
	protected void setVideo() {
		vv.setVideoURI(Uri.parse(videoPath));
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (m_pDialog != null)
					if (m_pDialog != null && m_pDialog.isShowing())
						m_pDialog.dismiss();
				startTime = System.currentTimeMillis();
				videoLen = vv.getDuration();
				paused = 0;
				JNIClass.init(path + "/.wt/record_file/video.wtx", fileSize);
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (m_pDialog != null && m_pDialog.isShowing())
					m_pDialog.dismiss();
				ExitDialog("无法播放视频！");
				return true;
			}
		});
	}

	/**
	 * With no current course the activity finishes. Otherwise saved positions are kept in
	 * preferences named by course.onlineid, and the native source is reset before the download
	 * starts.
	 */
	private void init() {
		course = ((CrashApplication) getApplication()).getCourse();

		if (course == null) {
			finish();
		} else {
			sp = getSharedPreferences(course.onlineid, 0);

			MyLog.d("wtxplay", "----JNIClass.newSource();");

			JNIClass.newSource();

			MyLog.d("wtxplay", "----DownloadWtx");

			down = new DownloadWtx(wtxPath, handler, 0);
			down.start();

			// Download progress is reported every 2 s after a 1 s delay.
			timer.schedule(task2, 1000, 2000);

			// From here on, startVideo is allowed to run and the timer can be cancelled.
			cancel = false;
			stayTime = System.currentTimeMillis();// 记录播放时间

			// The outline and the file tail load on separate threads; each calls Looper.prepare
			// first.
			Thread t1 = new Thread() {
				public void run() {
					Looper.prepare();
					getList();
				}
			};
			t1.start();

			Thread t2 = new Thread() {
				public void run() {
					Looper.prepare();
					initFileEnd();
				}
			};
			t2.start();

		}
	}

	/**
	 * Reads the resume point and the file locations from the launching intent and the selected
	 * lecture; the actual loading waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getScale(this);

		lecture = ImsAdapter.parent;
		clecture = ImsAdapter.child;

		// A location that is empty or not a number leaves mark at 0.
		String location = "";
		if (isSingle)
			location = clecture.location;
		if (!location.equals("")) {
			try {
				mark = Integer.parseInt(location);
			} catch (Exception e) {
			}
		}

		Bundle extras = getIntent().getExtras();
		String base = extras.getString("path");
		torName = extras.getString("torName");
		isNode = extras.getBoolean("isNode");
		// Each name is added straight onto base, so base must end with a separator: "…/c1/" gives
		// "…/c1/video.mp4".
		videoPath = base + "video.mp4";
		wtxPath = base + "video.wtx";
		mediaPath = base + "media.xml";
		settingPath = base + "video.wtxsettings";

		part = extras.getDouble("part");
		isSingle = extras.getBoolean("single");
		Log.i("wtxplay", "base: " + base + ", part: " + part + ", single: "
				+ isSingle);
	}

	/**
	 * Back, when it is not a repeat, saves the position, stops the timer, the native player and
	 * the download, and records study time. If playback ever started it also sends 312 to the
	 * controller, and it records the seconds spent, then closes. Other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			sp.edit().putInt("msec", vv.getCurrentPosition()).commit();
			MyLog.d("wtxplay", "记录进度: " + formatTime(vv.getCurrentPosition()));
			if (!cancel) {
				timer.cancel();
				cancel = true;
			}

			JNIClass.setLoadOver();
			JNIClass.stop();

			down.setStop(true);

			// 新版本接口，即在每一个wat页面跳转记录时间
			recordTime = System.currentTimeMillis() - startTime;
			if (clecture != null) {
				addStudyTime(recordTime);
			}

			if (!flag) {// 记录
				Handler h = GloableParameters.myController.getHandler();
				if (h != null)
					h.sendEmptyMessage(312);
			}

			if (stayTime > 0) {
				int time = (int) ((System.currentTimeMillis() - stayTime) / 1000);
				if (time > 0)
					((CrashApplication) getApplication()).recordFile(time);
			}

			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Passes true as the pause flag when paused is 1, together with the current item, the outline
	 * and the video position.
	 */
	protected void addStudyTime(long record) {
		boolean pause = false;
		if (paused == 1)
			pause = true;
		addStudyTime(record, pause, currentlist, list, null,
				vv.getCurrentPosition());
	}

	/**
	 * Builds list from media.xml, merges split titles, finds the resume point of the lecture,
	 * builds groups and posts 6; any failure posts 7 with a message.
	 */
	protected void getList() {
		try {
			String url = mediaPath;
			
			String data = NetUtil.getHtml_data(url);
			// The stylesheet instruction is removed before parsing.
			data = data
					.replace(
							"<?xml:stylesheet type=\"text/xsl\" href=\"../../model/mediaplayer.xsl\"?>",
							"");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser myparser = factory.newSAXParser();
			XMLReader xmlReader = myparser.getXMLReader();
			// 禁止解析外部实体
			try {
				// External entities are turned off; if the parser refuses a feature, parsing goes
				// on anyway.
				xmlReader.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				xmlReader.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (Exception e) {
			}
			
			String prefix=url.substring(0,url.lastIndexOf("/"));
			prefix=prefix.substring(prefix.lastIndexOf("/")+1);
			WtxSAXHandler mhandler = new WtxSAXHandler(list,prefix);
			xmlReader.setContentHandler(mhandler);
			xmlReader.parse(new InputSource(new ByteArrayInputStream(data
					.getBytes())));
			mhandler.getResult();

			// 处理 wat 页标题合并的情况
			int size = list.size();
			// An entry with time -1 adds its title to the front of the next entry and is then
			// removed. Stepping k back rechecks the entry that moved into its slot, so [("Part
			// A",-1),("Intro",0)] becomes [("Part AIntro",0)].
			for (int k = 0; k < size; k++) {// 循环处理每页标题
				ListItem item = list.get(k);
				long time2 = item.time;
				if (time2 == -1) {
					String str = item.title;
					if (str != null && k < size - 1) {
						item = list.get(k + 1);
						item.title = str + item.title;
					}
					list.remove(k);
					k--;
					size--;
				}
			}

			size = list.size();
			// The first entry whose image equals the lecture sid sets mark, in seconds, which is
			// the point a node file resumes from.
			for (int k = 0; k < size; k++) {// 循环找课时id
				ListItem item = list.get(k);
				String sid = clecture != null ? clecture.sid : null;
				String sid2 = item.image;
				if (sid != null && sid.equals(sid2)) {
					mark = (int) item.time;
					break;
				}
			}

			// 生成一级目录
			getLevelList();

			// 通知列表更新显示
			if (handler != null)
				handler.sendEmptyMessage(6);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "解析media.xml失败";
			if (handler != null)
				handler.sendMessage(msg);
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 10 dp gives 15.5, which becomes 15.
	 */
	protected int dip2px(double val) {
		return (int) (s * val + 0.5);
	}

	private void getScale(Context context) {
		s = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Copies the body of url into the file named by path; an empty or unknown content length
	 * throws before anything is written.
	 */
	protected void down_file(String url, String path) throws Exception {
		URL myURL = new URL(url);

		URLConnection conn = myURL.openConnection();
		conn.connect();

		InputStream is = conn.getInputStream();

		int fileSize = conn.getContentLength();
		if (fileSize <= 0)
			throw new RuntimeException("文件格式错误 ");

		File file = new File(path + "/.wt/record_file/video.wtxsettings");

		Log.i("tag", fileSize + ", " + file.length());

		if (is == null)
			throw new RuntimeException("stream is null");

		FileOutputStream fos = new FileOutputStream(path);

		byte buf[] = new byte[1024];
		do {
			int numread = is.read(buf);

			if (numread == -1)
				break;
			fos.write(buf, 0, numread);
		} while (true);
		is.close();
		fos.flush();
		fos.close();
	}

	/**
	 * Gets the total size of the .wtx file, reads its last 4 bytes to find where the tail object
	 * starts, and then reads two blocks from there. The native side gives each block's length.
	 */
	protected void initFileEnd() {
		try {
			// 获取文件总大小
			String url = wtxPath;
			Log.i("tag", "url is " + url);

			URL myURL = new URL(url);

			URLConnection conn = myURL.openConnection();
			conn.connect();

			InputStream is = conn.getInputStream();

			// A missing length gives -1, and the Range requests below then fail into the catch.
			fileSize = conn.getContentLength();

			is.close();

			MyLog.d("wtxplay", "----get file size: " + fileSize);

			// 读取文件末尾4个字节，按小端转化为int型的objOnEnd偏移量
			URL myURL2 = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) myURL2
					.openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("RANGE", "bytes="
					+ (fileSize - 4) + "-" + (fileSize - 1));
			BufferedInputStream bis = new BufferedInputStream(
					httpURLConnection.getInputStream());
			byte[] b = new byte[4];
			new DataInputStream(bis).readFully(b);
			bis.close();
			// The offset is read little-endian: the bytes 10 27 00 00 (hex) give 0x2710 = 10000.
			int offsetObjOnEnd = (b[0] & 0xFF) | (b[1] & 0xFF) << 8
					| (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;

			// 获取byteMax，把偏移处的内容读入数组fileEndObj
			int byteMax = JNIClass.toRead();
			URL myURL3 = new URL(url);
			HttpURLConnection httpURLConnection3 = (HttpURLConnection) myURL3
					.openConnection();
			httpURLConnection3.setRequestMethod("GET");
			httpURLConnection3.setRequestProperty("RANGE", "bytes="
					+ offsetObjOnEnd + "-" + (offsetObjOnEnd + byteMax - 1));
			BufferedInputStream bis3 = new BufferedInputStream(
					httpURLConnection3.getInputStream());
			// The first block is toRead bytes long; the native parse of it gives the length of the
			// data block that directly follows.
			fileEndObj = new byte[byteMax];
			new DataInputStream(bis3).readFully(fileEndObj);
			bis3.close();

			// 紧随其后的数据段读入数组fileEndData
			offsetObjOnEnd += byteMax;
			byteMax = JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);

			URL myURL4 = new URL(url);
			HttpURLConnection httpURLConnection4 = (HttpURLConnection) myURL4
					.openConnection();
			httpURLConnection4.setRequestMethod("GET");
			httpURLConnection4.setRequestProperty("RANGE", "bytes="
					+ offsetObjOnEnd + "-" + (offsetObjOnEnd + byteMax - 1));
			BufferedInputStream bis4 = new BufferedInputStream(
					httpURLConnection4.getInputStream());
			fileEndData = new byte[byteMax];
			new DataInputStream(bis4).readFully(fileEndData);
			bis4.close();

			// 保存相关信息
			JNIClass.initFileEnd(fileEndData, fileEndData.length);

			// Message 10 is sent only after the download flag is set, so this thread may block for
			// a long time.
			while (!downloadOK) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			if (handler != null) {
				handler.sendEmptyMessage(10);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "初始化数据失败";
			if (handler != null)
				handler.sendMessage(msg);
		}
	}

	private void initFileEnd2() {
		try {
			String path = this.path + "/.wt/record_file/video.setting";
			// 先下载setting文件
			down_file(settingPath, path);

			// 直接再调用解析
			fileSize = JNIClass.initFileEnd2(path);

			while (!downloadOK) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			if (handler != null) {
				handler.sendEmptyMessage(10);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "初始化数据失败";
			if (handler != null)
				handler.sendMessage(msg);
		}
	}

	/**
	 * Seeks to the start of an outline entry, given by its index in list. It does nothing before
	 * playback starts, and a change of entry is dropped while another seek is running.
	 */
	protected void jump(final int position) {
		if (!started)
			return;

		if (position != currentlist) {// 更换了条目
			if (isChanging)// 正在跳转中
				return;
			isChanging = true;

			vv.pause();
		}
		Thread jump = new Thread() {
			public void run() {
				Looper.prepare();
				// Entry times are in seconds; seek, current and message 5 use milliseconds.
				int playTime = (int) list.get(position).time * 1000;
				current = playTime;
				JNIClass.seek(playTime);
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = playTime;
				if (handler != null) {
					handler.sendMessage(msg);
				}
				isChanging = false;
			}
		};
		jump.start();

	}

	/**
	 * Changes an expandable-list place into an index in list, which holds each group followed by
	 * its children.
	 */
	protected void listItemClick(int group, int child, int flag) {
		if (started) {
			position = 0;
			// With groups of 2 and 3 children, group 1 and child 0 give 2 + 1 + 1 + 0 = 4, the
			// first child of the second group; a child of -1 gives 3, the group itself.
			for (int a = 0; a < group; a++) {
				position += (this.child.get(a).size());
			}
			position += group + 1 + child;
			// Search results sit in one made-up group with time -1, so the item's own place in
			// list is taken instead.
			if (this.group.get(group).time == -1 && child >= 0)
				position = list.indexOf(this.child.get(group).get(child));
			jump(position);
		}
	}

	/**
	 * Dragging pauses the video and claims isChanging; releasing seeks to the bar's progress, in
	 * milliseconds, on a worker thread.
	 */
	public class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.e("draw_canvas", "seek bar start change");
			if (!isChanging) {
				isChanging = true;

				if (paused != 1) {// 进行中的操作
					vv.pause();
				}
			} else {// 正在跳转中
				// A drag that starts during another seek is marked, and its release is then
				// ignored.
				ignore = true;
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			if (ignore) {
				ignore = false;
				return;// 正在跳转时，忽略此处指令
			}

			Thread jump = new Thread() {
				public void run() {
					Looper.prepare();
					int playTime = seekBar.getProgress();
					current = playTime;
					JNIClass.seek(playTime);
					Log.i("draw_canvas",
							playTime + ", " + JNIClass.getPlayTime());

					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = playTime;
					if (handler != null) {
						handler.sendMessage(msg);
					}

					isChanging = false;
				}
			};
			jump.start();

		}
	}

	/**
	 * Shows the message with one button; pressing it stops the timer and the native player and
	 * closes the activity.
	 */
	protected void ExitDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!cancel) {
					timer.cancel();
					cancel = true;
				}
				JNIClass.setLoadOver();
				JNIClass.stop();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Decodes picbuff into the image view. The native side is told loading is over whether
	 * decoding succeeds or fails.
	 */
	protected void buildPic() {
		try {
			if (picbuff != null) {
				rotate.toScreen(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(picbuff);
				Bitmap img = BitmapFactory.decodeStream(bais);
				JNIClass.setLoadOver();

				Matrix matrix = new Matrix();
				// Halves the size and flips the picture vertically: 800×600 becomes 400×300.
				matrix.setScale(0.5f, -0.5f);
				Bitmap b = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
						img.getHeight(), matrix, true);
				image.setImageBitmap(b);
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
			JNIClass.setLoadOver();
		}
	}

	/**
	 * Resets to the not-started state and clears the saved position, so the next open starts from
	 * 0.
	 */
	protected void videoOver() {
		started = false;
		pauseBtn.setBackgroundResource(R.drawable.play_button);
		JNIClass.stop();
		vv.pause();
		vv.seekTo(0);
		sp.edit().clear().commit();

		startBtn.setText("暂停");
		Toast.makeText(this, "当前视频播放完毕", Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks the given entry against the outline and the current index, using the base overload
	 * with no extra lists.
	 */
	private boolean isSco(String curLecture) {
		return isSco(curLecture, list, currentlist, null, null);
	}

	/**
	 * Refreshes the time label and the seek bar from current, then finds the entry now playing,
	 * unless a seek is running.
	 */
	protected void sync() {
		if (!isChanging) {// 在快进过程中，不要刷新界面
			currentTv.setText(formatTime(current));

			seekbar.setProgress(current);

			int index = 0;
			int size = list.size();
			if (size > 0) {
				// Stops at the first entry whose start is not before current. Stepping back one
				// then gives the entry being played: with starts at 0, 30 and 60 s and current
				// 45000, the loop stops at 2 and the index becomes 1.
				while (list.get(index).time * 1000 < current) {
					index++;
					if (index == size)
						break;
				}
				index--;
				if (index < 0)
					index = 0;
				// On a change of entry, time for the old entry is recorded, and the clock restarts
				// if the new entry is a sco.
				if (index != currentlist) {
					// 新版本接口，即在每一个wat页面跳转记录时间
					recordTime = System.currentTimeMillis() - startTime;
					if (clecture != null) {
						addStudyTime(recordTime);
					}

					currentlist = index;

					// 判断是不是sco，是的话，设置开始时间
					if (isSco(list.get(index).image)) {
						startTime = System.currentTimeMillis();
					}

					ListItem item = list.get(index);
					if (titleTv != null)
						titleTv.setText(item.title);
					if (!item.bquiz) {
						adapter.setCurrent(currentlist);
						adapter.notifyDataSetChanged();
						// Quiz entries are not highlighted. Others are scrolled so that one row
						// above stays visible.
						if (index > 0)
							index--;
						lv.setSelection(index);
					}
				}
			}
		}
	}

}
