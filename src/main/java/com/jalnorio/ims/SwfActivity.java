/*
 * Plays a course video next to a web view of the matching slide, with a caption bar over the
 * video. onCreate starts a background thread that downloads and parses captions into srtMap, then
 * wires the views and creates a PPTHandler that receives numbered messages. A what==3 message runs
 * updateWeb, which loads the slide whose start time has passed, and showSRT, which shows the
 * caption for the current position. Swipes on the web view seek to the neighbouring slide. The
 * layout switches between a right-hand side panel in landscape and a top strip in portrait, and a
 * button toggles a full-size video.
 */
package com.jalnorio.ims;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.adapter.ImageListAdapter;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.util.SrtUtil;
import com.jalnorio.weblog.JalnorioLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 播放带语音的课件的类
 */
public class SwfActivity extends PlayBaseActivity implements MediaPlayer.OnPreparedListener,View.OnClickListener{
	
	/**
	 * Also used as the page name for the analytics calls, so onPageStart and onPageEnd pair up.
	 */
	private static final String TAG = "SwfActivity";
	private TextView percent;
	private TextView speed;
	private EditText keyword;
	private ProgressBar bar;
	private ImageButton dirBtn;
	private ImageListAdapter imageAdapter;
	private LinearLayout layout;
	private RelativeLayout rootlayout;
	private float density;
	private ImageButton picBtn;
	private View videolayout;
	private ImageView vsBtn;
	/**
	 * Raw X at ACTION_DOWN, compared with the ACTION_UP position in touchSWF.
	 */
	private int touchStartX;
	private FrameLayout fl;
	private TextView tvSrt;
	private String srt;
	/**
	 * Written on the caption thread and read on the UI thread; stays null until a download parses.
	 * TreeMap iterates keys in ascending order.
	 */
	private TreeMap<Integer, SRT> srtMap;
	/**
	 * Created once in changeVideo and reused on later orientation changes.
	 */
	private FrameLayout.LayoutParams srtLayoutParams;
	/**
	 * Converts dp to pixels with rounding, e.g. density 2.0 and 320 dp gives 640.5, which becomes
	 * 640. Needs getScale first, or density is 0 and every size is 0.
	 */
	private int dip2px(double dpValue) { 
		return (int) (density * dpValue + 0.5);
	}
	
	private void getScale(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;   
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		JalnorioLog.LoadAnalyze(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		JalnorioLog.EndAnalyze(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swf);
		setProgressBarIndeterminateVisibility(true);
		fl = (FrameLayout) findViewById(R.id.fl);
		tvSrt = (TextView) findViewById(R.id.tv_srt);
		// The HTTP requests run on their own thread. showSRT is called on the UI thread at the end
		// of getSrt, and again once the views exist.
		new Thread() {
			public void run() {
				getSrt();
			}
		}.start();
		context = this;
		isCompletion = false;
		// The caption thread was started before this check, so it still runs when the activity
		// finishes here.
		if(course==null){
			finish();
		}else{
			setFlash();
			getScale(this);
			layout = (LinearLayout) findViewById(R.id.ppt_videolayout);
			rootlayout = (RelativeLayout) findViewById(R.id.ppt_viewlayout);
			// Same landscape layout as toLand, but without resizing the video, which happens only
			// on a later orientation change.
			if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams parm0 = new RelativeLayout.LayoutParams(dip2px(320),LayoutParams.MATCH_PARENT);
				parm0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        layout.setOrientation(LinearLayout.VERTICAL);
        		layout.setLayoutParams(parm0);
        		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				param1.addRule(RelativeLayout.LEFT_OF, R.id.ppt_videolayout);
				rootlayout.setLayoutParams(param1);
			}
			layout.setBackgroundColor(Color.BLACK);
			
			// Created before the views are found. Handler code reads the views only when messages
			// arrive.
			handler = new PPTHandler(this);
			
			wbBk = (RelativeLayout) this.findViewById(R.id.web_bk);
			wbBk.setOnClickListener(this);
			bar = (ProgressBar) this.findViewById(R.id.arrange_ProgressBar);
			bar.setMax(100);
			percent = (TextView) this.findViewById(R.id.downloadpercent);
			speed = (TextView) this.findViewById(R.id.speed);
			dirBtn = (ImageButton) this.findViewById(R.id.ppt_dir_btn);
			dirBtn.setOnClickListener(this);
			keyword = (EditText) this.findViewById(R.id.ppt_search);
			keyword.addTextChangedListener(watcher);
			picBtn = (ImageButton) this.findViewById(R.id.ppt_preview);
			picBtn.setOnClickListener(this);
			vv = (CustomVideoView) this.findViewById(R.id.ppt_video);
			vv.setType(0);
			setVideo();
			titleTv = (TextView) this.findViewById(R.id.ppt_coursetitle);
			elv = (ExpandableListView)this.findViewById(R.id.list);
			elv.setGroupIndicator(null);
	        setELv();
	        wb = (WebView) this.findViewById(R.id.wb);
	        wb.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					// ACTION_MASK removes the pointer index bits so multi-touch actions still
					// match these cases.
					switch(event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						touchStartX = (int) event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						// A swipe seeks once, when the finger lifts.
						touchSWF((int) event.getRawX());
					}
					// Not consuming the event lets the WebView handle it too, so page scrolling
					// and taps keep working.
					return false;
				}
			});
	        wb.getSettings().setJavaScriptEnabled(true);
			wb.getSettings().setPluginState(WebSettings.PluginState.ON);
			wb.getSettings().setAllowFileAccess(true);
			wb.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning false keeps every navigation inside this WebView.
					return false;
				}
			});
			wb.bringToFront();
	        quizWb = (WebView) this.findViewById(R.id.quiz_web);
	        setQuizWB();
	        videolayout = this.findViewById(R.id.videolayout);
	        vsBtn = (ImageView) this.findViewById(R.id.videosize);
	        vsBtn.setOnClickListener(this);
	        piclayout = this.findViewById(R.id.piclist_layout);
			imageLv = (ListView) this.findViewById(R.id.leftlv);
			imageLv.setCacheColorHint(0);
			showSRT();
		}
	}
	
	private void getSrt() {
		// The caption URL comes from the video URL by swapping the file name, e.g. ".../video.mp4"
		// becomes ".../jalnorioCaption.xml". If videoPath lacks "video.mp4", the URL is left
		// unchanged.
		String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.xml");
		HttpGet method = new HttpGet(srtPath);
		try {
			HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
			srt = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.i(TAG, "srt=" + srt);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty or failed XML download falls back to the plain .srt file.
		if(srt == null || "".equals(srt)){
			srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
			 method = new HttpGet(srtPath);
			try {
				HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
				srt = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i(TAG, "srt=" + srt);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The text is tried as XML first even when it came from the .srt fallback. When that parse
		// throws, the .srt is fetched again and parsed as plain SRT.
		if(srt != null && !"".equals(srt)){
			try {
				srtMap = SrtUtil.parseSrtXml(srt);
			} catch (Exception e) {
				e.printStackTrace();
				// not a valid XML caption: fetch the plain .srt caption instead
				srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
				method = new HttpGet(srtPath);
				try {
					HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
					srt = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.i(TAG, "srt=" + srt);
					srtMap = SrtUtil.parseSrt(srt);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		// Views may only be touched on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showSRT();
			}
		});
	}

	/**
	 * Scans entries in key order and shows the first one whose begin and end strictly enclose the
	 * video position, in the same units as getCurrentPosition. For an entry of 1000–4000, position
	 * 2500 shows it, but 1000 does not. If no entry matches, the previous text stays on screen.
	 */
	private void showSRT() {
		if(vv != null){
			int currentPosition = vv.getCurrentPosition();
			if(srtMap != null && srtMap.size() > 0){
				tvSrt.setVisibility(View.VISIBLE);
				for (Integer i : srtMap.keySet()) {
					SRT srtbean = srtMap.get(i);
					if(currentPosition > srtbean.getBeginTime()
							&& currentPosition < srtbean.getEndTime()){
						Spanned srtBodyHtml = Html.fromHtml(srtbean.getSrtBody());
						tvSrt.setText(srtBodyHtml);
						break;
					}
				}
			}else{
				tvSrt.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * A horizontal swipe wider than 100 dp moves one slide. Right to left goes forward, clamped at
	 * the last slide. Left to right goes back, clamped at 0. Then it seeks 5 seconds past that
	 * slide's start. Example: currentlist 3 and slide 4 at time 60 gives seekVideo(65), which is
	 * 65000.
	 */
	private void touchSWF(int p2) {
		if(!list.isEmpty()){
			int tmp = Math.abs(touchStartX - p2);
			if(tmp > dip2px(100)){
				tmp = currentlist;
				if(touchStartX > p2){
					tmp ++;
					if(tmp >= list.size()){
						tmp --;
					}
				}else{
					tmp --;
					if(tmp < 0){
						tmp = 0;
					}
				}
				int time = (int) list.get(tmp).time;
				time = seekVideo(time + 5);
				vv.seekTo(time);
			}
		}
	}
	@Override
	protected void getMyList() {
		if(getList()){
		if(getFlashInfo() != null)
			handler.sendEmptyMessage(6);
		else
			handler.sendEmptyMessage(20);
		}
	}
	
	/**
	 * Puts the list panel at a fixed 320 dp on the right, with the slides filling the space to its
	 * left.
	 */
	private void toLand() {
		RelativeLayout.LayoutParams parm0 = new RelativeLayout.LayoutParams(dip2px(320),LayoutParams.MATCH_PARENT);
		parm0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parm0);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.LEFT_OF, R.id.ppt_videolayout);
		rootlayout.setLayoutParams(param);
		
		changeVideo();
	}

	/**
	 * Puts the list panel in a 240 dp strip on top, with the slides below it.
	 */
	private void toPor() {
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,dip2px(240));
		layout.setOrientation(2);
		layout.setLayoutParams(parm);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.BELOW, R.id.ppt_videolayout);
		rootlayout.setLayoutParams(param);
		
		changeVideo();
	}
	
	@Override
	protected void changeOrientation(){
		if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			toLand();
		}else{
			toPor();
		}
	}
	
	/**
	 * Fixes the video at 320×240 dp and pins a 45 dp caption bar to the bottom of the frame.
	 */
	private void changeVideo(){
		FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(dip2px(320),dip2px(240));
		videolayout.setLayoutParams(parm);
		if(srtLayoutParams == null)
			srtLayoutParams = new FrameLayout.LayoutParams(dip2px(320),dip2px(45));
		srtLayoutParams.gravity = Gravity.BOTTOM;
		tvSrt.setLayoutParams(srtLayoutParams);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled. Auto-repeats and other keys return false, so they
		// are not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return doBack(true);
		}
		return false;
	}
	
	/**
	 * Finds the last slide whose start time (seconds ×1000) is below current. With times 0, 30 and
	 * 60 and current 45000, the loop stops at index 2 and the decrement gives 1. Before every
	 * slide, it gives -1, clamped to 0. After all slides, len-1 is chosen.
	 */
	private void updateWeb(){
		int len = list.size();
		if(len > 0){
			int tmp = 0;
			while (tmp != len && list.get(tmp).getTime()*1000L < current) {
				tmp++;
			}
			tmp--;
			if(tmp < 0){
				tmp = 0;
			}
			if(tmp == currentWeb){
				return;
			}else{
				String path = slidePath + "/" + list.get(tmp).getFile();
				// An unpassed quiz pauses the video and leaves currentWeb unchanged, so the same
				// check runs again on the next update. The quiz page is loaded only once, so the
				// answers being typed are kept.
				if(list.get(tmp).isQuiz() && !list.get(tmp).isPass()){
					if(quizPosition == tmp){
						return;
					}
					quizPosition = tmp;
					vv.pause();
					quizWb.setVisibility(View.VISIBLE);
					quizWb.loadUrl(path);
				}else{
					// Consecutive slides sharing one file do not reload the page.
					if(!list.get(tmp).getFile().equals(flashPart)){
						flashPart = list.get(tmp).getFile();
						wb.loadUrl(path);
					}
					// Time on the previous slide is credited before currentWeb moves on, and
					// startTime is reset last so the next slide counts from now.
					recordTime = System.currentTimeMillis() - startTime;
					if (clecture != null) {
						addStudyTime(recordTime);
					}
					currentWeb = tmp;
					if(!isSco(list.get(tmp).getImage())){
						tryBrothers();
					}
					startTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so OK is the only way out. OK tries to open the plugin's
	 * store page, ignores any failure such as no store app, and finishes the activity in every
	 * case.
	 */
	private void swfDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您观看的课件需要安装flash插件");
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel1 marks the timer as cancelled so this branch cancels it only once.
				if (!flag && !cancel1) {
					timer.cancel();
					cancel1 = true;
				}
				try {
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setData(Uri.parse("market://details?id=com.adobe.flashplayer"));
					startActivity(installIntent);
				} catch (Exception e) {
				}
				finish();
			}
		});

		builder.setCancelable(false);
		// Showing a dialog on a finishing activity would fail, so it is skipped.
		if(!isFinishing())
			builder.create().show();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Leaving full size restores the layout for the current orientation. Entering it stretches
		// the panel and video to fill the parent and widens the caption bar.
		case R.id.videosize:
			if(full){
				full = false;
				vsBtn.setImageResource(R.drawable.actrl2_20_20);
				changeOrientation();
			}else{
				full = true;
				vsBtn.setImageResource(R.drawable.actrl1_20_20);
				RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				layout.setLayoutParams(parm);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				videolayout.setLayoutParams(param);
				FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,dip2px(45));
				p2.gravity = Gravity.BOTTOM;
				tvSrt.setLayoutParams(p2);
			}
			break;
		case R.id.ppt_preview:
			if(piclayout.getVisibility() != View.VISIBLE){
				// The thumbnail adapter is built on first open and reused, so later toggles only
				// change visibility.
				if(imageAdapter == null){
					imageAdapter = new ImageListAdapter(this, showList, handler, true);
					imageLv.setAdapter(imageAdapter);
				}
				
				piclayout.setVisibility(View.VISIBLE);
			}else{
				piclayout.setVisibility(View.GONE);
			}
			break;
		// Tapping the slide background closes an open thumbnail list.
		case R.id.web_bk:
			if(piclayout.getVisibility() == View.VISIBLE){
				piclayout.setVisibility(View.GONE);
			}
			break;
		case R.id.ppt_dir_btn:
			// Toggles the list panel and swaps the button icon to match.
			if(layout.getVisibility() == View.GONE){
				layout.setVisibility(View.VISIBLE);
				dirBtn.setImageResource(R.drawable.exit_fullscreen_50_50);
			}else{
				layout.setVisibility(View.GONE);
				dirBtn.setImageResource(R.drawable.fullscreen_50_50);
			}
			break;
		}
	}
	@Override
	protected int seekVideo(int time) {
		return time * 1000;
	}

	@Override
	protected void play() {
	}

	@Override
	protected void pause() {
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a closed activity alive. Messages
	 * that arrive after it is collected are dropped.
	 */
	static class PPTHandler extends Handler {
        private final WeakReference<SwfActivity> mActivity; 
        PPTHandler(SwfActivity activity) {  
            mActivity = new WeakReference<SwfActivity>(activity);
        }  
        @Override  
        public void handleMessage(Message msg) {
        	final SwfActivity service = mActivity.get();
            if(service != null){
            super.handleMessage(msg);
				if(msg.what == 1){
					// Duration 0 is LENGTH_SHORT; 1, used below, is LENGTH_LONG.
					Toast.makeText(service, "缩略图下载完成", 0).show();
				}else if(msg.what == 2){
						// arg1 is a position in seconds.
						service.vv.seekTo(msg.arg1 * 1000);
				}else if(msg.what == 3){
					// Per-tick update: skipped while isChanging is set, otherwise it syncs the
					// slide, list index and caption to the video.
					if(!service.isChanging){
						service.updateWeb();
						service.updateEIndex();
						service.showSRT();
					}
				}else if(msg.what == 4){
				}else if(msg.what == 5){
					// arg1 is percent done and arg2 a speed in KB/s. Above 1000 it is shown in MB,
					// e.g. 2500 gives "2.5 MBps" and 800 gives "800.0 KBps". At 100% the speed
					// resets and task2 stops.
					service.bar.setProgress(msg.arg1);
					service.percent.setText(msg.arg1 + "%");
					DecimalFormat df_two = new DecimalFormat("######0.0"); 
					String s;
					if(msg.arg2 > 1000){
						s = df_two.format(msg.arg2/1000.0) + " MBps";
					}else{
						s = df_two.format(msg.arg2) + " KBps"; 
					}
					service.speed.setText(s);
					if(msg.arg1 >= 100){
						service.speed.setText("0.0KBps");
						service.task2.cancel();
					}
				}else if(msg.what == 6){
					// Builds the chapter list, opens the first group when present, starts the
					// video, then downloads pictures on a separate thread.
					service.ladapter = new LevelListAdapter(service, service.group, service.child);
					service.elv.setAdapter(service.ladapter);
					if(!(service.group.isEmpty())){
						service.elv.expandGroup(0);
					}
					service.titleTv.setTextColor(Color.WHITE);
					service.vv.setVideoURI(Uri.parse(service.videoPath));
					service.vv.setMediaController(new MediaController(service));
					service.vv.requestFocus();
					service.vv.postInvalidateDelayed(100);
					service.vv.start();
					Thread thread = new Thread(){
						@Override
						public void run() {
							// Gives the download thread a Looper so code on it can create Handlers
							// or Toasts.
							Looper.prepare();
							service.downloadPic();
						};
					};
					thread.start();
				}else if(msg.what == 7){
					Toast.makeText(service, (String)msg.obj, 1).show();
				}else if(msg.what == 8){
					// isShow makes the next-lecture dialog open only once. Study time is recorded
					// before it appears.
					if(!service.isShow){
						service.isShow = true;
						service.next = true;
						service.recordTime = System.currentTimeMillis() - service.startTime;
						if (service.clecture != null) {
							service.addStudyTime(service.recordTime);
						}
						service.NextDialog();
					}
				}else if(msg.what == 9){
				}else if(msg.what == 10){
					Toast.makeText(service, "欢迎" + service.nick + "学习课程", 1).show();
				}else if(msg.what == 20){
					// Sent when no flash info was found, so the course cannot play without the
					// plugin.
					service.swfDialog();
				}
            }
        }
	}
}
