/*
 * A centered two-button dialog. Every constructor runs initView, which inflates the same layout,
 * routes both buttons to one OnBtClickListner and sizes the window to a share of the screen width.
 * Callers then fill the title and button labels with the setters and register the listener. The
 * listener field is read at click time, so it can be set before or after show(). Button clicks do
 * not dismiss the dialog, so the listener has to do that.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class PhotoDialog extends Dialog{
	private TextView tvTitle;
	private TextView tv_bt1;
	private TextView tv_bt2;
	private OnBtClickListner mListener;
	public PhotoDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	public PhotoDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public PhotoDialog(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Needs an Activity context, because the width comes from that Activity's display; any other
	 * Context fails the cast with a ClassCastException.
	 */
	private void initView(Context context){
		View view = View.inflate(context, R.layout.dialog_photo, null);
		setContentView(view);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tv_bt1 = (TextView) view.findViewById(R.id.tv_bt1);
		tv_bt2 = (TextView) view.findViewById(R.id.tv_bt2);
		tv_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onClick1();
				}
			}
		});
		tv_bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onClick2();
				}
			}
		});
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		WindowManager.LayoutParams p = dialogWindow
				.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// On a screen 1080 px wide this gives 864 px.
		p.width = (int) (dm.widthPixels * 0.8); // 宽度设置为屏幕的0.8
		p.alpha = 1.0f; // 透明度
		dialogWindow.setAttributes(p);
		this.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Overloads Dialog's setTitle for String arguments and writes to the inflated title view, not
	 * the window title.
	 */
	public void setTitle(String title){
		if(tvTitle!=null){
			tvTitle.setText(title);
		}
	}
	
	
	public void setBt1Content(String content){
		if(tv_bt1!=null){
			tv_bt1.setText(content);
		}
	}
	
	public void setBt2Content(String content){
		if(tv_bt2!=null){
			tv_bt2.setText(content);
		}
	}
	
	public void setOnBtClickListener(OnBtClickListner listener){
		this.mListener = listener;
	}

	public interface OnBtClickListner{
		public void onClick1();
		public void onClick2();
	}
}
