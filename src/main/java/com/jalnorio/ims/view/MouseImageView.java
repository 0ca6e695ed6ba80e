/*
 * ImageView overlay that draws a red stroked path and a cursor bitmap, scaling input points from
 * an 800 x 600 space to the view's current size. DrawPath adds points to the path and hides the
 * cursor. updatePoint moves the cursor without drawing, and reset clears both.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalnorio.jpushdemo.R;

public class MouseImageView extends ImageView {
	private Paint paint;
	private Path path;
	private int x, y;
	private Bitmap bitmap;
	private Paint mpaint;
	private Context context;
	public MouseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public MouseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MouseImageView(Context context) {
		super(context);
		init(context);
	}
	
	private int dip2px(double dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 5 dp at density 2.0 gives 10.5, which
        // truncates to 10.
        return (int) (dpValue * scale + 0.5f);
    }
	
	private void init(Context context){
		this.context = context;
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dip2px(5));
		
		mpaint = new Paint();
		mpaint.setStrokeWidth(dip2px(15));
		
		path = new Path();
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.drawcursor);
		// -100,-100 draws the bitmap's corner up and left of the view, putting the cursor out of
		// view until updatePoint moves it.
		x = -100;
		y = -100;
	}
	
	public void reset(){
		path.reset();
		x = -100;
		y = -100;
		invalidate();
	}
	
	public void DrawPath(int x, int y) {
		// Example: x 400 on a 1200 px wide view gives 600. The first point starts the path, and
		// later points add straight segments.
		x = (int) ((getWidth() * x) / 800.0);
		y = (int) ((getHeight() * y) / 600.0);
		if (path.isEmpty())
			path.moveTo(x, y);
		else{
			path.lineTo(x, y);
		}
		// Drawing hides the cursor until the next updatePoint.
		this.x = -100;
		this.y = -100;
		invalidate();
	}
	
	public void updatePoint(int x1,int y1){
		
		this.x = (int) ((getWidth() * x1) / 800.0);
		this.y = (int) ((getHeight() * y1) / 600.0);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The path is painted before the bitmap, so the cursor stays on top of the strokes.
		canvas.drawPath(path, paint);
		canvas.drawBitmap(bitmap, x, y, mpaint);
	}
}
