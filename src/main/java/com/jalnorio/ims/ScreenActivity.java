/*
 * Plays a course video in a frame that switches between a portrait layout, a draggable small
 * window in landscape, and fullscreen. A side drawer holds an expandable section list, and a
 * second video view changes section on horizontal swipes. onCreate finds the views, sizes the
 * frame, wires the touch, click and drawer listeners, and lays out for the current orientation.
 * Later rotations and the size button go through changeOrientation, toLand and toVertical, which
 * share the fields full, vertical and screenWidth/screenHeight with the touch code. Other code
 * posts numbered messages to MainHandler, which applies download, playback and list updates on the
 * main thread. getSrt fetches and parses captions into srtMap.
 */
package com.jalnorio.ims;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.exception.ExitPlayNullException;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SrtUtil;
import com.jalnorio.wtxplayer.JNIClass;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ScreenActivity extends ScreenBaseActivity implements OnClickListener{

	/**
	 * Used as the analytics page name in onResume/onPause as well as a log tag.
	 */
	private static final String TAG = "WtxActivity";

	static String title;
	private View rootlayout,video_wraplayout,videolayout;
	private View controlbar,downlayout;
	private ImageView bt_videosize;
	private ImageButton hideBtn;
	private SlidingDrawer panel;
	private EditText keyword;
	private ProgressBar pbar;
	private TextView percent,speedTv,tv;
	private int screenWidth,screenHeight;
	private boolean full=false;	//是否全屏
	/**
	 * _x/_y hold the raw touch-down point, _xDelta/_yDelta the finger's offset from the frame's
	 * margins, and starX the down x of a swipe on the second video view.
	 */
	private int _x, _y, _xDelta, _yDelta,starX;
	/**
	 * Set to 1 once a landscape drag passes 20px, so the following ACTION_UP resets it instead of
	 * showing the control bar.
	 */
	private int mode=0;//0,normal 1,drag
	/**
	 * True while the portrait layout is applied; it blocks dragging of the video frame.
	 */
	private boolean vertical=true;	
	private TextView tvSrt;
	private String srt;
	/**
	 * Filled by getSrt from SrtUtil's XML or SRT parser.
	 */
	private TreeMap<Integer, SRT> srtMap;
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videosize:
			// The size button toggles full; back presses in fullscreen call performClick on it, so
			// both paths share this code.
			if(!full){
				full=true;
				bt_videosize.setImageResource(R.drawable.actrl1_20_20);
				// -1 is MATCH_PARENT, so the frame fills its parent in fullscreen.
				RelativeLayout.LayoutParams lps=new RelativeLayout.LayoutParams(-1,-1);
				videolayout.setBackgroundColor(Color.BLACK);
				
				// AUTOROTATTE holds the system accelerometer-rotation setting read in onCreate;
				// with rotation on, sensor landscape allows either landscape direction.
				if(AUTOROTATTE==1){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				// screenHeight was last set to the shorter screen side, e.g. 720 gives temp 670
				// and a video of (int)(1.33*670)=891 by 670, roughly 4:3 with 50px left over.
				int temp=screenHeight-50;
				first_videoview.changeVideoSize((int)(1.33*temp), temp);
				videolayout.setLayoutParams(lps);
			}else{
				full=false;
				bt_videosize.setImageResource(R.drawable.actrl2_20_20);
				videolayout.setBackgroundColor(Color.RED);
				// Rebuilds the inline layout for the current orientation before the orientation
				// lock is released to the sensor.
				changeOrientation();
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			// what 30 reaches an empty branch in MainHandler, so this only posts a message one
			// second later.
			handler.sendEmptyMessageDelayed(30, 1000);
			break;
		case R.id.start_btn:
			startVideo();
			break;
		case R.id.pause_btn:
			pauseVideo();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 ignores auto-repeat of a held key; back first leaves fullscreen, then
		// closes the open drawer, and only otherwise falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (full) {
				bt_videosize.performClick();
				return true;
			}else if(panel!=null && panel.isOpened()){
				panel.close();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.e("WTX","OnDestroy");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MyLog.e("WTX","OnStop");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Outside fullscreen the full layout is rebuilt; in fullscreen only the video is resized,
		// e.g. a 720px-wide portrait screen gives 720 by 540.
		if(!full){
			changeOrientation();
		}else{
			DisplayMetrics dm=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth=dm.widthPixels;
			screenHeight=dm.heightPixels;
			
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int temp=screenHeight-50;
				first_videoview.changeVideoSize((int)(1.33*temp), temp);
			}else{
				first_videoview.changeVideoSize(screenWidth, (int) (screenWidth*0.75));
			}
		}
		
		handler.sendEmptyMessageDelayed(30, 1000);
	}
	
	private void changeOrientation(){
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toLand();	
		} else {
			toVertical();	
		}
	}
	
	
	/**
	 * Sizes the frame to the full screen width with a 4:3 height; the 2px padding plus the red
	 * background draws a border, hence the video is 4px smaller on each axis.
	 */
	private void getScale(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		
		int w_v1=screenWidth;
		
		// Swaps without a temporary so screenWidth holds the longer side: 720x1280 gives 2000,
		// then height 720, then width 1280.
		if(screenWidth<screenHeight){
			screenWidth=screenWidth+screenHeight;
			screenHeight=screenWidth-screenHeight;
			screenWidth=screenWidth-screenHeight;
		}
		
		// Uses the width captured before the swap, so 720 gives a 720x540 frame and a 716x536
		// video.
		int h_v1=(int) (0.75*w_v1);
		
		RelativeLayout.LayoutParams lps=new RelativeLayout.LayoutParams(w_v1, h_v1);
		videolayout.setLayoutParams(lps);
		videolayout.setPadding(2, 2, 2, 2);
		first_videoview.changeVideoSize(w_v1-4, h_v1-4);
		
		MyLog.d(TAG, "videosize:"+w_v1+","+h_v1+"\nscreenSize:"+screenWidth+","+screenHeight);
	}
	
	/**
	 * Landscape layout: the wrapper and second video fill the screen, the first video frame
	 * becomes a landW by landH window, and the drawer is 250dp wide on the right.
	 */
	private void toLand(){
		vertical=false;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		// Any exception here is swallowed; only a new ExitPlayNullException stack trace is
		// printed, not the original one, and the layout may be left half updated.
		try{
			RelativeLayout.LayoutParams params_downvideo_layout = new RelativeLayout.LayoutParams(-1,-1);
			params_downvideo_layout.width=screenWidth;
			params_downvideo_layout.height=screenHeight;
			video_wraplayout.setLayoutParams(params_downvideo_layout);
			
			RelativeLayout.LayoutParams params_videolayout = new RelativeLayout.LayoutParams(landW,landH);
			videolayout.setLayoutParams(params_videolayout);
			second_videoview.changeVideoSize(screenWidth, screenHeight);
			
			// The inner video is reduced by dip2px(2) on each axis so it fits inside the frame.
			int margin=dip2px(2);
			first_videoview.changeVideoSize(landW-margin, landH-margin);
			
			RelativeLayout.LayoutParams params_panellayout = new RelativeLayout.LayoutParams(dip2px(250),-1);
			params_panellayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params_panellayout.addRule(RelativeLayout.CENTER_IN_PARENT);
			panel.setLayoutParams(params_panellayout);
			
			MyLog.d(TAG, "first_videoview:"+landW+","+landH );
		}catch(Exception e){
			try {
				throw new ExitPlayNullException();
			} catch (ExitPlayNullException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Portrait layout: frame at full width and 4:3 height, then the wrapper and a wrap-content
	 * drawer placed below the frame, with the drawer aligned right.
	 */
	private void toVertical(){
		vertical=true;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		
		int w_video=screenWidth;
		// Same add/subtract swap as getScale; w_video keeps the unswapped width.
		if(screenWidth<screenHeight){
			screenWidth=screenWidth+screenHeight;
			screenHeight=screenWidth-screenHeight;
			screenWidth=screenWidth-screenHeight;
		}
		int h_video=(int) (0.75*w_video);
		
		RelativeLayout.LayoutParams lps=new RelativeLayout.LayoutParams(w_video,h_video);
		
		try {
			videolayout.setLayoutParams(lps);
			videolayout.setPadding(2, 2, 2, 2);
			first_videoview.changeVideoSize(w_video-4, h_video-4);
			
			MyLog.d(TAG, "videosize:"+w_video+","+h_video+"\nscreenSize:"+screenWidth+","+screenHeight);
			
			RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
			localLayoutParams2.addRule(RelativeLayout.BELOW, R.id.video_layout);
			video_wraplayout.setLayoutParams(localLayoutParams2);
			
			RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(-2, -2);
			lp3.addRule(RelativeLayout.BELOW,R.id.video_layout);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
			panel.setLayoutParams(lp3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void toVertical1(){
		vertical=true;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenHeight=dm.widthPixels;
		screenWidth=dm.heightPixels;
		int w=screenHeight;
		int h=(int) (0.75*w);
		try {
			RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(w,h);
			first_videoview.changeVideoSize(w-2, h-2);
			videolayout.setLayoutParams(lp1);
			
			RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
			localLayoutParams2.addRule(RelativeLayout.BELOW, R.id.video_layout);
			video_wraplayout.setLayoutParams(localLayoutParams2);
			
			RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(-2, -2);
			lp3.addRule(RelativeLayout.BELOW,R.id.video_layout);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
			panel.setLayoutParams(lp3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		
		MyLog.d("NetReceiver", "焦点  注册广播");
		// A new receiver is registered on each resume and unregistered in onPause, so
		// registrations stay paired across the lifecycle.
		receiver = new NetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		MyLog.e("WTX","OnPause");
		
		// Nulling the field after unregistering keeps a second onPause from unregistering again,
		// which the framework rejects with an exception.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
			MyLog.d("NetReceiver", "注销了广播");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenplay);
		
		MyLog.e("Play","进入到播放页面的事件WTX:" + System.currentTimeMillis());
		
		// Created before any listener below can post to handler.
		handler = new MainHandler(this);	
		
		video_wraplayout=findViewById(R.id.video_wraplayout);
		speedTv=(TextView) findViewById(R.id.speed);
		tvSrt=(TextView) findViewById(R.id.tv_srt);
		
		bt_videosize=(ImageView)findViewById(R.id.videosize);
		bt_videosize.setOnClickListener(this);
		
		videolayout=findViewById(R.id.video_layout);
		// Red shows through the 2px padding as a border; fullscreen switches it to black and
		// leaving fullscreen restores red.
		videolayout.setBackgroundColor(Color.RED);
		first_videoview=(CustomVideoView) findViewById(R.id.video);
		first_videoview.setType(1);
		// Puts this view's surface above other media surfaces, so it draws over the second video
		// view.
		first_videoview.setZOrderMediaOverlay(true);
		// getScale only touches videolayout and first_videoview, both found above, so it can run
		// before the drawer is looked up.
		getScale();
		rootlayout=findViewById(R.id.root);

		hideBtn=(ImageButton)findViewById(R.id.panelHandle);

		controlbar=findViewById(R.id.seek_layout);
		controlbar.setBackgroundColor(Color.WHITE);
		controlbar.bringToFront();

		keyword=(EditText)findViewById(R.id.search);
		keyword.addTextChangedListener(watcher);
		
		currentTv=(TextView) findViewById(R.id.current);
		totleTv=(TextView) findViewById(R.id.totle);

		second_videoview=(CustomVideoView) findViewById(R.id.fl_down_video);
		second_videoview.setBackgroundColor(Color.WHITE);
		// Compares down and up x on the second video: down at 500 and up at 300 gives deltaX 200,
		// past the paging slop, so the next section is jumped to; a negative delta goes back one.
		// Returning true keeps the view receiving ACTION_UP.
		second_videoview.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x_second_video = event.getX();
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					starX = (int) x_second_video;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					int distance = (int) x_second_video;
					int deltaX = starX - distance;
					
					ViewConfiguration vc = ViewConfiguration.get(ScreenActivity.this);
					int swipeDistance = vc.getScaledPagingTouchSlop();  
					if(Math.abs(deltaX) >swipeDistance){
						if (deltaX > swipeDistance) {
							//往左滑
							if(currentSelect < list.size() - 1){
								currentSelect++;
								jump(currentSelect);
							}else{
								Toast.makeText(ScreenActivity.this, "当前为最后一节", Toast.LENGTH_SHORT).show();
							}
						} else {
							//往右滑
							if(currentSelect > 0){
								currentSelect--;
								jump(currentSelect);
							}else{
								Toast.makeText(ScreenActivity.this, "当前为第一节", Toast.LENGTH_SHORT).show();
							}
						}
					}	
				}
				return true;
			}
		});
				
		startBtn=(Button) findViewById(R.id.start_btn);
		pauseBtn=(Button) findViewById(R.id.pause_btn);
		startBtn.setOnClickListener(this);
		pauseBtn.setOnClickListener(this);
		
		seekbar=(SeekBar) findViewById(R.id.seek);
		seekbar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		
		// Touches on the first video drag the landscape window or, on a tap, show the control bar
		// and post message 11 to hide it after 3 seconds.
		first_videoview.setOnTouchListener(new OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RelativeLayout.LayoutParams layoutParams;
				
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if(!vertical){
							layoutParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();
							_x=X;
							_y=Y;
							// Storing the finger's offset from the margins keeps the frame from
							// jumping to the finger when the drag starts.
							_xDelta = X - layoutParams.leftMargin;
							_yDelta = Y - layoutParams.topMargin;
						}else{
		
							// In portrait the down event is consumed without recording a start
							// point.
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						//一次按下滑动弹起有可能被解析为UP
						Log.e("tag",vertical +" "+mode);
						if(!vertical && mode!=0){
							mode=0;
							break;
						}
						Log.i("tag", "set control bar visible");
						controlbar.setVisibility(View.VISIBLE);
						controlbar.bringToFront();
						handler.sendEmptyMessageDelayed(11,3000);
						return true;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_POINTER_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						// Dragging is disabled in portrait and in fullscreen.
						if((vertical)||full){
					
							return true;
						}
						// Moves within 20px of the down point count as a tap and leave the layout
						// unchanged.
						if ((Math.abs(_x - X) > 20) || (Math.abs(_y - Y) > 20)) {							
							//保持小窗拖动
							mode=1;
							layoutParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();
							layoutParams.leftMargin = X - _xDelta;
							layoutParams.topMargin = Y - _yDelta;
							// Negative right and bottom margins keep the frame from being squeezed
							// when it is dragged past the right or bottom edge.
							layoutParams.rightMargin = -landW;
							layoutParams.bottomMargin = -landH;
							videolayout.setLayoutParams(layoutParams);
							break;
						}
						return true;
				}
				rootlayout.invalidate();
				return true;
			}
		});
		
		//竖屏模式播放视频
		setVideo1();
		
		lv=(ExpandableListView)findViewById(R.id.list);
		lv.setCacheColorHint(0);
		lv.setDivider(new ColorDrawable(Color.BLACK));
		lv.setGroupIndicator(null);
		lv.setDividerHeight(1);

		lv.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,int arg2, int arg3, long arg4) {
				panel.close();
				listItemClick(arg2, arg3, 0);
				return true;
			}
		});
		lv.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
				// A group with no children acts as a leaf item and passes -1 as the child;
				// otherwise returning false lets the list expand or collapse it.
				if(child.get(arg2).isEmpty()){
					panel.close();
					listItemClick(arg2, -1, 0);
					return true;
				}else
					return false;
			}
		});

		pbar=(ProgressBar) findViewById(R.id.arrange_ProgressBar);
		pbar.setMax(100);
		percent=(TextView) findViewById(R.id.downloadpercent);
		downlayout = findViewById(R.id.downlayout);


		panel=(SlidingDrawer)findViewById(R.id.scrollole);
		panel.bringToFront();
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

		// Applies the landscape layout at start; portrait needs only the flag, since getScale
		// already sized the frame.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toLand();
		}else{
			vertical=true;
		}
		
		//获取系统重力感应机制
		try {
			// If the setting is missing, AUTOROTATTE keeps its previous value.
			AUTOROTATTE = Settings.System.getInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		updataAccelerometer();
	}
	
	/**
	 * Holds the activity weakly so delayed messages don't keep a finished activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class MainHandler extends Handler {
	    private final WeakReference<ScreenActivity> mActivity;
	    
	    MainHandler(ScreenActivity activity) {
	    	mActivity = new WeakReference<ScreenActivity>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	ScreenActivity activity = mActivity.get();
	    	MyLog.d("wtxplay", "----hander" + " what: " + msg.what);
			if(activity != null){
				super.handleMessage(msg);
				if(msg.what==1){//在本地生成PPT
					activity.buildPic();
					activity.tv.setText("前一页");
				}else if(msg.what==2){
					activity.videoOver();
				}
				else if(msg.what==3){//同步图片
					activity.sync();//显示图片
					
					activity.showSRT();//显示字幕
				}else if(msg.what==4){
					// arg1 is the total duration; it sets the seek bar range and the total-time
					// label.
					activity.totleTv.setText(activity.formatTime(msg.arg1));
					activity.seekbar.setMax(msg.arg1);
				}else if(msg.what==5){
					activity.first_videoview.seekTo(msg.arg1);
				}else if(msg.what==6){
					// The adapter is created on the first list update and group 0 expanded if
					// present; later updates only refresh it.
					if(activity.adapter==null){
						activity.adapter = new LevelListAdapter(activity,activity.group,activity.child);
						activity.lv.setAdapter(activity.adapter);
						if(!activity.group.isEmpty()){
							activity.lv.expandGroup(0);
						}
					}else{
						activity.adapter.notifyDataSetChanged();
					}
				}else if(msg.what==7){
					Toast.makeText(activity, (java.lang.String) msg.obj, Toast.LENGTH_LONG).show();
				}
				else if(msg.what==8){
					// Allocates an arg1-byte buffer and hands it to JNIClass.setBuffer.
					int i=msg.arg1;
					activity.picbuff = new byte[i];      
					JNIClass.setBuffer(activity.picbuff, i);
				}else if(msg.what==9){
					activity.downloadOK=true;
				}
				else if(msg.what==10){
					activity.startBtn.performClick();
				}else if(msg.what==11){
					activity.controlbar.setVisibility(View.INVISIBLE);
				}else if(msg.what==13){
					activity.downloadOK=true;
					activity.downloadOver=true;
					Toast.makeText(activity, "下载完毕", Toast.LENGTH_SHORT).show();
				}else if(msg.what==14){
					activity.fileSize=msg.arg1;
				}else if(msg.what==15){
					activity.pbar.setProgress(msg.arg1);
					activity.percent.setText(msg.arg1+"%");
					
					// arg1 is the percent and arg2 the speed in KB/s: 1536 shows "1.5 MBps", 800
					// shows "800.0 KBps", and exactly 1000 stays in KBps because the test is
					// strictly greater.
					DecimalFormat   df_two=new   DecimalFormat("######0.0");
					String speed;
					if(msg.arg2>1000)
						speed=df_two.format(((double)msg.arg2)/1000)+" MBps";
					else
						speed=df_two.format((double)msg.arg2)+" KBps";
					
					activity.speedTv.setText(speed);
					
					// At 100% or more the speed label is reset after being set.
					if(msg.arg1>=100)
						activity.speedTv.setText("0.0KBps");
				}else if(msg.what==16){
					Toast.makeText(activity, "欢迎"+activity.nick+"学习课程", Toast.LENGTH_LONG).show();
				}
				else if(msg.what==20){
					activity.downlayout.setVisibility(View.GONE);
				}else if(msg.what==30){
					//强制刷新
				}else if(msg.what==88){//cancel ptimer task
					MyLog.d("NetReceiver", "\tTask is pause!");		
					// Cancels and drops ptimer before finishing; ptimer must be non-null when this
					// message arrives.
					activity.ptimer.cancel();
					activity.ptimer = null;
					activity.finish();
				}
			}
		}
	}
	
	/**
	 * Makes blocking HTTP calls, so it has to run off the main thread. Caption URLs come from
	 * replacing "video.mp4" in videoPath; if that text is absent, the video URL itself is
	 * requested.
	 */
	private void getSrt(){
		try {
		    	String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.xml");
		    	HttpGet method = new HttpGet(srtPath);
		    	HttpResponse response = ((CrashApplication)getApplication()).getHttpClient().execute(method);
		    	srt = EntityUtils.toString(response.getEntity(), "UTF-8");	
		    	Log.i("WtxActivity", "srt="+srt);
		    	
	    	} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			// Falls back to the .srt file when the XML fetch failed or returned empty text.
			if(srt==null ||"".equals(srt)){
			    	String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
			    	HttpGet method = new HttpGet(srtPath);
			    	try {
						HttpResponse response = ((CrashApplication)getApplication()).getHttpClient().execute(method);
						srt = EntityUtils.toString(response.getEntity(), "UTF-8");	
						Log.i("WtxActivity", "srt="+srt);
						
			    	} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
	    	
   		 	// Whatever was fetched is parsed as XML first; if that throws, the .srt file is
   		 	// fetched again and parsed as SRT, so a failed XML fetch can lead to the .srt being
   		 	// downloaded twice.
   		 	if(srt!=null && !"".equals(srt)){
				try {
					srtMap = SrtUtil.parseSrtXml(srt);
				} catch (Exception e) {
					e.printStackTrace();
					//parse srtXml exception then try to parse srt file
					String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
				    HttpGet method = new HttpGet(srtPath);
			    	try {
					    HttpResponse response = ((CrashApplication)getApplication()).getHttpClient().execute(method);
					    srt = EntityUtils.toString(response.getEntity(), "UTF-8");	
					    Log.i("WtxActivity", "srt="+srt);
							
					    srtMap = SrtUtil.parseSrt(srt);
				    } catch (Exception ex) {
					    ex.printStackTrace();
				    }
				}
			}
	}

		
}
