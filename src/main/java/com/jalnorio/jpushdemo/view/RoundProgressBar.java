/*
 * Draws a ring track, a progress arc starting at the top, and a centered integer percentage.
 * Setters store a value and call postInvalidate, so the next onDraw on the UI thread picks it up.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，中间显示百分比；setProgress 可在任意线程调用
 */
public class RoundProgressBar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int roundColor = 0xffdddddd;
	private int cricleProgressColor = 0xff80bc54;
	private int textColor = 0xff80bc54;
	private int max = 100;
	private int progress;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCricleProgressColor(int color) {
		cricleProgressColor = color;
		postInvalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Clamped to 0..max, so the sweep never exceeds a full circle.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = getWidth() / 12f;
		// The stroke scales with width, and the radius is inset by half the stroke so the ring
		// stays inside; 120x120 gives stroke 10 and radius 55.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(cricleProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// The sweep is proportional: progress 25 of 100 gives 90 degrees, clockwise from -90.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(radius / 2);
		// Integer division, so 1 of 3 shows 33%.
		String text = progress * 100 / max + "%";
		canvas.drawText(text, cx - paint.measureText(text) / 2, cy + paint.getTextSize() / 3, paint);
	}
}
