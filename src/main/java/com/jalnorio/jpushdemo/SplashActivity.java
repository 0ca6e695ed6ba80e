/*
 * Splash screen that fades in, starts a remote version check and a storage setup check, then sends
 * the user to login, the main screen or a notice view. The choice depends on saved auto-login and
 * on flags carried by the launch intent. CheckVersion and NginxUtil are handed MyHandler, and the
 * download thread posts to it too, so their results arrive as numbered messages on the main thread
 * and call back into the activity. Routing happens in jump, on message 13 or on the message 11
 * that onCreate schedules 11 seconds ahead, whichever comes first. Update handling compares the
 * installed versionName with the server's and can force a non-cancelable download-and-install
 * dialog.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.LoginInfo;
import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.domain.Account;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;
import com.jalnorio.jpushdemo.domain.UpdateInfo;
import com.jalnorio.jpushdemo.engine.BaseEngine;
import com.jalnorio.jpushdemo.engine.UpdateInfoParser;
import com.jalnorio.jpushdemo.util.ActivityManager;
import com.jalnorio.jpushdemo.util.CheckVersion;
import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NginxUtil;
import com.jalnorio.jpushdemo.view.MyProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity implements Serializable {
	public static final String TAG = "SplashActivity";
	/**
	 * Preferences file "usrinfo"; only its isAutoLogin flag is read here, and it decides whether
	 * jump restores the last account or goes to login.
	 */
	private SharedPreferences sp;
	private boolean isAutoLogin;
	private ImageView iv_splash;
	private MyHandler handler;
	private CheckVersion cv;
	/**
	 * Written by showUpdateDialog and read later by the download thread its button starts, which
	 * is why it is a field and not a local.
	 */
	private String apkUrl;
	private AccountDao dao;
	/**
	 * These need2* flags and the msgPush/msgType strings are copied from the launch intent's
	 * extras in onCreate; jump tests the flags in a fixed priority order.
	 */
	private boolean need2Message = false;
	private String msgPush;
	private String msgType;
	private NginxUtil util;
	private boolean need2sys = false;
	private boolean need2lesson = false;
	private boolean need2notice;
	private IWXAPI api;
	private LinearLayout ll_splash;
	private boolean need2messageList;
	private boolean need2dynamic = false;
	private static final String APP_ID = "YOUR_WX_APP_ID";	

	/**
	 * Creates the WX API object from GloableParameters.WX_KEY and registers that key, logging
	 * whether registration succeeded.
	 */
	private void regToWx(){

		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, GloableParameters.WX_KEY, true);

		// 将应用的appId注册到微信
		boolean regResult = api.registerApp(GloableParameters.WX_KEY);
		MyLog.i(TAG, "注册微信:" + regResult);

	}
	
	//统计页面
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.updateOnlineConfig( this );
		// Paired with onPageEnd in onPause, so the analytics agent records time spent on this
		// screen under TAG.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * Shows a message whose only button kills the whole process, not just this activity; message
	 * 18 uses it after a file copy error.
	 */
	private void AlertandFinish(String string) {
		new AlertDialog.Builder(this).setMessage(string).setPositiveButton("确定", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//杀死自己
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).show();
	}

	/**
	 * Resets the stored path to the primary external storage root, then runs checkNginx on a new
	 * thread to keep that work off the main thread.
	 */
	private void startNginx() {
		util.changePreference("path", Environment.getExternalStorageDirectory().getAbsolutePath());
		new Thread(){
			@Override
			public void run() {
				util.checkNginx(false);
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 comes from pathDialog's FileBrowser launch. Any result other than 10
		// resets the path to the external storage root; with 10 the stored preference is left as
		// it is. In both cases checkNginx runs afterwards.
		if(requestCode==2){
			if(resultCode!=10){
				util.changePreference("path", Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			new Thread(){
				@Override
				public void run() {
					util.checkNginx(false);
				};
			}.start();
		}
	}



	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) skips the superclass handler, so the default
		// back handling never starts; auto-repeated key events still reach super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 在闪屏页面屏蔽掉back键
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * type=1强制更新 type=0普通更新
	 * @param obj
	 * @param type 
	 */
	private void showUpdateDialog(UpdateInfo obj, int type) {
		// Type 1 makes a non-cancelable dialog with only the upgrade button. Type 0 adds a "later"
		// button that just closes the dialog.
		apkUrl = obj.apkUrl;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新提醒");
		builder.setMessage(obj.desc);
		builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				final MyProgressDialog mpd = new MyProgressDialog(SplashActivity.this);
				mpd.setMessage("正在下载更新");
				mpd.setMax(100);
				mpd.setProgress(0);
				mpd.show();
				new Thread(){
					public void run() {
						try {
							// The saved file name keeps the leading slash: for "a/b/app.apk" it is
							// "/app.apk". A URL with no "/" makes substring(-1) throw, which the
							// catch turns into message 7.
							File t=MyDownload.
									myDown(apkUrl, mpd,  apkUrl.substring(apkUrl.lastIndexOf("/")));
							// A download is installed only when it exists and passes
							// hasOwnSignature; anything else posts message 7, which shows the
							// "download failed" toast.
							if (t!= null && hasOwnSignature(t)) {
								installApk(t);
							} else {
								handler.sendEmptyMessage(7);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, e.toString());
							// The progress dialog is dismissed here only on an exception; on the
							// normal path it is left to MyDownload and the installer.
							mpd.dismiss();
							handler.sendEmptyMessage(7);
						}
					};
				}.start();
			}
		});

		if(type==0){
			builder.setNegativeButton("下次再说", null);

		}
		AlertDialog dialog = builder.create();
		if(type==1){
			dialog.setCancelable(false);
		}

		dialog.show();
	}


	/**
	 * Accepts the archive only if its package name equals this app's and its non-empty signature
	 * array equals the installed app's element by element. Any exception, such as an unreadable
	 * file, yields false.
	 */
	private boolean hasOwnSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && getPackageName().equals(archive.packageName)
					&& archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Hands the file URI, typed as a package archive, to the system installer via ACTION_VIEW.
	 */
	private void installApk(File t) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
		startActivityForResult(intent, 0);
	}



	/**
	 * "Choose path" opens FileBrowser with from=0 and request code 2, so the outcome arrives in
	 * onActivityResult. "Default path" does the same as startNginx.
	 */
	private void pathDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("默认存储地址为"+ GlobalUrl.SPATH+"\n是否更改路径？");
		builder.setPositiveButton("选择路径", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent=new Intent();
				intent.putExtra("from", 0);
				intent.setClass(SplashActivity.this, FileBrowser.class);
				startActivityForResult(intent, 2);
			}
		});
		builder.setNegativeButton("默认路径", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				util.changePreference("path", Environment.getExternalStorageDirectory().getAbsolutePath());
				new Thread(){
					@Override
					public void run() {
						util.checkNginx(false);
					};
				}.start();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 通过比较各存储卷的可用空间，判断获取默认路径
	 */
	private void defaultPath() {
		String testPath=null;
		ArrayList<File> getPaths = getpathS();//1、获取所有可用的路径

		// With exactly two writable volumes, the one with more free bytes wins, and a tie goes to
		// the second: 5 GB against 3 GB picks the first. Any other count uses the primary external
		// storage path.
		if(getPaths.size()==2){	
				getAvailable(getpathS().get(0));
				getAvailable(getpathS().get(1));
				if(getAvailable(getpathS().get(0))>getAvailable(getpathS().get(1))){
					testPath=getpathS().get(0).getAbsolutePath();
				}else {
					testPath=getpathS().get(1).getAbsolutePath();
				}
			}else {
				//获取系统
				testPath=android.os.Environment.getExternalStorageDirectory().getPath();
			}
		
		// A candidate is saved only after a real write succeeds there; otherwise the app-specific
		// directories are tried.
		if(testAPI(testPath)){
			util.changePreference("path", testPath);
			new Thread(){
				@Override
				public void run() {
					util.checkNginx(false);
				};
			}.start();
		}else{
			// Fallback: a writable volume root goes to the front, and an app-specific dir whose
			// root is not writable goes to the end.
			if (Build.VERSION.SDK_INT>=19) {
				// On API levels below 19 this branch is skipped, so nothing is saved when the
				// first candidate fails.
				LinkedList<String> paths = new LinkedList<String>();
				try {
					File[] filesDirs = getExternalFilesDirs(null);
					for (int i = 0; i < filesDirs.length; i++) {
						if(filesDirs[i]!=null&&!"".equals(filesDirs[i])){
							String abpath = filesDirs[i].getAbsolutePath();
							// Cuts from the last "/Android" onward:
							// "/storage/X/Android/data/pkg/files" gives "/storage/X". A path
							// without "/Android" makes substring throw, and the catch ends the
							// scan early.
							String dir = abpath.substring(0, abpath.lastIndexOf("/Android"));
							boolean testAPI = testAPI(dir);
							if (testAPI) {
								paths.add(0, dir);
							} else {
								paths.add(abpath);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The last list entry is taken. If the list is empty, getLast throws, and
				// MyHandler's catch logs it.
				String path = paths.getLast();
				if(path!=null&&!"".equals(path)){
				util.changePreference("path", path);
				new Thread(){
					@Override
					public void run() {
						util.checkNginx(false);
					};
				}.start();
			}
		}
	}

	}

	/**
	 * Probes writability by creating "test.a" under the path, writing four bytes and deleting it;
	 * any exception, including a missing directory, gives false.
	 */
	private boolean testAPI(String path) {
		File f=new File(path+"/test.a");
		boolean b=false;
		FileOutputStream ou=null;
		try {
			ou=new FileOutputStream(f);
			ou.write("test".getBytes());
			ou.close();
			// Nulled after a successful close so the finally block does not close the stream a
			// second time.
			ou=null;
			f.delete();
			b=true;
		} catch (Exception e) {
			b=false;
		} finally {
			if(ou!=null){
				try {
					ou.close();
				} catch (Exception e) {
				}
			}
		}
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		MobclickAgent.openActivityDurationTrack(false);
		//微信注册
		regToWx();

		// Created before getNetVersion because CheckVersion is built with this handler and posts
		// its results to it.
		handler = new MyHandler(SplashActivity.this);
		//获取数据源
		getNetVersion();

		// Fallback routing: if nothing has called jump within 11 seconds, message 11 does, and
		// isFinishing stops a second call because every branch of jump ends in finish().
		handler.sendEmptyMessageDelayed(11, 11000);

		iv_splash = (ImageView) findViewById(R.id.iv_splash);

		sp = getSharedPreferences("usrinfo", MODE_PRIVATE);
		isAutoLogin = sp.getBoolean("isAutoLogin", false);
		dao=new AccountDao(this);

		Intent intent = getIntent();
		//如果有从后台传来的消息，由其它通道直接启动该app的，需要保存intent数据，并跳转到登录或主界面
		if(intent!=null&&intent.getExtras()!=null){
			// Absent keys read as false or null, so a plain launch with unrelated extras falls
			// through to the default route.
			need2Message = intent.getExtras().getBoolean("message");
			msgPush = intent.getExtras().getString("msgPush");
			msgType = intent.getExtras().getString("msgType");
			need2sys = intent.getExtras().getBoolean("need2sys");
			need2lesson = intent.getExtras().getBoolean("need2lesson");
			need2notice = intent.getExtras().getBoolean("need2notice");
			need2messageList = intent.getExtras().getBoolean("need2messageList");
			need2dynamic = intent.getExtras().getBoolean("need2dynamic");
		}
		ll_splash = (LinearLayout) findViewById(R.id.ll_splash);
		iv_splash.setVisibility(View.GONE);
		// Fades the layout from 20% to full opacity over 1000 ms; the listener does nothing, so
		// routing does not wait for the animation.
		AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
		aa.setDuration(1000);
		//给aa设置监听
		aa.setAnimationListener(new Animation.AnimationListener() {
			//动画开始前触发的监听
			@Override
			public void onAnimationStart(Animation animation) {

			}
			//动画重复播放触发的监听
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			//动画结束后触发的监听
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		ll_splash.startAnimation(aa);

		// Messages 15 and 16 call defaultPath and startNginx, which use util, so it must be
		// assigned before those messages run.
		util = new NginxUtil(this, handler);
		util.check();



	}

	private void getNetVersion() {
		// Reuses one CheckVersion across calls; the check itself runs on a new thread.
		if (cv == null) {
			cv = new CheckVersion(this, handler);
		}
		try {//获取远程版本
			new Thread(new Runnable() {
				@Override
				public void run() {
					cv.checkUpdate(GlobalUrl.DOWNURL,
							true);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jump() {
		if(isAutoLogin){
			// Restores the most recent account from AccountDao and copies its fields into a
			// LoginInfo for the global session state.
			Account account = dao.queryLastUsr();//最新登入
			LoginInfo info = new LoginInfo();
			info.id=account.loginId;
			info.nick=account.nick;
			info.jginfo=account.jginfo;
			info.headphotoURL=account.headphotoURL;
			info.studentId=account.name;
			info.siteName=account.siteName;
			info.gName=account.gName;
			info.mName=account.mName;
			info.eduName=account.eduName;
			info.sexName=account.sexName;
			String jgInfo = account.jginfo;
			// Wraps the stored array text in an object so it can be read by key: "[...]" becomes
			// {"JGInfo":[...]}. A parse failure is only printed, and the flow continues.
			String jsonStr =  "{\"JGInfo\":"+jgInfo+"}";
			JSONObject jg;
			try {
				jg = new JSONObject(jsonStr);
				JSONArray way = jg.getJSONArray("JGInfo");
				info.initSite(way);
			} catch (Exception e) {
				e.printStackTrace();
			}

			MyLog.i("SplashActivity",info.site[0].toString());

			info.tip=account.tip;
			info.token=account.token;
			info.type=account.type;
			// Global login state must be set before goNotice, which reads GloableParameters.login
			// and pass instead of its own arguments.
			GloableParameters.isLogin=true;
			GloableParameters.login=info;
			GloableParameters.pass=account.getPassword();
			GloableParameters.usrName=account.getName();

			((CrashApplication)getApplication()).initTimer(GloableParameters.usrName);

			// Priority: push message, then message list, notice, system, lesson and dynamic, then
			// the plain main screen.
			if(need2Message){
				Intent intent_msg = new Intent(SplashActivity.this,MessageActivity.class);
				intent_msg.putExtra("loginType", info.type);
				intent_msg.putExtra("msgPush",msgPush);
				intent_msg.putExtra("msgType", msgType);
				intent_msg.putExtra("fromLogin", true);
				startActivity(intent_msg);
				finish();
			}else if(need2messageList){//消息列表
				GloableParameters.setNotiNull();
				goMain(account, info);
			}else if(need2notice) {
				goNotice("notice");
			}else if(need2sys){
				goNotice("系统消息");
			}else if(need2lesson){
				goNotice("课程消息");
			}else if (need2dynamic) {
				goNotice("dynamic");
			}else{
				goMain(account, info);
			}
		}else{
			if(need2Message){
				Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
				intent.putExtra("message", true);
				intent.putExtra("msgPush",msgPush);
				intent.putExtra("msgType", msgType);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				finish();
			}else if(need2messageList){
				GloableParameters.setNotiNull();
				Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(need2notice){ // 通知消息
				need2Login("need2notice");
			}else if(need2sys){ // 系统消息
				need2Login("need2sys");
			}else if (need2lesson) {//课程通知推送的消息
				need2Login("need2lesson");
			}else if (need2dynamic) {
				need2Login("need2dynamic");
			}else{
				Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
				startActivity(intent);
				ActivityManager.getInstance().addActivity(this);
				finish();
			}
		}
	}
	
	/**
	 * Opens the main screen in notification mode, passing credentials from the global session and
	 * the title that selects the view.
	 */
	private void goNotice(String title) {
		GloableParameters.setNotiNull();
		Intent noticeIntent = new Intent(this,MainFragmentActivity.class);
		noticeIntent.putExtra("type", GloableParameters.login.type);
		noticeIntent.putExtra("id", GloableParameters.login.id);
		noticeIntent.putExtra("pass", GloableParameters.pass);
		noticeIntent.putExtra("token", GloableParameters.login.token);
		noticeIntent.putExtra("fromNoti", true);
		noticeIntent.putExtra("title", title);
		startActivity(noticeIntent);
		finish();
	}

	/**
	 * @param account
	 * @param info
	 */
	private void goMain(Account account, LoginInfo info) {
		// Passes the account's stored password together with the LoginInfo id, type and token to
		// the main screen.
		Intent intent = new Intent(SplashActivity.this,MainFragmentActivity.class);
		intent.putExtra("type", info.type);
		intent.putExtra("id", info.id);
		intent.putExtra("pass", account.getPassword());
		intent.putExtra("token", info.token);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Forwards the flag to login under the given name, so need2Login("need2sys") sets extra
	 * need2sys=true.
	 */
	private void need2Login(String need) {
		GloableParameters.setNotiNull();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(need, true);
		startActivity(intent);
		finish();
	}

	/**
	 * Holds the activity weakly, so pending or delayed messages do not keep it alive; messages
	 * that arrive after it is collected are dropped.
	 */
	public static class MyHandler extends Handler { 
		private final WeakReference<SplashActivity> mActivity; 
		MyHandler(SplashActivity activity) { 
			mActivity = new WeakReference<SplashActivity>(activity); 
		} 
		@Override
		public void handleMessage(Message msg) { 
			// Every case runs inside the catch below, so a wrong obj type or a null field is
			// logged instead of crashing the main thread.
			final SplashActivity service = mActivity.get();
			//接收message并处理 
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 18:
						service.AlertandFinish("拷贝文件出错\n"+msg.obj.toString());
						break;

					case 10:
						if(!service.isFinishing()){
							MyLog.i(TAG, "setProgressBar:" + msg.arg1);
						}

						break;
					case 13:
						MyLog.i(TAG, "应该跳转了...");
						if(!service.isFinishing()){
							service.jump();
						}
						break;
					case 2:
						UpdateInfo obj = (UpdateInfo) msg.obj;
						if (obj != null) {
							String version = service.getVersion();
							// A non-blank server version that differs from the installed one marks
							// the app as not current; an equal or blank one marks it current.
							if(!version.equals(obj.curAppVersion)&&!StringUtils.isBlank(obj.curAppVersion)){
								GloableParameters.isNew=false;
								// Only an enforce flag of exactly "1" opens the forced dialog; any
								// other value just leaves isNew false.
								if(obj.getEnforeUpdate().equals("1")){
									service.showUpdateDialog(obj,1);
								}
							}else {
								GloableParameters.isNew=true;
							}
						}
						break;
					case 7:
						Toast.makeText(service, "下载未成功", Toast.LENGTH_SHORT).show();
						break;
					case 11:
						if(!service.isFinishing()){
							service.jump();
						}
						break;

					case 15:
						service.defaultPath();
						break;
					case 16:
						service.startNginx();
						break;

					case 22:
						String detailConfig = (String) msg.obj;
						// getBytes uses the platform default charset before GloableParameters
						// parses the stream.
						ByteArrayInputStream bais = new ByteArrayInputStream(
								detailConfig.getBytes());
						GloableParameters.initDetailSetting(bais);
						break;
					case 23:// 获取菜单配置
						String detailConfig1 = (String) msg.obj;
						ByteArrayInputStream bis = new ByteArrayInputStream(
								detailConfig1.getBytes());
						GloableParameters.initMenuConfigSetting(bis);
						break;

					case 1100:
						SoftWareInfo softWare = (SoftWareInfo) msg.obj;
						// Important updates also set needUpdate and, for auto-login users, ask
						// MainFragmentActivity's handler for messages 88 and 11; other updates
						// request only 11.
						if(softWare.isImportant){
							GloableParameters.isNew = false;
							GloableParameters.needUpdate = true;
							if(service.isAutoLogin){
								if(MainFragmentActivity.handler != null){
									MainFragmentActivity.handler.sendEmptyMessage(88);
									MainFragmentActivity.handler.sendEmptyMessage(11);
									MyLog.d("SplashActivity", "MainFragmentActivity handler 存在");
								}else {
									MyLog.d("SplashActivity", "MainFragmentActivity handler 不存在");
								}
							}
						}else{
							Log.d("TAG", "不重要红点标记");
							GloableParameters.isNew = false;
								if(MainFragmentActivity.handler != null){
									MainFragmentActivity.handler.sendEmptyMessage(11);
								}
						}

						break;
					case 1101:
						
						Log.d("TAG", "移动网络红点标记");
						GloableParameters.isNew = false;
						MainFragmentActivity.handler.sendEmptyMessage(11);
						break;
					case 1002:
						Log.d("TAG", "自动更新版本相同");
						break;
					case 1003:
						// Duration 0 equals Toast.LENGTH_SHORT.
						Toast.makeText(service, "当前是最新版本!", 0).show();
						break;
					case 1004:
						Log.d("TAG", "用户选择跳过更新");
						break;
					case 1005:
						Log.d("TAG", "更新下载失败");
						break;
					case 0:
						UpdateInfo update = (UpdateInfo) msg.obj;
						if (update != null) {
							String version1 = service.getVersion();
							// Unlike case 2, this also needs a non-blank apkUrl to count as an
							// update, and it never shows a dialog.
							if(!version1.equals(update.curAppVersion)&&!StringUtils.isBlank(update.curAppVersion)&&!StringUtils.isBlank(update.apkUrl)){
								GloableParameters.isNew=false;
							}else {
								GloableParameters.isNew=true;
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					MyLog.e("tag", e.toString());
				}
			}
		} 
	}

	/**
	 * Returns "" when the package lookup fails, and "" never equals a non-blank server version, so
	 * the version checks then treat the app as outdated.
	 */
	private String getVersion() {
		String version = "";
		PackageManager pm=getPackageManager();
		try {
			PackageInfo pack=pm.getPackageInfo(getPackageName(), 0);
			version=pack.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	private void getNewVersion() {
		new Thread(){
			// The message is obtained once, when the thread object is built, and sent at most once
			// by run.
			Message msg=Message.obtain();
			public void run() {
				String version=UpdateInfoParser.getNewAppVersion(SplashActivity.this);
				Log.i(TAG, "Version:" + version);
				// A blank response or "{}" sends nothing. A parse failure posts message 4, which
				// MyHandler's default case ignores.
				if(StringUtils.isNotBlank(version)&&!"{}".equals(version)){
					try {
						UpdateInfo updateInfo=(UpdateInfo)BaseEngine.getObjFromJson(version,UpdateInfo.class);
						msg.what = 2;
						msg.obj = updateInfo;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4);
					}
					}
			};
		}.start();
	}

	/** 
	 * 通过TelephonyManager 获取手机唯一标识符 -- DeviceId 
	 * 通过WifiManager 获取无线局域网mac
	 * @param context 应用上下文对象 
	 * @return 手机唯一标识符 
	 */  
	public static String getDeviceInfo(Context context) {
		// Builds JSON with "mac" and "device_id". The device id falls back to the Wi-Fi MAC
		// address and then to ANDROID_ID when empty, and any exception makes the method return
		// null.
		try {  
			org.json.JSONObject json = new org.json.JSONObject();  
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context  
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id=tm.getDeviceId();
			//获取mac地址
			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
			
			if (TextUtils.isEmpty(device_id)) {  
				device_id = mac;
			}  
			
			if (TextUtils.isEmpty(device_id)) {  
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),  
						android.provider.Settings.Secure.ANDROID_ID);
			}  
			json.put("device_id", device_id);  
			return json.toString();  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
		return null;  
	}  


	/**
	 * Volume paths come from StorageManager's getVolumePaths, called by reflection because it is
	 * not public API. Only writable roots are kept, and a failed lookup or call returns an empty
	 * list.
	 */
	private ArrayList<File> getpathS(){
		ArrayList<File> filepaths = new ArrayList<File>();

		StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		String[] paths;
		try {
			Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
			paths = (String[]) getVolumePaths.invoke(storageManager);

			for (int i = 0; i < paths.length; i++) {
				File file = new File(paths[i]);
				if (file.canWrite()) {
					Log.d("SplashActivity", file.getAbsolutePath());
					filepaths.add(file);
				}
			}
			return filepaths;
		} catch (Exception e1) {
			e1.printStackTrace();

		}
		return filepaths;
	}

	/**
	 * 返回该路径所在存储的可用字节数
	 */
	public  long getAvailable(File aFile) {
		// Free bytes are available blocks times block size, computed as a long: 1000 blocks of
		// 4096 bytes gives 4,096,000.
		long blockSize = 0;

		if (blockSize == 0) {
			StatFs stat = new StatFs(aFile.getAbsolutePath());
			// Size of block in bytes.
			long availBlocks = stat.getBlockSize();
			// Number of available blocks times block size.
			blockSize = stat.getAvailableBlocks() * availBlocks;
		}

		return blockSize;
	}

}
