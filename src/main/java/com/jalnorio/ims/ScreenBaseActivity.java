/*
 * Plays a course lesson from two synchronized video players (teacher and screen recording) or,
 * when doublemp4 is false, from a wtx stream decoded through JNIClass, and keeps a seek bar,
 * subtitles, a course item list and study-time records in step with playback. onCreate reads
 * intent extras and any saved position, and the first resume shows a buffering dialog and calls
 * init, which starts the download-progress timer, parses the media XML into list, group and child
 * on a worker thread, and for wtx fetches the file tail. A subclass must create the views and call
 * setVideo1, after which playback begins only once both players have reported prepared, at the
 * position chosen by readPreTime. A polling thread and the one-second timer task update the shared
 * msec field, and sync maps it to the current list entry, charges elapsed time to the entry being
 * left and moves the list highlight. Progress and state changes are posted as numbered messages to
 * the activity's handler or the controller's handler.
 */
package com.jalnorio.ims;

import android.annotation.SuppressLint;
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.ims.item.PresentaHandler;
import com.jalnorio.ims.item.WtxSAXHandler;
import com.jalnorio.ims.item.base.MySaxHanderl;
import com.jalnorio.ims.view.CYRotateView;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.exception.ExitPlayNullException;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.view.BaseDialog;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 
 * @Function:播放页面基类
 * 
 */
@SuppressLint("ResourceAsColor")
public class ScreenBaseActivity extends BaseActivity {
	private static final String TAG = "TwinVideoBaseActivity";

	protected TextView totleTv, currentTv, titleTv;// 总时长、当前时长，当前知识点名称
	protected SeekBar seekbar;// 进度条
	protected ImageView image;// wtx图片容
	protected CYRotateView rotate;// 翻转动画效果

	protected String path;// 路径
	protected String screenPath;// 实录视频
	protected String videoPath;// 教师视频

	/**
	 * Searched in key order by showSRT; the first entry whose time span strictly contains msec
	 * supplies the subtitle text.
	 */
	protected TreeMap<Integer, SRT> srtMap;// 字幕集合SRT
	/**
	 * Filled by initFileEnd from ranged reads of the wtx file tail; startVideo hands both buffers
	 * back to JNIClass when it restarts wtx playback.
	 */
	protected byte[] fileEndData;
	protected byte[] fileEndObj;
	/**
	 * Content length of the wtx file as found by initFileEnd; passed to JNIClass.init and, once
	 * downloadOver is set, to JNIClass.setDownloadSize.
	 */
	protected int fileSize;// 音视频分离是当前视频的大小

	public ProgressDialog bfDialog;

	/**
	 * Index into list of the entry being played; doSearch sets -1 so the next sync re-highlights
	 * even if the entry has not changed.
	 */
	protected int currentSelect;// 当前选中的列表项
	/**
	 * True while the user drags the seek bar or a jump is seeking; sync leaves the UI alone and
	 * the timer task returns early while it is set.
	 */
	protected boolean isMoveBar;// 是否正在移动进度条
	/**
	 * Length of the previous search key, compared in doSearch to decide whether to hide the
	 * keyboard.
	 */
	private int currentLen = 0;// 当前字符串长度

	/**
	 * When true, readPreTime starts from the lecture's mark and clears the saved preferences
	 * instead of reading the saved position.
	 */
	boolean isNode; // 判断是否为知识点 true：知识点 false： 章节点
	/**
	 * Preferences file named after course.onlineid, so each course keeps its own "msec" resume
	 * position.
	 */
	private SharedPreferences sp; 
	protected String nick;
	protected TextView tvSrt;
	public Course course;// 课程信息实体
	/**
	 * Chooses both where the media paths come from in onCreate and which SAX handler getList uses.
	 */
	private boolean isNewCouse; // 判断上一页ImsAdapter传递进来的参数，是否为新课
	private String mediaPath;

	private String torName;// 种子名称
	private String settingPath;// 种子设置路径
	private String wtxPath;// wtx文件地址

	private float density;// 屏幕密度
	private boolean isPlay;// 是否已开始播放
	/**
	 * Seconds. Parsed from clecture.location in onCreate, then replaced in getList by the time of
	 * the list entry matching clecture.sid.
	 */
	private int mark;// 上次播放到的位置(秒)
	/**
	 * Playback position in milliseconds, written by the UI thread, the polling thread, the timer
	 * thread and seek threads.
	 */
	private int msec;// 当前播放进度(毫秒)
	protected int position;// 列表点击对应的位置
	/**
	 * Milliseconds since startTime, passed to addStudyTime whenever the current entry changes,
	 * playback completes or the user leaves.
	 */
	private long recordTime;// 本次学习时长
	private long startTime;// 开始计时时刻

	/**
	 * Reads the course, the lecture chosen in ImsAdapter and the intent extras; nothing is played
	 * here, since onResume starts the work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// path stays null when external storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		course = ((CrashApplication) getApplication()).getCourse();
		density = getResources().getDisplayMetrics().density;
        //设置下次启动在同一位置开始播放
        sp = this.getSharedPreferences(course.onlineid, Context.MODE_PRIVATE);
		lecture = ImsAdapter.parent;
		clecture = ImsAdapter.child;
		String mark_short = "";
		if (isSingle) {
			mark_short = clecture.location;
		}

		// mark is whole seconds; a location that is not an integer leaves mark at 0.
		if (!mark_short.equals("")) {
			try {
				mark = Integer.parseInt(mark_short);
			} catch (Exception e) {

			}
		}
		Bundle bundle = this.getIntent().getExtras();
		// This local path shadows the field and only builds the three file names below.
		String path = bundle.getString("path");
		torName = bundle.getString("torName");
		part = bundle.getDouble("part");
		isNode = bundle.getBoolean("isNode");
		isSingle = bundle.getBoolean("single");
		MyLog.d(TAG, "IS_SINGLE: " + isSingle);
		isNewCouse = bundle.getBoolean("isNewCouse");
		// New courses pass full paths with "defaultValue" as fallback; older ones append fixed
		// names to the folder, e.g. "/x/" gives "/x/video.mp4", "/x/screen.mp4" and
		// "/x/media.xml".
		if (isNewCouse) {
			videoPath = bundle.getString("videoPath", "defaultValue");
			screenPath = bundle.getString("screenPath", "defaultValue");
			mediaPath = bundle.getString("mediaPath", "defaultValue");
		} else {
			videoPath = path + "video.mp4";
			screenPath = path + "screen.mp4";
			mediaPath = path + "media.xml";
		}
		// Activity 可能因为异常原因销毁后又重新构建。此时，系统回调onCreate并携带Bundle参数传入。
		// 这里在onCreate读取上次保存的播放进度
		if (savedInstanceState != null) {
			msec = savedInstanceState.getInt("msec", 0);
			MyLog.d(TAG, "组件重构,读取历史数据!");
		}
	}

	/**
	 * isFirst turns false only once both players are prepared, so each resume during initial
	 * buffering shows the dialog again and calls init, which starts work only while cancel is
	 * true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFirst) {
			MyLog.d(TAG, "onResume");
			showbfDialog();
			init();
		}
	}

	private int pausePosition;// 公共变量快速记录暂停时刻的播放长度

	@Override
	protected void onPause() {
		super.onPause();
		// Both players are set and cleared together, so checking one is enough.
		if (second_videoview != null) {
			first_videoview.pause();
			second_videoview.pause();
		}
		Log.d(TAG, "Pause position: " + formatTime(msec) + " " + System.currentTimeMillis());
		// Kept apart from msec so onRestart can put the paused position back; readPreTime then
		// resumes from it when the players are prepared again.
		pausePosition = msec;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MyLog.d(TAG, "AT onrestart position :" + msec + ",pausePosition = " + pausePosition + " " + System.currentTimeMillis());
		// The dialog stays up until a prepared listener or start dismisses it.
		if (second_videoview != null) {
			showbfDialog();
		}
		msec = pausePosition;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroy");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 记录当前的播放进度
		outState.putInt("msec", msec);
		super.onSaveInstanceState(outState);
		Log.d(TAG, "Switch between components to the background may be destroyed:" + msec);
	}

	/**
	 * A result with request code and result code both 0 toggles playback through the pause
	 * button's own click handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == 0) {
			pauseBtn.performClick();
		}
	}

	/**
	 * Each prepared listener sets its own flag, and the player that finishes second sees the other
	 * flag set and starts both at readPreTime. For example, if the screen video prepares first
	 * nothing starts; when the teacher video then prepares it sets the duration, clears isFirst,
	 * starts the polling thread and calls start. Duration and seek bar range always come from the
	 * teacher video.
	 */
	protected void setVideo1() {

		// 教师视频
		first_videoview.setVideoPath(videoPath);
		first_videoview.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				TOP_VIDEOPRE = true;
				if (isFirst) {
					videoLen = first_videoview.getDuration();
					totleTv.setText(formatTime(videoLen));
					seekbar.setMax(videoLen);
					isPaused = 0;
					isPlay = true;
					if (BOTTOM_VIDEOPRE) {
						startTime = System.currentTimeMillis();
						// Clearing the background colour lets the video surface show through.
						second_videoview.setBackgroundColor(0);
						isFirst = false;
						updataSeekBar();
					}
				} else {
					dismissbfDialog();
				}
				if (BOTTOM_VIDEOPRE) {
					start(readPreTime());
				}
			}
		});
		// 播放异常提醒
		first_videoview.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				MyLog.d("video_err", "what:" + what + " , extra:" + extra);
				if (bfDialog != null && bfDialog.isShowing())
					bfDialog.dismiss();
				ExitDialog("无法播放视频！");
				return true;
			}
		});

		// 视频播放结束
		first_videoview.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				// Only the teacher video's end is acted on, and only while stayTime is set, i.e.
				// after init and before nextExit resets it.
				if (stayTime != 0) {
					long dur = System.currentTimeMillis() - stayTime;

					if (!cancel) {
						timer.cancel();
						cancel = true;
					}
					playComple();
				}
			}
		});

		// 实录视频
		second_videoview.setVideoPath(screenPath);
		second_videoview.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				BOTTOM_VIDEOPRE = true;
				if (isFirst) {
					if (TOP_VIDEOPRE) {
						startTime = System.currentTimeMillis();
						second_videoview.setBackgroundColor(0);
						isFirst = false;
						updataSeekBar();
					}
				} else {
					dismissbfDialog();
				}
				if (TOP_VIDEOPRE) {
					start(readPreTime());
				}
			}

		});
		
	}
	
	/**
	 * A positive msec (restored state, pause or drag) wins. Otherwise a knowledge point resumes at
	 * mark seconds, e.g. mark 90 gives 90000 ms, unless the course name contains "_wats", and
	 * wipes the saved preferences; a chapter resumes from the saved "msec" preference, or 0.
	 */
	private int readPreTime(){
		if (msec <= 0) {
			if (isNode) {
				if (!course.coursename.contains("_wats")) {
					msec = mark * 1000;
				}
				sp.edit().clear().commit();
			} else {
				msec = sp.getInt("msec", 0);
			}
		}
		return msec;
	}

	// 准备阶段完成
	private boolean BOTTOM_VIDEOPRE = false;
	private boolean TOP_VIDEOPRE = false;
	private boolean isFirst = true;// 判断是否首次缓存

	/**
	 * 开始播放视频
	 * 
	 * @param time
	 */
	private void start(int time) {
		// The teacher video is seeked before starting and the screen video after, then the
		// buffering dialog is closed.
		first_videoview.seekTo(time);
		first_videoview.start();
		second_videoview.start();
		second_videoview.seekTo(time);
		dismissbfDialog();
	}

	/**
	 * 获取当前播放进度
	 * 
	 * @return
	 */
	private int getMsec() {
        // Reads the teacher player's position; if that throws, the previous msec is returned
        // unchanged and the exception is only logged.
        try {
			if (first_videoview!=null) {
				msec = first_videoview.getCurrentPosition();
			}
		} catch (Exception e) {
			try {
				MyLog.f("getMsec","EXIT PLAY videolayout == null");
				throw new ExitPlayNullException();
			} catch (ExitPlayNullException e1) {
				e1.printStackTrace();
			}
		}
		return msec;
	}

	/**
	 * 自动消除弹窗
	 */
	private void dismissbfDialog() {
		if (bfDialog != null && bfDialog.isShowing()) {
			bfDialog.dismiss();
		}
	}
	
	/**
	 * 自动显示弹窗
	 */
	private void showbfDialog() {
		// One ProgressDialog is created lazily and reused; touches outside it do not cancel it.
		MyLog.d(TAG, "SHOW Dialog!");
		if (bfDialog == null) {
			bfDialog = new ProgressDialog(this);
			bfDialog.setCanceledOnTouchOutside(false);
			//缓冲请等待
			bfDialog.setMessage("    正在缓冲,请稍等...");
		}
		bfDialog.show();
	}

	/**
	 * Starts at 1 and becomes 0 when the teacher video is first prepared or the user finishes a
	 * drag.
	 */
	protected int isPaused = 1;// 为播放 0:播放状态 1：暂停状态
	/**
	 * Set when a drag begins while a seek is already under way, so the matching stop does not seek
	 * again.
	 */
	private boolean ignore = false;// 是否忽略拖动

	/**
	 * Reports false when the teacher player is null or throws.
	 */
	private boolean isPlaying() {
		boolean playText = false;
		try {
			if (first_videoview != null) {
				playText = first_videoview.isPlaying();
			}
		} catch (Exception e) {
		}
		return playText;
	}

	/**
	 * Once a second, while the teacher video plays, copies its position into msec and posts sync
	 * to the UI thread. The loop ends when onKeyDown sets first_videoview to null.
	 */
	private void updataSeekBar() {

		new Thread() {
			@Override
			public void run() {
				while (first_videoview != null) {
					if (isPlaying()) {
						msec = getMsec();
						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sync();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					SystemClock.sleep(1000);
				}
			}
		}.start();
	}

	/**
	 * True until startVideo's first wtx start schedules the timer task; later starts re-feed the
	 * native player instead.
	 */
	protected boolean flag = true;
	protected boolean downloadOver = false;
	/**
	 * initFileEnd waits on this before sending message 10.
	 */
	protected boolean downloadOK = false;//分离的音频与视频下载没有完成
	/**
	 * True selects the two-player path; false selects the native wtx path.
	 */
	protected boolean doublemp4 = true;

	/**
	 * Finds the last entry whose start (seconds) is below msec. With times 0, 30, 60 and msec
	 * 45000, the loop stops at index 2 and steps back to 1; past the last start it breaks at count
	 * and yields the last index; at msec 0 it yields -1, clamped to 0.
	 */
	protected void sync() {
		if (!isMoveBar) {
			currentTv.setText(formatTime(msec));
			seekbar.setProgress(msec);
			int count = list.size();
			if (count > 0) {
				int position = 0;
				while (list.get(position).time * 1000 < msec) {
					position++;

					if (position == count) {
						break;
					}
				}
				position--;

				if (position < 0) {
					position = 0;
				}
				// addStudyTime reads currentSelect, so the elapsed time is charged to the entry
				// being left before currentSelect moves on.
				if (position != currentSelect) {
					recordTime = System.currentTimeMillis() - startTime;
						if (clecture != null) {
							addStudyTime(recordTime);
						}
					currentSelect = position;
					// startTime restarts only for entries isSco accepts; otherwise time keeps
					// accumulating from the earlier start.
					if (isSco(list.get(position).image)) {
						startTime = System.currentTimeMillis();
					}
					ListItem li = list.get(position);
					if (titleTv != null) {
						titleTv.setText(li.title);
					}
					
					// Quiz entries update the title but leave the list highlight and scroll as
					// they are.
					if (li.bquiz) {

					} else {
						adapter.setCurrent(currentSelect);
						adapter.notifyDataSetChanged();
						// The list scrolls to the row before the current one when there is one.
						if (position > 0)
							position--;
						lv.setSelection(position);
					}
				}
			}
		}
	}

	private long pretime = 0;
	/**
	 * Same entry lookup and study-time accounting as sync, with an extra log line of the selected
	 * index.
	 */
	protected void sync1() {
		if (!isMoveBar) {
            currentTv.setText(formatTime(msec));
            seekbar.setProgress(msec);
			int count = list.size();
			if (count > 0) {
				int position = 0;
				
				while (list.get(position).time * 1000 < msec) {
					position++;
					if (position == count) {
						break;
					}
				}
				position--;
				if (position < 0) {
					position = 0;
				}
				if (position != currentSelect) {
					recordTime = System.currentTimeMillis() - startTime;
						if (clecture != null) {
							addStudyTime(recordTime);
						}
					currentSelect = position;
					if (isSco(list.get(position).image)) {
						startTime = System.currentTimeMillis();
					}
					ListItem li = list.get(position);

					if (titleTv != null) {
						titleTv.setText(li.title);
					}

					if (li.bquiz) {
					} else {
						adapter.setCurrent(currentSelect);
						MyLog.d("wtxposition","currentlist=" + currentSelect+";"+position);
						adapter.notifyDataSetChanged();
						if (position > 0)
							position--;
						lv.setSelection(position);
					}
				}
			}
		}
	}

	// 获取字幕
	protected void showSRT() {
		// Scans every entry in key order; when none matches, the previous subtitle text stays on
		// screen. Bodies are rendered as HTML.
		if (srtMap != null && srtMap.size() > 0) {
			tvSrt.setVisibility(View.VISIBLE);
			for (Iterator<Integer> i = srtMap.keySet().iterator(); i.hasNext();) {
				SRT srtbean = srtMap.get(i.next());
				if (msec > srtbean.getBeginTime() && msec < srtbean.getEndTime()) {
					Spanned srtBodyHtml = Html.fromHtml(srtbean.getSrtBody());
					tvSrt.setText(srtBodyHtml);
					break;
				}
			}
		} else {
			tvSrt.setVisibility(View.GONE);
		}
	}

	/**
	 *   按层级生成分级列表的组与子项
	 */
	private void getLevelList() {
		// Levels are shifted so the first entry is level 0, e.g. levels 2,3,3,2 become 0,1,1,0:
		// two groups, the first holding two children. Entries below the first level are clamped to
		// 0 and become groups. Results are appended, and doSearch clears both lists before
		// rebuilding.
		if (!list.isEmpty()) {
			int firstLevelFix = list.get(0).level;
			firstLevelFix = 0 - firstLevelFix;
			LinkedList<ListItem> childList = null;
			for (int i = 0; i < list.size(); i++) {
				ListItem li = list.get(i);
				int traceLevel = li.level + firstLevelFix;
				if (li.title.trim().isEmpty())
					li.title = "没有合适结果";
				if (traceLevel < 0)
					traceLevel = 0;
				if (traceLevel == 0) {
					group.add(li);
					childList = new LinkedList<ListItem>();
					child.add(childList);
				} else {
					if (childList != null) {
						childList.add(li);
					}
				}
			}
		}
	}

	/**
	 * 功能： 按标题搜索课件列表,关键字为空时恢复分级列表
	 */
	private void doSearch(String string) {
		// A non-empty key yields one made-up group titled "搜索结果" with time -1, holding every entry
		// whose lowercased title contains the key; an empty key rebuilds the level list.
		if (adapter != null) {
			group.clear();
			child.clear();
			if (!string.isEmpty()) {
				LinkedList<ListItem> childList = new LinkedList<ListItem>();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getTitle().toLowerCase(Locale.US).contains(string)) {
						childList.add(list.get(i));
					}
				}
				child.add(childList);
				ListItem li = new ListItem();
				li.title = "搜索结果";
				li.time = -1;
				group.add(li);
			} else {
				getLevelList();
			}
			currentSelect = -1;
			adapter.notifyDataSetChanged();
			
			// The keyboard is hidden when the key grew or was emptied; any failure, such as no
			// focused view, is ignored.
			if (string.length() > currentLen || string.length() == 0) {
				// 隐藏虚拟键盘
				try {

					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {
				}
			}
			currentLen = string.length();

		}


	}

	/**
	 * 暂停或继续播放视频
	 */
	protected void pauseVideo() {
		// Before playback has begun, the start button's click handler is used instead. Otherwise
		// both players are toggled together and pstart/plong add up the time spent paused.
		if (!isPlay) {
			pauseBtn.setBackgroundResource(R.drawable.pause_button);
			startBtn.performClick();
		} else {
			if (isPaused == 0) {
				isPaused = 1;
				pauseBtn.setBackgroundResource(R.drawable.play_button);
				first_videoview.pause();
				second_videoview.pause();
				pstart = System.currentTimeMillis();
			} else {
				isPaused = 0;
				pauseBtn.setBackgroundResource(R.drawable.pause_button);
				first_videoview.start();
				second_videoview.start();
				if(pstart>0){
					plong+=System.currentTimeMillis()-pstart;
				}
			}
			msec = getMsec();
		}
	}
	/**
	 * True while the timer is not running this activity's tasks; init sets it false, and exits
	 * cancel the timer and set it true. A cancelled java.util.Timer cannot schedule again.
	 */
	private  boolean cancel=true;//默认取消
    /**
     * Every 2 s after a 1 s delay, posts message 15 with download percent and speed. Local courses
     * report 100 and 0; missing torrent state reports 0 and 0; percentDone 0.425 gives 42.
     */
    protected TimerTask downTask=new TimerTask() {
  	
		@Override
		public void run() {
			Message message=new Message();
			message.what=15;
			if(course.local){
				message.arg1=100;
				message.arg2=0;
			}else{
				TorStat ts=GloableParameters.myController.getTorrentState(torName);
				if(ts==null){
					message.arg1=0;
					message.arg2=0;	
				}else{
					message.arg1=(int)(ts.percentDone*100);
					message.arg2=(int) ts.speed;
				}
			}
		 
			if(handler!=null){
				handler.sendMessage(message);
			}
			
		}
	}; 
	/**
	 * 开始播放
	 */
	protected void startVideo() {
		// Does nothing while cancel is true. The first call starts playback on either path; a call
		// while isPlay is true stops and rewinds to 0.
		MyLog.d(TAG,"startVideo-->");
		if (cancel) {

		} else {
			if (!isPlay) {
				isPlay = true;
				if (!doublemp4) {
					if(downloadOver){
						JNIClass.setDownloadSize(fileSize);
					}
					// On a restart of wtx playback, the saved tail buffers and the local wtx file
					// are handed back to the native player.
					if(!flag){
						JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);
						JNIClass.initFileEnd(fileEndData, fileEndData.length);
						JNIClass.init(path + "/jalnorioCourses/record_file/"
								+ "video.wtx", fileSize);
					}
					
					// First wtx start: the timer task runs each second, the watermark message
					// every 30 s if the site enables it, and a thread polls getTotleTime every 500
					// ms until positive before sending message 4.
					if (flag) {
						flag = false;
						image.setBackgroundColor(0);
						timer.schedule(task, 0, 1000);
						boolean isShowWaterMark=false;
						try {
                             isShowWaterMark=Boolean.parseBoolean(GloableParameters.login.site[0].isShowWaterMark);
						}catch (Exception e) {
						}
						if(isShowWaterMark){
							nick = GloableParameters.login.nick;
							int nicklen = nick.length();
							// Names longer than five characters keep four of their last five, e.g.
							// "abcdefgh" becomes "defg".
							if (nicklen > 5) {
								nick = nick.substring(nicklen - 5, nicklen - 1);
							}
							timer.schedule(task3, 1000, 30*1000);
						}
						
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									int totleTime=-1;
									
									while((totleTime=JNIClass.getTotleTime())<=0){
										try {
											Thread.sleep(500);
										} catch (Exception e) {
								
										}
									}
										Message message=Message.obtain();
										message.what=4;
										message.arg1=totleTime;
										if (handler != null) {
											handler.sendMessage(message);
										}	
							   
								}
							}).start();    
						
					}
					
					// A resume mark seeks the native player to mark*1000 ms and sends message 5
					// with that position.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(mark>0){
								
								MyLog.d("mark=", "上次播放到:"+mark);
								Thread thread1=new Thread(){
									
									public void run(){
										
										msec = mark * 1000;
										JNIClass.seek(mark * 1000);
										Message message=new Message();
										message.what=5;
										message.arg1=mark*1000;
										if(handler!=null){
											handler.sendMessage(message);
										}
										
									}
								};
								thread1.start();
							
							}
						}
					}).start();
				}else{
					second_videoview.start();
					first_videoview.start();
				}

			} else {
				isPlay = false;
				first_videoview.pause();
				first_videoview.seekTo(0);
				if (doublemp4) {
					second_videoview.pause();
					second_videoview.seekTo(0);
				} else {
					JNIClass.setLoadOver();
					JNIClass.stop();
				}
			}
		}
	}

	
	/**
	 * Charges time since startTime to the current entry before the completion prompt.
	 */
	private void playComple() {
		recordTime = System.currentTimeMillis() - startTime;
			if (clecture != null) {
				addStudyTime(recordTime);
			}
		alertComple();
	}

	/**
	 * 播放完毕提示
	 */
	private void alertComple() {
		// "_wats" courses advance automatically: players stop, saved position is wiped so the next
		// course does not resume here, and nextExit asks for the next one. Others show a dialog
		// whose cancel button exits.
		if (course.filename.contains("_wats")) {
			first_videoview.stopPlayback();
			second_videoview.stopPlayback();
			sp.edit().clear().commit();
			Toast.makeText(this,"开始播放下一个课件",Toast.LENGTH_SHORT).show();
			this.nextExit(true);
		} else {
			BaseDialog dialog = new BaseDialog(this, R.style.dialog);
			dialog.setMessage("播放完毕  !").setTitle("提示")
					.setNegativeButton("取消", new BaseDialog.OnBtClickListner() {

						@Override
						public void onClick() {
							nextExit(false);
						}
					}).show();
		}

	}

	/**
	 * Refreshes the record, stops the timer, and records whole seconds since init, e.g. 125400 ms
	 * gives 125. Resetting stayTime keeps the completion listener from acting again.
	 */
	private void nextExit(boolean isNext) {
		updateRecord();
		if (!cancel) {
			timer.cancel();
		}
		if(stayTime>0){
			int second=(int) ((System.currentTimeMillis()-stayTime)/1000);
			if(second>0){
				((CrashApplication)getApplication()).recordFile( second);
			}
		}
		stayTime=0;
		if(isNext){  
       Handler handler =GloableParameters.myController.getHandler();
       if(handler!=null){
           handler.sendEmptyMessage(1);
           } 
       }
		finish();
	}

	/**
	 * Any failure during the refresh is printed and ignored.
	 */
	private void updateRecord() {
		try {
			if (course != null) {
				ImsReader ims = ((CrashApplication) getApplication()).getIms();
				ims.refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * With no course the activity closes. Otherwise the progress timer starts and work runs on
	 * threads that each prepare a Looper first.
	 */
	private void init() {
		if (course == null) {
			finish();
		} else if (cancel) {
			// A second init, when the screen comes back while still buffering, finds cancel false
			// and leaves the timer and loads that the first one started alone.
			downTask.scheduledExecutionTime();
			timer.schedule(downTask,1000,2000);
			cancel=false;
			stayTime = System.currentTimeMillis();
			new Thread() {
				public void run() {
					Looper.prepare();
					getList();
				}
			}.start();

			if (!doublemp4) {
				new Thread() {
					public void run() {
						Looper.prepare();
						initFileEnd();
					}
				}.start();
			}
		}
	}
	

	/**
	 * 创建返回键，并实现
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back press without repeat saves msec so a chapter reopen resumes here, stops the timer
		// and players, and nulls the players, which also ends the polling thread. Message 312 may
		// be sent twice: once when a lecture is selected and once when wtx playback began. Other
		// keys return false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// 当手动中断、播放异常时，存储最后一次播放位置
			sp.edit().putInt("msec", msec).commit();
			if(!cancel){
				timer.cancel();
				cancel=true;
			}
			try {

				first_videoview.stopPlayback();
				second_videoview.stopPlayback();
			
			}catch (Exception e) {
				try {
					MyLog.f("onKeyDown","ExitPlayNullException onKeyDown");
					throw new ExitPlayNullException();
				} catch (ExitPlayNullException e1) {
					e1.printStackTrace();
				}
			}
			first_videoview = null;
			second_videoview = null;
			recordTime = System.currentTimeMillis() - startTime;
			if (clecture != null) {
				addStudyTime(recordTime);
				Handler h =GloableParameters.myController.getHandler();
                if(h!=null){
                	h.sendEmptyMessage(312);
                }
			}
			if (!flag) {
				Handler h =GloableParameters.myController.getHandler();
                if(h!=null){
                	h.sendEmptyMessage(312);
                }
			}
			if(stayTime>0){ 
				int second=(int) ((System.currentTimeMillis()-stayTime)/1000);
				if(second>0){
					((CrashApplication)getApplication()).recordFile(second);
				}
			}
			finish();
			return true;
		}
		return false;
	}

	/**
	 * 添加学习时间~
	 */
	protected void addStudyTime(long dur) {
		// isPaused 1 is reported as paused; the current entry, list and msec go to the overload.
		MyLog.d("time add", "add time: " + recordTime);
		boolean pause = false;
		if (isPaused == 1) {
			pause = true;
		}
		addStudyTime(dur, pause, currentSelect,list, null,msec);
	}
	
	/**
	 * 解析课件列表
	 */
	protected void getList() {
		// Fetches the media XML, strips one stylesheet instruction and parses it with external
		// entities disabled.
		try {
			String kk = NetUtil.getHtml_data(mediaPath);

			kk = kk.replace(
					"<?xml:stylesheet type=\"text/xsl\" href=\"../../model/mediaplayer.xsl\"?>",
					"");
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser mySAXParser = saxFactory.newSAXParser();
			XMLReader myXMLReader = mySAXParser.getXMLReader();
			// 禁止解析外部实体
			try {
				myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			// sl is the parent folder name, e.g. "/a/b/c/media.xml" gives "c".
			int i = mediaPath.lastIndexOf("/");
			String sl = mediaPath.substring(0, i);
			int p = sl.lastIndexOf("/");
			sl = sl.substring(p + 1);
			// 根据版本区分课件列表
			MySaxHanderl handler;
			if (isNewCouse) {
				handler = new PresentaHandler(list, sl);
			} else {
				handler = new WtxSAXHandler(list, sl);
			}
			myXMLReader.setContentHandler(handler.getContentHandler());
			InputSource is = new InputSource(new ByteArrayInputStream(
					kk.getBytes()));
			myXMLReader.parse(is);
			handler.getResult();
			int count = list.size();
			// Entries with time -1 are removed and their title is prefixed to the next one, e.g.
			// ("Ch1",-1),("Intro",0) becomes ("Ch1Intro",0); a trailing one is dropped without
			// merging.
			for (int a = 0; a < count; a++) {
				if (list.get(a).time == -1) {
					String title = list.get(a).title;
					if (title != null && a < count - 1) {
						list.get(a + 1).title = title
								+ list.get(a + 1).title;
					}
					list.remove(a);
					a--;
					count--;
				}
			}
			int markCount= list.size();
			// mark becomes the time of the entry whose image equals clecture.sid. It is unchanged
			// if no entry matches or no lecture is selected.
			for (int a = 0; a < markCount; a++) {
				if (clecture != null && clecture.sid.equals(list.get(a).image)) {
					mark = (int) list.get(a).time;
					break;
				}
			}
			getLevelList();
			// The local handler shadows the field, so this.handler is named explicitly.
			if (this.handler != null) {
			     this.handler.sendEmptyMessage(6);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rounds to nearest pixel, e.g. 10 dp at density 1.5 gives 15.5, cast to 15.
	 */
	protected int dip2px(double dpValue) {
		return (int) (dpValue * density + 0.5f);
	}

	/**
	 * Rejects a non-positive content length, then copies the stream to fileLocal in 1 KiB chunks;
	 * the File built above is used only in the log line.
	 */
	protected void down_file(String fileUrl, String fileLocal) throws Exception {
		URL myURL = new URL(fileUrl);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();// 根据响应获取文件大小
		if (fileSize <= 0)
			throw new RuntimeException("文件格式错误 ");
		File file = new File(fileLocal
				+ "/jalnorioCourses/record_file/" + "video.wtxsettings");

		Log.i("tag", fileSize + ", " + file.length());
		if (is == null)
			throw new RuntimeException("stream is null");
		FileOutputStream fos = new FileOutputStream(fileLocal);
		byte buf[] = new byte[1024];
		do {
			// 循环读取
			int numread = is.read(buf);
			if (numread == -1) {
				break;
			}
			fos.write(buf, 0, numread);
		} while (true);
		is.close();
		fos.flush();
		fos.close();

	}

	/**
	 * Uses three ranged reads: the last four bytes give a little-endian offset, e.g. fileSize 1000
	 * reads bytes 996-999. JNIClass.toRead sizes the block at that offset, and getFileEndObj
	 * returns the size of the block after it. Any failure sends message 7.
	 */
	protected void initFileEnd() {
		if (!doublemp4) {
			try {
				String url = wtxPath;
				Log.i("tag", "url is " + url);
				URL myURL = new URL(url);
				URLConnection conn = myURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				fileSize = conn.getContentLength();// 根据响应获取文件大小
				is.close();
				Log.e("tag", "filesize is " + fileSize);
				HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
						url).openConnection();
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setRequestProperty("RANGE", "bytes="
						+ (fileSize - 4) + "-" + (fileSize - 1));
				BufferedInputStream bis = new BufferedInputStream(
						httpURLConnection.getInputStream());
				byte[] b = new byte[4];
				new DataInputStream(bis).readFully(b);
				bis.close();
				int start = (0x000000ff & (((int) b[0]))) | 
						(0x000000ff & (((int) b[1]))) << 8 | 
						(0x000000ff & (((int) b[2]))) << 16
						| (0x000000ff & (((int) b[3]))) << 24;

				int len = JNIClass.toRead();
				HttpURLConnection httpURLConnection1 = (HttpURLConnection) new URL(
						url).openConnection();
				httpURLConnection1.setRequestMethod("GET");
				httpURLConnection1.setRequestProperty("RANGE", "bytes="
						+ start + "-" + (start + len - 1));
				BufferedInputStream bis1 = new BufferedInputStream(
						httpURLConnection1.getInputStream());
				int len1 = len;
				fileEndObj = new byte[len1];
				new DataInputStream(bis1).readFully(fileEndObj);
				bis1.close();
				start += len;
				len = JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);
				HttpURLConnection httpURLConnection2 = (HttpURLConnection) new URL(
						url).openConnection();
				httpURLConnection2.setRequestMethod("GET");
				httpURLConnection2.setRequestProperty("RANGE", "bytes="
						+ start + "-" + (start + len - 1));
				BufferedInputStream bis2 = new BufferedInputStream(
						httpURLConnection2.getInputStream());
				fileEndData = new byte[len];
				new DataInputStream(bis2).readFully(fileEndData);
				bis2.close();
				JNIClass.initFileEnd(fileEndData, fileEndData.length);
				// Polls once a second until the download is flagged complete before sending
				// message 10.
				while(!downloadOK){
					SystemClock.sleep(1000);
				}
				if(this.handler != null){
					handler.sendEmptyMessage(10);
				}
				
			} catch (Exception e) {
				handler.obtainMessage(7, "初始化数据失败").sendToTarget();
			}
		}

	}
	
	/**
	 * Only acts once playback has begun. Moving to another entry sets isMoveBar, bailing if a seek
	 * is already moving, and pauses. The cast applies to time before multiplying by 1000. The same
	 * entry is re-seeked without pausing.
	 */
	protected void jump(final int position) {
		if (isPlay) {
			if (position != currentSelect) {
				if(isMoveBar ){
					return;
				}
				isMoveBar = true;
				first_videoview.pause();
				if (doublemp4) {
					second_videoview.pause();
				}
			}
			final int target = (int) list.get(position).time * 1000;
			if (!doublemp4) {
				new Thread() {
					public void run() {
						Looper.prepare();
						msec = target;
						JNIClass.seek(target);
						if(handler!=null){
						handler.obtainMessage(5, target, 0).sendToTarget();
						}
						isMoveBar = false;
					}
				}.start();
			} else {
				first_videoview.seekTo(target);
				second_videoview.seekTo(target);
				if (isPaused != 1) {
					first_videoview.start();
					second_videoview.start();
				}
				isMoveBar = false;
			} 
		}
	}
	
	/**
	 * Flat index = children of earlier groups + one header per group up to this one + child index.
	 * With groups of 2 and 3 children, group 1 child 0 gives 2 + 2 + 0 = 4.
	 */
	protected void listItemClick(int firstPosition, int secondPosition, int groupid) {
		if (isPlay) {
		     position = 0;
			for (int i = 0; i < firstPosition; i++) {
				position += child.get(i).size();
			}
			position += firstPosition + 1 + secondPosition;
			// Search results sit in one made-up group with time -1, so the item's own place in
			// list is taken instead.
			if (group.get(firstPosition).time == -1 && secondPosition >= 0)
				position = list.indexOf(child.get(firstPosition).get(secondPosition));
			jump(position);
		} 
	}
	
	
	protected CustomVideoView first_videoview, second_videoview;// 教师视频,实录视频
	protected ExpandableListView lv;// 课件列表

	protected Button startBtn, pauseBtn;

	protected void ExitDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Confirming stops the timer and the native player before closing.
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

	protected byte[] picbuff;

	/**
	 * Halves both sides and flips top to bottom, e.g. 800×600 becomes 400×300. setLoadOver runs
	 * after decoding or on any exception.
	 */
	protected void buildPic() {
		try {
			if (picbuff != null) {
				rotate.toScreen(1);
				InputStream is = new ByteArrayInputStream(picbuff);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				JNIClass.setLoadOver();
				Matrix m = new Matrix();
				m.setScale(0.5f, -0.5f);// 上下翻转
				Bitmap nbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						m, true);
				image.setImageBitmap(nbmp);
			}
		} catch (Exception e1) {
			Log.e("tag", e1.toString());
			JNIClass.setLoadOver();
		}
	}

	/**
	 * Stops the native player, rewinds the teacher video and shows the play icon.
	 */
	protected void videoOver() {
		isPlay = false;
		pauseBtn.setBackgroundResource(R.drawable.play_button);
		JNIClass.stop();
		if (first_videoview != null) {
			first_videoview.pause();
			first_videoview.seekTo(0);
		}
		startBtn.setText("暂停");
	}
	
	private boolean isSco(String id) {
		return isSco(id, list, currentSelect, null, null);
	}

	/**
	 * Flat entries in playback order; group and child are built from it, with child.get(i)
	 * belonging to group.get(i).
	 */
	protected List<ListItem> list = new ArrayList<ListItem>();// 获取列表数据
	protected List<ListItem> group = new ArrayList<ListItem>();// 分级列表组
	protected List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();// 分级列表子项
	protected LevelListAdapter adapter;// 课件播放列表

	/**
	 * Time init began; 0 means not started or already recorded.
	 */
	private long stayTime = 0;

	/**
	 * Runs downTask, task and task3.
	 */
	private Timer timer = new Timer();

	/**
	 * Sends message 16 each 30 s while the watermark is enabled.
	 */
	private TimerTask task3=new TimerTask() {
		public void run() {
			if(handler!=null){
				handler.sendEmptyMessage(16);
			}
		}
	};

	protected TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Key is trimmed and lowercased with the US locale, matching doSearch's lowercased
			// titles.
			doSearch(s.toString().trim().toLowerCase(Locale.US));
		}
	};

	private TimerTask task=new TimerTask() {
		public void run() {
			// Skips while paused or during a seek.
			if(isPaused==1||isMoveBar){
				return ;
			}
			try { 
				msec = getMsec();
				int pmsec=0;
				if(doublemp4){
				pmsec=second_videoview.getCurrentPosition();
				}else{
				pmsec=JNIClass.getPlayTime();
				}
				// If the teacher position is ahead, it is mirrored below the second source, e.g.
				// msec 10000 and 9000 give 8000; only a positive result replaces msec.
				if(msec>pmsec){
					pmsec=pmsec*2-msec;	
				}
				if(pmsec>0){
					msec=pmsec;
				}
				if(doublemp4){
				runOnUiThread(new Runnable() {
					public void run() {
						sync();
					}
				});
				}else{
					handler.sendEmptyMessage(3);}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A drag pauses playing players; on release, start seeks both to the bar and resumes,
	 * dismissing the dialog it shows. A drag starting mid-seek is ignored on release.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar arg0, int progess, boolean fromUser) {
			currentTv.setText(formatTime(arg0.getProgress()));
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			MyLog.d(TAG, "is user moving seekbar!");
			if (!isMoveBar) {
				isMoveBar = true;
				if (isPaused != 1) {
					first_videoview.pause();
					second_videoview.pause();
				}
			} else {
				ignore = true;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			if (ignore) {
				ignore = false;
			} else {
	
				int mark_long = arg0.getProgress();
					msec = mark_long;
				isPaused = 0;
				isMoveBar = false;
				pauseBtn.setBackgroundResource(R.drawable.pause_button);
				showbfDialog();
				start(msec);
			}
		}
	}
}
