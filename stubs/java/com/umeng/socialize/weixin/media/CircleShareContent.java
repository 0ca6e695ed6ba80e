// Stand-in for the Umeng social share SDK: the content of a WeChat moments share.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMImage;

public class CircleShareContent {
	public void setTargetUrl(String url) {
	}

	public void setShareContent(String content) {
	}

	public void setTitle(String title) {
	}

	public void setShareImage(UMImage image) {
	}
}
