/*
 * Shows only the child at index current and flips to another child with a turn about the Y axis.
 * Each addView and each toScreen call reruns show, which makes the current child visible and all
 * the others gone. rorateToNext and rorateToPre find the neighbour, wrap around only while
 * circulate is set, and hand off to toScreen. Touches never change the page here; onTouchEvent
 * only reports a direction, and the listener decides whether to call the rotate methods.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 多个子页面叠放、一次只显示一页，换页时绕 Y 轴转动；
 * 手指抬起时把手势方向告诉监听器：0 点击，1 向左滑（下一个），-1 向右滑（上一个）
 */
public class CYRotateView extends FrameLayout {

	public interface CYRotateViewTouchUpListener {
		void TouchUpListener(int dir);
	}

	private CYRotateViewTouchUpListener listener;
	private int current = 0;
	private float angle = 90;
	private boolean circulate = true;
	private float downX;

	public CYRotateView(Context context) {
		super(context);
	}

	public CYRotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRotateViewTouchUpListener(CYRotateViewTouchUpListener listener) {
		this.listener = listener;
	}

	public void setRoateAngle(float angle) {
		this.angle = angle;
	}

	public void setIsNeedCirculate(boolean circulate) {
		this.circulate = circulate;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		show();
	}

	public void toScreen(int index) {
		// An index out of range, or equal to the current one, is ignored, and no animation runs.
		if (index < 0 || index >= getChildCount() || index == current) {
			return;
		}
		// The whole view starts turned by angle, positive when moving forward, and animates back
		// to 0 over 300 ms with the new child already shown; with angle 90, going from 1 to 2
		// starts at 90 degrees.
		setRotationY(index > current ? angle : -angle);
		current = index;
		show();
		animate().rotationY(0).setDuration(300).start();
	}

	public void rorateToNext() {
		int next = current + 1;
		if (next >= getChildCount()) {
			if (!circulate) {
				return;
			}
			next = 0;
		}
		toScreen(next);
	}

	public void rorateToPre() {
		int pre = current - 1;
		if (pre < 0) {
			if (!circulate) {
				return;
			}
			pre = getChildCount() - 1;
		}
		toScreen(pre);
	}

	private void show() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == current ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			// Returning true on DOWN keeps the UP event coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			int dir = 0;
			// getWidth()/5 is integer division: at width 1080 the threshold is 216 px, so a 200 px
			// drag counts as a tap (0).
			if (Math.abs(dx) > getWidth() / 5) {
				dir = dx < 0 ? 1 : -1;
			}
			if (listener != null) {
				listener.TouchUpListener(dir);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
