/*
 * Reports itself as always focused, so the single-line marquee keeps scrolling without real focus.
 * A repeat limit of -1 means the scrolling never stops.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行文字，过长时不需获得焦点也循环滚动
 */
public class RollTextView extends TextView {

	public RollTextView(Context context) {
		super(context);
		init();
	}

	public RollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
