// Stand-in for the SlidingMenu library: content above a left menu, opened by call or by a horizontal swipe, without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenu, mContent;
	/** 只有整屏模式(应用所用)才能在内容任意处横滑打开菜单 */
	private boolean mFullScreenTouch;
	private boolean mShowing;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		addView(mMenu);
		addView(mContent);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		apply();
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	/** 第二(右侧)菜单只在左右模式显示；应用用的是左侧模式，故不显示 */
	public void setSecondaryMenu(int layoutRes) {
	}

	/** 第二菜单的阴影，同样只在左右模式画 */
	public void setSecondaryShadowDrawable(int resId) {
	}

	/** 本替身只有左侧菜单(LEFT)：换模式时回到内容 */
	public void setMode(int mode) {
		// The mode is ignored and never checked, whereas the library throws IllegalStateException
		// for values other than LEFT, RIGHT and LEFT_RIGHT.
		showContent();
	}

	public void setTouchModeAbove(int mode) {
		// Other modes allow no opening swipe at all, while the library's margin mode opens the
		// menu from a strip along the edge.
		mFullScreenTouch = mode == TOUCHMODE_FULLSCREEN;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void toggle() {
		show(!mShowing);
	}

	public void showMenu() {
		show(true);
	}

	public void showContent() {
		show(false);
	}

	private void show(boolean menu) {
		if (menu == mShowing)
			return;
		mShowing = menu;
		apply();
		// Listeners run at once within this call, while the library calls them once its slide
		// animation ends.
		if (menu && mOpenedListener != null)
			mOpenedListener.onOpened();
		else if (!menu && mClosedListener != null)
			mClosedListener.onClosed();
	}

	private void apply() {
		mMenu.setVisibility(mShowing ? VISIBLE : INVISIBLE);
		mContent.setTranslationX(mShowing ? getWidth() : 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mMenu.measure(ws, hs);
		mContent.measure(ws, hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mMenu.layout(0, 0, r - l, b - t);
		mContent.layout(0, 0, r - l, b - t);
		apply();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mDragging)
				show(!mShowing);
			mDragging = false;
		}
		return true;
	}

	/** 菜单打开时横向滑动关闭菜单；关闭时向右横滑打开 */
	private boolean track(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY))
				mDragging = mShowing || dx > 0 && mFullScreenTouch;
			return mDragging;
		}
		return false;
	}
}
