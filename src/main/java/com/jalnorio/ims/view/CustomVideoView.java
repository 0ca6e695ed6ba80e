/*
 * Lets callers force the measured size through changeVideoSize, and makes start and pause notify a
 * listener. The listener is called after the base call each time, whether or not the playback
 * state changed.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 可指定显示尺寸的 VideoView：type 1 拉伸到 changeVideoSize 给的宽高，type 0 在该宽高内保持视频比例；
 * 播放、暂停时通知 PlayPauseListener
 */
public class CustomVideoView extends VideoView {

	private int type = 0;
	private int videoWidth, videoHeight;
	private PlayPauseListener listener;

	public interface PlayPauseListener {
		void onPlay();

		void onPause();
	}

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void changeVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPause();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until both sizes are positive, VideoView measures as usual. Type 1 sets the size
		// directly and skips the parent's measuring; any other type passes EXACTLY specs to
		// VideoView, which keeps the video's ratio inside them.
		if (videoWidth > 0 && videoHeight > 0) {
			if (type == 1) {
				setMeasuredDimension(videoWidth, videoHeight);
				return;
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
