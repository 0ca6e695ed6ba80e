/*
 * Runs a course playback screen that pairs a video with a slide deck, shown either as one Flash
 * web view or as a pager of web pages with a replayed mouse-pointer overlay. onCreate picks the
 * layout from the "isSWF" extra, starts a background subtitle download, wires touch, drawer and
 * pager listeners, and lays out for the current orientation. Background work and delayed actions
 * post numbered messages to PPTHandler, which runs them on the main thread. A progress tick
 * (message 3) keeps the slide, the directory highlight and the subtitle in step with the video
 * position. Seeks go through seekVideo, which stops at the first quiz not yet passed.
 */
package com.jalnorio.ims;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.adapter.ImageListAdapter;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.adapter.MyAdapter;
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
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SrtUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class PPTActivity extends PlayBaseActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener, Web_Mouse.onPageFinishedListener {

	private static final String TAG = "PPTActivity";

	/**
	 * Overlay that a centre tap in dealTouchUp shows; message 11, posted 5 seconds later, hides it
	 * again.
	 */
	private View downlayout;
	private SlidingDrawer panel;
	private TextView tvSrt;
	private MouseImageView mouse;
	/**
	 * Loads the pointer track for a slide on a worker thread and feeds items into mouse_list and
	 * the handler; created only for non-Flash decks.
	 */
	private Mouse m;
	private List<MouseItem> mouse_list = new LinkedList<MouseItem>();

	private EditText keyword;

	private ProgressBar bar;
	private TextView percent;
	private TextView speed;
	private ImageButton hideBtn;
	private ImageView vsBtn;
	private ImageListAdapter imageAdapter;
	private boolean isFlash;
	private View rootlayout;
	private View videolayout;
	
	private Button dirBtn, picBtn;
	private View dirV;
	private PPTViewPager wmPager;
	/**
	 * swfTouchStartX is the press X on the Flash view; touchStartX is the press X on the drawer
	 * content, used by isClose.
	 */
	private int swfTouchStartX, touchStartX;
	/**
	 * Set once a swipe on the Flash view has seeked, so the rest of that gesture cannot seek
	 * again; cleared on the next ACTION_DOWN.
	 */
	private boolean swfSought;
	/**
	 * js keeps the last zoom script, so a page that is not the current one is loaded with the zoom
	 * last computed for the current page.
	 */
	private String srt,js;
	/**
	 * Subtitles keyed by Integer; the TreeMap keeps keys ascending, and showSRT scans them in that
	 * order.
	 */
	private TreeMap<Integer, SRT> srtMap;
	/**
	 * 页面加载完成后，重新制定尺寸
	 */
	private void ajustSize(Web_Mouse wm) {
		// A Flash deck has no per-page sizing, so only the drawer is raised above the Flash view.
		if (isFlash) {
			panel.bringToFront();

		} else {
			WebView wb=wm.getWeb();
			
			// Only the visible page (this.wb) gets a new size; the other pager pages reuse the js
			// from the last pass. Example at density 2 in a 1440x900 area: 720dip is 1440 px and
			// 540dip is 1080 px, so s1 is 1.0, s2 is about 0.833, and the smaller 0.833 gives a
			// 1200x900 page.
			if (wb.equals(this.wb)) {// 如果需要重新设置尺寸
				float s1 = (float) (wbBk.getWidth() / (dip2px(720) * 1.0));
				float s2 = (float) (wbBk.getHeight() / (dip2px(540) * 1.0));

				if (!(s1 < s2))
					s1 = s2;

				int w = (int) (dip2px(720) * s1);
				int h = (int) (dip2px(540) * s1);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				wm.setLayoutParams(params);

				 js = "javascript:document.body.style.zoom = " + s1 + ";";
			}
			wb.loadUrl(js);
			
			// The pointer image and a visible quiz must sit above the reloaded page, or it would
			// cover them.
			wm.getImage().bringToFront();
			if (quizWb.getVisibility() == View.VISIBLE)
				quizWb.bringToFront();
		}

	}
	/**
	 * 当屏幕旋转时，重新制定尺寸
	 */
	private void ajustSizes() {
		// Same fit-to-4:3 sizing as ajustSize, applied to the whole pager; the zoom is passed to
		// every page through the adapter.
		if (isFlash) {
			panel.bringToFront();

		} else {
			float s1 = (float) (wbBk.getWidth() / (dip2px(720) * 1.0));
			float s2 = (float) (wbBk.getHeight() / (dip2px(540) * 1.0));

			if (!(s1 < s2))
				s1 = s2;

			int w = (int) (dip2px(720) * s1);
			int h = (int) (dip2px(540) * s1);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			wmPager.setLayoutParams(params);

		 js = "javascript:document.body.style.zoom = " + s1 + ";";
			if(wmAdapter!=null)
			{
				wmAdapter.updateSize(js);
			}
			
			if (quizWb.getVisibility() == View.VISIBLE)
				quizWb.bringToFront();
		}

	}

	/**
	 * 面板已打开且向右滑动超过100dip时关闭
	 */
	private boolean isClose(int x) {
		// The drawer closes only when it is open and the finger has moved right by more than
		// 100dip since ACTION_DOWN; a leftward move gives a negative difference and never closes
		// it.
		return panel.isOpened() && x - touchStartX > dip2px(100);
	}

	/**
	 * 触摸swf 
	 * 计算左滑 右滑 进行seek
	 * @param endX
	 */
	private void touchSWF(int endX) {
		// An empty slide list or a seek already done in this gesture means nothing to do.
		if (list.isEmpty() || swfSought)
			return;

		int tmp = Math.abs(swfTouchStartX - endX);
		// A swipe under 100dip is ignored. A right-to-left swipe moves to the next entry after
		// currentlist, held at the last index; a left-to-right swipe moves to the previous one,
		// held at 0. Example: currentlist 3 in a list of 4, swiping left tries 4 and falls back to
		// 3.
		if (tmp > dip2px(100)) {// 大于100dip
			tmp = currentlist;
			if (swfTouchStartX > endX) {
				// nextPart
				if (++tmp >= list.size())
					tmp--;
			} else {
				// formerPart
				if (--tmp < 0)
					tmp = 0;

			}
			int time = (int) list.get(tmp).time;
			time = seekVideo(time);
			vv.seekTo(time);
			swfSought = true;
		}
	}
	/**
	 * swipe 播放界面 滑动
	 * 进行ppt翻页 同步视频
	 * @param dir
	 */
	private void dealTouchUp(int dir) {
		// dir is 1 for a right-to-left swipe, -1 for left-to-right, and 0 for a tap, which shows
		// the overlay.
		if (showList.size() == 0)
			return;
		if (dir == 1) {// right to left
			// isChanging stops message 3 (updateWeb) from switching pages while this method
			// changes them.
			isChanging = true;
			// Stepping past either end restores the index and returns early, so currentlist keeps
			// its value instead of being reset to -1 below.
			if (++currentlist == showList.size()) {
				currentlist--;
				isChanging = false;
				return;
			}

			String path = slidePath + "/" + showList.get(currentlist).file;
			// If the slide is already on screen it is skipped by stepping one more place in the
			// same direction.
			if (lastPath.equals(path))
				path = slidePath + "/" + showList.get(++currentlist).file;
			lastPath = path;

			wb.loadUrl(path);

			int time = (int) showList.get(currentlist).time;
			// The seek goes 5 seconds past the slide's start time, so the position falls inside
			// that slide rather than on its boundary.
			time = seekVideo(time + 5);
			vv.seekTo(time);

			isChanging = false;
		} else if (dir == -1) {
			isChanging = true;
			if (--currentlist < 0) {
				currentlist = 0;
				isChanging = false;
				return;
			}

			String path = slidePath + "/" + showList.get(currentlist).file;
			if (lastPath.equals(path))
				path = slidePath + "/" + showList.get(--currentlist).file;
			lastPath = path;

			wb.loadUrl(path);

			int time = (int) showList.get(currentlist).time;
			time = seekVideo(time + 5);
			vv.seekTo(time);

			isChanging = false;

		} else if (dir == 0 && downlayout.getVisibility() != View.VISIBLE) {
			downlayout.setVisibility(View.VISIBLE);
			downlayout.bringToFront();

			handler.sendEmptyMessageDelayed(11, 5000);
		}

		// Maps the showList index back to a full-list index when array holds one (-1 means none);
		// currentlist is then cleared to -1.
		int tmp = array.get(currentlist, -1);
		if (tmp != -1)
			currentWeb = tmp;

		currentlist = -1;
	}

	@Override
	protected void setELv() {
		elv.setCacheColorHint(0);
		elv.setDivider(new ColorDrawable(Color.WHITE));
		elv.setDividerHeight(1);

		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The drawer closes on any entry tap. When flag is set the tap is consumed without
				// seeking.
				panel.close();
				if (flag) {
					return true;
				} else {
					int time = (int) child.get(groupPosition).get(childPosition).getTime();
					time = seekVideo(time);
					vv.seekTo(time);
					return true;
				}
			}
		});
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Groups that have children return false so the list expands or collapses them as
				// usual; only leaf groups seek.
				if (!child.get(groupPosition).isEmpty()) {
					return false;
				}

				if (flag) {
					return true;
				} else {
					int time = (int) group.get(groupPosition).getTime();
					// A leaf group with a time of 0 or less closes the drawer without seeking.
					if (time > 0) {
						time = seekVideo(time);
						vv.seekTo(time);
					}
					panel.close();
					return true;
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a key repeat is handled. With the drawer open it is routed
		// through the handle button; otherwise doBack decides. Any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (panel.isOpened()) {
				hideBtn.performClick();
				return true;
			}
			boolean tmp = doBack(isFlash);

			return tmp;
		}

		return false;
	}

	private int dip2px(double dpValue) {
		// Rounds to the nearest pixel using the density s from getScale; example: density 2.0 and
		// 100dip give 200.5, cast to 200.
		return (int) (s * dpValue + 0.5f);
	}

	/**
	 * _xDelta and _yDelta are the press point minus the video frame's margins; _x and _y are the
	 * press point, used for the 20-pixel drag threshold.
	 */
	private int _xDelta, _yDelta, _x, _y;
	private float s;
	private int sW, sH;

	/**
	 * onCreate里面进行视频相关的设置
	 * 宽高等等
	 * @param context
	 */
	private void getScale(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Saves density for dip2px, then swaps sW and sH if needed so sW is always the longer side
		// and sH the shorter.
		s = dm.density;

		sW = dm.widthPixels;
		sH = dm.heightPixels;

		int w = sW;
		if(sW < sH)
		{
			int t = sW;
			sW = sH;
			sH = t;
		}
		// The video frame uses the width before the swap and a 4:3 height. Example: 1080 px wide
		// in portrait gives 1080x810, with the video at 1076x806 inside the 2-pixel padding.
		int h = (int) (w * 0.75);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		videolayout.setLayoutParams(params);
		videolayout.setPadding(2, 2, 2, 2);
		vv.changeVideoSize(w - 4, h - 4);

	}

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Log.d(TAG,"进入到播放页面");
			// Subtitles are fetched off the main thread because getSrt does blocking HTTP calls;
			// srtMap stays null until that finishes.
			new Thread() {
				@Override
				public void run() {
					getSrt();
				}
			}.start();
	        MyLog.e("Play", "进入到播放页面的事件PPT:"+System.currentTimeMillis());
	        Bundle b = getIntent().getExtras();
	        isFlash = b.getBoolean("isSWF");
	        if (isFlash) {
	            setContentView(R.layout.ppt_swf);
	        }
	        else
	            setContentView(R.layout.ppt);
	        setFlash();
			
	        handler = new PPTHandler(this);
	        if(course ==null ){
	        	course = ((CrashApplication)getApplication()).getCourse();
	        }
	        // Without a logged-in student id or a course, the whole process is killed rather than
	        // only this screen closed.
	        if(GloableParameters.login.studentId.isEmpty() || course ==null ){
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }else{
	        	if (!isFlash) {
					m = new Mouse(mouse_list, handler);
				}
				context = this;
				isCompletion = false;
	
				tvSrt = (TextView) findViewById(R.id.tv_srt);
				rootlayout = findViewById(R.id.rootlayout);
				videolayout = findViewById(R.id.video_layout);
				videolayout.setBackgroundColor(Color.RED);
				vv = (CustomVideoView) findViewById(R.id.ppt_video);
	
				vv.setType(1);
				getScale(this);
				downlayout = findViewById(R.id.downlayout);
				panel = (SlidingDrawer) findViewById(R.id.scrollole);
	
				// The handle image shows whether the drawer is open or closed.
				panel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
	
					@Override
					public void onDrawerOpened() {
	
						hideBtn.setBackgroundResource(R.drawable.hide);
					}
				});
	
				panel.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
	
					@Override
					public void onDrawerClosed() {
						hideBtn.setBackgroundResource(R.drawable.show);
					}
				});
	
				View v = findViewById(R.id.panelContent);
				v.setOnTouchListener(new View.OnTouchListener() {
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int X = (int) event.getRawX();
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							touchStartX = X;
							break;
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_UP:
							if (isClose(X)) {
								panel.close();
								return true;
							}
	
						}
						return false;
					}
				});
	
				vsBtn = (ImageView) findViewById(R.id.videosize);
				vsBtn.setOnClickListener(this);
	
				speed = (TextView) findViewById(R.id.speed);
				wbBk = (RelativeLayout) findViewById(R.id.web_bk);
	
			
				if(!isFlash) {
					wmPager = new PPTViewPager(this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					wbBk.addView(wmPager, params);
	
					wmAdapter = new MyAdapter(this, false);
					wmPager.setAdapter(wmAdapter);
					wmPager.setCurrentItem(currentWM, false);
					Web_Mouse wm=wmAdapter.getWM(currentWM);
					wb = wm.getWeb();
					mouse = wm.getImage();
				
					wmPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int arg0) {
							
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
							
						}

						// v is the pager position and currentWM the previous one, so moving right
						// steps currentWeb forward and moving left steps it back. If the step
						// leaves the list, the pager is pushed back one page and the nested
						// selection call does the loading.
						@Override
						public void onPageSelected(int v) {
							
							Log.e("tagg", "to view "+v);
							if(currentWM == v)
								return;
							
							int tmp = currentWeb;
							
							if(v>currentWM){
								currentWeb++;
							}
							else{
								currentWeb--;
							}
							currentWM = v;
							
							if (currentWeb < 0)
								wmPager.setCurrentItem(v+1);
							else if (currentWeb >= list.size())
							{
								wmPager.setCurrentItem(v-1);
							}
							else{
								int tmp2 = currentWeb;
								Web_Mouse wm=wmAdapter.getWM(v);

								wb = wm.getWeb();
								wb.invalidate();
								mouse = wm.getImage();

								// Seeks 5 seconds into the new slide. The neighbouring pages load
								// the adjacent slides, or about:blank at either end of the list.
								int time = seekVideo((int)list.get(currentWeb).time + 5);
								vv.seekTo(time);

								String stra, strb;
								if (currentWeb == 0)
									stra = "about:blank";
								else
									stra = slidePath + "/" + list.get(currentWeb - 1).getFile();
								
								if (currentWeb == list.size() - 1)
									strb = "about:blank";
								else
									strb = slidePath + "/" + list.get(currentWeb + 1).getFile();
								
								lastPath = slidePath + "/" + list.get(currentWeb).getFile();
								wmAdapter.updateWM(stra, strb, currentWM);

								// currentWeb is put back to the slide being left while study time
								// is recorded, then isSco gets the new slide's image and
								// currentWeb is set to the new index.
								currentWeb = tmp;
								recordTime = System.currentTimeMillis() - startTime;

								if (clecture != null) {
									Log.e("tagg", "add in listener");
									addStudyTime(recordTime);
								}
								startTime = System.currentTimeMillis();

								isSco(list.get(tmp2).getImage());
								
								
								currentWeb = tmp2;
								
								
							}
						}

					});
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
				imageLv.setDivider(new ColorDrawable(Color.BLACK));
				imageLv.setDividerHeight(1);
				imageLv.setCacheColorHint(0);
	
				elv = (ExpandableListView) findViewById(R.id.list);
				elv.setGroupIndicator(null);
	
				setELv();
	
				setVideo();
				
				// Drags the floating video frame in landscape only. In portrait every event
				// returns false, so the video view handles it normally.
				vv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int X = (int) event.getRawX();
						int Y = (int) event.getRawY();

					
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// 当触点按下的时候
							panel.close();
	
							if (vertical)
								return false;
	
							RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();
							_x = X;
							_y = Y;
							
							_xDelta = X - lParams.leftMargin;
							_yDelta = Y - lParams.topMargin;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							break;
						case MotionEvent.ACTION_MOVE:
							
							if (vertical)
								return false;
							
							// Moves within 20 px of the press point in both axes are consumed but
							// do not move the frame; after that, mode 1 marks a drag.
							if (Math.abs(_x - X) <= 20 && Math.abs(_y - Y) <= 20) {
								return true;
							}
	
							mode = 1;
	
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();
							layoutParams.leftMargin = X - _xDelta;
							layoutParams.topMargin = Y - _yDelta;
							// The negative right and bottom margins let the frame move toward the
							// right and bottom edges without being squeezed.
							layoutParams.rightMargin = -landW;
							layoutParams.bottomMargin = -landH;
	
							videolayout.setLayoutParams(layoutParams);
	
							break;
						case MotionEvent.ACTION_UP:
							if (vertical)
								return false;
							// ACTION_UP after a drag ends it and consumes the event; an UP without
							// a drag returns false so the tap reaches the video view.
							if (mode != 0)
								mode = 0;
							else
								return false;
							break;
						}
						rootlayout.invalidate();
						return true;
					}
				});
	
				titleTv = new TextView(this);
				if (isFlash) {
					wb = (WebView) findViewById(R.id.ppt_webview);
					wb.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Returns false in every case so the Flash view still gets its own
							// touch events; the swipe is tracked alongside.
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								swfTouchStartX = (int) event.getRawX();
								swfSought = false;
								break;
							case MotionEvent.ACTION_MOVE:
							case MotionEvent.ACTION_UP:
								touchSWF((int) event.getRawX());
							default:
							}
							return false;
						}
					});
	
				}
	
				quizWb = (WebView) findViewById(R.id.quiz_web);
	
				setQuizWB();
	
				hideBtn = (ImageButton) findViewById(R.id.panelHandle);
	
				dirV = findViewById(R.id.dir_layout);
			
				cancel = false;
				panel.bringToFront();
	
			
				// The starting orientation picks the layout: a floating video over the slides in
				// landscape, a stacked layout in portrait.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					toLand();
				else
					vertical = true;
	
			
				showSRT();
				try {
					// The auto-rotate setting is saved so full-screen mode can choose sensor
					// landscape or fixed landscape.
					AUTOROTATTE = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
				} catch (Settings.SettingNotFoundException e) {
	
					e.printStackTrace();
				}
	        }
	        
	    }

	/**
	 * 切换字幕 显示第几句
	 */
	private void showSRT() {
		int currentPosition= vv.getCurrentPosition();
		// Hides the subtitle view until getSrt has filled srtMap.
		if(srtMap == null||srtMap.size() <=0){
			tvSrt.setVisibility(View.GONE);
			return;
		}
		tvSrt.setVisibility(View.VISIBLE);
		SRT srtbean;
		// Shows the first entry in ascending key order whose open interval contains the position.
		// Example: begin 1000 and end 3000 match at 2000 but not at exactly 3000. If no entry
		// matches, the previous text stays on screen.
		for(Integer key : srtMap.keySet()){
			srtbean = srtMap.get(key);
			if(currentPosition > srtbean.getBeginTime() && currentPosition <srtbean.getEndTime()){
				Spanned srtBodyHtml = Html.fromHtml(srtbean.getSrtBody()) ;
		       	tvSrt.setText(srtBodyHtml);
		       	return;
			}
		}
	}
	/**
	 * 获取字幕 并解析
	 * 先获取自定义的字幕xml文件 解析
	 * 如果解析不了 就去解析srt字幕格式文件
	 */
	private void getSrt() {
		try {
			// Caption URLs come from the video URL by replacing "video.mp4"; the XML caption file
			// is tried first.
			String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.xml");
			HttpGet method = new HttpGet(srtPath);

			HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
			srt = EntityUtils.toString(response.getEntity(),"UTF-8");
        } catch (ClientProtocolException e) {
        	
            e.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
		
		// An empty or failed XML fetch falls back to the .srt file, whose text still goes first
		// through the XML parser below.
		if(srt ==null || "".equals(srt)){
			String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
			HttpGet method = new HttpGet(srtPath);
        	 try {
        		
        		 HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
        		 srt = EntityUtils.toString(response.getEntity(),"UTF-8");
        		 Log.i(TAG,"srt="+srt);
             } catch (ClientProtocolException e) {
     	        	
                 e.printStackTrace();
             }catch (Exception e){
             	e.printStackTrace();
             }
		}
		if(srt !=null && !"".equals(srt)){
        	try {
				// If XML parsing throws, the .srt file is fetched again and parsed as SRT; any
				// failure there leaves srtMap null and subtitles hidden.
				srtMap = SrtUtil.parseSrtXml(srt);
			}catch (Exception e) {
				e.printStackTrace();
				String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
				HttpGet method = new HttpGet(srtPath);
	        	 try {
	        		 
	        		 HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
	        		 srt = EntityUtils.toString(response.getEntity(),"UTF-8");
	        		 Log.i(TAG,"srt="+srt);
	        		 srtMap = SrtUtil.parseSrt(srt);
	             } catch (Exception e1) {
	     	        	
	                 e1.printStackTrace();
	             }
			}
        }
	}

	@Override
	protected void getMyList() {
		// Message 6 starts playback. A Flash deck with no Flash info sends message 20 instead,
		// which shows the install dialog.
		if (getList()) {
			if (isFlash) {
				if (getFlashInfo() != null)
					handler.sendEmptyMessage(6);
				else
					handler.sendEmptyMessage(20);
			} else {
				handler.sendEmptyMessage(6);
			}
		}
	}

	@Override
	protected int seekVideo(int time) {
		boolean hasQ = false;
		// Finds the first entry in qList order whose time is before the target and which is not
		// passed, and stops just before it. Times come in as seconds and are returned in
		// milliseconds: target 30 with an unpassed quiz at 20 returns 19000; with no such quiz it
		// returns 30000.
		for (int i = 0; i < qList.size(); ++i) {
			ListItem item = qList.get(i);
			if (item.getTime() < time && !item.isPass()) {
				hasQ = true;
				time = (int) (item.getTime() - 1) * 1000;
				break;
			}
		}
		if (!hasQ)
			return time * 1000;
		else {
			return time;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 检测屏幕的方向：纵向或横向
		if (!full)
			changeOrientation();
		else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			sW = dm.widthPixels;
			sH = dm.heightPixels;
		
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				int tmp = sH - 50;
				vv.changeVideoSize((int) (tmp * 1.33), tmp);
			} else {

				vv.changeVideoSize(sW, (int) (sW * 0.75));

			}

		}
		// Re-raises a visible quiz, since the layout changes above can bring the video in front of
		// it.
		if (quizWb.getVisibility() == View.VISIBLE)
			quizWb.bringToFront();

	}

	@Override
	protected void changeOrientation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toLand();
		} else {
			toVertical();
		}
		// The layout applied matches the current orientation.
		
	}

	private void toVertical() {
		vertical = true;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// In portrait widthPixels is the short side and goes into sH, so sH stays the short side
		// and sW the long side, as in getScale.
		sH = dm.widthPixels;
		sW = dm.heightPixels;
		
		// The video takes the full short side at 4:3 (1080 gives 1080x810), the view inside is
		// 2dip smaller, and the slides area sits below it.
		int t1 = (int) (sH * 0.75);
	
	
		int t2 = dip2px(2);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sH, t1);

		videolayout.setLayoutParams(params);
		vv.changeVideoSize(sH - t2, t1 - t2);
		videolayout.bringToFront();

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.video_layout);
		wbBk.setLayoutParams(params);
		
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.video_layout);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
		
		panel.setLayoutParams(params);

		// Message 4 runs ajustSizes 1.5 seconds later, after the new layout has been applied.
		handler.sendEmptyMessageDelayed(4, 1500);

	}

	private void toLand() {
		vertical = false;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sW = dm.widthPixels;
		sH = dm.heightPixels;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		wbBk.setLayoutParams(params);

		// In landscape the slides fill the screen, the video floats at landW x landH, and the
		// drawer takes the right half.
		params = new RelativeLayout.LayoutParams(landW, landH);

		videolayout.setLayoutParams(params);

		int t = dip2px(2);
		vv.changeVideoSize(landW - t, landH - t);
		videolayout.bringToFront();
		params = new RelativeLayout.LayoutParams(sW / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
	
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		panel.setLayoutParams(params);
		panel.bringToFront();

		handler.sendEmptyMessageDelayed(4, 1500);

	}

	protected void onResume(){
        super.onResume();
        MyLog.d(NetReceiver.class.getSimpleName(), "焦点  注册广播");
        // The connectivity receiver is registered on every resume and removed in onPause, so only
        // one is live while the screen is in the foreground.
        receiver = new BaseActivity.NetReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);

		// Page start/end and resume/pause analytics calls come in pairs matching onPause.
		MobclickAgent.onPageStart("PPTActivity"); //统计页面
		MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PPTActivity");
		MobclickAgent.onPause(this);
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
            MyLog.d(NetReceiver.class.getSimpleName(),"注销了广播");
        }

	}

	@Override
	public void onPageFinished(Web_Mouse wb) {
		// Callback from a Web_Mouse page once it finishes loading; sizing must wait for this,
		// because loading resets the zoom.
		ajustSize(wb);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dir:
			// The directory and image-list views share one place; each button shows its own view
			// and hides the other.
			if (dirV.getVisibility() != View.VISIBLE) {
				dirV.setVisibility(View.VISIBLE);
				imageLv.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.pic:
			if(imageAdapter !=null)imageAdapter.notifyDataSetChanged();
			imageLv.setVisibility(View.VISIBLE);
			dirV.setVisibility(View.INVISIBLE);
			break;
		case R.id.videosize:
			// Leaving full screen restores the red frame and the orientation layout. Entering it
			// forces landscape, following the saved auto-rotate setting, and sizes the video from
			// sH as it was before rotating.
			if (full) {
				full = false;
				vsBtn.setImageResource(R.drawable.actrl2_20_20);
				videolayout.setBackgroundColor(Color.RED);
				changeOrientation();
			} else {
				full = true;
				vsBtn.setImageResource(R.drawable.actrl1_20_20);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				videolayout.setBackgroundColor(Color.BLACK);
				if (AUTOROTATTE == 1)
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				int tmp = sH - 50;
				vv.changeVideoSize((int) (tmp * 1.33), tmp);

				videolayout.setLayoutParams(params);

			}

			break;
		default:
			break;
		}
	}

	/**
	 * 如果不是flash播放页面  进行画线处理
	 * @param item
	 */
	private void drawMouse(MouseItem item) {
		// Type 1 draws a path segment and type 0 moves the pointer. The next queued item is then
		// posted as message 40, delayed by the time difference. Example: items at 1200 and 1450
		// give a 250 ms delay, so the track replays as a chain.
		if(item.type==1) mouse.DrawPath(item.x, item.y);
		else if(item.type==0) mouse.updatePoint(item.x, item.y);
		if(!mouse_list.isEmpty()) //继续作画
		{
			MouseItem temp=mouse_list.get(0);
			Message msg=new Message();
			msg.what=40;
			msg.obj=temp;
			mouse_list.remove(0);
			long tmp=(long) (temp.time-item.time);
			handler.sendMessageDelayed(msg,tmp);
		}
	}

	/**
	 * 根据当前播放进度切换ppt页面 遇到测验则暂停并显示测验
	 */
	private void updateWeb() {
		int len = list.size();
		if (len <= 0)
			return;

		int tmp = 0;
		// Finds the last slide whose start (seconds x 1000) is before the position current.
		// Example: starts 0, 10 and 20 with current 15000 stop at index 2 and step back to 1;
		// current 25000 runs to len and gives 2; current 0 gives -1, clamped to 0.
		while (list.get(tmp).time * 1000L < current && ++tmp != len) {
		}
		if (--tmp < 0)
			tmp = 0;

		if (tmp == currentWeb)
			return;

		String path = slidePath + "/" + list.get(tmp).file;
		// An unpassed quiz slide pauses the video and shows the quiz page on top; quizPosition
		// records which entry it was.
		if (list.get(tmp).isQuiz() && !list.get(tmp).passed) {
			quizPosition = tmp;
			vv.pause();
			quizWb.setVisibility(View.VISIBLE);
			quizWb.bringToFront();
			quizWb.loadUrl(path);
		} else {
			// A page is loaded only when its file differs from both flashPart and lastPath. The
			// pointer track is reset and reloaded from <index>.xml on a worker thread, since
			// loading it is slow.
			if (!list.get(tmp).file.equals(flashPart) && !lastPath.equals(path)) {
				flashPart = list.get(tmp).file;
				if (mouse != null) {
					mouse.reset();
					final String sec = slidePath + "/" + list.get(tmp).index + ".xml";
					final long time = list.get(tmp).time;
					new Thread() {
						@Override
						public void run() {
							m.loadMouse(sec, time, current);
						}
					}.start();
				}
				lastPath = path;
				wb.loadUrl(path);

				String stra, strb;
				if (tmp == 0)
					stra = "about:blank";
				else
					stra = slidePath + "/" + list.get(tmp - 1).getFile();

				if (tmp == list.size() - 1)
					strb = "about:blank";
				else
					strb = slidePath + "/" + list.get(tmp + 1).getFile();

				wmAdapter.updateWM(stra, strb, currentWM);
			}
			// Time spent on the slide being left is recorded at each slide change, and the timer
			// restarts.
			recordTime = System.currentTimeMillis() - startTime;
			if (clecture != null) {
				addStudyTime(recordTime);
			}
			if (!isSco(list.get(tmp).image)) {
				tryBrothers();
			}
			startTime = System.currentTimeMillis();
		}
		currentWeb = tmp;
	}

	/**
	 * Holds the activity through a WeakReference, so queued or delayed messages do not keep a
	 * closed activity in memory; messages that arrive after it is collected are dropped.
	 */
	static class PPTHandler extends Handler {

		private final WeakReference<PPTActivity> mActivity;

		PPTHandler(PPTActivity mActivity) {
			this.mActivity = new WeakReference<PPTActivity>(mActivity);

		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			final PPTActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Message 1 attaches the thumbnail list once showList is ready; message 2
					// closes the drawer and seeks to arg1 seconds through seekVideo.
					service.imageAdapter = new ImageListAdapter(service, service.showList, service.handler, false);
					service.imageLv.setAdapter(service.imageAdapter);

				} else if (msg.what == 2) {
					service.panel.close();

					int time = msg.arg1;

					time = service.seekVideo(time);
					service.vv.seekTo(time);
				} else if (msg.what == 3) {
					// Message 3 is the playback tick; it is skipped while dealTouchUp is switching
					// slides by hand.
					if (!service.isChanging) {
						service.updateWeb();
						service.updateEIndex();
						service.showSRT();
					}

				} else if (msg.what == 4) {
					service.ajustSizes();

				} else if (msg.what == 5) {
					service.bar.setProgress(msg.arg1);
					service.percent.setText(msg.arg1 + "%");
					DecimalFormat df_two = new DecimalFormat("######0.0");

					String s;

					// arg1 is the percent and arg2 the speed in KBps; above 1000 it is shown in
					// MBps, so 2500 becomes "2.5 MBps". At 100% the speed is reset and task2 is
					// cancelled.
					if (msg.arg2 > 1000.0)
						s = df_two.format(msg.arg2 / 1000.0) + " MBps";
					else
						s = df_two.format(msg.arg2) + " KBps";

					service.speed.setText(s);
					if (msg.arg1 >= 100) {
						service.speed.setText("0.0KBps");
						service.task2.cancel();
					}
				} else if (msg.what == 6) {
					// start video play
					service.ladapter = new LevelListAdapter(service, service.group, service.child);
					service.elv.setAdapter(service.ladapter);
					if (!service.group.isEmpty())
						service.elv.expandGroup(0);

					service.vv.setVideoURI(Uri.parse(service.videoPath));

					service.vv.setMediaController(new MediaController(service));
					service.vv.requestFocus();
					service.vv.postInvalidateDelayed(100);
					service.vv.start();
					Log.i("tag", "vv start:" + service.videoPath);
					Thread thread = new Thread() {
						@Override
						public void run() {
							// Looper.prepare lets code on this worker thread create a Handler or
							// anything else that needs a Looper.
							Looper.prepare();
							service.downloadPic();
						}
					};

					thread.start();

				} else if (msg.what == 7) {
					if (service.m_pDialog != null && service.m_pDialog.isShowing())
						service.m_pDialog.dismiss();

					Toast.makeText(service, (String) msg.obj, Toast.LENGTH_LONG).show();
				} else if (msg.what == 8) {

					// isShow lets message 8 open the next-lecture dialog only once, recording
					// study time first.
					if (!service.isShow) {
						service.isShow = true;
						service.next = true;

						service.recordTime = System.currentTimeMillis() - service.startTime;

						if (service.clecture != null) {
							service.addStudyTime(service.recordTime);
						}

						service.NextDialog();

					}
				} else if (msg.what == 10) {

					Toast.makeText(service, "欢迎" + service.nick + "学习课程", Toast.LENGTH_LONG).show();

				} else if (msg.what == 11) {
					service.downlayout.setVisibility(View.GONE);

				} else if (msg.what == 20) {
					service.swfDialog();
				} else if (msg.what == 40) {
					service.drawMouse((MouseItem) msg.obj);
				} else if (msg.what == 41) {
				} else if (msg.what == 1002) {
					System.out.println("");
				} else if (msg.what == 88) {// 关闭计时器并退出
					MyLog.d(NetReceiver.class.getSimpleName(), "\tTask is pause!");
                    service.ptimer.cancel();
                    service.ptimer = null;
					service.finish();
				}
			}
		}

	}

	private void swfDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("播放失败");
		builder.setMessage("不支持flash，请安装flash");

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The timer is cancelled at most once; cancel records that it has been cancelled.
				if (!flag && !cancel) {
					timer.cancel();
					cancel = true;
				}

				// Failure to open the store page is ignored, and the screen closes either way.
				try {
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setData(Uri.parse("market://details?id=com.adobe.flashplayer"));
					startActivity(installIntent);

				} catch (Exception e) {
				}
				finish();
			}
		});
		builder.setCancelable(false);
		// Showing a dialog on a finishing activity would fail, so it is skipped then.
		if (!isFinishing())
			builder.create().show();

	}
	
	/**
	 * 1 while the video frame is being dragged, 0 otherwise.
	 */
	private int mode = 0;
	private boolean vertical = false;
	private boolean cancel = true;
	private boolean deal = false;

	@Override
	protected void play() {
		
	}
	@Override
	protected void pause() {
		
	}
	
	
	
	
	
}
