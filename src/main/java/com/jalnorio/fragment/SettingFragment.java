/*
 * Settings screen that inflates its layout once and reuses it. It wires up the push and
 * mobile-network switches, a download speed limit, the cache path, the profile photo, logout and
 * an update check. Checkbox states are saved straight to SharedPreferences, while the speed limit
 * is saved to the "Settings" store and passed to WebServerManager for channels 0 and 1. Version
 * checks run on background threads and report back through the static MyHandler, which updates the
 * progress bar, the new-version marker and MainFragmentActivity's handler, and may then open a
 * dialog that downloads and installs an APK.
 */
package com.jalnorio.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.DownloadManagerActivityNew;
import com.jalnorio.jpushdemo.FeedActivity;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LoginActivity;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.PersonInfoActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SettingCacheActivity;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;
import com.jalnorio.jpushdemo.domain.UpdateInfo;
import com.jalnorio.jpushdemo.engine.BaseEngine;
import com.jalnorio.jpushdemo.engine.UpdateInfoParser;
import com.jalnorio.jpushdemo.util.ActivityManager;
import com.jalnorio.jpushdemo.util.CheckVersion;
import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PreferenceUtils;
import com.jalnorio.jpushdemo.util.ShowDialog;
import com.jalnorio.jpushdemo.view.MyProgressDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;
import com.jalnorio.weblog.JalnorioLog;

import java.io.File;
import java.lang.ref.WeakReference;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.commons.lang3.StringUtils;

public class SettingFragment extends Fragment implements OnClickListener{
	private static final String TAG = "SettingFragment";
	
	private View view;
	private ProgressBar bar;
	private TextView tv_cache;
	private View cache;
	private ImageView photoView;
	private TextView tvPhone;
	
	/**
	 * Name of the preference store holding the speed-limit switch under "limit" and the last seek
	 * bar value under "down"; the push and mobile-network switches live in a separate store held
	 * by sp.
	 */
	private String STORE_NAME = "Settings" ;
	/**
	 * Opened on the "allowPush" store in every onCreateView call and shared by the push and
	 * mobile-network checkbox listeners.
	 */
	private SharedPreferences sp ;
	
	/**
	 * Reloads the head photo from the shared login state on every resume, so a URL changed while
	 * another screen was in front is shown on return. The photoView null check covers a resume
	 * that happens before the view was built.
	 */
	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(TAG);
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
		if(GloableParameters.login!=null) MyLog.i(TAG, GloableParameters.login.headphotoURL);
		if(GloableParameters.login!=null 
				&& StringUtils.isNotBlank(GloableParameters.login.headphotoURL) && photoView!=null)
			ImageLoader.getInstance().displayImage(GloableParameters.login.headphotoURL, photoView);
	}

	/**
	 * Ends the page analytics started in onResume, so each start call has a matching end call.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	/**
	 * Unregisters the head-photo receiver and then nulls it, so a second call skips the unregister
	 * instead of removing a receiver that is no longer registered, which throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onDestroy() {
		if(photoReceiver!=null){
			getActivity().unregisterReceiver(photoReceiver);
			photoReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Created by regiestBroadcast on the first inflation and null again once it has been
	 * unregistered.
	 */
	private BroadcastReceiver photoReceiver;


	/**
	 * Callback run by the back button; if none is set, the button does nothing.
	 */
	public void setOnBackListener(OnSettingBackListener listener){
		mListener = listener;
	}
	private OnSettingBackListener mListener;
	
	/**
	 * Both getPreference overloads reopen the "Settings" store on each call and need the fragment
	 * to be attached, because getActivity() is dereferenced.
	 */
	private boolean getPreference(String key,boolean defaultValue){
		 SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		 return settings.getBoolean(key, defaultValue) ;
	}
	private int getPreference(String key,int defaultValue){
		 SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		 return settings.getInt(key, defaultValue) ;
	}
	
	/**
	 * Both changePreference overloads write one key with a fresh editor and commit synchronously,
	 * so the value is stored before the next read.
	 */
	private void changePreference(String key,boolean b){
		 SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putBoolean(key, b);
		 editor.commit();
	}
	private void changePreference(String key,int b){
		 SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putInt(key, b);
		 editor.commit();
	}
	
	/**
	 * Mirror of the speed-limit checkbox, loaded from "limit" in onCreateView and written back by
	 * updateLimit.
	 */
	private boolean limit;
	private View speedView;
	private CheckBox checkSpeed;
	private TextView tv_speed;
	private SeekBar seek;
	/**
	 * Created lazily on the first version check and then reused, keeping the static handler that
	 * was current when it was created.
	 */
	private CheckVersion cv;
	/**
	 * Marker shown while a newer version is known, that is while GloableParameters.isNew is false.
	 */
	private ImageView iv_new;

	/**
	 * Opens the user's own profile; GloableParameters.login must be non-null, because its id is
	 * read without a check.
	 */
	private void goInfo() {
		Intent intent = new Intent(getActivity(),PersonInfoActivity.class);
		intent.putExtra("userId", GloableParameters.login.id);
		intent.putExtra("isSelf", true);
		startActivity(intent);
	}

	/**
	 * Builds the view only while the view field is null. Because the field outlives the fragment's
	 * view, later calls reuse it, so the listeners and the receiver are set up once per fragment
	 * instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Rebinds the static handler to this instance on every call, so background results reach
		// the fragment that most recently created its view.
		handler = new MyHandler(this);
		sp = getActivity().getSharedPreferences("allowPush", Context.MODE_PRIVATE);
		if(view == null){
			view = inflater.inflate(R.layout.set_fragment, container,false);
			cache= view.findViewById(R.id.cache);
			cache.setOnClickListener(this);
			tv_cache= (TextView) view.findViewById(R.id.cache_path);
			// Shows the stored cache path; message 1 to the handler rereads it later through
			// updateCachePath.
			updateCachePath();
			
			ImageButton back = (ImageButton) view.findViewById(R.id.back);
			back.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mListener!=null)mListener.back();
				}
			});
			
			photoView = (ImageView) view.findViewById(R.id.image);
			// The head photo loads only for a logged-in user with a non-blank URL; otherwise the
			// layout's default image stays.
			if(GloableParameters.login!= null 
					&& StringUtils.isNotBlank(GloableParameters.login.headphotoURL)){
				ImageLoader.getInstance().displayImage(GloableParameters.login.headphotoURL, photoView);
			}
			photoView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					goInfo();
				}
			});
			
			RelativeLayout rl_info = (RelativeLayout) view.findViewById(R.id.rl_info);
			rl_info.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					goInfo();
				}
			});
			TextView tv = (TextView) view.findViewById(R.id.name);
			TextView tv_version = (TextView) view.findViewById(R.id.tv_version);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			
			//获取当前版本号
			String version = getVersion(getActivity());
			tv_version.setText("V"+version);
			
			//显示当前用户的名字
			if(GloableParameters.login != null && GloableParameters.login.nick != null && !GloableParameters.login.nick.isEmpty())
				tv.setText(GloableParameters.login.nick+", 欢迎您！");
			
			iv_new = (ImageView) view.findViewById(R.id.tv_new);
			// The marker is hidden when isNew is true and shown otherwise; the handler changes
			// both the flag and this view after a version check.
			if(GloableParameters.isNew)iv_new.setVisibility(View.GONE);
			else iv_new.setVisibility(View.VISIBLE);
			CheckBox cb_push = (CheckBox) view.findViewById(R.id.cb_push);
			// Push defaults to on and mobile-network use defaults to off when no value is stored;
			// each change is committed at once.
			cb_push.setChecked(sp.getBoolean("allowPush", true));
			cb_push.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sp.edit().putBoolean("allowPush", isChecked).commit();	
				}
			});
			CheckBox allow3G = (CheckBox) view.findViewById(R.id.allow3G);
			allow3G.setChecked(sp.getBoolean("allow3G", false));
			allow3G.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sp.edit().putBoolean("allow3G", isChecked).commit();	
				}
			});
			
			//下载管理
			view.findViewById(R.id.download_manager).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),DownloadManagerActivityNew.class);
					getActivity().startActivity(intent);
				}
			});
			//意见反馈
			view.findViewById(R.id.feed).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),FeedActivity.class);
					getActivity().startActivity(intent);
				}
			});
			//检查新版本
			view.findViewById(R.id.check).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					bar.setVisibility(View.VISIBLE);
					getNetVersion();					
				}

			});
			//退出登录
			view.findViewById(R.id.logout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Logs out in this order: clear the global login data, write false to
					// isAutoLogin in the "usrinfo" store, finish this activity and all activities
					// tracked by ActivityManager, then start LoginActivity with "fromSet" set to
					// true.
					GloableParameters.setAllNull();
					SharedPreferences sp = getActivity().getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("isAutoLogin", false);
					edit.commit();
					getActivity().finish();
					ActivityManager.getInstance().killAll();
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					intent.putExtra("fromSet", true);
					startActivity(intent);
				}
			});
			//限速
			speedView = view.findViewById(R.id.speed);
			checkSpeed = (CheckBox) view.findViewById(R.id.check_speed);
			// Each toggle stores the new state in limit and applies it through updateLimit.
			checkSpeed.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					limit = arg1;
					updateLimit();
				}
			});
			tv_speed = (TextView) view.findViewById(R.id.max);
			seek = (SeekBar) view.findViewById(R.id.seek);
			seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar arg0, int arg1,
						boolean arg2) {
					// Values under 100 are pushed back to 100, which calls this listener again
					// with 100, so the label never shows less than "100KB".
					if(arg1<100){
						arg0.setProgress(100);
					}else{
						tv_speed.setText(arg1+"KB");
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					// On release, the raw seek value is saved under "down" and scaled for both
					// channels. The factor is 1800/2000, so the figure is 90% of the seek value
					// before multiplying by 1000: 100 gives 90 and 90000, 1000 gives 900 and
					// 900000, and 2000 gives 1800 and 1800000.
					int tmp = arg0.getProgress();
					changePreference("down", tmp);
					tmp = (int) (tmp/2000.0f*1800);
					MyLog.i(TAG,"限速："+tmp);
					WebServerManager.SetSpeedLimitBps(1, tmp*1000);
					WebServerManager.SetSpeedLimitBps(0, tmp*1000);
				}		
			});
			
			// Restores the saved state. If setChecked changes the box, its listener runs
			// updateLimit and resets the seek bar to 100 before the block below applies the stored
			// "down" value.
			limit = getPreference("limit", false);
			checkSpeed.setChecked(limit);
			// With no saved "down", the default of 100 gives 100/2000*1800 = 90, so 90000 is sent
			// to both channels.
			if(limit){
				int tmp = getPreference("down", 100);
				tv_speed.setText(tmp+"KB");
				seek.setProgress(tmp);
				int bps = (int) (tmp/2000.0f*1800);
				WebServerManager.SetSpeedLimitBps(1, bps*1000);
				WebServerManager.SetSpeedLimitBps(0, bps*1000);
				speedView.setVisibility(View.VISIBLE);
			}else{
				speedView.setVisibility(View.GONE);
			}
			view.findViewById(R.id.phone).setOnClickListener(this);
			tvPhone = (TextView) view.findViewById(R.id.tv_kfphone);
			//获取客服电话
			tvPhone.setText(GloableParameters.customerPhone);
			// Registered only with the first inflation, matching the single unregister in
			// onDestroy.
			regiestBroadcast();
		}else{
			//缓存fragment视图，再次使用前先把view从原父容器中移除
			ViewGroup p = (ViewGroup) view.getParent();
			if(p!=null)p.removeView(view);
		}
		return view;
	}
	/**
	 * Runs CheckVersion.checkUpdate on a new thread. CheckVersion is given the static handler,
	 * whose handleMessage hides the progress bar that the check button showed. The catch covers
	 * only creating and starting the thread.
	 */
	private void getNetVersion() {
		if(cv==null)cv = new CheckVersion(getActivity(), handler);
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
			
					cv.checkUpdate(GlobalUrl.DOWNURL, false);
				}
			}).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the switch, then applies it. On, it shows the slider at its floor (seek 100, label
	 * "100KB"), turns limiting on for both channels and sets 100000 directly rather than through
	 * the 1800/2000 scaling used on release. Off, it hides the slider, turns limiting off on both
	 * channels and sets channel 1 to 1800000, the figure a seek value of 2000 would give.
	 */
	private void updateLimit() {
		changePreference("limit", limit);
		if(limit){
			tv_speed.setText("100KB");
			speedView.setVisibility(View.VISIBLE);
			seek.setProgress(100);
			WebServerManager.LimitSpeed(1, true);
			WebServerManager.LimitSpeed(0, true);
			WebServerManager.SetSpeedLimitBps(1, 100000);
			WebServerManager.SetSpeedLimitBps(0, 100000);
		}else{
			speedView.setVisibility(View.GONE);
			WebServerManager.LimitSpeed(1, false);
			WebServerManager.LimitSpeed(0, false);
			WebServerManager.SetSpeedLimitBps(1, 1800000);
		}
	}
	
	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails; the
	 * handler compares it as plain text with the server's version.
	 */
	private String getVersion(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pack = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pack.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        return versionName;
        
    }
	/**
	 * Replaced in each onCreateView call and used by CheckVersion, ShowDialog, the download
	 * threads and getNewVersion, so all of them post to whichever instance is current.
	 */
	public static MyHandler handler;// 静态的Handler内部类
	/**
	 * Static, so it holds no implicit reference to the fragment. The fragment is reached through a
	 * WeakReference, and messages are dropped once it has been collected.
	 */
	public static class MyHandler extends Handler { // 继承Handler

		private WeakReference<SettingFragment> mActivity;

		MyHandler(SettingFragment mActivity) {
			this.mActivity = new WeakReference<SettingFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingFragment service = mActivity.get();
			if(service== null)return ;
			super.handleMessage(msg);
			// Hidden for every message, which ends the busy state started by the check button
			// whatever the outcome.
			service.bar.setVisibility(View.GONE);
			try {
				switch (msg.what) {
				case 1:
					service.updateCachePath();
					break;
				case 2:// 展示更新信息UI界面
					UpdateInfo updateInfo = (UpdateInfo) msg.obj;
					Log.i(TAG, "UpdateInfo:"+updateInfo.toString());
					// The app counts as up to date when the local versionName equals the server's,
					// or when the server sent a blank version or a blank APK URL. Both branches
					// set isNew, update the marker and send message 2 to MainFragmentActivity's
					// handler if it exists; only the update branch opens the dialog.
					if(service.getVersion(service.getActivity()).equals(updateInfo.curAppVersion)
							|| StringUtils.isBlank(updateInfo.curAppVersion) 
							|| StringUtils.isBlank(updateInfo.apkUrl) ){
						Toast.makeText(service.getActivity(), "您当前的版本已经是最新的版本", Toast.LENGTH_SHORT).show();
						service.iv_new.setVisibility(View.GONE);
						GloableParameters.isNew = true;
						if(MainFragmentActivity.handler!=null){
							MainFragmentActivity.handler.sendEmptyMessage(2);
						}
					}else{
						GloableParameters.isNew = false;
						service.iv_new.setVisibility(View.VISIBLE);
						if(MainFragmentActivity.handler!=null)
							MainFragmentActivity.handler.sendEmptyMessage(2);
						service.showUpdateDialog(updateInfo);
					}
					break;
				case 3:

					int code = msg.arg1;
					Log.i(TAG, "错误码:" + code);

					break;
				case 4:

					String e = (String) msg.obj;
					Log.i(TAG, e);

					break;
				case 7:
					Toast.makeText(service.getActivity(), "更新下载失败", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					service.bar.setVisibility(View.GONE);
					Toast.makeText(service.getActivity(), "您当前的版本已经是最新的版本",
							Toast.LENGTH_SHORT).show();
					break;
				// Unlike case 2, these cases send message 11 to MainFragmentActivity's handler.
				case 1103:
					Toast.makeText(service.getActivity(), "当前是最新版本!", Toast.LENGTH_SHORT).show();
					service.iv_new.setVisibility(View.GONE);
					GloableParameters.isNew = true;
					if(MainFragmentActivity.handler!=null)
						MainFragmentActivity.handler.sendEmptyMessage(11);
					break;
				case 1105:
					Log.d("TAG", "更新下载失败");
					Toast.makeText(service.getActivity(), "获取版本信息失败...", Toast.LENGTH_SHORT).show();
					break;
				case 1106:
					Toast.makeText(service.getActivity(), "连接失败，请稍候重试...", Toast.LENGTH_SHORT).show();
					break;
				case 1111:
					Log.d("TAG", "移动网络手动更新");
					SoftWareInfo info2 = (SoftWareInfo) msg.obj;
					// ShowDialog is given this handler along with the version info; the last
					// argument is false here and true in case 1100.
					ShowDialog dialog = new ShowDialog(service.getActivity(), this);
					dialog.showUpDialog("发现新版本！", info2, info2.enforeUpdate, info2.isImportant,false);
					break;
				case 1101:
					Log.d("TAG", "移动网络红点标记");
					GloableParameters.isNew = false;
					break;
				// Clears isNew like case 1101, but also shows the marker, notifies
				// MainFragmentActivity and opens the update dialog.
				case 1100:
					GloableParameters.isNew = false;
					service.iv_new.setVisibility(View.VISIBLE);
					if(MainFragmentActivity.handler!=null)
						MainFragmentActivity.handler.sendEmptyMessage(11);
					SoftWareInfo info = (SoftWareInfo) msg.obj;
					ShowDialog d = new ShowDialog(service.getActivity(), this);
					d.showUpDialog("发现新版本！", info, info.enforeUpdate,
							info.isImportant,true);
					break;
				case 1004:
					Log.d("TAG", "用户选择跳过更新");
					break;
				default:
					break;
				}
			} catch (Exception e2) {
				Log.e("tag", e2.toString());
			}
		}
	}
	/**
	 * Stores the URL in apkUrl, which the download thread reads when the positive button is
	 * pressed.
	 */
	private void showUpdateDialog(UpdateInfo updateInfo){
		apkUrl = updateInfo.apkUrl;
		
		//支持软件升级后台下载
		PromptDialog dialog = new PromptDialog(getActivity(),R.style.dialog);
		dialog.setTitle("更新提醒");
		dialog.setMessage(updateInfo.desc);
		dialog.setPositiveButton("立刻升级", new PromptDialog.OnBtClickListner(){
			private MyProgressDialog pd;
			@Override
			public void onClick() {
				pd= new MyProgressDialog(getActivity());
				pd.setMessage("正在下载更新");
				pd.show();
				   // 下载网络上的软件到本地
				   new Thread(){
						public void run() { 
							try {
								// The file name passed is the URL from its last slash on, slash
								// included, so a URL ending in "/app.apk" passes "/app.apk". A
								// null result or any exception posts message 7, which shows the
								// download-failed toast.
								File file= MyDownload.myDown(apkUrl,  pd, apkUrl.substring(apkUrl.lastIndexOf("/")));
								if(null!=file){
									installApk(file);
								}else{
									// Posted to the handler because this code runs on a worker
									// thread, and toasts are shown from a looper thread.
									handler.sendEmptyMessage(7);

								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(TAG,e.toString());
								pd.dismiss();
								handler.sendEmptyMessage(7);
							}
							 };
					}.start();
			
				
			}
		});
		dialog.setNegativeButton("下次再说",null);
		dialog.show();
	}
	/**
	 * AlertDialog version of the update prompt. It downloads with FinalHttp to a fixed "jdzx.apk"
	 * in external storage, shows a percentage progress bar and installs the file on success;
	 * failures reach only the base callback.
	 */
	private void showUpdateDialog(Context context,UpdateInfo updateInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提醒");
		builder.setMessage(updateInfo.desc);
		apkUrl = updateInfo.apkUrl;
		builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
			private ProgressDialog pd;
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pd = new ProgressDialog(getActivity());
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setMessage("正在下载更新");
				pd.setMax(100);
				pd.show();
				try {
					FinalHttp finalHttp = new FinalHttp();
					finalHttp.addHeader("Accept-Encoding", "identity");
					File file = new File(Environment.getExternalStorageDirectory(), "jdzx.apk");
					MyLog.i(TAG,"apkURL:"+updateInfo.getApkUrl());
					finalHttp.download(apkUrl, file.getAbsolutePath(), new AjaxCallBack<File>() {
						@Override
						public void onLoading(long count, long current) {
							// Percent done is computed in long arithmetic before narrowing to int;
							// 512 of 2048 bytes gives 51200 / 2048 = 25.
							int progress = (int) (current * 100 / count);
							pd.setProgress(progress);
							Log.i(TAG, "下载进度:" + progress + "%");
							super.onLoading(count, current);
						}
						@Override
						public void onSuccess(File t) {
							pd.dismiss();
							installApk(t);
							super.onSuccess(t);
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "EXCEPTION:"+e.toString());
				}
			}
		});
		builder.setNegativeButton("下次再说", null);
		builder.show();
	}

	/**
	 * Hands the APK to the system installer by viewing it with the package-archive MIME type;
	 * onActivityResult only passes results on to super.
	 */
	private void installApk(File t) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
		startActivityForResult(intent, 0);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the version JSON directly and posts parsed JSON as message 2, or posts message 5 when
	 * the response is blank, both to the static handler.
	 */
	private void getNewVersion(){
		new Thread(){
			// The Message is obtained when the thread object is built and is sent at most once,
			// only on the non-blank path.
			Message msg = Message.obtain();
			public void run() {
				String galleryInfoJson = UpdateInfoParser.getNewAppVersion(getActivity());
				Log.i(TAG,"Version:"+galleryInfoJson);
				MyLog.i(TAG, "url:"+GlobalUrl.UPDATE_URL);
				if(StringUtils.isNotBlank(galleryInfoJson)){
					UpdateInfo updateInfo = BaseEngine.getObjFromJson(galleryInfoJson, UpdateInfo.class);
					msg.what=2;
					msg.obj=updateInfo;
					handler.sendMessage(msg);
				}else
				handler.sendEmptyMessage(5);
			};
		}.start();
	}

	/**
	 * Set by either update dialog before its download starts.
	 */
	private String apkUrl ;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cache:
			String cachePath= PreferenceUtils.getPreference(PreferenceUtils.settings, PreferenceUtils.cache, getActivity());
			Intent intent = new Intent();
			intent.putExtra("cache", cachePath);
			intent.setClass(getActivity(), SettingCacheActivity.class);
			// Opens the cache settings screen with the current path, using request code 103.
			startActivityForResult(intent, 103);
			break;
		case R.id.phone:
			// ACTION_CALL places the call without a dialer confirmation and needs the CALL_PHONE
			// permission.
			Intent  inPhone	= new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+GloableParameters.customerPhone));
			startActivity(inPhone);
			break;
		}
	}
	
	interface OnSettingBackListener{
		void back();
	}
	
	/**
	 * Rereads the cache path from PreferenceUtils and shows it; tv_cache is set during inflation,
	 * so this needs the view to exist first.
	 */
	public void updateCachePath(){
		String string= PreferenceUtils.getPreference(PreferenceUtils.settings, PreferenceUtils.cache, getActivity());
		tv_cache.setText(string);
	}
	
	/**
	 * Listens for the "com.jalnorio.headphoto" action and loads the "uri" extra into photoView, so
	 * a new photo appears without waiting for onResume. The receiver is registered on the
	 * activity, which is why onDestroy unregisters it explicitly.
	 */
	private void regiestBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalnorio.headphoto");
		photoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ImageLoader.getInstance().displayImage(intent.getStringExtra("uri"), photoView);
			}
		};
		getActivity().registerReceiver(photoReceiver, filter);
	}
}
