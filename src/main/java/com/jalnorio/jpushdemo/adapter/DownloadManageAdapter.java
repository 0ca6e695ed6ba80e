/*
 * Binds download rows for courses to a list view and drives their torrent downloads through
 * GloableParameters.myController. mList and childList are matched by position: each mList map
 * holds a Course under "course", and the matching childList entry holds the child course maps of a
 * multi-resource ("_wats") course. getView reads the controller's TorStat for each row, formats
 * sizes and speed, and may start or stop torrents while binding; the play button routes to
 * downloadOnlyCourse or downMoreCourse. Background work (pause polling, timer pauses, cover
 * loading) reports back through MyHandler by message code, which closes the progress dialog or
 * sets a cover.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.AsyncBitmapLoader;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.PromptManager;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.VerticalProgressbar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Row state lives in the controller, not in the adapter: every getView call queries torrent states
 * again, so redrawing is how the numbers refresh.
 */
public class DownloadManageAdapter extends BaseAdapter {
	
	protected static final String TAG = "DownloadManageAdapter";
	/**
	 * Top-level rows; each map must hold a Course under the key "course", and a position indexes
	 * both this list and childList.
	 */
	private ArrayList<LinkedHashMap<String, Object>> mList;
	/**
	 * Child course maps per row, read at the same position as mList; every row needs an entry,
	 * because getView reads childList.get(position) even for single-resource courses.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList;
	private Context context;
	/**
	 * Reassigned on every getView, so it holds the image view of the most recently bound row;
	 * setCorver draws into that view.
	 */
	private SmartImageView iv_course;
	/**
	 * Set by update; in edit mode rows show a checkbox instead of the play and more buttons, and
	 * use a different background.
	 */
	private boolean isEdit;
	private boolean allow3G;

	/**
	 * Created during field initialization, so it posts to the looper of the thread that builds the
	 * adapter; worker threads and the timer send messages here to reach that thread.
	 */
	private Handler handler = new MyHandler(this);
	private static class MyHandler extends Handler{
		/**
		 * A weak reference lets the adapter be collected while messages are still queued;
		 * handleMessage drops the message when it is gone.
		 */
		private final WeakReference<DownloadManageAdapter> mActivity;
		MyHandler(DownloadManageAdapter activity) {
			mActivity = new WeakReference<DownloadManageAdapter>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			DownloadManageAdapter dma = mActivity.get();
			if(dma == null)return;
			super.handleMessage(msg);
			// Any exception while handling a message is swallowed, so a bad cast or a missing
			// bundle key fails silently.
			try {
			switch (msg.what) {
			// Sent by pauseCourse after a timer pass; the dialog closes only once no child is both
			// unfinished and at activity 4 or 3.
			case 88:
				ArrayList<LinkedHashMap<String, Object>> childs = (ArrayList<LinkedHashMap<String, Object>>) msg.obj;
				if (dma.isCoursesPause(childs)) {
					PromptManager.closeProgressDialog();
				}
				break;
			// The bundle carries the row position and a bitmapURL; both paths end in setCorver for
			// that position.
			case 4105:
				Bundle bundle =msg.getData();
				int position = bundle.getInt("position");
				String bitmapURL = bundle.getString("bitmapURL"); //bitmapURL是图片的url
				if(StringUtils.isNotBlank(bitmapURL)){
					dma.setCorver(position, bitmapURL); //得到返回结果，设置图片
				}else{
					dma.setCorver(position);
				}
				break;
			// Sent by doPause once pauseAll finds every child at activity 0 or without state.
			case 22:
				PromptManager.closeProgressDialog();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	}

	@SuppressWarnings("static-access")
	private Timer ptimer = new Timer();
	private TimerTask ptask;
	private int index = 0;

	/**
	 * Stores references to the caller's lists rather than copies, so changes made to them show on
	 * the next redraw.
	 */
	public DownloadManageAdapter(Context context,
			ArrayList<LinkedHashMap<String, Object>> mList,
			ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList) {
		super();
		this.context = context;
		this.mList = mList;
		this.childList = childList;
		// allow3G is read once with a default of false; later preference changes are not seen by
		// this adapter.
		SharedPreferences sp = context.getSharedPreferences("allowPush", context.MODE_PRIVATE);
		allow3G = sp.getBoolean("allow3G", false);
	}

	@SuppressWarnings("unchecked")
	private class MyTimerTask extends TimerTask {
		private ArrayList<LinkedHashMap<String, Object>> childs;

		public MyTimerTask(ArrayList<LinkedHashMap<String, Object>> childs) {
			this.childs = childs;
		}

		@Override
		public void run() {
			pauseCourse((ArrayList<LinkedHashMap<String, Object>>) childs);
		}
	}

	/**
	 * Pauses each unfinished child at activity 4 or 3, then posts code 88 with the same list so
	 * the handler can recheck the group and close the dialog. Children with no state, or with
	 * percentDone of 1 or more, are left alone.
	 */
	private void pauseCourse(ArrayList<LinkedHashMap<String, Object>> childs) {
		
		int len = childs.size();
		for (int i = 0; i < len; i++) {
			Course courseTemp = (Course) childs.get(i).get("course");

			TorStat state = GloableParameters.myController.getTorrentState(courseTemp.torname);
			if (state != null && state.percentDone < 1) {
				if (state.activity == 4 || state.activity == 3) {
					GloableParameters.myController.pauseDownloading(courseTemp);
				}
			}
		}
		Message msg = Message.obtain();
		msg.what = 88;
		msg.obj = childs;
		handler.sendMessage(msg);
	}

	/**
	 * Switches between edit and normal rows and redraws all of them; getView reads isEdit for the
	 * background and for which controls are visible.
	 */
	public void update(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows the slot, not the course, when mList changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused, so each branch below sets the widgets it needs itself.
		if (convertView == null) {
			convertView = View
					.inflate(context, R.layout.item_course_download, null);
		}
		if (isEdit) {
			convertView
					.setBackgroundResource(R.drawable.message_list_click);
		} else {
			convertView.setBackgroundColor(0xfff9f9f9);
		}
		
		iv_course = (SmartImageView) convertView.findViewById(R.id.iv_course);
		final VerticalProgressbar bar = (VerticalProgressbar) convertView.findViewById(R.id.pb_download);
		ImageButton ib_play = (ImageButton) convertView.findViewById(R.id.ib_play);
		CheckBox cb_download = (CheckBox) convertView.findViewById(R.id.cb_download);
		TextView courseName = (TextView) convertView.findViewById(R.id.tv_course_name);
		TextView speedV = (TextView) convertView.findViewById(R.id.tv_status);
		ImageButton ib_more = (ImageButton) convertView.findViewById(R.id.ib_more);
		TextView current = (TextView) convertView.findViewById(R.id.current);
		TextView total = (TextView) convertView.findViewById(R.id.total);
		final Course currentCourse = (Course) mList.get(position).get("course");
		// Fetched once per bind and captured by the play-button listener, so a click acts on the
		// state from the last redraw.
		final TorStat torStat = getTorrentState(currentCourse.torname);
		final ArrayList<LinkedHashMap<String, Object>> childs = childList.get(position);
		
		// The checkbox only mirrors currentCourse.isCheck; taps go to the row, not to the box.
		cb_download.setClickable(false);
		if (isEdit) {
			cb_download.setVisibility(View.VISIBLE);
			ib_play.setVisibility(View.GONE);
			ib_more.setVisibility(View.GONE);
			
			cb_download.setChecked(currentCourse.isCheck);
		} else {
			cb_download.setVisibility(View.GONE);
			ib_play.setVisibility(View.VISIBLE);
			ib_more.setVisibility(View.VISIBLE);
		}
		// One decimal place with at least one integer digit: 2.5 gives "2.5", 0.04 gives "0.0".
		DecimalFormat df_one = new DecimalFormat("######0.0");
		
		if (StringUtils.isNotBlank(currentCourse.netPic)) {
			iv_course.setImageUrl(currentCourse.netPic);
		}else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
		}
		
		
		// 处理课程右方的游玩按钮功能
		ib_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentCourse.filename.contains("_wats")) {// 多资源
					downMoreCourse(childs, currentCourse);
				} else { // 只有一个资源
					downloadOnlyCourse(currentCourse, torStat);
				}
			}
		});
		courseName.setText(currentCourse.coursename);
		
		// ************************ 主程部分 *********************
		// 如果文件名中含有"_wats",则含有多个文件
		if (currentCourse.filename.contains("_wats")) {
			ib_more.setVisibility(View.VISIBLE);
			// 如果该种子下载时不存在，则开启下载线程
			if (torStat == null) { // 还没开始下载
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
	
				current.setText("0MB");
				total.setText("正在解析");
				speedV.setText("0KB");
				bar.setProgress(0);
				// Binding a row with no torrent state starts its download unless mobile downloads are
				// disallowed on a mobile network, and every redraw while the state is still null
				// calls this again.
				if (allow3G || 2 != SendData.getNNetType(context)) {
					GloableParameters.myController.startDownloading(currentCourse, "", true);
				}
	
			} else if (torStat.percentDone >= 1) { // 下载完成
	
				int sum = 0; // 内核中找不到的种子数
				float size = 0;// 总大小
				float dsize = 0;// 已下载大小
				float speed2 = 0;// 总速度
				// Same list as childs; totals are summed only over children that have a state in
				// the controller.
				ArrayList<LinkedHashMap<String, Object>> childs1 = childList.get(position);
				int len = childs1.size();
				for (int i = 0; i < len; i++) {// 遍历该子课程，看看它所含种子是否存在
					Course courseTemp = (Course) childs1.get(i).get("course");
					TorStat torStat2 = getTorrentState(courseTemp.torname);
					if (torStat2 == null) {// 如果torStat2 == null,说明内核中没有此种子下载记录
						ib_play.setImageResource(R.drawable.continuedownload_50_50);
	
						current.setText("0MB");		
						total.setText("正在解析");
						bar.setProgress(0);
					} else {
						sum++;
						size = size+ torStat2.sizeWhenDone;
						dsize = dsize+ (torStat2.percentDone * torStat2.sizeWhenDone);
						speed2 = speed2 + torStat2.speed;
					}
				}
				// Sizes are shown only when every child has a state; for example, children of
				// 800,000,000 and 700,000,000 bytes give size 1500 and a total of "1.5GB".
				if (sum == len) {
					size = size / 1000000;
					dsize = dsize / 1000000;
					// The group counts as finished when the downloaded amount reaches the total;
					// the play button and the bar are then hidden.
					if (dsize >= size) {
						String total1;
						if (size > 1000) {
							total1 = df_one.format(size / 1000) + "GB";
						} else {
							total1 = df_one.format(size) + "MB";
						}
	
						ib_play.setVisibility(View.GONE);
						current.setText(total1);
						total.setText(total1);
						speedV.setText("0KB");
						bar.setProgress(100); // 进度条
						bar.setVisibility(View.GONE);
					} else {
						String speedStr, currentStr, totalStr;
						if (speed2 > 1000.0) {
							speedStr = df_one.format(speed2 / 1000.0) + "MB";
						} else {
							speedStr = df_one.format(speed2) + "KB";
						}
						if (dsize > 1000) {
							currentStr = df_one.format(dsize / 1000) + "GB";
						} else {
							currentStr = df_one.format(dsize) + "MB";
						}
						if (size > 1000) {
							totalStr = df_one.format(size / 1000) + "GB";
						} else {
							totalStr = df_one.format(size) + "MB";
						}
	
						ib_play.setImageResource(R.drawable.pausedownload_50_50);
	
						current.setText(currentStr);
						total.setText(totalStr);
						speedV.setText(speedStr);
						// Example: dsize 300 and size 1200 (millions of bytes) give progress 25.
						bar.setProgress((int) ((dsize / size) * 100)); // 进度条
	
						if ((int) ((dsize / size) * 100) >= 100) {
							bar.setVisibility(View.GONE);
						} else {
							bar.setVisibility(View.VISIBLE);
						}
					}
	
				} else {
					// With some children missing state, only the speed text is refreshed, and only
					// when the summed speed is above zero.
					if (speed2 > 0) {
						String speedStr = null;
						if (speed2 > 1000.0) {
							speedStr = df_one.format(speed2 / 1000.0) + "MB";
						} else {
							speedStr = df_one.format(speed2) + "KB";
						}
						speedV.setText(speedStr);
					}
				}
	
			} else if (currentCourse.downloading) { // 正在下载
				// The downloading flag catches up with the state one redraw late: this bind still
				// uses the active layout after the flag is cleared.
				if (torStat.activity != 4) {
					currentCourse.downloading = false;
				}
				String speedStr = null;
				// Bytes to millions of bytes; 250,000,000 gives "250.0MB". This branch never
				// switches to GB.
				float size = torStat.sizeWhenDone / 1000000f;
				if (torStat.speed > 1000.0) {
					speedStr = df_one.format(torStat.speed / 1000.0) + "MB";
				} else {
					speedStr = df_one.format(torStat.speed) + "KB";
				}
	
				ib_play.setImageResource(R.drawable.pausedownload_50_50);
	
				current.setText(df_one.format(torStat.percentDone * size)
						+ "MB");
				total.setText(df_one.format(size) + "MB");
				speedV.setText(speedStr);
	
				bar.setProgress((int) (torStat.percentDone * 100)); // 进度条
				if ((int) (torStat.percentDone * 100) >= 100) {
					bar.setVisibility(View.GONE);
					speedV.setText("已完成");
				} else {
					bar.setVisibility(View.VISIBLE);
				}
			} else { // 非下载中，暂停的
				// Setting the flag here moves the row to the branch above on the next redraw; this
				// bind still draws the paused layout.
				if (torStat.activity == 4) {
					currentCourse.downloading = true;
				}
				float size = torStat.sizeWhenDone / 1000000f;
	
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
				current.setText(df_one.format(torStat.percentDone * size)
						+ "MB");
				total.setText(df_one.format(size) + "MB");
				speedV.setText("0KB");
				bar.setProgress((int) (torStat.percentDone * 100)); // 进度条
	
				if ((int) (torStat.percentDone * 100) >= 100) {
					speedV.setText("已完成");
					bar.setVisibility(View.GONE);
				} else {
					bar.setVisibility(View.VISIBLE);
				}
			}
	
		} else { // 只含一个文件
			ib_more.setVisibility(View.GONE);
			if (torStat == null && currentCourse.local == false) { // 不是树拿下来的，则开始下载
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
	
				current.setText("0MB");
				total.setText("正在解析");
				speedV.setText("0KB");
				bar.setProgress(0);
	
				if (allow3G || 2 != SendData.getNNetType(context)) {
					GloableParameters.myController.startDownloading(currentCourse, "", true);
				}
			} else if (currentCourse.local == true || torStat.percentDone >= 1) { // 树上的课程，下载完成
				float size;
				if (currentCourse.local) {
					// Local courses keep sizeWhenDone as a string of bytes; a non-numeric value
					// makes parseFloat throw NumberFormatException.
					size = Float.parseFloat(currentCourse.sizeWhenDone) / 1000000;
				} else {
					size = torStat.sizeWhenDone / 1000000f;
				}
				String currentstr;
	
				if (size > 1000) {
					currentstr = df_one.format(size / 1000) + "GB";
				} else {
					currentstr = df_one.format(size) + "MB";
				}
				current.setText(currentstr);
				total.setText(currentstr);
				speedV.setText("0KB");
				bar.setProgress(100); // 进度条
	
				speedV.setText("已完成");
				bar.setVisibility(View.GONE);
	
				ib_play.setVisibility(View.GONE);
			} else if (torStat.activity == 4) { // 正在下载中
				float size = torStat.sizeWhenDone / 1000000f;
				// With allow3G off on network type 2, the torrent is stopped during binding, but
				// this draw still shows the values from the state read earlier.
				if(!allow3G){
					if(2 == SendData.getNNetType(context)){
						GloableParameters.myController.stopTorrent(currentCourse.torname);
					}
				}
				float dsize = torStat.percentDone * size;
	
				String currentstr, totalstr, speedstr, percentdone;
				if (dsize > 1000) {
					currentstr = df_one.format(dsize / 1000) + "GB";
				} else {
					currentstr = df_one.format(dsize) + "MB";
				}
				if (size > 1000) {
					totalstr = df_one.format(size / 1000) + "GB";
				} else {
					totalstr = df_one.format(size) + "MB";
				}
				percentdone = df_one.format(torStat.percentDone * 100) + "%";
				if (torStat.speed > 1000.0) {
					speedstr = df_one.format(torStat.speed / 1000.0) + "MB";
				} else {
					speedstr = df_one.format(torStat.speed) + "KB";
				}
	
				current.setText(currentstr);
				total.setText(totalstr);
				speedV.setText(speedstr);
				bar.setProgress((int) (torStat.percentDone * 100)); // 进度条
				if ((int) (torStat.percentDone * 100) >= 100) {
					bar.setVisibility(View.GONE);
					speedV.setText("已完成");
				} else {
					bar.setVisibility(View.VISIBLE);
				}
	
				ib_play.setImageResource(R.drawable.pausedownload_50_50);
	
			} else if (torStat.activity == 3) {
				// The queued layout shows zeroed values and the same network-type-2 stop as the
				// branch above.
				float size = torStat.sizeWhenDone / 1000000f;
				if(!allow3G){
					if(2 == SendData.getNNetType(context)){
						GloableParameters.myController.stopTorrent(currentCourse.torname);
					}
				}
	
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
				current.setText("0MB");
				total.setText("正在排队");
				speedV.setText("0KB");
				bar.setProgress(0);
	
			} else { // 下载暂停
				float size = torStat.sizeWhenDone / 1000000f;
				float dsize = torStat.percentDone * size;
	
				String currentstr, totalstr, speedstr, percentdone;
				if (dsize > 1000) {
					currentstr = df_one.format(dsize / 1000) + "GB";
				} else {
					currentstr = df_one.format(dsize) + "MB";
				}
				if (size > 1000) {
					totalstr = df_one.format(size / 1000) + "GB";
				} else {
					totalstr = df_one.format(size) + "MB";
				}
				percentdone = df_one.format(torStat.percentDone * 100) + "%";
	
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
	
				current.setText(currentstr);
				total.setText(totalstr);
				speedV.setText("0KB");
				bar.setProgress((int) (torStat.percentDone * 100)); // 进度条
				if ((int) (torStat.percentDone * 100) >= 100) {
					bar.setVisibility(View.GONE);
					speedV.setText("已完成");
				} else {
					bar.setVisibility(View.VISIBLE);
				}
			}
		}
		
		
		// Multi-resource rows take their play icon from the children's states, which overrides any
		// icon set in the branches above.
		if (currentCourse.filename.contains("_wats")) {
			if (isCoursesPause(childs)) {
				ib_play.setImageResource(R.drawable.continuedownload_50_50);
			} else {
				ib_play.setImageResource(R.drawable.pausedownload_50_50);
			}
		}
		return convertView;
	}

	/**
	 * Toggle for a multi-resource course. When no child is both unfinished and at activity 4 or 3,
	 * it resumes each unfinished child that has a state and is not at activity 4; otherwise it
	 * shows a progress dialog and pauses them all in the background. Children without state are
	 * not started here.
	 */
	private void downMoreCourse(ArrayList<LinkedHashMap<String, Object>> childs,
			final Course currentCourse) {
		if (isCoursesPause(childs)) { // 暂停的
			// Checks the application-wide CrashApplication.allow3G, not the value this adapter
			// read at construction.
			if(!CrashApplication.allow3G){
				if(2 == SendData.getNNetType(context)){
					Toast.makeText(context, "3G网络不允许下载,可在设置中开启!", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			int len = childs.size();
			for (int i = 0; i < len; i++) {
				Course courseTemp = (Course) childs.get(i).get("course");
				TorStat state = GloableParameters.myController.getTorrentState(courseTemp.torname);
				if (state != null) {
					if (state.percentDone < 1 && state.activity != 4) {
						GloableParameters.myController.startDownloading(courseTemp, courseTemp.filename, false);
					}
				}
			}
		} else {// 下载中的.则全部暂停
			PromptManager.showProgressDialog(context);
			doPause(childs);
		}
	}

	/**
	 * Toggle for a single-resource course, using the state captured at bind time: a null state
	 * starts a fresh download, activity 4 or 3 pauses, and an unfinished torrent otherwise
	 * resumes. A finished torrent at another activity does nothing.
	 */
	private void downloadOnlyCourse(final Course currentCourse,final TorStat torStat) {
		if (torStat == null) { // 准备开始下载
			if(!allow3G){
				if(2 == SendData.getNNetType(context)){
					Toast.makeText(context, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			GloableParameters.myController.startDownloading(currentCourse, "", true);
		} else if (torStat.activity == 4 || torStat.activity == 3) { // 下载中，点击则暂停下载
			
			GloableParameters.myController.pauseDownloading(currentCourse);
		} else if (torStat.percentDone < 1) { // 该种子未下载完
			if(!allow3G){
				if(2 == SendData.getNNetType(context)){
					Toast.makeText(context, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			GloableParameters.myController.startDownloading(currentCourse, currentCourse.filename, false);
			// After resuming, a background thread requests the course's index page from the local
			// web server on WebServerManager's port.
			final Thread thread_prefetch = new Thread() {
				public void run() {
					String path = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/"
							+ currentCourse.filename + "/index.htm";
					NetUtil.getHtml_data(path);
				}
			};
			thread_prefetch.start();

		}
	}

	/**
	 * Polls pauseAll every 500 ms on a new thread until it returns true, reissuing pauses on each
	 * pass, then posts code 22 so the dialog opened in downMoreCourse closes. It keeps polling for
	 * as long as any child reports a non-zero activity.
	 */
	private void doPause(final ArrayList<LinkedHashMap<String, Object>> list) {
		new Thread() {
			public void run() {
				while (!pauseAll(list)) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
				handler.sendEmptyMessage(22);
			}
		}.start();
	}
	
	/**
	 * True only if every child has no state or activity 0; each other child gets a pause call and
	 * makes the result false. An empty list returns true at once.
	 */
	private boolean pauseAll(ArrayList<LinkedHashMap<String, Object>> list){
		boolean result = true;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			Course courseTemp = (Course) list.get(i).get("course");
			TorStat state = GloableParameters.myController.getTorrentState(courseTemp.torname);
			if (state != null && state.activity != 0) {
				result = false;
				GloableParameters.myController.pauseDownloading(courseTemp);
			}
		}
		return result;
	}

	private TorStat getTorrentState(String key) {
		return GloableParameters.myController.getTorrentState(key);
	}

	/**
	 * Same test as isCoursesPause, applied to every group: false as soon as any unfinished child
	 * in any group is at activity 4 or 3.
	 */
	private boolean isAllPause() {
		int len = childList.size();
		ArrayList<LinkedHashMap<String, Object>> childs;
		int len2;
		Course courseTemp;
		TorStat state;
		for (int i = 0; i < len; i++) {
			childs = childList.get(i);
			len2 = childs.size();
			for (int j = 0; j < len2; j++) {
				courseTemp = (Course) childs.get(j).get("course");
				state = GloableParameters.myController.getTorrentState(courseTemp.torname);
				if (state != null && state.percentDone < 1) {
					if (state.activity == 4 || state.activity == 3) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * True when no child is both unfinished and at activity 4 or 3; children with no state count
	 * as paused, so an empty list, or one with no states, returns true.
	 */
	private boolean isCoursesPause(ArrayList<LinkedHashMap<String, Object>> childs) {
		int len = childs.size();
		Course courseTemp;
		TorStat state;
		for (int i = 0; i < len; i++) {
			courseTemp = (Course) childs.get(i).get("course");
			state = GloableParameters.myController.getTorrentState(courseTemp.torname);
			if (state != null && state.percentDone < 1) {
				if (state.activity == 4 || state.activity == 3) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Decodes course.pic from disk into iv_course. If decoding fails, it shows the default image
	 * and, when pic and url are both non-empty, starts an AsyncBitmapLoader that reports back to
	 * the handler with this position.
	 */
	private void setCorver(int position) {
		Course course = (Course) mList.get(position).get("course");

		Bitmap bitmap = BitmapFactory.decodeFile(course.pic);
		if (bitmap != null) {
			iv_course.setImageBitmap(bitmap);
		} else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
			if (course.pic != null && course.pic.length() > 0 && course.url != null && !course.url.isEmpty()) {
				AsyncBitmapLoader asyncImageLoader = new AsyncBitmapLoader(handler, position, true);
				asyncImageLoader.loadBitmap(course.url, course.netPic);
			}
		}

	}
	
	/**
	 * Takes the same steps as the single-argument overload: decode course.pic, else show the
	 * default and start the loader.
	 */
	private void setCorver(int position,String bitmapURL) {
		Course course = (Course) mList.get(position).get("course");

		Bitmap bitmap = BitmapFactory.decodeFile(course.pic);
		if (bitmap != null) {
			iv_course.setImageBitmap(bitmap);
		} else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
			if (course.pic != null && course.pic.length() > 0 && course.url != null && !course.url.isEmpty()) {
				AsyncBitmapLoader asyncImageLoader = new AsyncBitmapLoader(handler, position, true);
				asyncImageLoader.loadBitmap(course.url,course.netPic);
			}
		}

	}
	
	
	/**
	 * Appends the showImg flag and the logged-in id as a query string when a login is set;
	 * otherwise returns url unchanged.
	 */
	private String getImgUrl(String url){
		String img =  url;
		if(GloableParameters.login != null){
			img += "?showImg=1&loginId=" + GloableParameters.login.id;
		}
		return img;
	}
}
