/*
 * Shows a pull-to-refresh list of courses of one kind and, alongside it, fetches study records and
 * downloads courses in the background. Market loads course pages on a worker thread and is given
 * the static handler. Message 0 rebuilds the two lists from the controller, keeping course types
 * "1"/"2" when type is 0 and "3"/"4" when type is 1. setAdapter then picks what to show: list,
 * which initLocalCourses can prune to courses already downloaded, or listAll, which holds
 * everything. A timer task walks list, saving study records to .stu files and driving one download
 * at a time, and a broadcast receiver updates read progress. onCreate must run before
 * onCreateView, because it reads the arguments that the list loading and filtering depend on.
 */
package com.jalnorio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lorrivik.com.PageDetail;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.CourseListAdapter;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.HelperNetwork;
import com.jalnorio.jpushdemo.util.Market;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFragment extends Fragment {
	private final static String TAG = "CourseListFragment";
	private Market market;
	/**
	 * Static, so it is shared by every instance and replaced each time a new view is inflated;
	 * Market keeps the handler it was built with.
	 */
	public static Handler handler;
	
	private ListView lv;
	private CourseListAdapter adapter;
	private ProgressBar bar;
	private TextView tv_none;
	private TextView tv_tl0;
	private LinearLayout take_msg;
	private TextView temp_list;
	private TextView temp_list1;
	private PullToRefreshListView listview;
	/**
	 * Reset to 1 by refresh and advanced by message 1 only when that message's arg1 is positive.
	 */
	private int pageID=1;
	private int eachPage=10;
	/**
	 * Message 0 puts the same map objects into both lists, each with the keys "course", "select"
	 * and "thread"; later pruning removes maps from list only, so listAll keeps every course.
	 */
	private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	private ArrayList<LinkedHashMap<String, Object>> listAll = new ArrayList<LinkedHashMap<String, Object>>();
	private int type; //课程列表种类，包括点播，直播
	private View view;
	/**
	 * Its meaning depends on isOffLine: offline, true means listAll is shown; online, true means
	 * the pruned list is shown. The item click handler relies on this mapping.
	 */
	private boolean isFiltrate;
	private boolean isOffLine;
	private LinkedHashMap<String, Course> CoursesCopy;
	
	private CourseReceiver receiver;
	/******************线程下载******************/
	private boolean writing=false;
	private boolean downloading=false;
	/**
	 * The single course being downloaded; it is set together with downloading and cleared with it
	 * once its manifest is reachable.
	 */
	private Course currentCourse=null;
	private Timer timer=new Timer();
	/**
	 * On each run it walks list and does three things when the network type is 1: fetches a
	 * missing study record, starts a download for a course with no manifest, and stops the current
	 * torrent once that course's manifest answers. Any exception ends the whole pass, and later
	 * courses wait for the next run.
	 */
	private TimerTask task=new TimerTask(){
		public void run(){
			try{
				if(list!=null){
					for (LinkedHashMap<String, Object> hm : list) {
						if(hm ==null)
							continue;
						Course ac = (Course) hm.get("course");
						if(!writing && !isStuExist(ac.courseid) && SendData.getNNetType(getActivity())==1){
							writing=true;
							getNNetRecord(ac);
						}
						
						// exsitManifest makes a blocking HTTP request, so each pass makes up to
						// two requests per course on the timer thread.
						if(!exsitManifest(ac) && !downloading && SendData.getNNetType(getActivity())==1){
							GloableParameters.myController.startDownloading(ac, "", true);
							currentCourse=ac;
							downloading=true;
						}							
						
						// Checked on every pass through the loop, so the torrent is stopped as
						// soon as the manifest appears, whichever course is being visited.
						if(currentCourse!=null && exsitManifest(currentCourse)){
							GloableParameters.myController.stopTorrent(currentCourse.torname);
							currentCourse=null;
							downloading=false;
						}
					}
				}else{
					cancel();
				}
			}catch(Exception e){
				e.printStackTrace();
				MyLog.e(TAG, e.toString());
			}
		}
	};
	
	/**
	 * 加载该课程的学习记录
	 * @param course
	 */
	private void getNNetRecord(final Course course){
		// Network access runs on its own thread; the result goes back to the handler as message 8
		// with the array [record, courseid], and writing stays true until that message is handled.
		new Thread(){
			public void run() {
				if (GloableParameters.login == null)
					GloableParameters.initLogin(getActivity());
				String netRecord = getNetRecord(GloableParameters.login.id, course.courseid);
				MyLog.i(TAG, "netRecord:"+netRecord);
				Message msg = Message.obtain();
				msg.what = 8;
				String[] stu={netRecord,course.courseid};
				msg.obj = stu;
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	private void stopALl(){
		for (LinkedHashMap<String, Object> hm : list) {
			Course ac = (Course) hm.get("course");
			GloableParameters.myController.stopTorrent(ac.torname);
		}
	}
	
	/**
	 * Asks the local nginx for the course's imsmanifest.xml. Local courses sit under
	 * /wats/jalnorioWats/, others under /WHATYP2PDATA/wats/. Any non-blank reply counts as present; a
	 * failed request counts as absent.
	 */
	private boolean exsitManifest(Course course) throws Exception{
		boolean flag = false;
		String Filename = course.filename;
		String uri = "";
		if (course.local) {
			uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()+ "/wats/jalnorioWats/" + Filename+ "/imsmanifest.xml";
		} else {
			uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()+ "/WHATYP2PDATA/wats/" + Filename+ "/imsmanifest.xml";
		}
		String str="";
		try {
			// On failure str stays empty, so the course counts as having no manifest and may be
			// downloaded again.
			str=SendData.sendDataNoCookie(uri, new ArrayList<NameValuePair>(), null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isNotBlank(str)) {
			flag = true;
		}
		return flag;
	}
	
	
	/**
	 * Posts studentid, courseid and loginType to the record URL and returns the raw reply, or null
	 * if the request throws; message 8 skips null or blank replies.
	 */
	private String getNetRecord(String userId, String courseId) {
		if (GloableParameters.login == null)
			GloableParameters.initLogin(getActivity());
		String data = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentid", userId));
		params.add(new BasicNameValuePair("courseid", courseId));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));

		try {

			data = SendData.sendData(GlobalUrl.GET_RECORD, params,getActivity(),true);
			MyLog.i(TAG, "getRecord:"+data);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, e.toString());	
		}

		return data;
	}
	
	/**
	 * Builds SPATH/html/jalnorioData/wats/Save/<studentId>/<first site JGID>/ and creates it if
	 * missing, which writeStu relies on because FileOutputStream will not create directories. A
	 * zero-length .stu file counts as absent, so its record is fetched again.
	 */
	private boolean isStuExist(String courseid){
		boolean exist=false;
		String path=GlobalUrl.SPATH
				+"/html/jalnorioData/wats/Save/"+ GloableParameters.login.studentId
				+"/"+ GloableParameters.login.site[0].JGID +"/";
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
		String stuPath=path+ courseid +".stu";
		File stuFile=new File(stuPath);
		if (stuFile.exists() && stuFile.isFile() && stuFile.length()>0){
			exist=true;
		}
		return exist;
	}
	
	
	
	/**
	 * Writes a file only when the reply's success field is the string "true"; only the first
	 * element of rows is kept, with comments flattened by setcomments.
	 */
	private void writeStu(String str, String couseId){
		try {
			JSONObject returnJsonObject = new JSONObject(str);
			if (returnJsonObject.getString("success").equals("true")) {
				JSONObject JsonResult = returnJsonObject.getJSONArray("rows").getJSONObject(0);
				setcomments(JsonResult);
				byte[] buffer = JsonResult.toString().getBytes();
				
				String path=GlobalUrl.SPATH+ "/html/jalnorioData/wats/Save/"+ GloableParameters.login.studentId+ "/"+ GloableParameters.login.site[0].JGID+"/"+couseId+".stu";
				
				FileOutputStream fout = new FileOutputStream(path);
				try {
				// Writes in 1024-byte blocks plus a remainder: for 2500 bytes, len is 2, blocks go
				// at offsets 0 and 1024, then the last 452 bytes at offset 2048.
				int len = buffer.length / 1024;
				int i;
				// 将内存数据以1K为单位写入
				for (i = 0; i < len; i++) {
					fout.write(buffer, i * 1024, 1024);
				}
				len = buffer.length - i * 1024;
				// 将不足1K的部分写入
				if (len > 0)
					fout.write(buffer, i * 1024, len);
				fout.flush();
				} finally {
					fout.close();
				}
				System.gc();
				Log.e("tagg","写STU———————finish record file " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}

	
	/**
	 * Recursively replaces each RTData.comments object with its JSON string, then descends into
	 * items. A missing RTData, comments or items throws JSONException, which is swallowed, so that
	 * node's children are skipped. A sibling's failure stays inside its own recursive call.
	 */
	private void setcomments(JSONObject jsObj) {
		try {
			String tmp = (String) jsObj.getString("RTData");
			// A JSON null RTData reads back as the string "null", so such nodes skip straight to
			// their items.
			if (tmp == null || "null".equals(tmp)) {

			} else {
				if (jsObj.getJSONObject("RTData").getJSONObject("comments") != null) {
					jsObj.getJSONObject("RTData").put("comments",jsObj.getJSONObject("RTData").getJSONObject("comments").toString());
				}
			}
			JSONArray array = jsObj.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				setcomments((JSONObject) array.getJSONObject(i));
			}
		} catch (JSONException e) {

		}
	}

	
	
 	/******************************************************/

	//根据传入参数，创建出fragment
	public static CourseListFragment newInstance(int type, boolean kind) {
		CourseListFragment df = new CourseListFragment();

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("kind", kind);
		df.setArguments(args);

		return df;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MyLog.i(TAG, "onResume");
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		MyLog.i(TAG, "onDestroyView");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG);
		MyLog.i(TAG, "onPause");
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		MyLog.i(TAG, "onCreate");
		// Both values come from the arguments set by newInstance; getArguments() is assumed
		// non-null, so the fragment must be created through newInstance.
		type = getArguments().getInt("type");
		isOffLine = getArguments().getBoolean("kind");
		receiver = new CourseReceiver();
		IntentFilter filter = new IntentFilter(
				"com.jalnorio.course");
		// Registered on the activity and unregistered only in onDestroy, so progress broadcasts
		// keep arriving while the view is destroyed.
		getActivity().registerReceiver(receiver, filter);		
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		receiver = null;
		timer.cancel();
		super.onDestroy();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is cached, so listeners, the handler and the first refresh are set up
		// only once. On later calls the view is detached from its old parent so the new container
		// can add it.
		if (view == null) {			
			view = inflater.inflate(R.layout.courselist_fragment, container,false);
			//获取布局中的各个控件
			bar=(ProgressBar)view.findViewById(R.id.bar);
			tv_none=(TextView)view.findViewById(R.id.tv_none);
			take_msg=(LinearLayout)view.findViewById(R.id.take_msg);
			listview=(PullToRefreshListView)view.findViewById(R.id.list);
			temp_list=(TextView)view.findViewById(R.id.temp_list);
			temp_list1=(TextView)view.findViewById(R.id.temp_list1);
			
			//设置点击消息提示栏可以切换查看已下载课程或者全部课程
			take_msg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Offline, the banner switches between the downloaded courses and all courses;
					// online, it always shows all courses.
					if (isOffLine) {
						if (isFiltrate) {
							adapter.setList(list);
							tv_tl0.setText("系统自动为您筛选出了已缓存的课程");
							temp_list1.setText("查看全部课件");
							isFiltrate = false;
						} else {
							take_msg.setVisibility(View.GONE);
							adapter.setList(listAll);
							isFiltrate = true;
						}
						adapter.notifyDataSetChanged();
					} else {
						setAdapter(true);
					}
				}
			});
			//下拉刷新课程列表
			listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					refresh(true);
				}
			});
			listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			lv=listview.getRefreshableView();
			
			//课程项被点击后跳转至课程详细页面
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try{
						
						Course course;
						// Position 0 is treated as the refresh header, so the row index is one
						// lower; an index out of range is caught and the click is ignored.
						int i=position-1;
						if (isOffLine) {
							if (isFiltrate) {
								course=(Course) listAll.get(i).get("course");
							}else {
								course=(Course) list.get(i).get("course");
							}
						}else {
							if (isFiltrate) {			
								course=(Course) list.get(i).get("course");
							}else {
								course=(Course) listAll.get(i).get("course");	
							}
						}
						
						Intent intent = new Intent(getActivity(),PageDetail.class);						
						intent.putExtra("course",course);
						startActivity(intent);						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			// Created before refresh, because refresh builds Market with the handler that is
			// current at that moment.
			handler=new MyHandler(this);
			/******************************************************/
			try {
				// The course snapshot is taken once here and passed to every page request.
				if(GloableParameters.myController!=null)
					CoursesCopy = GloableParameters.myController.CoursesGetCopy();
				else if(getActivity()!=null){
					GloableParameters.myController = new Controller(getActivity());
					CoursesCopy = GloableParameters.myController.CoursesGetCopy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			refresh(true);
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
				
			}
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/*********** market 业务模块 ************/
	
	//刷新函数
	private void refresh(boolean self){
		// The visible progress bar doubles as a guard against overlapping loads; refresh(false) is
		// called by nextPage, which has already shown the bar.
		if(self){
			if(bar.getVisibility()==View.VISIBLE)
				return;
			else
				bar.setVisibility(View.VISIBLE);
		}
		pageID=1;
		if(market==null)
			market = new Market(getActivity(), handler);
		
		// The lists are passed to Market on the worker thread, and message 0 rebuilds them later
		// on the main thread.
		new Thread(){
			public void run() {
				market.getCourseItem(pageID, eachPage,list,listAll,null,CoursesCopy,type);
			}
		}.start();
	}
	
	//下一页函数
	private void nextPage(){
		// When nothing has loaded yet a full refresh runs; otherwise the page at pageID is
		// requested.
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
			if(listAll.isEmpty()){
				refresh(false);
			}else{
				new Thread(){
					public void run() {
						market.getCourseItem(pageID, eachPage,list,listAll,null,CoursesCopy,type);
					}
				}.start();
			}
		}
	}
	
	//根据网络状态和离线模式设置列表内容
	private void setAdapter(boolean temp){
		if (!isOffLine) {
			if (!temp) {
				if (HelperNetwork.isNetActive(getActivity())==false) {
					isFiltrate = true;
					initLocalCourses();
					if (list.size() > 0) {
						take_msg.setVisibility(View.VISIBLE);
					}
				} else {
					take_msg.setVisibility(View.GONE);
				}
				if (list.size() <= 0) {
					tv_none.setVisibility(View.VISIBLE);
				} else {
					tv_none.setVisibility(View.GONE);
				}
			} else {
				isFiltrate = false;
				take_msg.setVisibility(View.GONE);
				if (listAll.size() <= 0) {
					tv_none.setVisibility(View.VISIBLE);
				} else {
					tv_none.setVisibility(View.GONE);
				}
			}
			//设置列表适配器
			if (adapter == null) {
				adapter = new CourseListAdapter(getActivity(), list);
				lv.setAdapter(adapter);
			} else {
				if (!temp) {
					adapter.setList(list);
				} else {
					adapter.setList(listAll);
				}
				adapter.notifyDataSetChanged();
			}
		} else {
			listview.setMode(PullToRefreshBase.Mode.DISABLED);
			
			initLocalCourses();
			if (list.size() > 0) {
				tv_tl0 = (TextView) view.findViewById(R.id.tv_title0);
				tv_tl0.setText("系统自动为您筛选出了已缓存的课程");
				take_msg.setVisibility(View.VISIBLE);
				temp_list.setText("点击这里");
			} else {
				tv_none.setVisibility(View.VISIBLE);
			}
			//设置列表适配器
			if (adapter == null) {
				adapter = new CourseListAdapter(getActivity(), list);
				lv.setAdapter(adapter);
			} else {
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	//下载过的课程列表
	private void initLocalCourses(){
		// Keeps a course only if it has a torrent state and, for a "_wats" filename, a percent of
		// at least 100 ("99.5" and blank are removed, "100" is kept). Other courses must be known
		// to the controller and be local or have percentDone of at least 1.0. A non-numeric
		// percent throws out of the loop.
		MyLog.i("local","LIST的条目数:"+list.size()+" 个");
		for (Iterator<LinkedHashMap<String, Object>> iter = list.iterator(); iter.hasNext();) { 
			LinkedHashMap<String, Object> hm=iter.next();
			Course ac;
			ac=(Course)hm.get("course");
			
			TorStat torStat =getTorrentState(ac.torname);
			if (torStat == null) {
				iter.remove();
			}else{
				if(ac.filename.contains("_wats")){
					String p=ac.percent;
					MyLog.i(TAG, "下载进度:"+p);
					if(StringUtils.isNotBlank(p)){
						if (!(Float.parseFloat(p)>=100)) {
							iter.remove();
						}
					}else{
						iter.remove();
					}
				}else{
					if(GloableParameters.myController!=null){
						if(GloableParameters.myController.CoursesContains(ac.onlineid)){
							if (!ac.local && !(torStat.percentDone >= 1.0f)) {
								iter.remove();
							}
						}else{
							iter.remove();
						}
					}else{
						iter.remove();
					}
				}
			}
		}
	}
	
	
	//判断下载过的课程列表中是否存在有可学习的课程
	private boolean checkLocal() {
		for (int i = 0; i < list.size(); i++) {
			LinkedHashMap<String, Object> hm = list.get(i);
			Course m_course;
			m_course = (Course) hm.get("course");
			TorStat torStat =getTorrentState(m_course.torname);
			if (torStat == null) {
				
			} else {
				if(m_course.filename.contains("_wats")){
					String p=m_course.percent;
					if(StringUtils.isNotBlank(p)){
						if (Float.parseFloat(p)>=100) {
							return true;
						}
					}
				}else{
					if(GloableParameters.myController!=null){
						if(GloableParameters.myController.CoursesContains(m_course.onlineid)){
							if (m_course.local || (torStat.percentDone >= 1.0f)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates the shared controller on first use.
	 */
	private TorStat getTorrentState(String torname){
		if(GloableParameters.myController==null)
			GloableParameters.myController = new Controller(getActivity());
		return GloableParameters.myController.getTorrentState(torname);
	}
	

		
	/**
	 * The weak reference lets the fragment be collected while messages are still pending; after
	 * that, messages are ignored. The handler is created in onCreateView, so it runs on the main
	 * thread.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<CourseListFragment> mActivity;
		MyHandler(CourseListFragment activity){
			mActivity=new WeakReference<CourseListFragment>(activity);
		}
		public void handleMessage(android.os.Message msg) {
			final CourseListFragment service = mActivity.get();
			if(service!=null){
				super.handleMessage(msg);
				try{
					switch(msg.what){
					case 0:
						// A full reload clears both lists and rebuilds them from the controller's
						// complete course map, not from the page Market fetched.
						service.bar.setVisibility(View.GONE);
						service.listview.onRefreshComplete();
						service.list.clear();
						service.listAll.clear();
						if(GloableParameters.myController==null)
							GloableParameters.myController = new Controller(service.getActivity());
						
						LinkedHashMap<String, Course> courses = GloableParameters.myController.getCourses();
						
						for (Iterator<Map.Entry<String, Course>> iterator = courses.entrySet().iterator(); iterator.hasNext();) {
	
							Map.Entry<String, Course> entry = iterator.next();
							
							Course course = entry.getValue();
							
							// Any type other than 0 or 1 adds no course, leaving both lists empty.
							if(service.type==1){//直播
								if("3".equals(course.type) || "4".equals(course.type)){
									LinkedHashMap<String, Object> map=new LinkedHashMap<String, Object>();
									map.put("course", course);
									map.put("select", "f");
									map.put("thread", null);
									service.list.add(map);
									service.listAll.add(map);
								}
							}else if(service.type==0){//点播
								if("1".equals(course.type) || "2".equals(course.type)){
									LinkedHashMap<String, Object> map=new LinkedHashMap<String, Object>();
									map.put("course", course);
									map.put("select", "f");
									map.put("thread", null);
									service.list.add(map);
									service.listAll.add(map);
								}	
							}
						}
						
						service.setAdapter(true);
						
						break;
					case 1:
						service.bar.setVisibility(View.GONE);
						service.listview.onRefreshComplete();
						if(msg.arg1>0)
							service.pageID++;
						service.setAdapter(true);
						break;
					case 2:
						service.bar.setVisibility(View.GONE);
						service.listview.onRefreshComplete();
						// A duration of 0 is the short toast length.
						Toast.makeText(service.getActivity(), "暂无课程", 0).show();
						break;
					case 3:
						service.bar.setVisibility(View.GONE);
						service.listview.onRefreshComplete();
						
						break;
					// Clears both lists before setAdapter(false); with list empty, the empty-state
					// text is shown.
					case 4:
						service.bar.setVisibility(View.GONE);
						service.listview.onRefreshComplete();
						if(service.list!=null)
							service.list.clear();
						if(service.listAll!=null)
							service.listAll.clear();
						service.setAdapter(false);
						
						break;
					// Updates readpercent on the first matching course only, then redraws the
					// list.
					case 7:
						Course myCourse = (Course) msg.obj;
						int len = service.list.size();
						for(int i=0; i<len; i++){
							LinkedHashMap<String, Object> hm = service.list.get(i);
							Course c = (Course) hm.get("course");
							if (c.onlineid.equals(myCourse.onlineid)) {
								c.readpercent=myCourse.readpercent;
								service.adapter.notifyDataSetChanged();
								break;
							}
						}
						break;
					// Blank replies and "[]" are not written, but writing is cleared either way; a
					// course whose .stu is still missing is fetched again on a later timer pass.
					case 8:
						String[] stu=(String[])msg.obj;
						if(stu!=null && stu.length==2
								&& StringUtils.isNotBlank(stu[0]) && !"[]".equals(stu[0])){
							service.writeStu(stu[0],stu[1]);
						}
						service.writing=false;
						break;
					}	
				}catch(Exception e){
					Log.e("tag",e.toString());
				}
			}
		};
	};
		
	/**
	 * Zero stops the downloads and the timer. Any other value reapplies the adapter, but only when
	 * listAll has more than 10 courses and checkLocal finds a playable one. For example, with 12
	 * courses and no network, setAdapter(false) shows only downloaded courses.
	 */
	public void changs(int i) {
		if (i ==0 ) {
			stopTimer();
		} else {
			if(listAll.size()>10){
				if (true&&checkLocal()) {
					setAdapter(HelperNetwork.isNetActive(getActivity()));
				}
			}
		}
	}
	
	/**
	 * Stops the torrent of every course in list, then cancels the task and the timer; a cancelled
	 * Timer cannot schedule anything again.
	 */
	private void stopTimer() {
		stopALl();
		if(timer!=null){
			task.cancel();
			timer.purge();
			timer.cancel();
		}
	}
	
	
	
	/**
	 * Reads the int "percent" and the string "id", then stores the percent as text on the first
	 * course in list whose onlineid matches. Missing extras or an unknown id change nothing.
	 */
	private class CourseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				MyLog.i(TAG, "我接到广播了。。。");
				Bundle extras = intent.getExtras();
				int percent = extras.getInt("percent");
				String onLinid = extras.getString("id");
	
				int len = list.size();
				Course ac;
				for (int i = 0; i < len; i++) {
					LinkedHashMap<String, Object> hm = list.get(i);
					ac = (Course) hm.get("course");
					if (ac.onlineid.equals(onLinid)) {
						ac.readpercent = String.valueOf(percent);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				MyLog.i(TAG, "percent:" + percent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
