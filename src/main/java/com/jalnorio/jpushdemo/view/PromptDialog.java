/*
 * A centered message dialog with up to two buttons. initView inflates the layout, hides both
 * buttons and sizes the window. setPositiveButton and setNegativeButton each reveal a button, set
 * its label and store its listener. A click runs that button's listener, if one is set, and then
 * dismisses the dialog. tv_bt2 is the positive button and tv_bt1 the negative one.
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

public class PromptDialog extends Dialog {
	private TextView tv_bt1;
	private TextView tv_bt2;
	private TextView tvTitle;
	private TextView tvMessage;
	private OnBtClickListner  positiveListener;
	private OnBtClickListner  negativeListener;
	public PromptDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	public PromptDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public PromptDialog(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * The cast requires an Activity context; the width is 90% of its display, for example 972 px
	 * on a 1080 px screen.
	 */
	private void initView(Context context){
		View view = View.inflate(context, R.layout.dialog_prompt, null);
		setContentView(view);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tv_bt1 = (TextView) view.findViewById(R.id.tv_bt1);
		tv_bt2 = (TextView) view.findViewById(R.id.tv_bt2);
		tv_bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(positiveListener!=null){
					positiveListener.onClick();
				}
				PromptDialog.this.dismiss();
			}
		});
		tv_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(negativeListener!=null){
					negativeListener.onClick();
				}
				PromptDialog.this.dismiss();
			}
		});
		// Buttons start hidden, so only those set up through the button setters appear.
		tv_bt1.setVisibility(View.GONE);
		tv_bt2.setVisibility(View.GONE);
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		WindowManager.LayoutParams p = dialogWindow
				.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		p.width = (int) (dm.widthPixels * 0.9); 
		p.alpha = 1.0f; // 透明度
		dialogWindow.setAttributes(p);
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Only a count of 1 has an effect, and it hides the negative button. setNegativeButton makes
	 * that button visible again, so call this after it.
	 */
	public void setBtCount(int count){
		if(count==1){
			tv_bt1.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Overloads Dialog's setTitle for String arguments and fills the layout's title view, not the
	 * window title.
	 */
	public void setTitle(String title){
		if(tvTitle!=null){
			tvTitle.setText(title);
		}
	}
	
	public void setMessage(String message){
		if(tvMessage!=null){
			tvMessage.setText(message);
		}
	}
	
	public void setPositiveButton(String text,OnBtClickListner listener){
		if(tv_bt2!=null){
			tv_bt2.setVisibility(View.VISIBLE);
			tv_bt2.setText(text);
		}
		this.positiveListener= listener;
	}
	
	public void setNegativeButton(String text,OnBtClickListner listener){
		if(tv_bt1!=null){
			tv_bt1.setText(text);
			tv_bt1.setVisibility(View.VISIBLE);
		}
		this.negativeListener =  listener;
	}

	public interface OnBtClickListner{
		public void onClick();
	}
}
