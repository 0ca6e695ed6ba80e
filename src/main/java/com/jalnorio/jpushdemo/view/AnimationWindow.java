/*
 * Popup window that slides its content down from above when shown and slides it back up before it
 * really closes. The constructor measures the content once, and those sizes set both the
 * right-aligned drop-down offset and the slide distance. Every show path runs pre_star. dismiss
 * goes through pre_disappear, whose out animation calls dis to close the window when it ends. The
 * show and dismiss listeners fire when the animations start, not when they finish.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AnimationWindow extends PopupWindow {
	private Context context;
	private int width_sreen;
	private View contentView;
	/**
	 * Duration in milliseconds; it is only read when an animation is first built, because both
	 * animations are cached after that.
	 */
	private int DURATION_TIME = 350;//整个动画时间
	private OnWindowDisListener dislistener;

	public AnimationWindow(View view,Context context) {
		super(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentView=view;
		this.context=context;
		init();
	}

	private void init() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth/Height give the content's
		// natural size, which showAsRightDown and both slide distances rely on.
		contentView.measure(0, 0);
		contentView.setLayoutParams(lp);
		// A background is set so that touches outside the window reach the popup and close it,
		// which goes through the overridden dismiss.
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		setOutsideTouchable(true);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		width_sreen = dm.widthPixels;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		pre_star();
	}

	public void showAsRightDown(View anchor) {
		// Pushes the popup to the screen's right edge: with a 1080 px screen and 300 px of
		// content, xoff is 780.
		showAsDropDown(anchor, width_sreen - contentView.getMeasuredWidth(), 0);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		pre_star();
	}

	private Animation enter_anima;

	private void pre_star() {
		if (enter_anima == null) {
			// Starts one content height above its final place, e.g. -200 px for 200 px of content,
			// and ends at 0.
			enter_anima = new TranslateAnimation(0, 0, -contentView.getMeasuredHeight(), 0);
			enter_anima.setDuration(DURATION_TIME);
		}
		contentView.startAnimation(enter_anima);
		if (showlistener != null) {
			showlistener.onShow();
		}
	}

	private Animation out_anima;

	public void pre_disappear() {
		if (out_anima == null) {
			out_anima = new TranslateAnimation(0, 0, 0, -contentView.getMeasuredHeight());
			out_anima.setDuration(DURATION_TIME);
		}
		out_anima.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Only here does the window actually close; dismiss itself just starts
						// this animation.
						dis();
					}
				});
		contentView.startAnimation(out_anima);
		if (dislistener != null) {
			dislistener.onDis();
		}
	}

	public void dis() {
		super.dismiss();
	}

	@Override
	public void dismiss() {
		pre_disappear();
	}
	
	//设置window消失和显示的动画时间
	public AnimationWindow setDurationTime(int tIME) {
		// Returns this for chaining; call it before the first show or hide for the new value to
		// take effect.
		DURATION_TIME = tIME;
		return this;
	}
	
	

	public void SetOnWindowDisListener(OnWindowDisListener l) {
		dislistener = l;
	}

	private OnWindowShowListener showlistener;

	public void SetOnWindowShowListener(OnWindowShowListener l) {
		showlistener = l;
	}

	public interface OnWindowDisListener {
		public void onDis();
	}

	public interface OnWindowShowListener {
		public void onShow();
	}

	public void setEnter_anima(Animation enter_anima) {
		this.enter_anima = enter_anima;
	}

	public void setOut_anima(Animation out_anima) {
		this.out_anima = out_anima;
	}
}
