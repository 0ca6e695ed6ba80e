/*
 * Plays a course video full-screen in landscape and records how long the learner watched it.
 * onCreate derives the video file from the passed url, starts playback behind a loading dialog,
 * and starts a Timer that polls download progress each second. Because the timer threads cannot
 * touch views, they post messages to MyHandler, which updates the progress bar, the speed text and
 * a periodic nickname toast. Play and pause callbacks keep the timestamps that addStudyTime later
 * turns into watched time, and pressing back saves that time and the resume position before
 * finishing.
 */
package com.jalnorio.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.view.FullScreenVideoView;
import com.jalnorio.ims.view.CustomVideoView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class PageBigVideo extends BaseActivity  implements MediaPlayer.OnPreparedListener {
	private FullScreenVideoView vv;
	private TextView speed,percent;
	private ProgressBar bar;
	private Context context;
	private ImsItem clecture;
	private Course course;
	/**
	 * Only ever compared with zero in onKeyDown, so the file-record branch there runs only if this
	 * is set elsewhere.
	 */
	private long stayTime=0;
	/**
	 * started becomes true in onPrepared and gates study-time saving; cancel is set false once the
	 * timer is scheduled, telling onKeyDown to cancel it.
	 */
	private boolean started,cancel=true;
	private ProgressDialog m_pDialog;
	/**
	 * Resume position in seconds, parsed from the item's location; 0 means start from the
	 * beginning.
	 */
	private int mark;
	private String videoPath,torName;
	/**
	 * All in milliseconds. pause holds a pause start timestamp while paused and 0 otherwise;
	 * pauseTotal sums finished pauses.
	 */
	private long videoLen,startTime,pause,pauseTotal;
	/**
	 * Fraction of the video duration that must be watched before the item counts as completed.
	 */
	private double part;
	/**
	 * Compared with the extra code of a default-case playback error to choose the
	 * unsupported-format message.
	 */
	final int MEDIA_ERROR_UNSUPPORTED = -1010;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PageBigVideo");
		MobclickAgent.onResume(this);
		MyLog.d("NetReceiver","焦点  注册广播");
		// A new receiver is registered on each resume and unregistered and cleared in onPause, so
		// registrations stay paired.
		receiver=new NetReceiver();
		 IntentFilter filter=new IntentFilter();
		 filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("PageBigVideo");
		MobclickAgent.onPause(this);
		if(receiver!=null){
			unregisterReceiver(receiver);
			receiver=null;
			MyLog.d("NetReceiver","注销了广播");
		}
	}

	private Timer timer=new Timer();
	/**
	 * Runs on the Timer thread every second and reports download percent in arg1 and speed in arg2
	 * through message 5. A "local" course always reports 100, which makes the handler cancel this
	 * task on its first tick.
	 */
	private TimerTask task=new TimerTask() {
		
		public void run() {
			if (course.torname!=null&&course.torname.equals("local")) {
				Message msg=new Message();
				msg.what=5;
				msg.arg1=100;msg.arg2=0;
				handler.sendMessage(msg);
			}else{
				TorStat torStat = GloableParameters.myController.getTorrentState(torName);
				if(torStat == null) {
					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = 0;
					msg.arg2 = 0;
					handler.sendMessage(msg);
				}
				else {
					
					Message msg = new Message();
					msg.what = 5;
					// percentDone is scaled to a whole percent, e.g. 0.457 becomes 45.
					msg.arg1=(int)(torStat.percentDone*100);
					msg.arg2=(int)torStat.speed;
					handler.sendMessage(msg);
				}
			}
		}
	};
	
	//handler for motify the ui	
	static class MyHandler extends Handler
	{
		/**
		 * Held weakly so that pending messages neither keep a finished activity alive nor touch
		 * its views; such messages are dropped.
		 */
		private final WeakReference<PageBigVideo> mActivity;
		MyHandler(PageBigVideo activity)
		{
			mActivity = new WeakReference<PageBigVideo>(activity);
		}
		@Override
		public void handleMessage(Message msg)
		{
			PageBigVideo activity = mActivity.get();
			if (activity != null) { 
				super.handleMessage(msg);
					if(msg.what==5){
						activity.bar.setProgress(msg.arg1);
						activity.percent.setText(msg.arg1+"%");
						String tmp = null;
						DecimalFormat df_two = new DecimalFormat("######0.0");
						// Speeds above 1000 are divided by 1000 and shown as MBps, e.g. 2500
						// becomes "2.5 MBps"; otherwise the value is shown as KBps.
						if (msg.arg2>1000) {
							tmp=df_two.format(msg.arg2/1000.0)+" MBps";
						}else{
							tmp=df_two.format(msg.arg2)+" KBps";
						}
						activity.speed.setText(tmp);
						// Once the download is complete, polling stops and the speed display is
						// zeroed.
						if (msg.arg1>=100) {
							activity.speed.setText("0.0KBps");
							activity.task.cancel();
						}
						
					}else if (msg.what==10) {
						Toast.makeText(activity, "欢迎"+activity.nick+"学习课程", Toast.LENGTH_LONG).show();
					}else if(msg.what==88){
						MyLog.d("NetReceiver", "\tTask is pause!");
						activity.ptimer.cancel();
						activity.ptimer = null;
						activity.finish();
					}
			}
		}
	}
	
	private String nick="";
	/**
	 * Posts message 10 every 30 seconds, but only when scheduled for a site that has the watermark
	 * enabled.
	 */
	private TimerTask task2=new TimerTask() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(10);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bigvideo);
		MyLog.e("Play", "进入到播放页面的事件BIG:"+System.currentTimeMillis());
		this.context=this;
		course = ((CrashApplication) ((Activity)context).getApplication()).getCourse();
		if (GloableParameters.login==null) {
			GloableParameters.initLogin(this);
		}
		// 没有登陆或课程为空 退出
		if (GloableParameters.login.studentId.isEmpty() || course == null) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			String tmp = extras.getString("url");
			part=extras.getDouble("part");
			torName=extras.getString("torName");
			// Everything from "index.htm" onward is replaced, e.g. ".../c1/index.html" becomes
			// ".../c1/video.mp4"; urls without it are rejected.
			if (tmp.contains("index.htm")) {
				tmp = tmp.substring(0, tmp.indexOf("index.htm"));
				videoPath = tmp + "video.mp4";
				Log.i("tag",  "big video path " + videoPath);
			}else{
				Toast.makeText(PageBigVideo.this, "课件类型判断有误，请稍后重试，或重新下载课件", Toast.LENGTH_LONG).show();
				finish();
				return;
			}	
			vv=(FullScreenVideoView)findViewById(R.id.video);
			vv.setOnPreparedListener(PageBigVideo.this);
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer arg0) {
					Toast.makeText(context, "播放完了", Toast.LENGTH_SHORT).show();
				}
			});
			// Starts the watch clock on the first play and turns each pause timestamp into a
			// duration added to pauseTotal when play resumes.
			vv.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
				public void onPlay() {
					if (startTime==0) {
						startTime=System.currentTimeMillis();
					}
					if (pause!=0) {
						pause=System.currentTimeMillis()-pause;
						pauseTotal+=pause;
						pause=0;
					}
				}
				
				public void onPause() {
					pause=System.currentTimeMillis();
				}
			});
			vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							if(m_pDialog!=null&&m_pDialog.isShowing()){
								m_pDialog.dismiss();
							}
							String info=null;
							switch (what) {
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								info="视频服务已关闭";
								break;
							case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
								info="视频文件错误";
								break;
							default:
								if(extra==MEDIA_ERROR_UNSUPPORTED){
									info="不支持的视频格式";
								}else{
									info="尚未下载到足够播放,请重试";
								}
								break;
							}
							ExitDialog("无法播放视频, "+info);
							// Returning true marks the error as handled, so the completion toast
							// is not shown as well.
							return true;
						}
			});
			handler=new MyHandler(this);
			speed=(TextView)findViewById(R.id.speed);
			bar=(ProgressBar)findViewById(R.id.arrange_ProgressBar);
			percent=(TextView)findViewById(R.id.downloadpercent);
			percent.setTextColor(Color.WHITE);
			clecture = ImsAdapter.child;
			tmp = clecture.location;
			if (!tmp.equals("")) {
				try {
					// A non-numeric location leaves mark at 0, so playback starts from the
					// beginning.
					mark = Integer.parseInt(tmp);
				} catch (Exception e) {
				}
			}	

			vv.setVideoURI(Uri.parse(videoPath));
			
			vv.setMediaController(new MediaController(this));  
			vv.requestFocus();  
			vv.postInvalidateDelayed(100);  
			vv.start();  
			m_pDialog = new ProgressDialog(this);
			// 设置进度条风格，风格为圆形，旋转的
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 设置ProgressDialog 标题
			m_pDialog.setTitle("正在加载视频");
			// 设置ProgressDialog 提示信息
			m_pDialog.setMessage("请您稍候...");
			m_pDialog.setIndeterminate(false);
			// 设置ProgressDialog 的进度条是否不明确
			// 设置点击屏幕以外不可以取消加载
			m_pDialog.setCanceledOnTouchOutside(false);
			// 让ProgressDialog显示
			m_pDialog.show();
			cancel=false;
			timer.schedule(task, 1000, 1000);
			
			boolean show = false;
			try {
				show = Boolean.parseBoolean(GloableParameters.login.site[0].isShowWaterMark);
			} catch (Exception e) {
			}
			if (show) {
				nick = GloableParameters.login.nick;
				int len = nick.length();
				if (len>5) {
					// Keeps four characters that end one before the last, e.g. "abcdefg" becomes
					// "cdef".
					nick = nick.substring(len-5, len-1);
				}
				timer.schedule(task2, 1000, 30000);
			}
			updataAccelerometer();
			if (AUTOROTATTE == 1) {
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);			
			}else {
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Shows the error as the dialog title, and its button closes the page. The dialog is skipped
	 * if the activity is already finishing.
	 */
	private void ExitDialog(String info){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	
		if (!isFinishing()){
		    builder.create().show();
		}
	}
	
	
	/**
	 * Closes the loading dialog, records the duration and jumps to the saved position in seconds.
	 */
	public void onPrepared(MediaPlayer arg0) {
		
		if(m_pDialog!=null&&m_pDialog.isShowing()){
			m_pDialog.dismiss();
		}
		videoLen = vv.getDuration();
		started = true;
		
		// based on mark to progress the video
		if (mark != 0) {
			vv.seekTo(mark * 1000);
		}
	}

	protected void addStudyTime() {

		// Watched milliseconds minus pauses, including a pause still open at exit.
		long now = System.currentTimeMillis();
		// Example: start at 0, now 60000, 10000 of finished pauses and a pause open since 55000
		// gives 60000-10000-5000 = 45000 ms.
		long value = now - startTime-pauseTotal-(pause!=0?now-pause:0);
		if (value > 0) {
			
			// Element 0 is the new total string, and element 1 is compared in milliseconds against
			// the required share of the duration.
			Object[] result = addStudyTime(value, clecture.total);
			clecture.total = result[0].toString();
			Log.i("tag", clecture.sid + "'s total time add " + value / 1000);
			
			// A completed status is never downgraded; otherwise it is set from the accumulated
			// total.
			if (!clecture.status.equals("completed")) {
				if ((Long)result[1]>=(videoLen*part)) {
					clecture.status="completed";
				}else{
					clecture.status="incomplete";
				}
			}
			
			int progress=vv.getCurrentPosition(); 
			// update time spent this session
			result = addStudyTime(value, clecture.session);
			clecture.session = result[0].toString();
			// update time uncommit
			result = addStudyTime(value, clecture.uncommit);
			clecture.uncommit = result[0].toString();
			Log.i("tag", clecture.sid + ", " + clecture.sid);
			if (progress>0) {
				// Within the last 10 seconds the position resets to 0, so the next open starts
				// over; otherwise the position is stored in whole seconds for the next mark.
				if (((int)videoLen-vv.getCurrentPosition())<10000) {
					clecture.location="0";
				}else{
					clecture.location=vv.getCurrentPosition()/1000+"";
				}
				
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// The timer is only cancelled if onCreate got far enough to schedule it.
			if (cancel==false) {
				timer.cancel();
			}
			if (started) {
				addStudyTime();
				Handler handler=GloableParameters.myController.getHandler();
				if (handler!=null) {
					// Message 312 notifies the download controller's handler after the study time
					// has been saved.
					handler.sendEmptyMessage(312);
				}
				
			}
			if (stayTime>0) {
				int tmp=(int) ((System.currentTimeMillis() - stayTime)/1000);
				if (tmp>0) {
					((CrashApplication) getApplication()).recordFile(tmp);
				}
			}
			// finish this activity
			finish();
			// Only a first back press is consumed; repeats and other keys fall through as
			// unhandled.
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both timer tasks; calling cancel again after onKeyDown has already done so has no
		// further effect.
		timer.cancel();
	}
}
