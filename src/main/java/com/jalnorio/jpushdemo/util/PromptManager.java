/*
 * Shows and hides one modal progress dialog held in a static field. Also offers a no-network alert
 * whose positive button opens the system wireless settings.
 */
package com.jalnorio.jpushdemo.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 进度框与无网络提示。
 */
public class PromptManager {
	/**
	 * The single tracked dialog. It is null when none is showing, so each show replaces the
	 * previous one.
	 */
	private static ProgressDialog dialog;

	public static void showProgressDialog(Context context) {
		showProgressDialog(context, "请稍候...");
	}

	public static void showProgressDialog(Context context, String message) {
		// Any earlier dialog is dismissed first, because only one reference is kept and an older
		// dialog could not be closed later.
		closeProgressDialog();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// The back key cannot dismiss it, so closeProgressDialog is the only way it goes away.
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void closeProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public static void showNoNetWork(final Context context) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("当前网络不可用，请检查网络设置")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}
}
