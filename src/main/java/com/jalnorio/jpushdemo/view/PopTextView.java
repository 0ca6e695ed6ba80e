/*
 * A text view that offers a copy bubble on long press. When the view is attached, it installs a
 * long-click handler that tints the view, pops an animated copy label above it, and restores the
 * background when the popup closes. Tapping the label dismisses the popup and passes the text to
 * copy. The isReply flag picks both the restored color and whether copy strips the text up to the
 * first colon.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.R;

public class PopTextView extends TextView {
	private PopupWindow pw;
	/**
	 * Set through setReply before the user long-presses; it is read when the popup is dismissed
	 * and when text is copied.
	 */
	private boolean isReply;
	public void setReply(boolean isReply) {
		this.isReply = isReply;
	}

	public PopTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PopTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopTextView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				view.setBackgroundColor(Color.parseColor("#cc898989"));
				TextView cp = new TextView(getContext());
				cp.setBackgroundResource(R.drawable.chat_pop);
				cp.setText("复制");
				cp.setTextColor(Color.parseColor("#ffffff"));
				cp.setPadding(0, 0, 0, dip2px(getContext(),9));
				cp.setGravity(Gravity.CENTER);
				cp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupWindow();
						copy(getText().toString(),getContext());
					}
				});
				// The popup is 67 x 47 dp, turned into pixels by dip2px.
				int h = dip2px(getContext(), 47);
				int w = dip2px(getContext(), 67);
				pw = new PopupWindow(cp, w, h, true);
				pw.setBackgroundDrawable(new ColorDrawable(0));
				pw.setFocusable(true);
				pw.setOutsideTouchable(true);
				pw.update();
				pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if(isReply){
							setBackgroundColor(Color.parseColor("#f9f9f9"));
						}else{
							 setBackgroundColor(Color.parseColor("#F0F0F0"));
						}
					}
				});
				AlphaAnimation aa = new AlphaAnimation(0.4f, 1.0f);
				aa.setDuration(150);

				// Grows from half size, pivoting on the left edge and the vertical center, while
				// fading in over the same 150 ms.
				ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						0.5f);
				sa.setDuration(150);
				AnimationSet set = new AnimationSet(false);
				set.addAnimation(aa);
				set.addAnimation(sa);
				cp.startAnimation(set);

				int[] location = new int[2];
				view.getLocationOnScreen(location);
				// Puts the popup one popup-height above the view's top edge; x is 1.5 times the
				// view's left screen x, so a view at x=100 puts the popup at x=150.
				pw.showAtLocation(view, Gravity.NO_GRAVITY, location[0]+location[0]/2, location[1]-pw.getHeight());

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	public String getString() {
		return getText().toString();
	}

	/**
	 * Clears pw only after dismissing a popup that is showing; the popup's dismiss listener then
	 * restores the background.
	 */
	public void dismissPopupWindow() {
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			pw = null;
		}
	}

	@SuppressWarnings("deprecation")
	public void copy(String content, Context context){ 
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		String con = content.trim();
		if(isReply){
			cmb.setText(con);
		}else{
			// With no colon, indexOf returns -1, so the whole trimmed text is copied; "Tom: hi"
			// copies " hi", keeping the space after the colon.
			cmb.setText(con.subSequence(con.indexOf(":")+1, con.length()));
		}
		Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
	}
	
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 9 dp at density 1.5 is 13.5,
		// plus 0.5 gives 14.
		return (int) (dpValue * scale + 0.5f);
	}
}
