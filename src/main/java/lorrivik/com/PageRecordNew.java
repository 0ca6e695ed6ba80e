/*
 * Shows a course's learning-record tree and keeps it in step with the server. It uses the adapter
 * and reader held by the application object and shows a first-use overlay until it is dismissed.
 * Syncs, local refreshes and uploads run on background threads. Each thread reports back by
 * posting a numeric code to MyHandler, which runs the follow-up step on the main thread. The
 * handler is also registered with the shared controller, so other code can post codes such as 1
 * and 312. A failed sync leads to uploading the course's .stu file and then sending a feedback
 * note that carries the error text saved in epInfo.
 */
package lorrivik.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.ImsAdapter;
import com.jalnorio.ims.ImsReader;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.StuFailSend;
import com.jalnorio.jpushdemo.util.ZipUtil;
import com.jalnorio.tree.treeview.TreeNodeInfo;
import com.jalnorio.tree.treeview.TreeViewList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PageRecordNew extends Activity{
	protected static final String TAG = "PageRecordNew";
	private TreeViewList tree;
	private ImsAdapter adapter;
	private ProgressBar bar;
	private ImsReader ims;
	private SharedPreferences sp;
	private boolean isFirstLearn;
	private FrameLayout fl;
	private String courseid;
	private StuFailSend stuFailSend;
	private String stuPath;
	private String epInfo="";
	private Handler handler;
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page visit and duration period that onResume started, so each visit is counted
		// once.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
  @Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_record);
        
        // The flag defaults to true when it has never been stored, so the overlay keeps showing
        // until one of the two click handlers below stores false.
        sp=getSharedPreferences("usrinfo", MODE_PRIVATE);
    	isFirstLearn=sp.getBoolean("isFirstLearn", true);
    	fl=(FrameLayout) findViewById(R.id.fl);
    	if(isFirstLearn){
    		fl.setVisibility(View.VISIBLE);
    	}else{
    		fl.setVisibility(View.GONE);
    	}
    	fl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit() writes the preference synchronously, so the overlay stays hidden on the
				// next launch even if the app is killed right after.
				sp.edit().putBoolean("isFirstLearn", false).commit();
				fl.setVisibility(View.GONE);
			}
		});
    	ImageButton ib_refresh=(ImageButton) findViewById(R.id.ib_refresh);
    	ib_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sp.edit().putBoolean("isFirstLearn", false).commit();
				fl.setVisibility(View.GONE);
			}
		});
        tree = (TreeViewList) findViewById(R.id.listview);
        adapter = ( (CrashApplication)getApplication()).getImsAdapter();
        ims = ( (CrashApplication)getApplication()).getIms();
        // With no adapter the tree stays empty, and refresh() repeats this check and shows the
        // same toast.
        if(adapter==null){
        	Toast.makeText(PageRecordNew.this, "课程制作有误，请联系客服人员", Toast.LENGTH_SHORT).show();
        }else{
        ((TreeViewList)tree).setAdapter(adapter);
        }
        ImageButton btn=(ImageButton)findViewById(R.id.common_titlebar_left);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PageRecordNew.this.finish();
				
			}
		});
        
        String courseName=getIntent().getStringExtra("courseName");
        String percent=getIntent().getStringExtra("percent");
        getIntent().getBooleanExtra("fromImsStu", false);
        
        TextView tvCourseName=(TextView) findViewById(R.id.tv_coursename);
        ProgressBar percentBar=(ProgressBar) findViewById(R.id.progress);
        tvCourseName.setText(courseName);
        if(StringUtils.isNotBlank(percent)){
        // The percent string is parsed as a float and truncated, so "57.8" sets the bar to 57; a
        // blank or missing extra leaves the bar at its default.
        percentBar.setProgress((int)Float.parseFloat(percent));
        }
        TextView tvRefresh=(TextView) findViewById(R.id.title_bar_more_app);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
				
			}
		});
        bar=(ProgressBar) findViewById(R.id.bar);
        try {
			// courseid and handler are both set here, and sync, refreshLocal and feedFile rely on
			// them.
			courseid=((CrashApplication) getApplication()).getCourse().courseid;
			handler = new MyHandler(this);
			GloableParameters.myController.setHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Builds the local record file path from the base path, the student id, the first site's
        // JGID and the course id, for example .../Save/<studentId>/<JGID>/<courseid>.stu; message
        // 314 uploads this file.
        stuPath=GlobalUrl.SPATH + "/html/jalnorioData/wats/Save/"+GloableParameters.login.studentId+"/"+GloableParameters.login.site[0].JGID+"/"+courseid+".stu";
        
	
    }

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
}
private void refresh(){
	if(adapter==null){
		Toast.makeText(PageRecordNew.this, "课程制作有误，请联系客服人员", Toast.LENGTH_SHORT).show();
	}else{if(bar.getVisibility()!=View.VISIBLE){
		bar.setVisibility(View.VISIBLE);
		sync();
	}}
	
}
private void sync(){
	// freshMap is a shared set of course ids with a sync in progress; if this course is already
	// listed, no thread starts and the bar is just hidden.
	if(!GloableParameters.myController.freshMap.contains(courseid)){
		new Thread(){
			@Override
			public void run() {
				GloableParameters.myController.freshMap.add(courseid);
				try{
					ims.sync(GloableParameters.login.site[0].commitRecordAct);
					// Success posts 313, which reloads the records from the reader and refreshes
					// the tree; failure posts 314 with the exception text.
					handler.sendEmptyMessage(313);
				}catch(Exception e){
					Log.e(TAG, "my sync: "+e.toString());
					Message msg=new Message();
					msg.what=314;
					msg.obj=e.toString();
					handler.sendMessage(msg);
				}
				// Runs after the try/catch, so the course id is released whether the sync
				// succeeded or failed.
				GloableParameters.myController.freshMap.remove(courseid);
			}
		}.start();
		}else{
			bar.setVisibility(View.GONE);
		}
}

private void record() throws Exception{
	ims.getRecordFromMe();
}
/**
 * When sync is true, the reader pulls this user's records before the tree manager is refreshed;
 * any exception from either step shows the failure toast instead of the success one.
 */
private void updateMyself(boolean sync){
	try{
		if(sync){
			record();
		}
		ImsAdapter.manager.refresh();
		Toast.makeText(PageRecordNew.this, "同步学习记录完成!", Toast.LENGTH_SHORT).show();
	}
	catch (Exception e){
		e.printStackTrace();
		Toast.makeText(PageRecordNew.this, "同步学习记录失败!", Toast.LENGTH_SHORT).show();
	}
	
}
private void refreshLocal(){
	new Thread(){
		@Override
		public void run() {
			// The reader refreshes off the main thread; 310 then refreshes the tree without
			// pulling records from the server.
			ims.refresh();
			handler.sendEmptyMessage(310);
		}
	}.start();
	
}




/**
 * Finds the item that follows current in tree order: its next sibling, or else the next sibling of
 * the nearest ancestor that has one. It returns null when current is in the last branch at every
 * level, meaning the tree has ended.
 */
private ImsItem OpenNextNode(ImsItem current) {

	ImsItem nextNode = null;
	ImsItem res = null;

	nextNode = ImsAdapter.manager.getNextSibling(current);
	
	if (nextNode != null) {
		res = nextNode;
	} else {
		current = ImsAdapter.manager.getParent(current);
		if (current != null) {
			nextNode = ImsAdapter.manager.getNextSibling(current);
			while (nextNode == null) {
				current = ImsAdapter.manager.getParent(current);
				if (current == null) {
					break;
				}
				nextNode = ImsAdapter.manager.getNextSibling(current);
			}
			if (nextNode != null) {
				res = nextNode;
			}
		}
	}

	
	return res;

}

/**
 * Skips forward past items whose href has the same directory part as the current one, then opens
 * the first item in a different directory. For example, from "c1/a.html" it passes "c1/b.html" and
 * opens "c2/x.html". If either href has no slash, the next item is opened directly. Returns false
 * when no item is left or the manager is null.
 */
private boolean openNextNode(ImsItem current) {
	boolean ret=false;
	ImsItem aim;
	String a;
	String b;
	if(ImsAdapter.manager!=null){
		// skip following nodes that live in the same directory as the current one
		while (true) {
			a = current.href;
			aim = OpenNextNode(current);
			if (aim == null) {
				break;
			} else {
				b = aim.href;
				if (a.contains("/") && b.contains("/")) {
					a = a.substring(0, a.lastIndexOf("/"));
					b = b.substring(0, b.lastIndexOf("/"));
					if (a.equals(b)) {
						current = aim;
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
		if(aim!=null){
			ret=true;
			TreeNodeInfo<ImsItem> info = ImsAdapter.manager.getNodeInfo(aim);
			// The first item found in a different directory is handed to the adapter to open.
			adapter.handleOpenItem(info, true, true);
		}
	}
	return ret;
	
}
private void feedFile(String filePath){
	// Compresses the file at filePath into the shared zip path and uploads it as the "upload"
	// field with no other parameters. The server's reply goes back as message 2; an exception is
	// only printed, so no message is sent.
	String gzipPath = FileUtils.getZipPath();
	File file = new File(gzipPath);
	if (!file.getParentFile().exists())
		file.getParentFile().mkdirs();
	ZipUtil zpUtil = new ZipUtil(file.getAbsolutePath());
	zpUtil.compress(filePath);
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
	fileParams.add(new BasicNameValuePair("upload", file.getAbsolutePath()));
	
	try {
		String result = SendData.upload(GlobalUrl.IDEA_FEED_UPLOAD_URL, params,
				fileParams, PageRecordNew.this);
		Message msg=new Message();
		msg.what=2;
		msg.obj=result;
		handler.sendMessage(msg);
	} catch (Exception e) {
		e.printStackTrace();
	}
}
private void feedStu(final String f){
	new Thread() {
		@Override
		public void run() {
			feedFile(f);
		}
	}.start();
}
private void sendStuIdea(final String note) {
    // Runs sendIdea off the main thread because it does network I/O, using the logged-in user
    // name, the first site's JGID and the login token.
    new Thread() {
        @Override
        public void run() {
            sendIdea(note, GloableParameters.usrName,
                    GloableParameters.login.site[0].JGID,GloableParameters.login.token,PageRecordNew.this);
        }
    }.start();
}

private void sendIdea(String note, String userId,String site,String loginToken,Context context) {
    String result = "";
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    String nNote = "";
    try {
        // Builds the appInfo text from the device name, OS release, device id and app version; if
        // the package lookup throws, appInfo is sent without these details.
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        String appVersion = packInfo.versionName;

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();// 唯一的设备ID
        String version = Build.VERSION.RELEASE; // android系统版本号
		nNote = "{设备名称:" + Build.DEVICE + "}" + "{系统版本:" + version + "}" + "{设备号:"
		        + deviceId + "}{App应用名称:学历在线}{App应用版本:" + appVersion + "}";
        Log.i("DEVICE", nNote);
    } catch (PackageManager.NameNotFoundException e1) {
        e1.printStackTrace();
    }
    params.add(new BasicNameValuePair("userID", userId));
    params.add(new BasicNameValuePair("note", note));
    params.add(new BasicNameValuePair("appInfo", nNote));
    params.add(new BasicNameValuePair("JGID", site));
    try {
        // Success posts 3 with the server reply; the two timeout types post 4 with the same retry
        // text, and any other exception posts 4 with its description appended.
        result = SendData.sendData(GlobalUrl.IDEA_FEED_URL, params, context,true);
        Message msg=new Message();
        msg.what=3;
        msg.obj=result;
        handler.sendMessage(msg);
    } catch (ConnectTimeoutException e) {
        Message msg=new Message();
        msg.what=4;
        msg.obj="网络超时，请稍后重试";
        handler.sendMessage(msg);
    } catch (SocketTimeoutException e) {
        Message msg=new Message();
        msg.what=4;
        msg.obj="网络超时，请稍后重试";
        handler.sendMessage(msg);
    } catch (Exception e) {
        Message msg=new Message();
        msg.what=4;
        msg.obj="获取数据失败，请稍后重试, "+e.toString();
        handler.sendMessage(msg);
    }

}


private static class MyHandler extends Handler {
	/**
	 * Held weakly so queued messages don't keep a finished activity alive; once it is collected,
	 * messages are dropped.
	 */
	private final WeakReference<PageRecordNew> mActivity;
	MyHandler(PageRecordNew activity) {
		mActivity = new WeakReference<PageRecordNew>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		PageRecordNew service = mActivity.get();
		if (service != null) {
			super.handleMessage(msg);
			try {
				// Hidden for every code, which ends the busy state that refresh() set.
				service.bar.setVisibility(View.GONE);
				switch (msg.what) {
				case 310:
					service.updateMyself(false);
					break;
				case 312:
					service.refreshLocal();
					break;
				case 313:
					service.updateMyself(true);
					break;
				case 314:
					Toast.makeText(service, "同步记录错误，请稍后重试", Toast.LENGTH_SHORT).show();
					// StuFailSend is created on first use and shares this handler, so its upload
					// result comes back here as message 2. The error text is kept in epInfo for
					// that report.
					if(service.stuFailSend==null){
						service.stuFailSend=new StuFailSend(service,service.handler);
					}
					service.epInfo=msg.obj.toString();
					service.stuFailSend.feedStu(service.stuPath);
					break;
				case 315:
					service.updateMyself(true);
					break;
				case 1:
					// Opens the item after the adapter's current child; at the end of the tree it
					// posts 312, which refreshes locally and then leads to 310.
					if(!service.openNextNode(ImsAdapter.child)){
						
						Toast.makeText(service, "已到达最后一节", Toast.LENGTH_SHORT).show();
						service.handler.sendEmptyMessage(312);
					}
					
					break;
				// result of uploading the record file; report the failure with the returned link
				case 2:
					String str=(String) msg.obj;
					JSONObject obj;
					// Only when both "success" and "link" are present and non-null is a note sent,
					// joining the returned link with the error text saved by 314.
					obj = new JSONObject(str);
					if(!obj.isNull("success")){
						if(!obj.isNull("link")){
							String link=obj.getString("link");
							if(service.stuFailSend==null){
								service.stuFailSend=new StuFailSend(service,service.handler);
							}
							service.stuFailSend.sendStuIdea("Android同步学习记录错误---http://question.feedback.example"+link+"  错误信息=="+service.epInfo);
						}
					}
					break;
				    default:
				    	break;
				}
			} catch (Exception e) {
				// errors while handling a message are ignored
			}
		}
	}
}
}
