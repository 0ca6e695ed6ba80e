/*
 * Centered download progress dialog that shows a bar plus text for the current value, the maximum
 * and the percentage. setMax and setProgress update the bar at once and post a message to a
 * Handler, which refreshes the text views on the thread that built the dialog. Call setMax first,
 * because the percentage divides by the stored maximum.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class MyProgressDialog extends Dialog {

	private ProgressBar pbProgress;
	private TextView tvPercent;
	private TextView tvMessage;
	private TextView tvProgress;
	private TextView tvMax;

	public MyProgressDialog(Context context) {
		super(context, R.style.commentDialog);
		initView(context);
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public MyProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	private void initView(Context context) {
		View view = View.inflate(context, R.layout.dialog_progress, null);
		setContentView(view);
		// Sets a fixed "downloading update" title; setMessage changes only the body text.
		this.setTitle("正在下载更新");
		tvMessage = (TextView) view.findViewById(R.id.message);
		pbProgress = (ProgressBar) view.findViewById(R.id.progress);
		tvPercent = (TextView) view.findViewById(R.id.percent);
		tvProgress = (TextView) view.findViewById(R.id.tv_progress);
		tvMax = (TextView) view.findViewById(R.id.tv_max);

		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is 90% of the screen; the context must be an Activity.
		p.width = (int) (dm.widthPixels * 0.9);
		p.alpha = 1.0f;
		dialogWindow.setAttributes(p);
		setCanceledOnTouchOutside(true);
	}

	private int currentProgress;
	private int mMax;

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the dialog.
	 * Messages 0 and 1 carry no data; the handler reads the fields when it runs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (tvProgress != null) {
					tvProgress.setText(currentProgress + "");
				}
				if (tvPercent != null) {
					// Integer percent: progress 37 of 200 gives 3700 / 200 = 18%.
					tvPercent.setText(currentProgress * 100 / mMax + "%");
				}
				break;
			case 1:
				if (tvMax != null) {
					tvMax.setText(mMax + "");
				}
				break;

			default:
				break;
			}
		};
	};

	public void setProgress(int progress) {
		currentProgress = progress;
		if (pbProgress != null) {
			pbProgress.setProgress(progress);
		}
		handler.sendEmptyMessage(0);
	}

	public void setMax(int max) {
		mMax = max;
		if (pbProgress != null) {
			pbProgress.setMax(max);
		}
		handler.sendEmptyMessage(1);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}
}
