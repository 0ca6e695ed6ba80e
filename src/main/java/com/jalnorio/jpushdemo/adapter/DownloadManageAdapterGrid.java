/*
 * Binds a grid of course downloads to their torrent state and lets the user start, pause or delete
 * them. getView reads each Course from mList and, for multi-part courses whose filename contains
 * "_wats", the child list at the same index in childList. It then asks
 * GloableParameters.myController for TorStat values to fill in sizes, speed and progress. Play
 * clicks go to downMoreCourse, which starts or pauses every child, or to downloadOnlyCourse for
 * single courses. Delete clicks in edit mode go to the caller's handler2, and background pause
 * loops report back through the internal MyHandler.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.ChildCourseDao;
import com.jalnorio.jpushdemo.domain.CourseChild;
import com.jalnorio.jpushdemo.util.AsyncBitmapLoader;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.PromptManager;
import com.jalnorio.jpushdemo.util.SendData;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadManageAdapterGrid extends BaseAdapter {
	
	protected static final String TAG = "DownloadManageAdapterGrid";
	private Context context;
	/**
	 * Each map holds its Course under the key "course"; getView and setCorver cast that value
	 * directly.
	 */
	private ArrayList<LinkedHashMap<String, Object>> 					mList;
	/**
	 * Parallel to mList: index i holds the child rows of course i, and each child map also stores
	 * a Course under "course".
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList;
	private boolean isEdit;
	/**
	 * Holds the image view of the row bound most recently; setCorver draws into whatever this
	 * points at when it runs.
	 */
	private SmartImageView iv_course;
	private Handler handler = new MyHandler(this);
	/**
	 * Supplied by the caller; it receives message 8 with the row position in arg1 when a delete
	 * icon is clicked in edit mode.
	 */
	private Handler handler2;

	/**
	 * Holds the adapter only weakly, so a queued message does not keep it reachable; if it has
	 * been collected, the message is ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<DownloadManageAdapterGrid> mActivity;

		MyHandler(DownloadManageAdapterGrid activity) {
			mActivity = new WeakReference<DownloadManageAdapterGrid>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadManageAdapterGrid activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) 
					{
						// Sent by doPause once pauseAll reports every child paused, closing the
						// dialog that downMoreCourse opened.
						case 22:
							PromptManager.closeProgressDialog();
						break;
						// Sent by pauseCourse with its child list; the dialog closes only if
						// isCoursesPause now finds no child in activity 4 or 3.
						case 88:
						{
							ArrayList 	childs = (ArrayList) msg.obj;
							if(activity.isCoursesPause(childs))
								PromptManager.closeProgressDialog();
						}
						break;
						// The bundle carries the row position and an image URL; a blank URL
						// selects the one-argument setCorver.
						case 4105:
						{
							Bundle data = msg.getData();
							int position = data.getInt("position");
							String bitmapURL = data.getString("bitmapURL");
							if(StringUtils.isNotBlank(bitmapURL))
								activity.setCorver(position, bitmapURL);
							else
								activity.setCorver(position);
						}
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Pauses each child that has state, is below 100% and has activity 4 or 3, then posts message
	 * 88 so the dialog check runs on the handler's thread.
	 */
	private void pauseCourse(ArrayList<LinkedHashMap<String, Object>>	childs)
	{
		int	childCount = childs.size();
		for(int cp = 0;cp<childCount;cp++)
		{
			Course course = (Course) childs.get(cp).get("course");
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			if (torStat != null && torStat.percentDone < 1.0f && (torStat.activity == 4 || torStat.activity == 3))
				GloableParameters.myController.pauseDownloading(course);
		}
		Message	msg = Message.obtain();
		msg.what = 88;
		msg.obj = childs;
		handler.sendMessage(msg);
	}
	/**
	 * Read once in the constructor from the "allowPush" preferences, so a later change is only
	 * seen by a new adapter.
	 */
	private boolean allow3G;

	public DownloadManageAdapterGrid(Context context, ArrayList<LinkedHashMap<String, Object>> 		   mList,
									 ArrayList<ArrayList<LinkedHashMap<String, Object>>> 	childList,
									 Handler																handler2) 
	{
		super();
		this.context = context;
		this.mList = mList;
		this.childList=childList;
		this.handler2=handler2;
		SharedPreferences preferences = context.getSharedPreferences("allowPush", Context.MODE_PRIVATE);
		allow3G = preferences.getBoolean("allow3G", false);
	}

	/**
	 * Switching modes rebinds every row, which swaps the play button for the delete icon and
	 * changes the row background.
	 */
	public void update(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * There is no view holder, so every bind repeats the findViewById lookups and reinstalls both
	 * click listeners.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_course_download_grid, null);
		}
		if (isEdit) {
			convertView.setBackgroundResource(R.drawable.message_list_click);
		}else{
			convertView.setBackgroundColor(0xfff9f9f9);
		}

		iv_course = (SmartImageView) convertView.findViewById(R.id.iv_course);
		ProgressBar pb_download = (ProgressBar) convertView.findViewById(R.id.pb_download);
		ImageButton ib_play = (ImageButton) convertView.findViewById(R.id.ib_play);
		TextView tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
		TextView tv_status = (TextView) convertView.findViewById(R.id.tv_status);
		TextView current = (TextView) convertView.findViewById(R.id.current);
		TextView total = (TextView) convertView.findViewById(R.id.total);
		ImageView iv_del = (ImageView) convertView.findViewById(R.id.iv_del);

		// Assumes childList has at least as many entries as mList, because it is indexed with the
		// same position.
		final Course coures = (Course) mList.get(position).get("course");
		final TorStat torStat = getTorrentState(coures.torname);
		final	ArrayList<LinkedHashMap<String, Object>>	childs = childList.get(position);
	
		if (isEdit) {
			iv_del.setVisibility(View.VISIBLE);
			ib_play.setVisibility(View.GONE);
		} else {
			iv_del.setVisibility(View.INVISIBLE);
			ib_play.setVisibility(View.VISIBLE);
		}
		
		// isEdit is checked again at click time, so a listener left over from edit mode does
		// nothing after update(false).
		iv_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isEdit)
				{
					Message msg = new Message();
					msg.what = 8;
					msg.arg1 = position;
					handler2.sendMessage(msg);
				}
				
			}
		});
		
		// Rounds to one decimal with at least one integer digit, e.g. 1234.56 becomes "1234.6";
		// every size and speed label uses this format.
		final DecimalFormat df_one = new DecimalFormat("######0.0");
		if (StringUtils.isNotBlank(coures.netPic)) {
			iv_course.setImageUrl(coures.netPic);
		}else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
		}
		
		ib_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The "_wats" test matches the one in the binding code below, so the play action
				// always agrees with the row layout.
				if(coures.filename.contains("_wats"))
					downMoreCourse(childs,coures);
				 else
					downloadOnlyCourse(coures,torStat);
			}
		});
		
		tv_course_name.setText(coures.coursename);
		if (coures.filename.contains("_wats")) { // more video course
			iv_course.setBackgroundResource(R.drawable.pic_03);
			// Binding a row with no state starts the download unless mobile data is not allowed on
			// network type 2, and this repeats on every bind until state exists.
			if (torStat == null) {
				ib_play.setImageResource(R.drawable.stop_06);
				current.setText("0MB");
				total.setText("正在解析");
				tv_status.setText("0KB");
				pb_download.setProgress(0);
				if (allow3G || 2 != SendData.getNNetType(context))
					GloableParameters.myController.startDownloading(coures, "" , true);

			} else if (torStat.percentDone >= 1.0f) {
				// With the parent complete, the row sums its children: byte sizes, and bytes done
				// weighted by percentDone, are divided by 1,000,000. Example: 300 MB at 1.0 and
				// 200 MB at 0.5 give tmpSize 500, done 400 and a progress of 80.
				float tmpSize = 0;
				float done = 0;
				float tmpSpeed = 0;
				ArrayList 	tmp = childList.get(position);
				int len = tmp.size();
				int counter = 0;
				for (int j = 0; j < len; j++) {
					Course tmpCourse = (Course) ((LinkedHashMap) tmp.get(j))
							.get("course");
					TorStat tmpTorStat = getTorrentState(tmpCourse.torname);
					// A child without state resets the row to the parsing display and is not
					// counted, so the totals branch below is skipped.
					if (tmpTorStat == null) {
						ib_play.setImageResource(R.drawable.stop_06);
						current.setText("0MB");
						total.setText("正在解析");
						pb_download.setProgress(0);
					} else {
						++counter;
						tmpSize += tmpTorStat.sizeWhenDone;
						done += tmpTorStat.percentDone* tmpTorStat.sizeWhenDone;
						tmpSpeed += tmpTorStat.speed;
					}
				}
				// Totals are shown only when every child has state; otherwise only the summed
				// speed is updated, and only when it is positive.
				if (counter == len) {

					tmpSize = tmpSize / 1000000;
					done = done / 1000000;
					if (done >= tmpSize) {
						String	tmpDone;
						// Above 1000 MB the value is shown in GB, e.g. 1500 becomes "1.5GB".
						if(tmpSize>1000)
							tmpDone =df_one.format(tmpSize/1000)+"GB";
						else
							tmpDone = df_one.format(tmpSize) + "MB";
						ib_play.setVisibility(View.GONE);
						current.setText(tmpDone);
						total.setText(tmpDone);
						tv_status.setText("0KB");
						pb_download.setProgress(100);
						pb_download.setVisibility(View.GONE);
					} else {
						String tmpSpeedStr;
						// Speeds are labelled KB, so a sum of 2500 shows as "2.5MB".
						if (tmpSpeed > 1000) {
							tmpSpeedStr = df_one.format(tmpSpeed / 1000.0) + "MB";
						} else {
							tmpSpeedStr = df_one.format(tmpSpeed) + "KB";
						}
						String tmpDown;
						if(done>1000)
							tmpDown =df_one.format(done/1000)+"GB";
						else
							tmpDown = df_one.format(done) + "MB";
						String tmpTotal;
						if(tmpSize>1000)
							tmpTotal =df_one.format(tmpSize/1000)+"GB";
						else
							tmpTotal = df_one.format(tmpSize) + "MB";
					
						ib_play.setImageResource(R.drawable.play_16);
						current.setText(tmpDown);
						total.setText(tmpTotal);
						tv_status.setText(tmpSpeedStr);
						pb_download.setProgress((int)((done / tmpSize) * 100));
						if((int)((done / tmpSize) * 100)>=100)
						{
							pb_download.setVisibility(View.GONE);
						}
						else
						{
							pb_download.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (tmpSpeed > 0) {
						tv_status
								.setText((tmpSpeed > 1000) ? df_one.format(tmpSpeed / 1000.0) + "MB"
										: df_one.format(tmpSpeed) + "KB");
					}
				}
			} else if(coures.downloading){
				// The downloading flag lives on the shared Course object; it is cleared here and
				// set again in the next branch, so the branch chosen flips between binds.
				if (torStat.activity != 4) {
					coures.downloading = false;
				}
				// Bytes are divided by 1,000,000. Example: 250,000,000 bytes at 0.4 shows
				// "100.0MB" of "250.0MB" with progress 40.
				float size = torStat.sizeWhenDone / 1000000f;
				String speed=null;
				if (torStat.speed > 1000.0) {
					speed = df_one.format(torStat.speed / 1000.0) + "MB";
				} else {
					speed = df_one.format(torStat.speed) + "KB";
				}
				ib_play.setImageResource(R.drawable.play_16);
				current.setText(df_one.format(torStat.percentDone * size) + "MB");
				total.setText(df_one.format(size) + "MB");
				tv_status.setText(speed);
				pb_download.setProgress((int)(torStat.percentDone * 100));
				if((int)(torStat.percentDone * 100)>=100)
				{
					pb_download.setVisibility(View.GONE);
					tv_status.setText("已完成");
				}
				else
				{
					pb_download.setVisibility(View.VISIBLE);
				}
			}else {
				// Setting the flag moves the next bind of this row into the branch above, which
				// shows speed and the play icon.
				if (torStat.activity == 4){
					coures.downloading = true;
				}
				float size = torStat.sizeWhenDone / 1000000f;
				ib_play.setImageResource(R.drawable.stop_06);
				current.setText(df_one.format(torStat.percentDone * size) + "MB");
				total.setText(df_one.format(size) + "MB");
				tv_status.setText("0KB");
				pb_download.setProgress((int)(torStat.percentDone * 100));
				if((int)(torStat.percentDone * 100)>=100)
				{
					tv_status.setText("已完成");
					pb_download.setVisibility(View.GONE);
				}
				else
				{
					pb_download.setVisibility(View.VISIBLE);
				}
			} 
		
		}else { // single Video Course
			
			// Clears the multi-part background, because recycled row views may still carry it.
			iv_course.setBackgroundResource(0);
			// Local courses never start a download here; they fall to the completed branch even
			// when they have no torrent state.
			if (torStat == null && coures.local==false) {
				ib_play.setImageResource(R.drawable.stop_06);
				current.setText("0MB");
				total.setText("正在解析");
				tv_status.setText("0KB");
				pb_download.setProgress(0);
				if (allow3G || 2 != SendData.getNNetType(context))
					GloableParameters.myController.startDownloading(coures, "" , true);
			} else if(coures.local || torStat.percentDone >= 1.0f) {
				float size;
				// The stored size is a string of bytes parsed as a float, e.g. "734003200" gives
				// 734.0032, shown as "734.0MB"; a non-numeric string throws out of getView.
				if(coures.local)
					size=(float)Float.parseFloat(coures.sizeWhenDone)/1000000;
				else 
					size=torStat.sizeWhenDone / 1000000f;
				String totalFile=null;
				if(size>1000)
				{
					totalFile =df_one.format(size/1000)+"GB";
				
				}
				else
				{
					totalFile = df_one.format(size) + "MB";
				}
				current.setText(totalFile);
				total.setText(totalFile);
				tv_status.setText("0KB");
				pb_download.setProgress(100);
				tv_status.setText("已完成");
				pb_download.setVisibility(View.GONE);
				ib_play.setVisibility(View.GONE);
			} else {
				if (!coures.local&&!(torStat.percentDone >= 1.0f)) {
					float size = torStat.sizeWhenDone / 1000000f;
					// Under activity 4 the row shows live progress. When network type 2 is in use
					// without allow3G, the torrent is stopped by name, but this bind still shows
					// the current figures.
					if (torStat.activity == 4) {
						if (!allow3G && 2 == SendData.getNNetType(context)) {
							GloableParameters.myController.stopTorrent(coures.torname);
						}
						String curTotal;
						// Example: 2000 MB at 0.75 gives 1500, shown as "1.5GB" of "2.0GB".
						if(size*torStat.percentDone >1000)
						{
							curTotal=df_one.format((size*torStat.percentDone)/1000)+"GB";
						}else
						{
							curTotal=df_one.format(size*torStat.percentDone)+"MB";
						}
						String finalTotal;
						if (size >1000) {
							finalTotal=df_one.format((size)/1000)+"GB";
						}else {
							finalTotal=df_one.format(size)+"MB";
						}
						String format = df_one.format(torStat.percentDone * 100) + "%";
						String speed=null;
						if (torStat.speed > 1000.0) {
							speed = df_one.format(torStat.speed / 1000.0) + "MB";
						} else {
							speed = df_one.format(torStat.speed) + "KB";
						}
						current.setText(curTotal);// 已下载
						total.setText(finalTotal);// 总大小
						tv_status.setText(speed); //速率
						pb_download.setProgress((int)(torStat.percentDone * 100));
						if((int)(torStat.percentDone * 100)>=100)
						{
							pb_download.setVisibility(View.GONE);
							tv_status.setText("已完成");
						}
						else
						{
							pb_download.setVisibility(View.VISIBLE);
						}
							
						ib_play.setImageResource(R.drawable.play_16);
					}else if (torStat.activity == 3) {
						if (!allow3G && 2 == SendData.getNNetType(context)) {
							GloableParameters.myController.stopTorrent(coures.torname);
						}
						ib_play.setImageResource(R.drawable.stop_06);
						current.setText("0MB");
						total.setText("正在排队");
						tv_status.setText("0KB");
						pb_download.setProgress(0);
					} else {
						// For any other activity the row shows the stop icon and the stored
						// progress with speed "0KB".
						String curTotal;
						String finalTotal;
						
						if(size*torStat.percentDone >1000)
						{
							curTotal=df_one.format((size*torStat.percentDone)/1000)+"GB";
						}else
						{
							curTotal=df_one.format(size*torStat.percentDone)+"MB";
						}
						
						if (size >1000) {
							finalTotal=df_one.format((size)/1000)+"GB";
						}else {
						 finalTotal=df_one.format(size)+"MB";
						}
						
						String format = df_one.format(torStat.percentDone * 100) + "%";
						ib_play.setImageResource(R.drawable.stop_06);
						current.setText(curTotal);// 已下载
						total.setText(finalTotal);// 总大小
						tv_status.setText("0KB");
						pb_download.setProgress((int)(torStat.percentDone * 100));
						if((int)(torStat.percentDone * 100)>=100)
						{
							pb_download.setVisibility(View.GONE);
							tv_status.setText("已完成");
						}
						else
						{
							pb_download.setVisibility(View.VISIBLE);
						}
							
						}
					}		
			}
		}
		// For multi-part rows the final icon is set from the children's states, replacing the icon
		// chosen above.
		if(coures.filename.contains("_wats"))
			if(isCoursesPause(childs))
				ib_play.setImageResource(R.drawable.stop_06);
			else
				ib_play.setImageResource(R.drawable.play_16);
		return convertView;
	}
	/**
	 * Toggles a multi-part course. When no child is in activity 4 or 3, it starts children;
	 * otherwise it shows a progress dialog and pauses them on a background thread. The network
	 * check here reads CrashApplication.allow3G, not this adapter's field.
	 */
	private void downMoreCourse(ArrayList 	childs,Course coures)
	{	
		if(isCoursesPause(childs))//当前课程是否全部为暂停状态
		{
			if (CrashApplication.allow3G ==false && 2 == SendData.getNNetType(context)) {
				Toast.makeText(context, "3G网络不允许下载,可在设置中开启!", Toast.LENGTH_SHORT)
						.show();
			}else{
				// The children to start come from ChildCourseDao by onlineid, not from childs. A
				// child with no torrent state, already complete, or in activity 4 is not started.
				ArrayList<CourseChild> selectChildren = new ChildCourseDao(context,GloableParameters.usrName).getSelectChildren(coures.onlineid,1);
				for (CourseChild courseChild : selectChildren) {
					TorStat stat = GloableParameters.myController.getTorrentState(courseChild.courseChapterTorname);	
					if(stat!=null&&	stat.percentDone<1.0f&&stat.activity != 4)
					GloableParameters.myController.startTorrent(courseChild.courseChapterTorname);	
				}
			}
			
		}else{
			PromptManager.showProgressDialog(context);
			doPause(childs);
		}
		
	}
	
	/*下载单个课程*/
	private void downloadOnlyCourse(final Course coures, final TorStat torStat) {
		// Without state, a fresh download is started with an empty name and true, unless network
		// type 2 is in use without allow3G.
		if (torStat == null) {
			if(allow3G == false && 2 == SendData.getNNetType(context)){
				Toast.makeText(context, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
			}else{
				GloableParameters.myController.startDownloading(coures, "" , true);
			}
			return;
		}

		switch (torStat.activity) {
		case 4:	// 暂停下载
		case 3:
			GloableParameters.myController.pauseDownloading(coures);
			return;
		}

		// A paused, unfinished course is resumed using its filename and false; a complete one gets
		// no action.
		if (torStat.percentDone < 1.0f) {
			if(allow3G == false && 2 == SendData.getNNetType(context)){
				Toast.makeText(context, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
			}else{
				GloableParameters.myController.startDownloading(coures, coures.filename, false);
				
				// Request the course index page through the local server
				Thread t = new Thread() {
					@Override
					public void run() {
						int bindPort = WebServerManager.getNginxPort();
						String requestUrl = "http://127.0.0.1:" + bindPort + "/WHATYP2PDATA/wats/" + coures.filename + "/index.htm";
						NetUtil.getHtml_data(requestUrl);
					}
				};
				t.start();
			}
		}
	}
	/**
	 * Polls pauseAll every 500 ms until it reports no child with a non-zero activity, then sends
	 * 22 to close the dialog. There is no limit on the number of passes.
	 */
	private void doPause(final	 ArrayList list)
	{
		new Thread()
		{
			@Override
			public void run() {
				while(true)
				{
					if(pauseAll(list))
						break;
					try {
						// An interruption is ignored and polling continues.
						Thread.sleep(500);
					} catch (Exception e) {}
				}
				handler.sendEmptyMessage(22);
			}
		}.start();
	}
	/**
	 * Returns true only when no child has state with activity other than 0; an empty list returns
	 * true. Each non-zero child is asked to pause again on every pass.
	 */
	private boolean pauseAll( ArrayList list)
	{
		boolean isAllPause = true;
		int	childCount = list.size();
		for(int cp = 0;cp<childCount;cp++)
		{
			Course course = (Course) ((LinkedHashMap)list.get(cp)).get("course");
			TorStat torStat =  GloableParameters.myController.getTorrentState(course.torname);
			if(torStat!=null 
					&&torStat.activity!=0)
			{
				isAllPause = false;
				GloableParameters.myController.pauseDownloading(course);
			}
		}
		return isAllPause;
	}
	private TorStat getTorrentState(String torname) {
		return GloableParameters.myController.getTorrentState(torname);
	}
	/**
	 * Scans every group in childList and returns false at the first child below 100% with activity
	 * 4 or 3.
	 */
	private boolean isAllPause() {
		int len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList list = ((ArrayList) childList.get(i));
			int	childCount = list.size();
			for(int k=0;k<childCount;k++)
			{
				Course	course = (Course) ((LinkedHashMap)list.get(k)).get("course");
				TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
				if(torStat!=null&&
						torStat.percentDone < 1.0f &&
						(torStat.activity == 4 || torStat.activity == 3)){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Unlike pauseAll, this counts completed children and children without state as paused; only
	 * an unfinished child in activity 4 or 3 makes it return false.
	 */
	private boolean isCoursesPause( ArrayList 	childs)
	{
		boolean isAllPause = true;
		int	len = childs.size();
		for(int cp = 0;cp<len;cp++)
		{
			Course	course = (Course) ((LinkedHashMap)childs.get(cp)).get("course");
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			if(torStat!=null&&
					torStat.percentDone < 1.0f &&
					(torStat.activity == 4 || torStat.activity == 3)){
				isAllPause = false;
				break;
			}
		}
		return isAllPause;
	}
	
	/**
	 * Decodes the local file at course.pic. If that fails, it shows the default image and, when
	 * pic and url are both non-empty, starts an AsyncBitmapLoader with this handler and position
	 * to fetch netPic.
	 */
	private void setCorver(int position) {
		Course	course = (Course) mList.get(position).get("course");
		Bitmap bitmap = BitmapFactory.decodeFile(((Course)course).pic);
		if (bitmap != null) {
			iv_course.setImageBitmap(bitmap);
		} else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
			if (course.pic != null && course.pic.length() > 0) {
				if(course.url!=null&&!course.url.isEmpty()){
					AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, position, true);
					loader.loadBitmap(course.url, course.netPic);
				}
			}
		}
	}
	
	/**
	 * Uses the same course.pic decode and the same loader fallback as the one-argument overload.
	 */
	private void setCorver(int position,String path) {
		Course	course = (Course) mList.get(position).get("course");
		Bitmap bitmap = BitmapFactory.decodeFile(((Course)course).pic);
		if (bitmap != null) {
			iv_course.setImageBitmap(bitmap);
		} else {
			iv_course.setImageResource(R.drawable.image_default_195_130);
			if (course.pic != null && course.pic.length() > 0) {
				if(course.url!=null&&!course.url.isEmpty()){
					AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, position, true);
					loader.loadBitmap(course.url, course.netPic);
				}
			}
		}
	}
	
	
	/**
	 * Appends the login id when a login exists, e.g. "a.jpg" with id 7 becomes
	 * "a.jpg?showImg=1&loginId=7"; otherwise the URL is returned as given.
	 */
	private String getImgUrl(String url) {
		if (GloableParameters.login != null) {
			return url + "?showImg=1&loginId=" + GloableParameters.login.id;
		}
		return url;
	}
}
