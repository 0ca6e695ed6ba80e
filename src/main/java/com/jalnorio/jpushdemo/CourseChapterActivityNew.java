/*
 * Shows the chapters of one parent course that also appear in the user's child-course table, and
 * lets the user start or pause each download or pick chapters for deletion. onCreate filters the
 * "child" list from the intent bundle against ChildCourseDao rows and hands that same list to
 * ChapterManageAdapter and, for deletes, to DeleteCourse. A Timer posts message 2 every second to
 * MyHandler, which redraws the list so getView re-reads torrent state from the shared
 * GloableParameters.myController. Edit mode and deleteCourses track the checked Course objects,
 * and the click paths here set Course.isCheck whenever they add or remove one.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.db.ChildCourseDao;
import com.jalnorio.jpushdemo.domain.CourseChild;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DeleteCourse;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CourseChapterActivityNew extends Activity implements View.OnClickListener {

	private static final String TAG = "CourseChapterActivity";

	private Handler handler;
	private Course fatherCourse;
	private ListView lv_download;

	/**
	 * When true, row clicks toggle selection instead of starting or pausing; the adapter keeps its
	 * own isEdit, which changes only through its update method.
	 */
	private boolean isEdit = false;

	// 处理要删除的课程
	private ArrayList<Course> deleteCourses = new ArrayList<Course>();
	private TextView tv_del ;

	private int i = 0;

	private boolean allow3G = false;
	/**
	 * The refresh task posts message 2 only while this is true.
	 */
	private boolean isShow = true;
	private String STORE_NAME = "Settings";

	private ProgressBar bar2;
	/**
	 * Drives the one-second list refresh and is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * Message 88 cancels and nulls this timer once isAllPause reports that nothing is still
	 * active.
	 */
	private Timer ptimer = new Timer();
	/**
	 * Runs on the timer's thread, so it posts a message rather than touching views; the first run
	 * is after 300 ms, then one every 1000 ms.
	 */
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (isShow) {
				handler.sendEmptyMessage(2);
			}
		}

	};
	private TimerTask ptask;
	private ChildCourseDao childDao;
	private ArrayList<CourseChild> courseChildList;
	/**
	 * The same list instance is given to the adapter and DeleteCourse; each entry maps "course" to
	 * a Course, "select" to "f" and "thread" to null.
	 */
	private ArrayList<LinkedHashMap<String ,Object>> child = new ArrayList<LinkedHashMap<String,Object>>();  //综合对象列表
	/**
	 * Comes from getPreference, so it is an empty string when unset, which makes the space methods
	 * fall back to external storage.
	 */
	private String path;// 自定义存储路径
	private ChapterManageAdapter adapter;
	/**
	 * Reads the "Settings" preferences and returns "" for an absent key, never null.
	 */
	private String getPreference(String key) {
		SharedPreferences mSharedPreferences = getSharedPreferences(STORE_NAME,
				Activity.MODE_PRIVATE);
		String value = mSharedPreferences.getString(key, "");
		return value;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops further message 2 posts; MyHandler's weak reference keeps any message still queued
		// from holding the destroyed activity.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_chapter_new);
		SharedPreferences sp = this.getSharedPreferences("allowPush",
				Context.MODE_PRIVATE);
		// Whether downloads may run on network type 2; read once here, so a change in settings
		// takes effect only after the activity is recreated.
		allow3G = sp.getBoolean("allow3G", false);

		// The controller is created lazily and kept globally, so every screen shares one instance
		// and its torrent states.
		if (GloableParameters.myController == null) {
			GloableParameters.myController = new Controller(this);
		}

		childDao = new ChildCourseDao(this, GloableParameters.usrName);

		path = getPreference("path");

		handler = new MyHandler(this);

		// Ticks can arrive before the adapter is assigned; the handler's null check on adapter
		// skips those early refreshes.
		timer.schedule(task, 300, 1000);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		// The intent must carry a "bundle" extra holding "child" and "father"; without it these
		// lines throw and the activity fails to start.
		ArrayList<LinkedHashMap<String ,Object>> child2 =(ArrayList<LinkedHashMap<String, Object>>) bundle.getSerializable("child");
		
		fatherCourse = (Course) bundle.getSerializable("father");
		courseChildList = childDao.getSelectChildren(fatherCourse.onlineid, 1);
		// Keeps only chapters whose torname matches a DAO row; for example, with chapters A, B and
		// C in the bundle and only B's torname stored, child ends up holding just B.
		for(int i = 0; i < child2.size(); i++){
			HashMap<String, Object> map = child2.get(i);
			Course c = (Course) map.get("course");
			if(isChildDownload(c.torname)){
				LinkedHashMap<String, Object> lm = new LinkedHashMap<String, Object>();
				lm.put("course", c);
				lm.put("select", "f");
				lm.put("thread", null);
				child.add(lm);
			}
		}
		
		MyLog.e(TAG, "Child数目：" + child.size());
		initView();
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(fatherCourse.coursename);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		adapter = new ChapterManageAdapter(this, child, fatherCourse);
		lv_download.setAdapter(adapter);
		lv_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the same child list the adapter draws, so rows and data stay
				// aligned.
				final Course course = (Course) child.get(position).get("course");
				TorStat torStat = GloableParameters.myController
						.getTorrentState(course.torname);
				if (isEdit) {
					// Toggles the check and keeps deleteCourses free of duplicates, so its size
					// can be compared with child.size() for select-all.
					if (course.isCheck) {
						course.isCheck = false;
						if (deleteCourses.contains(course)) {
 							deleteCourses.remove(course);
						}
					} else {
						course.isCheck = true;
						if (!deleteCourses.contains(course)) {
 							deleteCourses.add(course);
						}
					}

				} else {
					// Clearing isDel stops getView from labelling the row deleted and from pausing
					// it on the next refresh.
					course.isDel = false;
					// With no torrent state yet, the chapter is started fresh (third argument
					// true), unless mobile data is disallowed and the network type is 2.
					if (torStat == null) {
						if(!allow3G && 2 == SendData.getNNetType(CourseChapterActivityNew.this)){
							Toast.makeText(CourseChapterActivityNew.this, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
							return;
						}else{
							GloableParameters.myController.startDownloading(course, fatherCourse.filename, true);
						}
					} else {
						// States 4 and 3 are the ones getView labels downloading and queued;
						// clicking either pauses the chapter.
						if (torStat.activity == 4
								|| torStat.activity == 3) {
							GloableParameters.myController.pauseDownloading(course);
						} else {
 							// Only incomplete chapters resume; a click on a finished chapter
 							// changes nothing.
 							if (torStat.percentDone < 1f) {
								if(!allow3G && 2 == SendData.getNNetType(CourseChapterActivityNew.this)){
									Toast.makeText(CourseChapterActivityNew.this, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
									return;
								}else{
									GloableParameters.myController.startDownloading(course, fatherCourse.filename, false);
									// Runs on a separate thread because Android forbids network
									// requests on the main thread; it fetches the chapter's index
									// page from the local web server on its current port.
									Thread thread = new Thread(){
										@Override
										public void run() {
											String path = "http://127.0.0.1:"+WebServerManager.getNginxPort()+"/WHATYP2PDATA/wats/" + course.filename + "/index.htm";
											NetUtil.getHtml_data(path);
										}
									};
									thread.start();
								}
							}
						}
					}
				}
				
				// Redraws right away instead of waiting for the next one-second tick.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Linear search over courseChildList, which onCreate loads before calling this; it returns
	 * false when no stored row has a matching torname.
	 */
	private boolean isChildDownload(String torname) {
		boolean isDown = false;
		for(int i = 0; i < courseChildList.size(); i++){
			if(courseChildList.get(i).courseChapterTorname.equals(torname)){
				isDown = true;
				break;
			}
		}
		return isDown;
	}

	/**** 初始化控件 ****/
	private void initView() {

		// 返回键
		ImageButton back = (ImageButton) findViewById(R.id.back);
		// initView must run before the adapter is set because it assigns lv_download.
		back.setOnClickListener(this);
		// 全选
		tv_del = (TextView) findViewById(R.id.tv_all);
		tv_del.setOnClickListener(this);
		// 下载列表listview
		lv_download = (ListView) findViewById(R.id.lv_download);
		
		bar2 = (ProgressBar) findViewById(R.id.bar);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// In edit mode, back only leaves edit mode and clears all checks; outside it, the
			// activity closes.
			case R.id.back:
				if (isEdit) {
					isEdit = false;
					for (Course course : deleteCourses) {
						course.isCheck = false;
					}
					deleteCourses.clear();
					updateUi(isEdit);
				} else {
					this.finish();
					super.onBackPressed();
				}
				break;
			case R.id.tv_all:
				// Select-all works as a toggle: with 3 chapters and 3 selected it clears
				// everything, but with 2 selected it adds the missing one and checks all three.
				if (deleteCourses.size() == child.size()) {
					for (Course course : deleteCourses) {
						course.isCheck = false;
					}
					deleteCourses.clear();
				}else{
					for(HashMap<String, Object> map : child){
						Course course = (Course) map.get("course");
						if(!deleteCourses.contains(course)){
							deleteCourses.add(course);
						}
						course.isCheck =true;
					}
				}
				updateUi(isEdit);
				break;
				
			// Shows the progress bar while DeleteCourse runs; MyHandler's message 100 later hides
			// it, leaves edit mode and clears the selection.
			case R.id.tv_delete_select:  //删除所选                    
				if (deleteCourses.size() > 0) {
					bar2.setVisibility(View.VISIBLE);
					DeleteCourse dc = new DeleteCourse(CourseChapterActivityNew.this, handler,
							deleteCourses, child, adapter);
					
					dc.deleteOnlyCourses(0,"");
					
				} else {
					// With nothing selected, the button just leaves edit mode, or shows a toast
					// when the list is empty.
					if(child.size() > 0){
						isEdit = false;
						for (Course course : deleteCourses) {
							course.isCheck = false;
						}
						deleteCourses.clear();
						updateUi(isEdit);
					}else{
						Toast.makeText(CourseChapterActivityNew.this, "无内容可以编辑", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.tv_delete:
				isEdit = true;
				updateUi(isEdit);
				break;
		}
	}

	/**
	 * 根据编辑状态更新界面
	 * 
	 * @param flag
	 *            是否在编辑状态
	 */
	private void updateUi(boolean flag) {		
	}
	
	/**
	 * Runs pauseAll on the timer thread, so views change only through the message it posts.
	 */
	private class MyTimerTask extends TimerTask {
		
		@Override
		public void run() {
			pauseAll();
		}
	}
	
	/*
	 * 暂停所有下载中的课程
	 */
	private void pauseAll() {
		// Pauses each incomplete chapter in state 4 or 3, then posts 88 so the main thread can
		// check isAllPause and hide the bar.
		int len = child.size();
		for(int i = 0; i < len; i++) {
			HashMap<String, Object> map = child.get(i);
			Course course = (Course) map.get("course");
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			
			if (torStat != null && torStat.percentDone < 1f) {
				if (torStat.activity == 4 || torStat.activity == 3) {
					GloableParameters.myController.pauseDownloading(course);
				}
			}
		}
		handler.sendEmptyMessage(88);
	}
	
	/**
	 * Returns true unless some incomplete chapter is in state 4 or 3; chapters with no state or
	 * already finished count as paused, and an empty list gives true.
	 */
	private boolean isAllPause() {
		boolean isAllPause = true;
		int len = child.size();
		for(int i = 0; i < len; i++) {
			HashMap<String, Object> map = child.get(i);
			Course course = (Course) map.get("course");
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			
			if (torStat != null && torStat.percentDone < 1f) {
				if (torStat.activity == 4 || torStat.activity == 3) {
					isAllPause = false;
					break;
				}
			}
		}
		
		return isAllPause;
	}

	/*
	 * 开始所有下载
	 */
	private void startAll() {
		// One network check covers the whole batch; chapters with no torrent state are skipped,
		// and each resume passes the chapter's own filename.
		if(!allow3G && 2 == SendData.getNNetType(CourseChapterActivityNew.this)){
			Toast.makeText(CourseChapterActivityNew.this, "3G网络不允许下载，可在设置中开启", Toast.LENGTH_SHORT).show();
		}else{
			int len = child.size();
			for(int i = 0; i < len; i++) {
				HashMap<String, Object> map = child.get(i);
				Course course = (Course) map.get("course");
				TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
				course.isDel = false;
				if (torStat != null) {
					if (torStat.percentDone < 1f) {
						if (torStat.activity != 4) {
							GloableParameters.myController.startDownloading(course, course.filename, false);
						}
					}
				}
			}
		}
	}
	
		
	/*
	 * 暂停已选中的下载中的课程
	 */
	private void pauseSelect(ArrayList<Course> courses) {
		// Unlike pauseAll, this also pauses finished chapters that report state 4 or 3, and it
		// posts no message afterwards.
		for(Course course : courses) {
			TorStat torStat = GloableParameters.myController.getTorrentState(course.torname);
			
			if (torStat != null) {
				if (torStat.activity == 4 || torStat.activity == 3) {
					GloableParameters.myController.pauseDownloading(course);
				}
			}
		}
	}
	
	/**
	 * Reads the activity's child list directly, so changes made by the activity or DeleteCourse
	 * show up on the next notifyDataSetChanged.
	 */
	private class ChapterManageAdapter extends BaseAdapter{
		
		/**
		 * This empty list is replaced by the constructor's argument.
		 */
		private ArrayList<LinkedHashMap<String ,Object>> child = new ArrayList<LinkedHashMap<String,Object>>();  //综合对象列表
		private Context context;
		private boolean allow3G ;
		private boolean isEdit;
		private Course father;
		
		public ChapterManageAdapter(Context context, ArrayList<LinkedHashMap<String ,Object>> child,  Course father) {
			super();
			this.context = context;
			this.child = child;
			this.father = father;
			SharedPreferences sp = context.getSharedPreferences("allowPush",
					Context.MODE_PRIVATE);
			// The adapter defaults allow3G to false when the key is absent, like the activity's
			// own copy.
			allow3G = sp.getBoolean("allow3G", false);
		}
		
		/**
		 * Sets the adapter's own edit flag and redraws, which toggles checkboxes and play controls
		 * on every row.
		 */
		public void update(boolean isEdit) {
			this.isEdit = isEdit;
			this.notifyDataSetChanged();
		}

		@Override		
		public int getCount() {
			return child.size();
		}

		@Override
		public Object getItem(int position) {
			return child.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift when chapters are removed from child.
			return position;
		}
		
		private TorStat getTorrentState(String torname) {
			return GloableParameters.myController.getTorrentState(torname);
		}

		/**
		 * Called for each visible row on every one-second refresh, so the state checks and
		 * downloads started below also repeat each second.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			 if (convertView == null) {
				 convertView = View.inflate(context, R.layout.item_course_section, null);
			 }
			 
			//课程名称
			 TextView tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
			 //课程状态
			 TextView state = (TextView) convertView.findViewById(R.id.tv_status);
			 //播放
			 ImageView ib_play = (ImageView) convertView.findViewById(R.id.ib_play);
			 //播放
			 TextView tv_play = (TextView) convertView.findViewById(R.id.tv_play);
			 //选择删除
			 CheckBox cb_download = (CheckBox) convertView.findViewById(R.id.cb_download);
			 //当前下载大小
			 TextView current = (TextView) convertView.findViewById(R.id.current);
			 //总大小
			 TextView total = (TextView) convertView.findViewById(R.id.total);
			 
			 HashMap<String ,Object> map = child.get(position);
			 
			 final Course currentCourse = (Course) map.get("course");
				TorStat torStat = getTorrentState(currentCourse.torname);
				 if (isEdit) {
					 cb_download.setVisibility(View.VISIBLE);
					 ib_play.setVisibility(View.GONE);
					 cb_download.setChecked(currentCourse.isCheck);
					 tv_play.setVisibility(View.GONE);
					 
				 }else{
					 cb_download.setVisibility(View.GONE);
					 ib_play.setVisibility(View.VISIBLE);
					 tv_play.setVisibility(View.VISIBLE);				 
				 }

				
				 if (torStat == null) {
					 // downStatus 2 makes the switch below show the continue icon.
					 currentCourse.downStatus = 2;
					 state.setText("正在解析");
					 current.setText("0MB");
					 total.setText("0MB");

					 // A row with no torrent state starts downloading as it is drawn, unless mobile
					 // data is not allowed and the network is type 2. Because message 2 redraws the
					 // list every second, this call repeats on each refresh until a state appears.
					 if (allow3G || 2 != SendData.getNNetType(context)) {
						 GloableParameters.myController.startDownloading(currentCourse, father.filename, true);
					 }
					 
				 } else {
					 // Sizes use decimal units: sizeWhenDone 2,500,000,000 gives size 2500, so
					 // totalSize is "2.5GB".
					 float size = torStat.sizeWhenDone / 1000000;
					 DecimalFormat df_one = new DecimalFormat("######0.0");
					 
					 String totalSize;
					 if(size < 1000){
						 totalSize = df_one.format(size) + "MB";
					 }else{
						 totalSize = df_one.format(size / 1000) + "GB";
					 }
					 
					 // Downloaded size is scaled from the fraction; at 0.4 of 2500 MB, done is
					 // 1000, which is not below 1000, so it shows "1.0GB".
					 float done = torStat.percentDone * size;
					 String alreadydone;
					 
					 if(done < 1000){
						 alreadydone = df_one.format(done) + "MB";
					 }else{
						 alreadydone = df_one.format(done / 1000) + "GB";
					 }
					 
					 if (torStat.percentDone >= 1.0) {
						 currentCourse.downStatus = 0;
						 state.setText("下载完成");
						 current.setText(totalSize);
						 total.setText(totalSize);
					 } else if (torStat.activity == 4) {
						 if(!allow3G && 2 == SendData.getNNetType(context)){
							 GloableParameters.myController.stopTorrent(currentCourse.torname);
						 }
						 currentCourse.downStatus = 1;
						 state.setText("正在下载");
						 current.setText(alreadydone);
						 total.setText(totalSize);
						 // A chapter marked deleted is paused again on each refresh while it still
						 // reports state 4.
						 if (currentCourse.isDel) {
							 GloableParameters.myController.pauseDownloading(currentCourse);
						 }
					 } else if (torStat.activity == 3) {
						 if(!allow3G && 2 == SendData.getNNetType(context)){
							 GloableParameters.myController.stopTorrent(currentCourse.torname);
						 }
						 currentCourse.downStatus = 2;
						 state.setText("正在排队");
						 current.setText("0MB");
						 total.setText("0MB");
					 } else {
						 currentCourse.downStatus = 2;
						 state.setText("已暂停");
						 current.setText(alreadydone);
						 total.setText(totalSize);
					 } 
				 }
				 
				//状态
				switch (currentCourse.downStatus) {
					// Status 0 (complete) hides the play controls; 1 offers pause and 2 offers
					// continue.
					case 0:
						ib_play.setVisibility(View.GONE);
						tv_play.setVisibility(View.GONE);
						break;
					case 1:
						ib_play.setImageResource(R.drawable.pause_54_54);
						tv_play.setText("暂停");
						break;
					case 2:
						ib_play.setImageResource(R.drawable.continue_54_54);
						tv_play.setText("继续");
						break;
					default:
						break;
				}
				tv_course_name.setText(currentCourse.coursename);
				// The deleted label is applied last, so it overrides whatever status text was set
				// above.
				if(currentCourse.isDel){
					state.setText("已删除");
				}
			return convertView;
		}
		
	}
	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive, and messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
	    private final WeakReference<CourseChapterActivityNew> mActivity;

	    MyHandler(CourseChapterActivityNew activity) {
	        mActivity = new WeakReference<>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	final CourseChapterActivityNew service = mActivity.get();
	    	if(service != null) {
	    		super.handleMessage(msg);
	    		// Exceptions from any branch are logged rather than thrown, so a failed refresh
	    		// does not crash the main thread.
	    		try {
	    			switch (msg.what) {
	    				case 2:
	    					if (service.adapter != null) {
	    						service.adapter.notifyDataSetChanged();
	    					}
	    					break;
	    				case 88:
	    					if (service.isAllPause()) {
	    						service.bar2.setVisibility(View.GONE);
	    						service.ptimer.cancel();
	    						service.ptimer = null;
	    					}
	    					break;
	    				// Handled after a delete: hides the bar, redraws and resets edit state and
	    				// the selection.
	    				case 100:
	    					service.bar2.setVisibility(View.GONE);
	    					service.adapter.notifyDataSetChanged();
	    					service.isEdit = false;
	    					service.updateUi(service.isEdit);
	    					service.deleteCourses.clear();
	    					break;
	    				default:
	    					break;
	    			}
	    		} catch (Exception e) {
	    			Log.e("tag", "pad download fragment\n" + e.toString());
	    		}

	    	}
	    }
	}

	/**
	 * 获取已使用空间，大于1024MB时以G为单位，否则以MB为单位
	 */
	private String useSpace() {
		// Returns null if anything fails. Used space is computed in binary units: 1,000,000 blocks
		// with 400,000 free at 4096 bytes gives 2343.75 MB, above 1024, so it returns "2.29G".
		String s = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			//取得sdcard文件路径
			StatFs statFs = new StatFs(sdcard.getPath());
			//获取block的SIZE
			long blockSize = statFs.getBlockSize();
			//获取可用BLOCK数量
			long availableBlocks = statFs.getAvailableBlocks();
			//获取BLOCK总数
			long totalBlocks = statFs.getBlockCount();
			// The block product is computed as a long before the division turns it into a double.
			double remain = (totalBlocks - availableBlocks) * blockSize / (1024.00 * 1024.00);
			if (remain > 1024) {
				s = df.format(remain / 1024.00) + "G";
			} else {
				s = df.format(remain) + "MB";
			}
		} catch (Exception e) {
		}
		
		return s;
	}
	/**
	 *  获取剩余空间
	 */
	private String remainSpace() {
		// Same storage choice and units as useSpace, but it counts free blocks only; it returns
		// null on failure.
		String s = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			//取得sdcard文件路径
			StatFs statFs = new StatFs(sdcard.getPath());
			//获取block的SIZE
			long blockSize = statFs.getBlockSize();
			//获取可用BLOCK数量
			long availableBlocks = statFs.getAvailableBlocks();
			//计算可用空间
			double remain = (availableBlocks * blockSize) /(1024.00 * 1024.00);
			if (remain > 1024) {
				s = df.format(remain / 1024.00) + "G";
			} else {
				s = df.format(remain) + "MB";
			}
		} catch (Exception e) {
		}
		return s;
	}
	/**
	 * 获取已使用空间百分比
	 */
	private float remainSpaceInPercent(){
		// Returns -1 on failure; the result is the used share, so 1,000,000 total blocks with
		// 250,000 free gives 75.0.
		float f = -1;
		try {
			File sdcard = null;
			if (path.isEmpty()) {
				sdcard = Environment.getExternalStorageDirectory();
			} else {
				sdcard = new File(path);
			}
			//取得sdcard文件路径
			StatFs statFs = new StatFs(sdcard.getPath());
			//获取可用BLOCK数量
			long availableBlocks = statFs.getAvailableBlocks();
			//获取BLOCK总数
			long totalBlocks = statFs.getBlockCount();
			f = (float) ((totalBlocks - availableBlocks) * 100 / (totalBlocks * 1.0));
		} catch (Exception e) {
		}
		return f;
	}

	/**
	 * Mirrors the back button: in edit mode it clears the selection instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isEdit) {
			isEdit = false;
			for (Course course : deleteCourses) {
				course.isCheck = false;
			}
			deleteCourses.clear();
			updateUi(isEdit);
		} else {
			super.onBackPressed();
		}
	}
}
