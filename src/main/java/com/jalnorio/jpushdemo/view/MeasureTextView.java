/*
 * TextView that replaces its measured height with an estimate that also counts the emoji items set
 * through setBqCount, keeping the width from the normal measure.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.TextView;

import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;

public class MeasureTextView extends TextView {

	private static final String TAG = "MeasureTextView";
	private Context context;

	public MeasureTextView(Context context) {
		super(context);
		this.context = context;
	}

	public MeasureTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MeasureTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private int bqCount = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Layout layout = getLayout();
		// Adjusts only once a layout exists; before that the normal measured size stands.
		if (layout != null) {
			String str = "";
			for (int i = 0; i < bqCount; i++) {
				// Each emoji counts as the width of two "v" characters when estimating line wraps.
				str += "vv";
			}
			MyLog.i(TAG, "表情条目:" + bqCount);
			int height = (int) FloatMath.ceil(getMaxLineHeight(getText().toString() + str)) +
					getCompoundPaddingTop() + getCompoundPaddingBottom();
			int width = getMeasuredWidth();
			setMeasuredDimension(width, height);
		}
	}

	private float getMaxLineHeight(String str) {
		float max_width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		float padding_left = getPaddingLeft();
		float padding_right = getPaddingRight();
		float padding_reft = DensityUtil.dip2px(context, 13);
		// Line count is the text width divided by the screen width minus the left padding and 13
		// dp, plus 0.3, rounded up: 1500 px of text over 1021 px gives 1.47 + 0.3, so 2 lines.
		int line_count = (int) Math.ceil((getPaint().measureText(str)) / (max_width - padding_left - padding_reft) + 0.3);
		// Each line is the font's descent minus ascent plus line_count dp, so text with more lines
		// also gets more spacing on every line.
		float content_height = line_count
				* (getPaint().getFontMetrics().descent - getPaint().getFontMetrics().ascent + DensityUtil.dip2px(context, line_count));
		return content_height;
	}

	public void setBqCount(int i) {
		this.bqCount = i;
	}

}
