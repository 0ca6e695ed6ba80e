/*
 * After the children are drawn, draws lines along each child's right and bottom edges, so the
 * lines sit on top of cell content.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 格子之间画分隔线的 GridView（每格的右边和下边）
 */
public class LineGridView extends GridView {

	private Paint paint = new Paint();

	public LineGridView(Context context) {
		super(context);
		paint.setColor(0xffdddddd);
	}

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xffdddddd);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Only attached child views are walked, so rows scrolled out of view get their lines when
		// they are drawn again.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			canvas.drawLine(v.getRight(), v.getTop(), v.getRight(), v.getBottom(), paint);
			canvas.drawLine(v.getLeft(), v.getBottom(), v.getRight(), v.getBottom(), paint);
		}
	}
}
