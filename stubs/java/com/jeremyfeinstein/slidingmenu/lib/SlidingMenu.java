// Stand-in for the SlidingMenu library: content above a menu (left or right) and a secondary right menu, opened by call or horizontal swipe, without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenu, mSecondary, mContent;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	/** 0 内容, 1 左侧菜单打开, 2 右侧菜单打开 */
	private int mShowing;
	private Drawable mSecondaryShadow;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private final int mTouchSlop, mMargin;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mContent = new FrameLayout(context);
		addView(mMenu);
		addView(mSecondary);
		addView(mContent);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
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

	public void setSecondaryMenu(int layoutRes) {
		mSecondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, mSecondary, true);
	}

	public void setMode(int mode) {
		mMode = mode;
		mShowing = 0;
		requestLayout();
		apply();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void toggle() {
		if (mShowing != 0)
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		show(mMode == RIGHT ? 2 : 1);
	}

	public void showContent() {
		show(0);
	}

	private void show(int side) {
		if (side == mShowing || side == 1 && mMode == RIGHT || side == 2 && mMode == LEFT)
			return;
		mShowing = side;
		apply();
		if (side != 0 && mOpenedListener != null)
			mOpenedListener.onOpened();
		else if (side == 0 && mClosedListener != null)
			mClosedListener.onClosed();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void apply() {
		mMenu.setVisibility(mShowing != 0 && (mShowing == 2) == (mMode == RIGHT) ? VISIBLE : INVISIBLE);
		mSecondary.setVisibility(mShowing == 2 && mMode == LEFT_RIGHT ? VISIBLE : INVISIBLE);
		mContent.setTranslationX(mShowing == 1 ? menuWidth() : mShowing == 2 ? -menuWidth() : 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		int ms = MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY);
		mMenu.measure(ms, hs);
		mSecondary.measure(ms, hs);
		mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t, mw = menuWidth();
		if (mMode == RIGHT)
			mMenu.layout(w - mw, 0, w, h);
		else
			mMenu.layout(0, 0, mw, h);
		mSecondary.layout(w - mw, 0, w, h);
		mContent.layout(0, 0, w, h);
		apply();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowing == 2 && mMode == LEFT_RIGHT && mSecondaryShadow != null) {
			int x = getWidth() - menuWidth();
			mSecondaryShadow.setBounds(x, 0, x + mSecondaryShadow.getIntrinsicWidth(), getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mShowing != 0)
				showContent();
			else if (mDragging)
				show(ev.getX() > mDownX ? 1 : 2);
			mDragging = false;
		}
		return true;
	}

	/** 菜单打开时点内容区或横向滑动关闭菜单；关闭时朝有菜单的方向横向滑动打开 */
	private boolean track(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return mShowing == 1 && mDownX >= menuWidth() || mShowing == 2 && mDownX <= getWidth() - menuWidth();
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY))
				mDragging = mShowing != 0 || (dx > 0 ? mMode != RIGHT : mMode != LEFT)
						&& (mTouchModeAbove == TOUCHMODE_FULLSCREEN || (dx > 0 ? mDownX < mMargin : mDownX > getWidth() - mMargin));
			return mDragging;
		}
		return false;
	}
}
