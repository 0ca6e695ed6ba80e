/*
 * Adds nothing beyond WebView; both constructors only forward, and the one taking attributes
 * allows use from layout XML.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 配合 VideoEnabledWebChromeClient 全屏播放网页视频的 WebView
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
