/*
 * Sizes itself purely from the parent's measure specs. getDefaultSize takes the offered size for
 * exact or at-most specs and 0 when unspecified, ignoring the video's own size.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnorio.ims.view.CustomVideoView;

/**
 * 铺满父布局的视频控件（不保持视频宽高比）
 */
public class FullScreenVideoView extends CustomVideoView {

	public FullScreenVideoView(Context context) {
		super(context);
	}

	public FullScreenVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
	}
}
