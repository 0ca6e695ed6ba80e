/*
 * Base screen for video playback: it tracks watched time for the current lecture item and warns
 * when the network drops to 2G or 3G. onCreate sizes the paused-video box and takes the shared
 * ImsAdapter, so it must run before addStudyTime. isSco picks which child of lecture becomes
 * clecture, and addStudyTime then adds elapsed milliseconds to that item's "HH:mm:ss.d" strings
 * and decides whether it is completed. NetReceiver counts broadcasts and, if the user chooses to
 * quit, schedules a repeating task on ptimer that pauses all downloads.
 */
package com.jalnorio.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.HelperDownControl;
import com.jalnorio.jpushdemo.util.HelperNetwork;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * 播放页
 * 
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Screen density, set in onCreate and read by dip2px, so dip2px gives 0 before onCreate runs.
	 */
	private float s;
	protected int landH; // 暂停时高度
	protected int landW; // 暂停时宽度
	protected int videoLen; // 视频毫秒
	protected double part; // 设置完成率
	protected int AUTOROTATTE; // 自动旋转
	protected Handler handler;
	protected PromptDialog dialog;
	protected boolean isSingle;
	protected ImsItem lecture;
	protected ImsItem clecture;
	protected NetReceiver receiver;
	private static final String TAG = "NetReceiver";
	private ImsAdapter adapter;
	/**
	 * pstart and plong are read by addStudyTime, which subtracts plong from the next total once
	 * and then resets it to 0.
	 */
	protected long pstart = 0; // 暂停开始时间
	protected long plong = 0; // 暂停时间
	/**
	 * Counts network broadcasts; warnings appear only once this exceeds 1, so the first two
	 * broadcasts never show the dialog.
	 */
	private int i = 0;
	private String info;	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BaseActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BaseActivity");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 总时间添加
	 */
	protected void addStudyTime(long time, boolean isPause, int c, List<ListItem> mShowList, SparseIntArray mUrls, int position) {
		// On pause, plong becomes the time since pstart, and pstart moves to now for the next
		// pause.
		if (isPause) {
			long temp = System.currentTimeMillis();
			plong = temp - pstart;
			pstart = temp;
		}
		// 总时间扣除暂停时间，session 与 uncommit 按原始时间累加
		long studyTime = time - plong;
		plong = 0;
		if (studyTime > 0) {
			Object[] r = addStudyTime(studyTime, clecture.total);
			clecture.total = r[0].toString();
			Log.i("tag", clecture.sid + "'s total time add " + studyTime / 1000 + ", to " + clecture.total);
			if(!clecture.status.equals("completed")) {
				// An unset or non-positive completion rate falls back to 80%.
				if(part <= 0) part = 0.8;
				if(isSingle) {
					// Example: videoLen 600000 at part 0.8 needs a total of at least 480000 ms.
					if(((Long)r[1]).longValue() >= videoLen * part) clecture.status = "completed";
					else clecture.status = "incomplete";
				} else {
					long partTime = 0;
					if(mUrls != null) {
						// mUrls maps index c to a section index; if c has no entry, keys are
						// searched downward to 0. If none is found, the item is marked completed
						// and the method returns before session, uncommit and location are
						// updated.
						int value = mUrls.get(c, -1);
						if(value == -1)
							for(int j = c; value == -1 && j > 0; j--, value = mUrls.get(j, -1))
								;
						if(value == -1) {
							clecture.status = "completed";
							return;
						}
						c = value;
					}
					// After the increment, c is the index of the section's end item; c of 0 marks
					// completed, and c below 0 returns with status unchanged.
					c++;
					if(c < 1) {
						if(c >= 0) {
							clecture.status = "completed";
						}
						return;
					}
					if(c < mShowList.size()) {
						// Section length in ms from start times stored in seconds; for items at 60
						// and 180 this is 120000, so more than 96000 is needed at part 0.8.
						partTime = (mShowList.get(c).getTime() - mShowList.get(c - 1).getTime()) * 1000;
					} else {
						// Past the last item, the last section runs from its start to the end of
						// the video.
						if(!mShowList.isEmpty()) c = mShowList.size() - 1;
						if(mShowList.size() > 0) partTime = videoLen - mShowList.get(c).getTime() * 1000;
					}
					// The whole accumulated total in r[1] is compared with this single section's
					// length.
					if(((Long)r[1]).longValue() > partTime * part) clecture.status = "completed";
					else clecture.status = "incomplete";
					Log.e("tag", r[1] + ", " + partTime + ", "+ part + ", "+ partTime * part);
				}
			}
			r = addStudyTime(time, clecture.session);
			clecture.session = r[0].toString();
			r = addStudyTime(time, clecture.uncommit);
			clecture.uncommit = r[0].toString();
			// A position within 10 s of the end is stored as "0", so playback resumes from the
			// start; otherwise whole seconds are stored.
			if(position > 0) {
				if(videoLen - position < 10000) {
					clecture.location = "0";
				} else {
					clecture.location = position / 1000 + "";
				}
			}
			// The root of the adapter tree and lecture both record the current item's sid as their
			// location.
			ImsItem root = adapter.getTreeId(0);
			if(root != null) {
				root.location = clecture.sid;
			}
			lecture.location = clecture.sid;
		}
	}
	
	/**
	 * Hours wrap at 24; for example 3723000 ms gives "01:02:03".
	 */
	protected String formatTime(long ms) {
		long hour = ms % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
		long minute = ms % (1000 * 60 * 60) / (1000 * 60);
		long second = ms % (1000 * 60) / (1000);
		String h;
		if (hour >= 10)
			h = hour + "";
		else
			h = "0" + hour;
		String m;
		if (minute >= 10)
			m = minute + "";
		else
			m = "0" + minute;
		String s;
		if (second >= 10)
			s = second + "";
		else
			s = "0" + second;
		return h + ":" + m + ":" + s;
	}

	/**
	 * @return [0]格式化时间，[1]总毫秒数
	 */
	protected Object[] addStudyTime(long time, String orign) {
		// A blank value counts as zero. Any stored tenths digit is dropped before parsing, so only
		// the fraction of time appears in the result.
		if (StringUtils.isBlank(orign))
			orign = "00:00:00.0";

		Object[] r = new Object[2];
		if (orign.contains("."))
			orign = orign.substring(0, orign.indexOf("."));
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss",
					Locale.CHINA);
			Date mydate = formatter.parse(orign);
			Calendar cal = Calendar.getInstance();
			cal.setTime(mydate);
			long ms = 0;
			// Converts the parsed clock fields back to milliseconds, then adds time.
			ms += cal.get(Calendar.SECOND);
			ms += cal.get(Calendar.MINUTE) * 60;
			ms += cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
			ms *= 1000;
			ms += time;
			r[1] = ms;
			// Tenths digit: 456 ms becomes "0.456", and charAt(2) gives '4'; 0 ms gives "0.0",
			// which gives '0'.
			String tmp = String.valueOf((float) (ms % 1000) / 1000);
			r[0] = formatTime(ms) + "." + tmp.charAt(2);
		} catch (Exception e) {
			// When parsing fails, null is returned instead of the two-element array.
			r = null;
			Log.e("tag", "add time error " + e.toString());
		}
		return r;
	}

	/**
	 * 是否sco资源
	 */
	protected boolean isSco(String value, List<ListItem> mShowList, int c, SparseIntArray mUrls, String key) {
		// A single resource is always treated as a SCO.
		if (isSingle)
			return true;
		try {
			String tmp = value;
			// tmp drops the ".jpg" part for the mUrls lookup, while the exact-sid match below uses
			// value unchanged.
			if (tmp.contains(".jpg")) {
				tmp = tmp.substring(0, tmp.indexOf(".jpg"));
			}
			List<ImsItem> list = ImsAdapter.manager.getChildren(lecture);
			for (int i = 0; i < list.size(); i++) {
				ImsItem item = list.get(i);
				// Without mUrls, the first child whose sid equals value decides the result; with
				// mUrls, the search continues past non-SCO matches.
				if(mUrls == null) {
					if(item.sid.equals(value)) {
						if (item.sco) {
							clecture = item;
							Log.i("tag", "set sid to " + clecture.sid);
							return true;
						} else {
							return false;
						}
					}
				} else {
					if ((item.sid.contains(tmp + ".htm")
							|| (key != null && item.sid.contains(key + "_" + tmp))) && item.sco) {
						clecture = item;
						Log.i("tag", "set sid to " + clecture.sid);
						return true;
					}
				}
			}

		} catch (Exception ex) {
			// 出错时按非sco处理
		}

		// Any exception, or no matching child, yields false.
		return false;
	}
	
	protected String getHtml_data(String Url, int mediaType) {
		String result = NetUtil.getHtml_data(Url);
		// Only when mediaType is 0 does an empty response post message 7 with the parse-failure
		// text to handler.
		if (result.isEmpty() && mediaType == 0) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "解析media.xml失败";
			handler.sendMessage(msg);
		}
		return result;
	}
	
	/**
	 * Creates the download controller lazily on its first run, then pauses all downloads on every
	 * tick.
	 */
	private class MyTimerTask extends TimerTask {
		HelperDownControl control;

		@Override
		public void run() {
			if (control == null) {
				control = new HelperDownControl(handler, BaseActivity.this);
			}
			control.pauseAll();
		}
	}
	private TimerTask ptask;
	protected Timer ptimer = new Timer();

	class NetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog == null) {
				dialog = new PromptDialog(context,
						R.style.dialog);
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
			if (connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE) != null)
				connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
			// Going by its comments, type 1 is wifi, 2 is 2G and 3 is 3G; no warning is shown
			// while the dialog is already on screen.
			int type = HelperNetwork.getNetType(getApplicationContext());//判断当前网络类型
			if (type == 2 && !dialog.isShowing()) {//2G网
				if(i > 1){
					Log.d(TAG,"2g网络");
					sendMsg(102,2);
				}
					
			}else if (type == 3 && !dialog.isShowing()) {//3G网
				if (i > 1) {
					Log.d(TAG,"3g网络");
					sendMsg(102,3);
				}
			} else if (type == 1 && !dialog.isShowing()) {//wifi，无需处理
			}else{
				Log.d(TAG,"未知的网络");
			}
			i++;
		}
				
		//显示dialog
		private void showDialog(String info) {
			dialog.setTitle("提示!");
			dialog.setMessage(info);
			dialog.setCancelable(false);
			dialog.setPositiveButton("继续观看", null);
			// Quitting cancels any earlier task and schedules a new one that first runs after 1 s
			// and then every 1 s.
			dialog.setNegativeButton("退出视频",
					new PromptDialog.OnBtClickListner() {
						@Override
						public void onClick() {
							try {
								if (ptimer != null) {									
									if(ptask != null){
										ptask.cancel();								
										ptask = new MyTimerTask();
										ptimer.schedule(ptask, 1000, 1000);
									}else{								
										ptask = new MyTimerTask();
										ptimer.schedule(ptask, 1000, 1000);
									}
								} else {
									ptimer = new Timer();
									if(ptask != null){
										ptask.cancel();								
										ptask = new MyTimerTask();
										ptimer.schedule(ptask, 1000, 1000);
									}else{								
										ptask = new MyTimerTask();
										ptimer.schedule(ptask, 1000, 1000);
									}
								}}catch (Exception e) {
									e.printStackTrace();
								}									
						}

					});
			dialog.show();
		}

		
		/**
		 * Only num goes into the message text; what does not affect the dialog.
		 */
		private void sendMsg(int what, int num) {

			String info = "当前已切换到" + num + "G网络,是否继续播放该视频。";
			showDialog(info);
		}

	}

	/**
	 * Rounds to the nearest pixel; 120 dp at density 2 gives 240.
	 */
	private int dip2px(double dip) {
		return (int) (dip * s + 0.5);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		s = dm.density;
		// One third of the shorter screen side, at least 120 dp; with a 1080-pixel side at density
		// 3 this gives 360, and landW is about 478.
		landH = dm.widthPixels < dm.heightPixels ? dm.widthPixels
				: dm.heightPixels;
		landH /= 3;
		if (landH < dip2px(120))
			landH = dip2px(120);
		landW = (int) (1.33 * landH);
		adapter = ((CrashApplication)getApplication()).getImsAdapter();
	}

	public void updataAccelerometer() {
		try {
			// Stores 1 when auto-rotate is on, and 0 when the setting is missing.
			AUTOROTATTE = Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			AUTOROTATTE = 0;
		}
	}
}
