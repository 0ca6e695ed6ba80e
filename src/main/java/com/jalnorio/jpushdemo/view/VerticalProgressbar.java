/*
 * Paints a full-size background, then a bar covering the bottom progress percent. setProgress uses
 * invalidate, so it must be called on the UI thread.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖直进度条，进度从下往上填充（0-100）
 */
public class VerticalProgressbar extends View {

	private Paint paint = new Paint();
	private int progress;

	public VerticalProgressbar(Context context) {
		super(context);
	}

	public VerticalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, 100));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xffe0e0e0);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(0xff4caf50);
		// This is the bar's top edge: height 200 and progress 30 give 140, so the bar fills 140 to
		// 200.
		canvas.drawRect(0, getHeight() * (100 - progress) / 100f, getWidth(), getHeight(), paint);
	}
}
