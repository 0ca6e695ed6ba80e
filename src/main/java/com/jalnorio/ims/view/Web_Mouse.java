/*
 * Layout that wraps a WebView under a MouseImageView overlay. In Flash mode on API 19 and above, a
 * VideoView that plays .mp4 files replaces the WebView. Page zoom comes from the size table,
 * chosen by the switched, full and vertical state. setFull and ConfigurationChanged save the
 * current address and load about:blank. onPageFinished for the blank page then loads the saved
 * address again, and onPageStarted applies the initial scale for the new state. In video mode,
 * loadWebUrl drives the video and leaves the WebView unused.
 */
package com.jalnorio.ims.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalnorio.ims.SizeItem;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.ImageManager2;

/**
 * 显示WebView的界面
 * 
 */
public class Web_Mouse extends RelativeLayout {

	private WebView wb;
	private MouseImageView image;
	private View view;
	private String script;

	/**
	 * Zoom table indexed 0 landscape, 1 portrait, 2 switched, 3 full-screen landscape, 4
	 * full-screen portrait. It must be non-null and reach the picked index before setSwitch or any
	 * page start, because only loadJS checks for null.
	 */
	private SizeItem[] size;
	private boolean vertical = false;
	private boolean switched = false;
	private boolean full = false;
	/**
	 * Address saved before a detour through about:blank. It is loaded again when the blank page
	 * finishes.
	 */
	private String url;
	
//	swf是否处理，视频的显示
	private VideoView video_swf;
	private ImageView iv_swf;
	private boolean isFlash = false;
	private String picPath = "";
	private Context cont;

	public void setOnPageFinishedListener(
			onPageFinishedListener onPageFinishedListener) {
		this.l = onPageFinishedListener;
	}

	private onPageFinishedListener l;

	public interface onPageFinishedListener {
		void onPageFinished(Web_Mouse web_Mouse);
	}

	public Web_Mouse(Context context) {
		super(context);
		cont = context;
		script = "var meta=document.createElement('meta');";
		script += "meta.setAttribute('name','viewport');";
		script += "meta.setAttribute('content','width=100%, "
				+ "user-scalable=no, target-densitydpi=device-dpi');";
		script += "document.getElementsByTagName('head')[0].appendChild(meta);";
		script += "alert('width:' + document.body.clientWidth);";
		init(context);
	}

	public Web_Mouse(Context context, SizeItem[] size) {
		super(context);
		cont = context;
		script = "var meta=document.createElement('meta');";
		script += "meta.setAttribute('name','viewport');";
		script += "meta.setAttribute('content','width=100%, "
				+ "user-scalable=no, target-densitydpi=device-dpi');";
		script += "document.getElementsByTagName('head')[0].appendChild(meta);";
		script += "alert('width:' + document.body.clientWidth);";
		this.size = size;
		init(context);
	}
	
	public Web_Mouse(Context context, SizeItem[] size, boolean isFlash,String picPath) {
		super(context);
		cont = context;
		this.isFlash = isFlash;
		script = "var meta=document.createElement('meta');";
		script += "meta.setAttribute('name','viewport');";
		script += "meta.setAttribute('content','width=100%, "
				+ "user-scalable=no, target-densitydpi=device-dpi');";
		script += "document.getElementsByTagName('head')[0].appendChild(meta);";
		script += "alert('width:' + document.body.clientWidth);";
		this.size = size;
		this.picPath = picPath;
		init(context);
	}

	public void setSize(SizeItem[] s) {
		this.size = s;
	}

	public void setSwitch(boolean b) {
		this.switched = b;
		String js = "";
		if (switched) {
			// Applied at once to the current page through a javascript: URL. Switched wins over
			// full, and full wins over orientation.
			js = "javascript:document.body.style.zoom = " + size[2].scale + ";";
		} else if (full) {
			js = "javascript:document.body.style.zoom = "
					+ size[vertical ? 4 : 3].scale + ";";
		} else {
			if (vertical) {
				js = "javascript:document.body.style.zoom = " + size[1].scale
						+ ";";
			} else {
				js = "javascript:document.body.style.zoom = " + size[0].scale
						+ ";";
			}
		}
		wb.loadUrl(js);
	}

	public void setFull(boolean full) {
		this.full = full;
		// Zoom is not applied here. The reload through about:blank makes onPageStarted call
		// setScale with the new flag, and nothing reloads if the view already shows the blank
		// page.
		String tmp = wb.getUrl();
		if (!"about:blank".equals(tmp)) {
			this.url = tmp;
			loadWebUrl("about:blank");
		}
	}

	/**
	 * 当屏幕方向改变时，调用
	 */
	public void ConfigurationChanged() {
		// Only orientation changes vertical after init. The reload is skipped while switched,
		// because entry 2 does not depend on orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			vertical = false;
		} else {
			vertical = true;
		}
		if (!switched) {
			String tmp = wb.getUrl();
			if (!"about:blank".equals(tmp)) {
				this.url = tmp;
				loadWebUrl("about:blank");
			}
		}
	}

	/**
	 * 当屏幕方向改变时，调用
	 */
	public void ConfigurationChanged(boolean switched) {
		// Unlike the other overload, this one keeps vertical as it is and reloads whatever the
		// switched value.
		this.switched = switched;
		String tmp = wb.getUrl();
		if (!"about:blank".equals(tmp)) {
			this.url = tmp;
			loadWebUrl("about:blank");
		}
	}

	public void loadJS() {
		String js = "";
		// Uses the same index choice as setScale, but sets CSS zoom on the page already loaded. It
		// does nothing without a size table.
		if (size != null) {
			if (switched) {
				js = "javascript:document.body.style.zoom = " + size[2].scale
						+ ";";
			} else if (full) {
				if (vertical) {
					js = "javascript:document.body.style.zoom = "
							+ size[4].scale + ";";
				} else {
					js = "javascript:document.body.style.zoom = "
							+ size[3].scale + ";";
				}
			} else {
				if (vertical) {
					js = "javascript:document.body.style.zoom = "
							+ size[1].scale + ";";
				} else {
					js = "javascript:document.body.style.zoom = "
							+ size[0].scale + ";";
				}
			}
			wb.loadUrl(js);
		}
	}

	/***
	 * 设置缩放比例
	 */
	private void setScale() {
		float tmpscale;
		if (switched) {
			tmpscale = size[2].scale;
		} else if (full) {
			if (vertical) {
				tmpscale = size[4].scale;
			} else {
				tmpscale = size[3].scale;
			}
		} else {
			if (vertical) {
				tmpscale = size[1].scale;
			} else {
				tmpscale = size[0].scale;
			}
		}
		// The table value is multiplied by density / 160. For example, 0.5 at 320 dpi becomes 1.0,
		// so setInitialScale(100).
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		float tmp = screenDensity / 160f;
		tmpscale *= tmp;
		Log.e("tagg", "set init scale to " + tmpscale + ", " + screenDensity);
		wb.setInitialScale((int) (100 * tmpscale));
	}
	
	private boolean needLoadVideo(){
		// Video mode needs both the Flash flag and API level 19 or higher, and every video branch
		// checks it again.
		return isFlash&&Build.VERSION.SDK_INT>=19;
	}
	
	public void seekTo(int current){
		if(video_swf!=null){
			video_swf.seekTo(current);
		}
	}
	public void play(){
		if(video_swf!=null){
			video_swf.start();
			// Clearing the background after start leaves only the video frames visible.
			video_swf.setBackgroundResource(0);
		}
	}
	public boolean isPlaying(){
		boolean b = false;
		if(video_swf!=null){
			b = video_swf.isPlaying();
		}
		return b;
	}
	
	public void pause(){
		if(video_swf!=null){
			video_swf.pause();
		}
	}
	@TargetApi(11)
	private void init(Context context) {
		// vertical starts false, so only a portrait start sets it here.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			vertical = true;
		}
		view = LayoutInflater.from(context).inflate(R.layout.web_mouse, this,
				true);
		wb = (WebView) view.findViewById(R.id.web);
		// In video mode the VideoView is shown and the WebView hidden. When playback fails, the
		// picPath thumbnail is shown in its place.
		if(needLoadVideo()){
			video_swf = (VideoView) view.findViewById(R.id.video_swf);
			iv_swf = (ImageView) view.findViewById(R.id.iv_swf);
			video_swf.setVisibility(VISIBLE);
			video_swf.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("tagg", "视频出错了==="+what);
					if(needLoadVideo()){
						iv_swf.setVisibility(VISIBLE);
						video_swf.setVisibility(GONE);
						ImageManager2.from(cont).displayImage(iv_swf, picPath,
								R.drawable.thumbico_60_49);
					}
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog of its own.
					return true;
				}
			});
			wb.setVisibility(GONE);
		}
		if(Build.VERSION.SDK_INT>=11){
			// Renders the WebView in software on API 11 and above.
			wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		wb.getSettings().setJavaScriptEnabled(true);

		wb.setHorizontalScrollBarEnabled(false);
		wb.setVerticalScrollBarEnabled(false);
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 空白页加载完后再加载真正的地址
				if (url.equals("about:blank")) {
					// Second half of the blank-page detour: the saved address is loaded now that
					// the blank page is done.
					loadWebUrl(Web_Mouse.this.url);
				} else {
					// Network images blocked at page start are unblocked here, so the page lays
					// out before its images load.
					wb.getSettings().setBlockNetworkImage(false);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Runs at each real page start and needs the size table.
				if (!url.equals("about:blank")) {
					wb.getSettings().setBlockNetworkImage(true);
					setScale();
				}
			}
		});

		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// JavaScript alerts become short toasts, and confirm lets the page's script
				// continue.
				Toast.makeText(cont, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		});
		image = (MouseImageView) view.findViewById(R.id.image);
		image.setBackgroundColor(0);

		// The overlay is transparent and kept above the WebView, so strokes and cursor show over
		// the page.
		image.bringToFront();
	}

	public WebView getWeb() {
		return wb;
	}
	
	public int getCurrent(){
		// Only valid in video mode, because video_swf is set only when needLoadVideo held during
		// init.
		return video_swf.getCurrentPosition();
	}
	public int getDuration(){
		int p = 0;
		if(video_swf!=null){
			p = video_swf.getDuration();
		}
		return p;
	}

	public MouseImageView getImage() {
		return image;
	}

	public void loadWebUrl(String path) {
		if(needLoadVideo()){
			// In video mode, about:blank pauses a visible video. A .swf path has every ".swf"
			// replaced by ".mp4" (for example, a/b.swf becomes a/b.mp4), and the result is loaded
			// paused until play is called. Any other path is ignored.
			if(path.equals("about:blank")){
				if(video_swf!=null&&video_swf.getVisibility()==VISIBLE){
					Log.i("PPTJUMP", "原来开始，现在暂停");
					video_swf.pause();
				}
			}else if(path.contains(".swf")){
				String s = path.replace(".swf", ".mp4");
				if(video_swf!=null&&video_swf.getVisibility()==VISIBLE){
					Uri videoUri = Uri.parse(s);
					video_swf.setVideoURI(videoUri);
					Log.i("PPTJUMP", "重新加载视频");
					video_swf.pause();
				}
			}
		}else{
			if(wb!=null){
				wb.loadUrl(path);
			}
		}
	}

}
