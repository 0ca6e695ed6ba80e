/*
 * Shows an update prompt and, when the user agrees, downloads the new APK. It then checks that the
 * APK has this app's package name and signing certificates, and starts the system installer. Other
 * outcomes go back to the shared handler: 1104 when an important update is declined, and 1105 when
 * the download fails or the check rejects the file. The context must be an Activity, since
 * installing casts it to one.
 */
package com.jalnorio.jpushdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;
import com.jalnorio.jpushdemo.view.MyProgressDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ShowDialog {
	
	private Context context;
	private Handler handler;
	protected static final String TAG = "ShowDialog";

	public ShowDialog(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void showUpDialog(String title,  final SoftWareInfo info, boolean enforeUpdate, final boolean isImportant, boolean isWifi) {
		final PromptDialog dialog = new PromptDialog(context, R.style.dialog);
		dialog.setTitle(title);
		
		// Off Wi-Fi, the message also names the download size taken from info.appSize.
		if(isWifi) {
			dialog.setMessage(info.desc+" !");
		} else {
			dialog.setMessage(info.desc+",更新需要消耗"+ info.appSize +"流量是否更新 !");
		}
		// A forced update makes the dialog non-cancelable with a button count of 1, and no cancel
		// listener is set.
		if(enforeUpdate) {
			dialog.setCancelable(false);
			dialog.setBtCount(1);
		} else {
			dialog.setNegativeButton("取消", new PromptDialog.OnBtClickListner() {
				@Override
				public void onClick() {
					if(isImportant) {
						handler.sendEmptyMessage(1104);
					}
				}
			});
		}
		dialog.setPositiveButton("更新", new PromptDialog.OnBtClickListner() {
			File file;
			MyProgressDialog pd;
			public void onClick() {
				Log.d("TAG","下载更新....");
				pd = new MyProgressDialog(context);
				pd.setMessage("正在下载更新");
				pd.setCancelable(false);
				pd.show();
				try {
					FinalHttp finalHttp = new FinalHttp();
					PackageManager pm = context.getPackageManager();
					String appName = (String)pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
					// The APK is saved in the external storage root as the app label, an
					// underscore and the new version, e.g. "App_2.1.apk".
					file = new File(Environment.getExternalStorageDirectory(),appName+"_"+info.curAppVersion+".apk");
					finalHttp.download(info.apkUrl, file.getAbsolutePath(), new AjaxCallBack<File>() {
						public void onLoading(long count, long current) {
							// Progress is shown in KiB: each byte count is cast to int and then
							// divided, so 5,242,880 bytes gives a max of 5120.
							pd.setMax((int)count/1024);
							pd.setProgress((int)current/1024);
						}
						
						@Override
						public void onSuccess(File t) {
							pd.dismiss();
							// Only an archive that passes the signature check is installed; any
							// other is deleted before 1105 is reported.
							if(isSignedAsThisApp(t)) {
								installApk(t);
							} else {
								t.delete();
								handler.sendEmptyMessage(1105);
							}
						}
						
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							pd.dismiss();
							handler.sendEmptyMessage(1105);
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		dialog.show();
	}

	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(installed.signatures == null) {
				return false;
			}
			// Comparing sets ignores the order of certificates, but both must hold exactly the
			// same ones; any exception also counts as a mismatch.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File t) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
		((Activity)context).startActivityForResult(intent, 0);
		// The process ends right after the installer activity is started.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
