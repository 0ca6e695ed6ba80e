/*
 * Plays a course video next to a slide deck that follows the video. The slides are either pages in
 * a pager or, for SWF courses on API below 19, a single WebView. The screen also shows captions, a
 * contents drawer, quiz pages and a replayed mouse-pointer trace. Background threads and
 * base-class code post message codes to PPTHandler, which runs on the main thread. For each
 * REFRESH_WEB it calls updateWeb, updateEIndex and showSRT, so the slide, the index and the
 * caption match the current video position. Every seek, whether from the drawer, a pager swipe or
 * an SWF swipe, goes through seekVideo. Layout is rebuilt for landscape, portrait and full screen
 * from the sizes that getScale computes up front.
 */
package com.jalnorio.ims;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.adapter.ImageListAdapter;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.ims.item.Mouse;
import com.jalnorio.ims.item.MouseItem;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.ims.view.MouseImageView;
import com.jalnorio.ims.view.PPTViewPager;
import com.jalnorio.ims.view.Web_Mouse;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.MyPagerAdapter;
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.util.SrtUtil;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Owns the video view, the slide pager or WebView, the quiz WebView and the sliding contents
 * drawer, and keeps them in step through the shared fields below.
 */
public class PPTActivity2 extends PlayBaseActivity implements
		OnPreparedListener, OnClickListener,OnPageChangeListener {
	private static final String TAG = "PPTActivity2";

	/**
	 * Display density from getScale; dip2px multiplies by it, so it must be set before any dp
	 * conversion.
	 */
	private float s;
	private View rootlayout;
	private View videolayout;
	/**
	 * Stays 0 until a drag moves the video more than 20 px, then 1 until ACTION_UP; an UP with
	 * mode 0 returns false.
	 */
	private int mode = 0;
	/**
	 * True in portrait; while set, the video touch listener returns false and the video window
	 * cannot be dragged.
	 */
	private boolean vertical = false;

	/**
	 * _xDelta/_yDelta hold the finger offset from the video's top-left margin; _x/_y hold the
	 * ACTION_DOWN point, used for the 20 px drag threshold.
	 */
	private int _xDelta;
	private int _yDelta;
	private int _x;
	private int _y;
	private String srt;
	/**
	 * Filled by getSrt on a background thread and read by showSRT; while null or empty, the
	 * caption view is hidden.
	 */
	private TreeMap<Integer, SRT> srtMap;
	/**
	 * Set to false once onCreate has finished setup; swfDialog flips it to true so timer.cancel
	 * runs at most once.
	 */
	private boolean cancel = true;

	/**
	 * Handed to Mouse in onCreate; drawMouse takes items from its head and schedules each one
	 * through the handler.
	 */
	private List<MouseItem> mouse_list = new LinkedList<MouseItem>();
	private Mouse m;
	private PPTViewPager wmPager;
	/**
	 * The last page reported by onPageSelected; it lets repeated selections of the same page be
	 * ignored.
	 */
	private int currentWM = 0;
	private TextView tvSrt;
	/**
	 * Set when updateWeb moves the pager itself, so that onPageSelected does not treat that move
	 * as a user swipe and seek the video.
	 */
	private boolean man = false;
	/**
	 * Counts sync ticks after an SWF seek so that seeks are spaced out; it wraps to 0 at 8 and is
	 * reset whenever the page changes.
	 */
	private int seekCounter = 0;
	private int swfCurrent = 0;
	/**
	 * The two most recent SWF positions, [0] newest; equal values mean the SWF did not advance
	 * between ticks.
	 */
	private int[] lastSwfCurrents = new int[2];
	private int lastSwfSame;

	private ProgressBar bar;
	private Button dirBtn;
	private View dirV;
	private View downlayout;
	private ImageButton hideBtn;
	private ImageListAdapter imageAdapter;
	private EditText keyword;
	private MouseImageView mouse;
	private MyPagerAdapter myAdapter;
	private SlidingDrawer panel;
	private TextView percent;
	private Button picBtn;
	private int sH;
	private int sW;
	private TextView speed;
	private ImageView vsBtn;
	/**
	 * [0] is the 4:3 slide size for landscape and [1] for portrait, both scaled down from a
	 * 720x540 dp base by getScale.
	 */
	private SizeItem[] size;

	/**
	 * True when the drawer is open and the finger is more than 100 dp right of where it went down;
	 * at density 2 that is 200 px.
	 */
	private boolean isClose(int x) {
		return panel.isOpened() && x-p1 > dip2px(100);
	}

	/**
	 * Raw x of the last ACTION_DOWN on the drawer content, used as the origin by isClose.
	 */
	private int p1;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PPTActivity2");
		MobclickAgent.onResume(this);
		JalnorioLog.LoadAnalyze(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PPTActivity2");
		MobclickAgent.onPause(this);
		JalnorioLog.EndAnalyze(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Caption loading does blocking HTTP, so it runs off the main thread; showSRT simply hides
		// the caption until srtMap arrives.
		new Thread() {
			public void run() {
				getSrt();
			}
		}.start();
		// The launching intent must carry extras; isSWF selects the SWF layout or the plain
		// layout.
		isFlash = getIntent().getExtras().getBoolean("isSWF");
			if (isFlash) {
			setContentView(R.layout.ppt_swf);
		} else {
			setContentView(R.layout.ppt);
		}
		handler = new PPTHandler(this);
		if (course == null) {
			course = ((CrashApplication) getApplication()).getCourse();
		}
		// With no logged-in student id or no course, the process is killed instead of building the
		// screen.
		if (GloableParameters.login.studentId.length() == 0 || course == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			context = this;
			isCompletion = false;
			rootlayout = findViewById(R.id.rootlayout);
			videolayout = findViewById(R.id.video_layout);
				// Red shows as a thin border around the windowed video, set by the padding in
				// getScale; full screen switches it to black.
				videolayout.setBackgroundColor(Color.RED);

			tvSrt = (TextView) findViewById(R.id.tv_srt);
			vv = (CustomVideoView) this.findViewById(R.id.ppt_video);
			vv.setType(1);
			vv.setVideoURI(Uri.parse(videoPath));
			
			GloableParameters.logTime("setVideoURI");
			vv.setMediaController(new MediaController(this));
			vv.requestFocus();
			vv.start();
			// getScale needs vv and videolayout already found, and it must run before size[1] is
			// read just below.
			getScale(this);
			downlayout = findViewById(R.id.downlayout);

			panel = (SlidingDrawer) findViewById(R.id.scrollole);

			panel.setOnDrawerOpenListener(new OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					hideBtn.setBackgroundResource(R.drawable.hide);
				}
			});
			panel.setOnDrawerCloseListener(new OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					hideBtn.setBackgroundResource(R.drawable.show);
				}
			});
			View v = findViewById(R.id.panelContent);
			// A rightward swipe on the drawer contents closes the drawer; any other touch returns
			// false so the list rows still get their clicks.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final int X = (int) event.getRawX();

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						p1 = X;
						break;
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_UP:
							// MOVE and UP share the test, so the drawer closes as soon as the
							// finger crosses the 100 dp line, without waiting for release.
							if (isClose(X)) {
								panel.close();
								return true;
								}
							break;
					}

					return false;
				}

			});
			vsBtn = (ImageView) findViewById(R.id.videosize);
			vsBtn.setOnClickListener(this);

			speed = (TextView) findViewById(R.id.speed);
			wbBk = (RelativeLayout) findViewById(R.id.web_bk);
			
			// The pager and Mouse exist only for non-SWF courses or on API 19 and up; otherwise
			// wmPager and m stay null and the WebView shows the slides.
			if(!isFlash||Build.VERSION.SDK_INT>=19){
				m = new Mouse(mouse_list, handler);
				wmPager = new PPTViewPager(this);
				wmPager.setId(R.id.viewpager);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						size[1].width, size[1].height);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				wbBk.addView(wmPager,params);
			}
			
			bar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
			bar.setMax(100);
			percent = (TextView) findViewById(R.id.downloadpercent);
			percent.setTextColor(Color.WHITE);
			dirBtn = (Button) findViewById(R.id.dir);
			dirBtn.setOnClickListener(this);
			keyword = (EditText) findViewById(R.id.ppt_search);
			keyword.addTextChangedListener(watcher);
			picBtn = (Button) findViewById(R.id.pic);
			picBtn.setOnClickListener(this);
			imageLv = (ListView) findViewById(R.id.pic_list);
			imageLv.setDivider(new ColorDrawable(0xff000000));
			imageLv.setDividerHeight(1);
			imageLv.setCacheColorHint(0);
			elv = (ExpandableListView) findViewById(R.id.list);
			elv.setGroupIndicator(null);
			setELv();
			setVideo();
			// In landscape, dragging the video moves its window by rewriting its margins; any
			// touch on it also closes the drawer.
			vv.setOnTouchListener(new OnTouchListener() {

				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int X = (int) event.getRawX();
					final int Y = (int) event.getRawY();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						panel.close();
						if (vertical)
							return false;
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videolayout
								.getLayoutParams();
						_x = X;
						_y = Y;
						_xDelta = X - lParams.leftMargin;
						_yDelta = Y - lParams.topMargin;
						break;
					case MotionEvent.ACTION_UP:
						if (vertical)
							return false;
						if (mode == 0)
							return false;
						mode = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						if (vertical)
							return false;
						// Movement within 20 px of the down point is consumed without moving the
						// window, so a tap is not taken as a drag.
						if (Math.abs(_x - X) <= 20 && Math.abs(_y - Y) <= 20)
							return true;
						mode = 1;
						lParams = (RelativeLayout.LayoutParams) videolayout
								.getLayoutParams();
						lParams.leftMargin = X - _xDelta;
						lParams.topMargin = Y - _yDelta;
						lParams.rightMargin = -landW;
						lParams.bottomMargin = -landH;
						videolayout.setLayoutParams(lParams);

						break;
					}
					rootlayout.invalidate();
					return true;
				}

			});
			titleTv = new TextView(this);
			if (isFlash) {
				wb = (WebView) findViewById(R.id.ppt_webview);
				// Feeds swipes to touchSWF and returns false so the WebView still handles the
				// touch itself.
				wb.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							wp1 = (int) event.getRawX();
							// Cleared at each touch-down so that one swipe produces at most one
							// seek.
							swfSought = false;

							break;
							case MotionEvent.ACTION_MOVE:
							case MotionEvent.ACTION_UP:
								touchSWF((int) event.getRawX());
								
						}
						return false;
					}

				});
				wb.getSettings().setJavaScriptEnabled(true);
				wb.getSettings().setPluginState(PluginState.ON);
				wb.getSettings().setAllowFileAccess(true);
				wb.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						return false;
					}
				});
				wb.bringToFront();
			} else {
				if (wb != null) {
					wb.setVisibility(View.GONE);
				}
			}

			quizWb = (WebView) findViewById(R.id.quiz_web);
			setQuizWB();
			hideBtn = (ImageButton) findViewById(R.id.panelHandle);
			dirV = findViewById(R.id.dir_layout);
			// From here on, swfDialog may cancel the timer.
			cancel = false;
			panel.bringToFront();
			// Sets up the first layout from the orientation at launch; later changes arrive
			// through onConfigurationChanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toLand();

			} else {
				vertical = true;

			}
			updataAccelerometer();
		}
	}

	/**
	 * Swaps video.mp4 in the video URL for jalnorioCaption.xml and fetches that file, falling back
	 * to jalnorioCaption.srt when the result is empty or the fetch failed. Errors are only
	 * printed, so on total failure srt and srtMap stay null.
	 */
	private void getSrt() {
		try {
			String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.xml");

			HttpGet method = new HttpGet(srtPath);
			HttpResponse response = ((CrashApplication) getApplication())
					.getHttpClient().execute(method);
			srt = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.i(TAG, "srt=" + srt);

		} catch (org.apache.http.client.ClientProtocolException e1) {
			e1.printStackTrace();

		} catch (Exception e1) {
			e1.printStackTrace();

		}
		if (srt == null || "".equals(srt)) {
			try {
				String srtPath = videoPath.replace("video.mp4",
						"jalnorioCaption.srt");

				HttpGet method = new HttpGet(srtPath);
				HttpResponse response = ((CrashApplication) getApplication())
						.getHttpClient().execute(method);
				srt = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i(TAG, "srt=" + srt);

			} catch (org.apache.http.client.ClientProtocolException e1) {
				e1.printStackTrace();

			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}
		// Tries the XML parser first; if it throws, the .srt file is fetched again and parsed with
		// the SRT parser.
		if (srt != null && !"".equals(srt)) {
			try {
				srtMap = SrtUtil.parseSrtXml(srt);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					String srtPath = videoPath.replace("video.mp4",
							"jalnorioCaption.srt");
					HttpGet method = new HttpGet(srtPath);
					HttpResponse response;

					response = ((CrashApplication) getApplication())
							.getHttpClient().execute(method);
					srt = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.i(TAG, "srt=" + srt);
					srtMap = SrtUtil.parseSrt(srt);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scans entries in key order for the first one whose start and end strictly enclose the video
	 * position, and shows its body as HTML. For example, at 5000 an entry from 4000 to 6000
	 * matches, but at exactly 6000 it does not. When nothing matches, the previous text stays.
	 */
	private void showSRT() {
		int currentPosition = vv.getCurrentPosition();
		if (srtMap == null || srtMap.size() <= 0) {
			tvSrt.setVisibility(View.GONE);
		} else {
			tvSrt.setVisibility(View.VISIBLE);
			for (Iterator iterator = srtMap.keySet().iterator(); iterator
					.hasNext();) {
				Integer key = (Integer) iterator.next();
				SRT srtbean = srtMap.get(key);
				if (currentPosition > srtbean.getBeginTime()
						&& currentPosition < srtbean.getEndTime()) {
					Spanned srtBodyHtml = Html.fromHtml(srtbean.getSrtBody());
					tvSrt.setText(srtBodyHtml);
					break;
				}
			}
		}
	}
	/**
	 * wp1 is the raw x at touch-down on the SWF view; swfSought marks that this gesture already
	 * seeked.
	 */
	private int wp1;
	private boolean swfSought;
	/**
	 * A swipe longer than 100 dp moves one entry from currentlist: finger moving left goes to the
	 * next entry, right to the previous one, clamped to the list bounds. The video seeks 5 s past
	 * that entry's start. For example, from entry 3 a left swipe to an entry at 120 s calls
	 * seekVideo(125) and seeks to 125000 ms unless a quiz intervenes.
	 */
	private void touchSWF(int rawX) {
		if(!list.isEmpty()&&!swfSought){
			int tmp =Math.abs(wp1-rawX);
			if (tmp > dip2px(100)) {
				tmp = currentlist;
					if (wp1 > rawX) {
						tmp++;
						if(tmp>=list.size()){
							tmp--;
						}
					}else{
						tmp--;
						
						if(tmp<0){
							tmp=0;
						}
					}

					int time = (int) list.get(tmp).time;
					time = seekVideo(time+5);
					vv.seekTo(time);
					swfSought = true;
			}
		}
	}

	 @Override
	protected void setELv() {
		elv.setCacheColorHint(0);
		elv.setDivider(new ColorDrawable(0xffffffff));
		elv.setDividerHeight(1);
		elv.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				panel.close();
				if (!flag) {
					int time = (int) child.get(groupPosition).get(childPosition)
							.getTime();
					time = seekVideo(time);
					try {
						vv.seekTo(time);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return true;
			}
		});
		elv.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean nochild = false;
				if (child.get(groupPosition).isEmpty()) {
					nochild = true;

				}
				if (nochild) {
					if (flag)
						return true;
					int time = (int) group.get(groupPosition).getTime();

					// A negative group time means the entry has no position, so the drawer closes
					// without seeking.
					if (time >= 0) {
						time = seekVideo(time);
						vv.seekTo(time);
					}
					panel.close();
					// Refreshes the slide right away instead of waiting for the next REFRESH_WEB
					// tick.
					updateWeb();
				}
				// groups with children keep the default expand/collapse handling
				return nochild;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press closes an open drawer through its handle; otherwise doBack decides
		// whether to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (panel.isOpened()) {
				hideBtn.performClick();
				return true;
			} else {
				return doBack(isFlash);
			}
		}
		return false;
	}

	/**
	 * Rounds to the nearest pixel; at density 1.5, 100 dp gives 150.5, truncated to 150.
	 */
	private int dip2px(double dpValue) {
		return (int) (s * dpValue + 0.5);
	}

	/**
	 * Sizes the windowed 4:3 video from the current width and then swaps sW and sH so that sW is
	 * the long side. It then fits a 720x540 dp slide into the landscape and portrait areas. At
	 * 1080x1920 portrait and density 3, the video is 1080x810, size[0] is 1320x990 (scale
	 * 990/1620), and size[1] is 1080x810 (scale 0.5).
	 */
	private void getScale(Context context) {
		GloableParameters.logTime("getScale1");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		s = dm.density;
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		// Taken before the swap, so the windowed video width follows the orientation at call time.
		int w = sW;
		if (sW < sH) {
			int t = sW;
			sW = sH;
			sH = t;
		}

		int h = (int) (w * 0.75);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				h);

		videolayout.setLayoutParams(params);
		videolayout.setPadding(2, 2, 2, 2);
		vv.changeVideoSize(w - 4, h - 4);
		size = new SizeItem[2];
		float s1 = sW * 1.f / dip2px(720);
		// 30 dp of height is reserved in landscape before fitting the slide.
		float s2 = (sH - dip2px(30)) * 1.f / dip2px(540);
		float scale;
		if (s1 < s2) {
			scale = s1;
		} else {
			scale = s2;
		}
		size[0] = new SizeItem();
		size[0].scale = scale;
		size[0].width = (int) (dip2px(720) * scale);
		size[0].height = (int) (dip2px(540) * scale);
		s1 = sH * 1.f / dip2px(720);
		// In portrait the slide sits below a 4:3 video as wide as the short side, so that video's
		// height is taken off the long side.
		s2 = (float) ((sW - sH * 0.75) / dip2px(540));
		if (s1 < s2) {
			scale = s1;
		} else {
			scale = s2;
		}
		size[1] = new SizeItem();
		size[1].scale = scale;
		size[1].width = (int) (dip2px(720) * scale);
		size[1].height = (int) (dip2px(540) * scale);
		GloableParameters.logTime("getScale2");
	}

	/**
	 * Needs size, list, slidePath and picPath ready; it is triggered by VIEWPAGER_PAINTING 500 ms
	 * after NOTIFY_LIST, and takes the mouse overlay from the pager's first child view.
	 */
	private void initPager() {
		GloableParameters.logTime("initPager1");
		myAdapter = new MyPagerAdapter(this, size, list, slidePath, isFlash,picPath);
		wmPager.setAdapter(myAdapter);
		// Keeps up to three pages on each side alive, so nearby slides are not rebuilt on every
		// swipe.
		wmPager.setOffscreenPageLimit(3);

		wmPager.setOnPageChangeListener(this);
		mouse = ((Web_Mouse) wmPager.getChildAt(0)).getImage();

		GloableParameters.logTime("initPager2");

	}

	@Override
	protected void getMyList() {
		// Posts only when getList succeeds; an SWF course without flash info gets the plugin
		// prompt instead of the list.
		if (getList()) {
			if(isFlash){
				if(getFlashInfo()!=null){
					handler.sendEmptyMessage(PPTHandler.NOTIFY_LIST);
				}else{
					handler.sendEmptyMessage(PPTHandler.NOTIFY_FLASH);
				}
			}else{
				handler.sendEmptyMessage(PPTHandler.NOTIFY_LIST);
			}
			
		}
	}

	@Override
	protected int seekVideo(int time) {
		boolean hasQ = false;
		for (int i = 0; i < qList.size(); i++) {
			ListItem item = qList.get(i);
			if (item.getTime() < time && item.isQuiz()) {
				if (!item.isPass()) {
					hasQ = true;
					for (int j = 0; j < list.size(); j++) {
						if (item == list.get(j)) {
							showQuiz(j);
							break;
						}
					}
					time = (int) item.getTime() * 1000;
					break;
				}
			}
		}
		if (!hasQ) {
			time = time * 1000;
		}
		return time;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Windowed mode redoes the orientation layout. Full screen only resizes the video to 4:3,
		// with 50 px off the height in landscape: sH 1080 gives 1369x1030.
		if (!full) {
			changeOrientation();
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			sW = dm.widthPixels;
			sH = dm.heightPixels;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int tmp = sH - 50;
				vv.changeVideoSize((int) (1.33 * tmp), tmp);
			} else {
				vv.changeVideoSize(sW, (int) (sW * 0.75));
			}
		}
		// Re-laid views were brought to the front, so an open quiz is raised again to stay on top.
		if (quizWb.getVisibility() == View.VISIBLE) {
			quizWb.bringToFront();
		}
		if (myAdapter != null) {
			myAdapter.ConfigureChange();
		}
	}

	@Override
	protected void changeOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toLand();
		} else {
			toVertical();

		}

	}

	/**
	 * In portrait, widthPixels is the short side, so it goes into sH to keep sW as the long side.
	 * The video spans the width at 4:3, with the slides and the drawer placed below it.
	 */
	private void toVertical() {
		vertical = true;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sH = dm.widthPixels;
		sW = dm.heightPixels;
		int t1 = (int) (sH * 0.75);
		int t2 = dip2px(2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sH,
				t1);
		videolayout.setLayoutParams(params);
		// Shrinks the video by 2 dp so the red background shows as a border.
		vv.changeVideoSize(sH - t2, t1 - t2);

		videolayout.bringToFront();

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.BELOW, R.id.video_layout);
		wbBk.setLayoutParams(params1);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, R.id.video_layout);
		 params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		panel.setLayoutParams(params2);
		ajustSizes();

	}

	/**
	 * The slide area fills the screen, the landW x landH video window floats above it, and the
	 * drawer is a 250 dp strip on the right.
	 */
	private void toLand() {
		vertical = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		wbBk.setLayoutParams(params);
		int t = dip2px(2);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				landW, landH);
		videolayout.setLayoutParams(params1);
		vv.changeVideoSize(landW - t, landH - t);
		videolayout.bringToFront();
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				dip2px(250), LayoutParams.MATCH_PARENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		panel.setLayoutParams(params2);
		panel.bringToFront();
		ajustSizes();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The contents tree and the picture list share one area; showing one hides the other.
		case R.id.dir:
			if (dirV.getVisibility() != View.VISIBLE) {
				dirV.setVisibility(View.VISIBLE);
				imageLv.setVisibility(View.INVISIBLE);
			}
			break;

		case R.id.videosize:
			// Toggles full screen: leaving it restores the windowed layout and sensor rotation,
			// entering it forces landscape and a 4:3 video 50 px shorter than the screen height.
			updataAccelerometer();
			if (full) {
				full = false;
				vsBtn.setImageResource(R.drawable.actrl2_20_20);
				videolayout.setBackgroundColor(Color.RED);
				changeOrientation();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				full = true;
				vsBtn.setImageResource(R.drawable.actrl1_20_20);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				videolayout.setBackgroundColor(Color.BLACK);
				// AUTOROTATTE == 1 allows either landscape direction; otherwise rotation is fixed
				// to one.
				if (AUTOROTATTE == 1) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				int tmp = sH - 50;
				vv.changeVideoSize((int) (1.33 * tmp), tmp);
				videolayout.setLayoutParams(params);

			}

			break;
		case R.id.pic:
			if (imageAdapter != null) {
				imageAdapter.notifyDataSetChanged();
			}
			imageLv.setVisibility(View.VISIBLE);
			dirV.setVisibility(View.INVISIBLE);
			break;

		}

	}

	/**
	 * Type 1 extends the drawn path and type 0 moves the pointer. The next queued item is then
	 * posted as REFRESH_MOUSE_2, delayed by the difference of the two items' times in
	 * milliseconds; times 1000 and 1250 give a 250 ms delay. The chain ends when the queue is
	 * empty.
	 */
	private void drawMouse(MouseItem item) {
		if(mouse!=null){
			if (item.type == 1) {
				mouse.DrawPath(item.x,  item.y);
			} else if (item.type == 0) {
				mouse.updatePoint(item.x, item.y);
			}
			if (!mouse_list.isEmpty()) {
				MouseItem temp = mouse_list.get(0);
				Message msg = new Message();
				msg.what = PPTHandler.REFRESH_MOUSE_2;
				msg.obj = temp;
				mouse_list.remove(0);
				long tmp = (long) (temp.time - item.time);
				handler.sendMessageDelayed(msg, tmp);
			}
		}
	}

	/**
	 * Only an unpassed quiz is shown: the video pauses, the quiz page covers everything, and
	 * quizPosition records which entry it was.
	 */
	private void showQuiz(int tmp) {
		String path = slidePath + "/" + list.get(tmp).file;
		if (list.get(tmp).isQuiz()) {

			if (!list.get(tmp).passed) {

				quizPosition = tmp;
				vv.pause();
				quizWb.setVisibility(View.VISIBLE);
				quizWb.bringToFront();
				quizWb.loadUrl(path);
			}
		}
	}

	/**
	 * Finds the last entry whose start (seconds × 1000) is below current. With starts 0, 60 and
	 * 120 s and current 90000, the scan stops at 2 and steps back to 1. At current 0 the scan
	 * stops at 0 and is clamped back to 0.
	 */
	private void updateWeb() {
		int len = list.size();
		if (len > 0) {
			int tmp = 0;
			while (list.get(tmp).time * 1000 < current) {
				tmp++;
				if (tmp == len) {
					break;
				}
			}
			tmp--;
			if (tmp < 0) {
				tmp = 0;
			}
			// When the entry has changed, it loads the new slide, or opens the quiz if the entry
			// is an unpassed quiz.
			if (tmp != currentWeb) {
				String path = slidePath + "/" + list.get(tmp).file;
				Log.i("tag", "TMP==" + tmp + " QUIZ===" + list.get(tmp).quiz
						+ " Pass==" + list.get(tmp).passed);
				if (!list.get(tmp).isQuiz() || list.get(tmp).passed) {
					// Skips reloading when the file or the full path is unchanged, for example
					// when onPageSelected already set lastPath.
					if (!list.get(tmp).file.equals(flashPart)
							&& !lastPath.equals(path)) {
						flashPart = list.get(tmp).file;
						if(mouse!=null){
						mouse.reset();
						// The mouse trace for the slide is read from <index>.xml on a background
						// thread, relative to the slide start and the current position.
						final String sec = slidePath + "/" + list.get(tmp).index
								+ ".xml";
						final long time = list.get(tmp).time;
						new Thread() {
							public void run() {
								m.loadMouse(sec, time, current);
							}
						}.start();
						}
						lastPath=path;
						man = true;
						if (wmPager != null) {
							wmPager.setCurrentItem(tmp);
						}
						seekCounter = 0;
					}
					// Time spent on the previous slide is credited before startTime restarts for
					// the new one.
					recordTime = System.currentTimeMillis() - startTime;
					if (clecture != null) {
						addStudyTime(recordTime);
					}
					if (!isSco(list.get(tmp).image)) {
						tryBrothers();
					}
					startTime = System.currentTimeMillis();

				} else {
					Log.i("tag", "QUIZ===" + list.get(tmp).quiz);
					quizPosition = tmp;
					vv.pause();
					quizWb.setVisibility(View.VISIBLE);
					quizWb.bringToFront();
					quizWb.loadUrl(path);
				}
				// Set in both branches, so an open quiz is not reloaded on every tick while the
				// position stays in its entry.
				currentWeb = tmp;
			} else {
				// If the pager has drifted from the current entry, it is pulled back and the seek
				// throttle restarts.
				if (wmPager != null&&wmPager.getCurrentItem() != currentWeb) {
					wmPager.setCurrentItem(currentWeb);
					seekCounter = 0;
				}
				// keep the swf slide in step with the video position
				if (needMp4Flash()) {
					// c is the expected SWF position in ms, the video position minus the slide
					// start. swfCha is how far the SWF is ahead of that. For a slide at 60 s with
					// video at 65000, c is 5000; an SWF at 7000 gives swfCha 2000.
					Web_Mouse wbCur = myAdapter.getAllweb().get(currentWeb);
					swfCurrent = vv.getCurrentPosition();
					if (wbCur != null) {
						int c = (int) (swfCurrent - list.get(currentWeb).time * 1000);
						int swfCha=0,cha=0;
						boolean isSame = true;
						boolean flag = true;
						lastSwfCurrents[1] = lastSwfCurrents[0];
						lastSwfCurrents[0] = wbCur.getCurrent();
						swfCha = wbCur.getCurrent() - c;
						 cha = Math.abs(swfCha);
						
						Log.i("PPTActivity2", " 播放进度= " + c+" swf视频位置==="+(wbCur.getCurrent()));
						if (c >= 0) {
							// Drift of 500 ms or less in either direction is tolerated without any
							// action.
							if(cha>500) {
								// When the SWF is 0.5 to 5 s ahead, it pauses if playing, or plays
								// if paused.
								if (swfCha > 500
										&& swfCha < 5000) {
									if (wbCur.isPlaying()) {
										wbCur.pause();
										Log.i("PPTJUMP", "原来开始，现在暂停2");
									} else {
											wbCur.play();
									}

								} else {
									// When the SWF is behind, or more than 5 s ahead, a paused SWF
									// is resumed while the video plays. A playing SWF that is more
									// than 3 s off may be seeked.
									if (!wbCur.isPlaying()) {
										if (vv.isPlaying()) {
											wbCur.play();
											Log.i("PPTActivity2",
													"原来暂停，现在开始");
										}
									} else {
										if (cha > 3000) {
											// 比较与上一个位置是否相差,是否静止
											if (lastSwfCurrents[0] != lastSwfCurrents[1]) {
												isSame = false;
											}
											if (isSame) {
												lastSwfSame = lastSwfCurrents[0];
											}
											// A new seek happens only when seekCounter is 0 and
											// the SWF position differs from the last tick.
											// Otherwise seekCounter counts up and wraps to 0 after
											// 8 ticks, spacing repeated seeks apart.
											if ((flag&&seekCounter != 0)||(isSame&&(!isSame || wbCur.getCurrent() == lastSwfCurrents[0]))) {
												seekCounter++;
												if (seekCounter >= 8) {
													seekCounter = 0;
												}
											}else{
												// Rounds the target down to 100 ms, so 5678 becomes
												// 5600.
												int t = (int) (c / 100 * 100);
												wbCur.seekTo(t);
												seekCounter++;
												Log.i("PPTJUMP", "跳转到==" + t + "差值===" + cha
														+ "  当前位置===" + wbCur.getCurrent()
														+ "   世纪差值====" + swfCha);

												
											}
											
										}

									}
								} 
							
							}
						} else {
							// A negative c means the video is still before this slide's start, so
							// the SWF is held paused.
							if (wbCur.isPlaying()) {
								wbCur.pause();
								Log.i("PPTJUMP", "原来开始，现在暂停1");
								Log.i("PPTJUMP", "跳转到0000000==" + c);	
							}
						}
					}
				}
				
			}
			
		}

	}

	/**
	 * Non-cancelable prompt. Its only button cancels the timer at most once, opens the store
	 * listing named in the URI if a handler exists, and then finishes the activity.
	 */
	private void swfDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您观看的课件需要安装flash插件");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (!flag && cancel == false) {
					timer.cancel();
					cancel = true;
				}
				try {
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setData(Uri
							.parse("market://details?id=com.adobe.flashplayer"));
					startActivity(installIntent);
				} catch (Exception e) {

				}
				finish();
			}

		});
		builder.setCancelable(false);

		// Showing a dialog for a finishing activity can throw, so that case is skipped.
		if (!isFinishing()) {
			builder.create().show();
		}
	}

	private void ajustSizes() {
		// On an old-API SWF course there is no pager, so only the drawer is raised; otherwise the
		// pager is sized for the current orientation.
		if(isFlash&&Build.VERSION.SDK_INT<19){
			panel.bringToFront();
		}else if (wmPager != null) {
			RelativeLayout.LayoutParams params;
			if (vertical) {
				params = new RelativeLayout.LayoutParams(size[1].width,
						size[1].height);
			} else {
				// SWF pages in landscape take the full height with their own width instead of the
				// fixed 4:3 size.
				if (needMp4Flash()) {
					params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);

				} else {
					params = new RelativeLayout.LayoutParams(size[0].width,
							size[0].height);
				}
			}

			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			wmPager.setLayoutParams(params);

			if (quizWb.getVisibility() == View.VISIBLE) {
				quizWb.bringToFront();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Dragging the pager while downloads are under 100% shows the progress strip, which
		// HIDE_PROGRESS hides 3 s later.
		if (state == ViewPager.SCROLL_STATE_DRAGGING&&bar.getProgress()<100&&downlayout.getVisibility()!=View.VISIBLE) {
			downlayout.setVisibility(View.VISIBLE);
			downlayout.bringToFront();
			handler.sendEmptyMessageDelayed(PPTHandler.HIDE_PROGRESS, 3000);
		}

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// For SWF pages, every page except the selected one is rewound and paused, so only one
		// animation plays.
		if(needMp4Flash()&&currentWeb != position){
			LinkedList<Web_Mouse> allweb = myAdapter.getAllweb();
			for (int i = 0; i < allweb.size(); i++) {
				if(i!=position){
					Web_Mouse wb = allweb.get(i);
					wb.seekTo(0);
					wb.pause();
				}
				
			}
		}
		Log.e("tagg", "to view " + position);
		// A user swipe (man false) seeks the video 5 s past the slide's start and credits study
		// time. currentWeb briefly holds the old page during that bookkeeping, then becomes the
		// new one. A move made by updateWeb only clears man.
		if (currentWM != position) {
			currentWM = position;
			int tmp = currentWeb;
			currentWeb = position;
				// Looks up the page view tagged with its position and takes its mouse overlay.
				mouse = ((Web_Mouse) wmPager.findViewWithTag(position))
						.getImage();
			if (man) {
				man = false;
			} else {
				vv.seekTo(seekVideo((int) list.get(currentWeb).time + 5));
				
				// Recording the path here stops updateWeb from reloading the page the user just
				// chose.
				lastPath = slidePath+ "/"+ list.get(currentWeb).getFile();
				currentWeb = tmp;
				recordTime = System.currentTimeMillis() - startTime;
				if (clecture != null) {
					Log.e("tagg", "add in listener");
					addStudyTime(recordTime);
				}
				startTime = System.currentTimeMillis();
				isSco(list.get(position).getImage());
				currentWeb = position;
			}
		}

	}

	@Override
	protected void play() {
		if (myAdapter != null) {
			if (needMp4Flash()) {
				Web_Mouse wbCur = myAdapter.getAllweb().get(currentWeb);
				// The SWF is resumed only while the video position falls inside the current
				// slide's SWF duration.
				int c = (int) (current - list.get(currentWeb).time * 1000);
				if (c >= 0 && c <= wbCur.getDuration()) {
					wbCur.play();
				}
			}
		}
	}

	@Override
	protected void pause() {
		if (myAdapter != null) {
			if (needMp4Flash()) {
				Web_Mouse wbCur = myAdapter.getAllweb().get(currentWeb);
				wbCur.pause();
			}

		}
	}

	/**
	 * True for SWF courses on API 19 and up, where slides are Web_Mouse pages in the pager instead
	 * of the plain WebView.
	 */
	private boolean needMp4Flash() {
		return isFlash&&Build.VERSION.SDK_INT>=19;
	}
	/**
	 * Holds the activity weakly, so delayed messages do not keep a destroyed activity alive. It
	 * dispatches on msg.what, and any exception from a branch is logged instead of propagating.
	 */
	static class PPTHandler extends Handler {
		private final WeakReference<PPTActivity2> mActivity;
		static final int REFRESH_UI = 41;
		static final int  REFRESH_MOUSE_2 = 40;
		static final int  NOTIFY_LIST = 6;
		static final int  REFRESH_PROGRESS = 5;
		static final int  WELCOME = 10;
		static final int 	CONFIRM_EXIT = 8;
		static final int 	 REFRESH_WEB = 3;
		static final int 	 NOTIFY_PIC = 1;
		static final int 	 SHOW_SCROLL = 4;
		static final int 	 HIDE_PROGRESS = 11;
		static final int 	 DID_SEEK = 2;
		static final int   	 ERROR_MSG = 7;
		static final int  	 VIEWPAGER_PAINTING = 44;
		static final int  	 NOTIFY_FLASH = 20;
		PPTHandler(PPTActivity2 activity) {
			mActivity = new WeakReference<PPTActivity2>(activity);
		}
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			final PPTActivity2 service = mActivity.get();
			// Messages arriving after the activity has been collected are dropped.
			if (service != null) {
			super.handleMessage(msg);
			try {
				if(msg.what==NOTIFY_PIC){
					service.imageAdapter = new ImageListAdapter(
							service, service.showList, service.handler,
							false);
					service.imageLv.setAdapter(service.imageAdapter);
							} else if (msg.what == DID_SEEK) {
								service.panel.close();
								int time = service.seekVideo(msg.arg1);
								service.vv.seekTo(time);
							} else if (msg.what == REFRESH_WEB) {
								// Refreshes are skipped while isChanging is set.
								if(!service.isChanging){
									service.updateWeb();
									service.updateEIndex();
									service.showSRT();
								}
							} else if (msg.what == SHOW_SCROLL) {
								service.ajustSizes();
							}else if(msg.what==REFRESH_PROGRESS){
								service.bar.setProgress(msg.arg1);
								service.percent
										.setText(msg.arg1 + "%");
								DecimalFormat df_two = new DecimalFormat(
										"######0.0");
								String s;
								if (msg.arg2 > 1000) {
									s = df_two.format(msg.arg2 / 1000.0)
											+ " MBps";
								} else {
									s = df_two.format(msg.arg2)
											+ " KBps";
								}
								service.speed.setText(s);
								// At 100% the speed is zeroed and the progress task is cancelled.
								if (msg.arg1 >= 100) {
									service.speed.setText("0.0KBps");
									service.task2.cancel();
								}
							}else if(msg.what==NOTIFY_LIST){
								service.ladapter = new LevelListAdapter(
										service, service.group, service.child);
								service.elv.setAdapter(service.ladapter);
								// Opens the first group so that entries are visible without a tap.
								if(!service.group.isEmpty()){
									service.elv.expandGroup(0);
								}
								// The pager is built 500 ms later through VIEWPAGER_PAINTING
								// rather than right away.
								sendEmptyMessageDelayed(VIEWPAGER_PAINTING, 500);
								Thread thread = new Thread(){
									public void run() {
										// Gives the download thread its own Looper before
										// downloadPic runs on it.
										Looper.prepare();
										service.downloadPic();
									};
								};
								thread.start();
							}else if(msg.what==ERROR_MSG){
								if (service.m_pDialog != null
										&& service.m_pDialog.isShowing()) {
									service.m_pDialog.dismiss();
								}
								Toast.makeText(service, (String) msg.obj,
										Toast.LENGTH_LONG).show();
							}else if(msg.what==CONFIRM_EXIT){
								// isShow makes the end-of-lecture dialog appear only once,
								// crediting the remaining study time first.
								if (!service.isShow) {
									service.isShow = true;
									service.next = true;
									service.recordTime = System.currentTimeMillis() - service.startTime;
									if (service.clecture != null) {
										service.addStudyTime(service.recordTime);
									}
									service.NextDialog();
								}
							}else if(msg.what == WELCOME){
								Toast.makeText(service,
										"欢迎" + service.nick + "学习课程",
										Toast.LENGTH_LONG).show();
							
							}else if(msg.what == HIDE_PROGRESS){
								service.downlayout.setVisibility(View.GONE);
							}else if(msg.what==NOTIFY_FLASH){
								service.swfDialog();
							}else if(msg.what == REFRESH_MOUSE_2){
								service.drawMouse((MouseItem) msg.obj);
							}else if(msg.what == REFRESH_UI){
								//do nothing
							}else if(msg.what == VIEWPAGER_PAINTING){
								if(!service.isFlash||Build.VERSION.SDK_INT>=19){
									service.initPager();
								}
								
							}
			} catch (Exception e) {
				Log.e(service.getClass().getName(), e.toString());
			}
			}
		}

	}
}
