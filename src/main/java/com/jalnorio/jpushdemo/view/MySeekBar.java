/*
 * SeekBar that shows a text popup while it is touched and keeps that popup centered over the thumb
 * as the bar redraws. A touch-down opens the popup at the touch point, each onDraw moves and
 * resizes it from the current progress, and lift or cancel closes it. setSeekBarText changes the
 * popup's text.
 */
package com.jalnorio.jpushdemo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class MySeekBar extends SeekBar {
	private View popView = null;
	private int[] position; // 锚点view的位置，即answerBar在屏幕上的位置
	private PopupWindow popWin = null;
	private LayoutInflater inflater;
	private TextView tv;
	private final int mThumbWidth = 5; // 滑块宽度

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化PopupWindow
        inflater = LayoutInflater.from(context);
        popView = inflater.inflate(R.layout.item_ans_bar, null);
        tv = (TextView) popView.findViewById(R.id.tvPop);
        // Focusable popup; onDraw sets its size from the measured content on each redraw.
        popWin = new PopupWindow(popView, popView.getWidth(), popView.getHeight(), true);
        position = new int[2];
    }
    public void setSeekBarText(String str){
    	tv.setText(str);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Refreshes the bar's screen position, which onDraw also uses.
			getLocationOnScreen(position);
			popWin.showAtLocation(MySeekBar.this, Gravity.NO_GRAVITY, 
					(int)event.getX(), ((int)getY() - getHeight()/2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			popWin.dismiss();
			break;
		}
    	
        return super.onTouchEvent(event);
    	
    }

    private int getViewWidth(View v){
    	// Measuring with UNSPECIFIED specs gives the popup's natural content width, used both for
    	// centering and as its size.
    	int  w = MeasureSpec.makeMeasureSpec(0,  
                MeasureSpec.UNSPECIFIED);  
		int  h = MeasureSpec.makeMeasureSpec(0,  
		                MeasureSpec.UNSPECIFIED);  
		v.measure(w, h); 
		return v.getMeasuredWidth(); 
    } 
    
    private int getViewHeight(View v){
    	int  w = MeasureSpec.makeMeasureSpec(0,  
                MeasureSpec.UNSPECIFIED);  
		int  h = MeasureSpec.makeMeasureSpec(0,  
		                MeasureSpec.UNSPECIFIED);  
		v.measure(w, h); 
		return v.getMeasuredHeight(); 
    }
    
    @SuppressLint("NewApi")
    @Override
	protected synchronized void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(popWin == null)
        	return;
        // Thumb offset in pixels: progress 50 of 100 on a 605 px bar gives 50 * 600 / 100 = 300.
        int thumb_x = getProgress() * (getWidth() - mThumbWidth) / getMax();
        try{
        	getLocationOnScreen(position);
        	int x = (int) getY();
        	int h = getHeight();
        	// Centers the popup on the thumb, shifted 2 px right, with its top one bar height
        	// above the bar; any exception from the update is ignored.
        	popWin.update(position[0] + thumb_x - getViewWidth(popView)/2 + 2, 
    				(position[1] - getHeight()), 
    				getViewWidth(popView), 
    				getViewHeight(popView));
        }catch (Exception e) { }
    	 
    }
}
