/*
 * Plays a video lesson in a screen that rearranges its video box, a swipeable rotating view and a
 * sliding list drawer for portrait, landscape and full-screen layouts. Playback, download and list
 * events arrive as numbered messages on MainHandler, which onCreate hands to JNIClass, and each
 * message code updates one part of the UI. Captions are fetched on a background thread into srtMap
 * and drawn by showSRT whenever message 3 arrives. The layout methods share sW, sH, vertical, full
 * and mode, need the views looked up first, and post message 30 a second later so the rotating
 * view is realigned.
 */
package com.jalnorio.ims;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.view.CYRotateView;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.SRT;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SrtUtil;
import com.jalnorio.wtxplayer.JNIClass;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class WtxActivity extends WtxBaseActivity implements View.OnClickListener,
        CYRotateView.CYRotateViewTouchUpListener {

    private static final String TAG = "WtxActivity";
    private View videolayout;
    /**
     * Offset from the raw touch point to the video box's left and top margins, taken on
     * ACTION_DOWN so dragging keeps the box at the same spot under the finger.
     */
    private int _xDelta;
    private int _yDelta;
    /**
     * Raw touch-down point, used only to tell a drag (more than 20 px in either axis) from a tap.
     */
    private int _x, _y;
    /**
     * Reassigned by every layout method; toVertical stores the display width here, so its meaning
     * depends on which method ran last.
     */
    private int sH;
    static String title;
    private ImageButton hideBtn;
    private SlidingDrawer panel;
    private TextView totleTv;
    private ProgressBar pbar;
    private TextView percent, speedTv, tvSrt;
    private EditText keyword;
    private TextView tv;
    private int sW;
    private View rootlayout;
    private View controlbar;
    private View downlayout;
    /**
     * True while the videosize button has put the video in full-screen; onConfigurationChanged
     * then resizes the video instead of running the normal layout.
     */
    private boolean full = false;
    /**
     * Becomes 1 once a landscape touch has moved past the drag threshold, so the following
     * ACTION_UP is treated as the end of a drag and not as a tap.
     */
    private int mode = 0;
    private ImageView vsBtn;
    private boolean vertical = true;
    private String srt;
    /**
     * Captions keyed by an Integer, read by showSRT in ascending key order; stays null until
     * getSrt parses something.
     */
    private TreeMap<Integer, SRT> srtMap;

    /**
     * Picks the layout from the orientation the resources report now, so it must run after a
     * configuration change has been applied.
     */
    private void changeOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toLand();
        } else {
            toVertical();
        }
    }

    /**
     * Sizes the video box to a 4:3 area as wide as the reported display width. For a 720x1280
     * portrait display the box is 720x540 and the video inside the 2 px padding is 716x536. sW and
     * sH are then swapped so sW holds the longer side (1280) and sH the shorter (720).
     */
    private void getScale() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        sW = dm.widthPixels;
        sH = dm.heightPixels;
        // the video box is sized from the width as reported, before sW/sH are swapped
        int videoW = sW;
        if (sW < sH) {
            int tempsW = sW;
            sW = sH;
            sH = tempsW;
        }
        int videoH = (int) ((double) videoW * 0.75D);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoW, videoH);
        videolayout.setLayoutParams(lp);
        videolayout.setPadding(2, 2, 2, 2);
        vv.changeVideoSize(videoW - 4, videoH - 4);
    }

    /**
     * Landscape layout: the rotating view fills the parent, the video box gets the fixed landW x
     * landH size and is raised above it, and the drawer takes half the screen width on the right.
     */
    private void toLand() {
        vertical = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sW = dm.widthPixels;
        sH = dm.heightPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        rotate.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(landW, landH);
        videolayout.setLayoutParams(lp);
        vv.changeVideoSize(landW - 2, landH - 2);
        videolayout.bringToFront();
        lp = new RelativeLayout.LayoutParams(sW / 2, RelativeLayout.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(lp);
        panel.bringToFront();
        handler.sendEmptyMessageDelayed(30, 1000);
    }

    /**
     * Portrait layout. The display width is stored in sH and drives a 4:3 box: width 720 gives a
     * 720x540 box and a 718x538 video. The rotating view and the drawer are then anchored below
     * the video box.
     */
    private void toVertical() {
        vertical = true;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sH = dm.widthPixels;
        sW = dm.heightPixels;
        int videoH = (int) ((double) sH * 0.75D);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sH, videoH);
        videolayout.setLayoutParams(lp);
        vv.changeVideoSize(sH - 2, videoH - 2);
        videolayout.bringToFront();
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.video_layout);
        rotate.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.video_layout);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(lp);
        handler.sendEmptyMessageDelayed(30, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press while the drawer is open only closes the drawer; a repeated or later
        // press falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && panel != null && panel.isOpened()) {
            panel.close();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e("WTX", "OnDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.e("WTX", "OnStop");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles full-screen. Leaving it restores the orientation layout and hands rotation
            // back to the sensor (4 is SCREEN_ORIENTATION_SENSOR). Entering it locks landscape:
            // sensor landscape (6) when system auto-rotate is on, fixed landscape (0) otherwise.
            case R.id.videosize:
                if (full) {
                    full = false;
                    vsBtn.setImageResource(R.drawable.actrl2_20_20);
                    videolayout.setBackgroundColor(0xffff0000);
                    changeOrientation();
                    this.setRequestedOrientation(4);
                } else {
                    full = true;
                    vsBtn.setImageResource(R.drawable.actrl1_20_20);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    videolayout.setBackgroundColor(0xff000000);
                    if (AUTOROTATTE == 1) {
                        this.setRequestedOrientation(6);
                    } else {
                        this.setRequestedOrientation(0);
                    }
                    // Keeps 50 px of height free and a 4:3 width: with sH 720 the video is 670
                    // tall and 891 wide (670 * 1.33, truncated).
                    int videoH = sH - 50;
                    int videoW = (int) (videoH * 1.33D);
                    vv.changeVideoSize(videoW, videoH);
                    videolayout.setLayoutParams(lp);
                }
                // Each branch changes the layout, so the rotating view is realigned one second
                // later through message 30.
                handler.sendEmptyMessageDelayed(30, 1000);
                break;
            case R.id.start_btn:
                startVideo();
                break;
            case R.id.pause_btn:
                pauseVideo();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Outside full-screen the normal orientation layout runs. In full-screen, fresh metrics
        // are read: landscape keeps the 50 px margin (sH 720 gives 891x670), and portrait uses the
        // full width at 4:3 (sW 720 gives 720x540).
        if (!full) {
            changeOrientation();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            sW = dm.widthPixels;
            sH = dm.heightPixels;
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int videoH = sH - 50;
                int videoW = (int) (videoH * 1.33D);
                vv.changeVideoSize(videoW, videoH);
            } else {
                vv.changeVideoSize(sW, (int) (sW * 0.75D));
            }
        }
        handler.sendEmptyMessageDelayed(30, 1000);
    }

    @Override
    protected void onResume() {
        // The connectivity receiver is created and registered on every resume and unregistered in
        // onPause, so registrations stay paired with the visible period.
        super.onResume();
        MobclickAgent.onPageStart("WtxActivity");
        MobclickAgent.onResume(this);
        MyLog.d("NetReceiver", "焦点  注册广播");
        receiver = new NetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WtxActivity");
        MobclickAgent.onPause(this);
        MyLog.e("WTX", "OnPause");
        if (receiver != null) {
            unregisterReceiver(receiver);
            // Clearing the reference makes a later onPause skip unregistering a receiver that is
            // already gone.
            receiver = null;
            MyLog.d("NetReceiver", "注销了广播");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_wtx);
        MyLog.e("Play", "进入到播放页面的事件WTX:" + System.currentTimeMillis());
        // The handler must exist before the caption thread starts and before JNIClass.setHandler,
        // because both can lead to messages being posted to it.
        handler = new MainHandler(this);

        // Captions are fetched off the UI thread; the position tick shows them once they are in.
        new Thread() {
            public void run() {
                getSrt();
            }
        }.start();

        JNIClass.setHandler(handler);
        speedTv = (TextView) findViewById(R.id.speed);
        tvSrt = (TextView) findViewById(R.id.tv_srt);
        vsBtn = (ImageView) findViewById(R.id.videosize);
        vsBtn.setOnClickListener(this);
        videolayout = findViewById(R.id.video_layout);
        videolayout.setBackgroundColor(0xffff0000);
        vv = (CustomVideoView) this.findViewById(R.id.video);
        vv.setType(1);
        // getScale reads videolayout and vv, so both must be looked up above this call.
        getScale();
        rootlayout = findViewById(R.id.root);
        hideBtn = (ImageButton) findViewById(R.id.panelHandle);
        controlbar = findViewById(R.id.seek_layout);
        controlbar.setBackgroundColor(0xffffffff);
        controlbar.bringToFront();

        keyword = (EditText) findViewById(R.id.search);
        keyword.addTextChangedListener(watcher);
        currentTv = (TextView) findViewById(R.id.current);
        totleTv = (TextView) findViewById(R.id.totle);
        rotate = (CYRotateView) this.findViewById(R.id.rotate);
        rotate.setVisibility(View.VISIBLE);
        rotate.setRotateViewTouchUpListener(this);
        // The ImageView is the first page of the rotating view. Stepping to the next page and back
        // again right after adding it runs one full turn before the angle and no-wrap settings are
        // applied.
        image = new ImageView(this);
        rotate.addView(image);
        rotate.rorateToNext();
        rotate.rorateToPre();
        rotate.setRoateAngle(80);
        rotate.setIsNeedCirculate(false);

        tv = new TextView(this);
        tv.setText("结果");
        tv.setBackgroundColor(Color.LTGRAY);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(dip2px(15));
        tv.setGravity(Gravity.CENTER);
        rotate.addView(tv);

        // The second text page is inserted at index 0, in front of the image. The tv field keeps
        // pointing at this one, and message 1 later sets its text.
        tv = new TextView(this);
        tv.setBackgroundColor(Color.LTGRAY);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(dip2px(15));
        tv.setGravity(Gravity.CENTER);
        rotate.addView(tv, 0);

        startBtn = (Button) findViewById(R.id.start_btn);
        pauseBtn = (Button) findViewById(R.id.pause_btn);

        startBtn.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        seekbar = (SeekBar) findViewById(R.id.seek);
        seekbar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        // In portrait, touches on the video only act on ACTION_UP, showing the control bar. In
        // landscape, the floating box can be dragged by changing its margins.
        vv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                int X = (int) arg1.getRawX();
                int Y = (int) arg1.getRawY();
                RelativeLayout.LayoutParams lParams;
                switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (vertical) {
                            return true;
                        }
                        lParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();
                        _x = X;
                        _y = Y;
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("tag", vertical + " " + mode);
                        // A portrait tap or a landscape touch that never became a drag shows the
                        // control bar and schedules message 11, which hides it five seconds later
                        // unless a seek is in progress.
                        if (vertical || mode == 0) {
                            Log.i("tag", "set control bar visible");
                            controlbar.setVisibility(View.VISIBLE);
                            controlbar.bringToFront();
                            handler.sendEmptyMessageDelayed(11, 5000);
                            return true;
                        }
                        // The drag has ended; resetting mode lets the next touch count as a tap
                        // again.
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (vertical) {
                            return true;
                        }
                        // Movement of 20 px or less from the down point is ignored, so a slightly
                        // shaky tap still counts as a tap.
                        if (Math.abs(_x - X) > 20 || Math.abs(_y - Y) > 20) {
                            mode = 1;
                            lParams = (RelativeLayout.LayoutParams) videolayout.getLayoutParams();

                            lParams.leftMargin = X - _xDelta;
                            lParams.topMargin = Y - _yDelta;
                            // Negative right and bottom margins equal to the box size stop those
                            // edges from squeezing the landW x landH box as it moves toward the
                            // screen edge.
                            lParams.rightMargin = -landW;
                            lParams.bottomMargin = -landH;
                            videolayout.setLayoutParams(lParams);
                            break;
                        }
                        return true;
                    default:
                        break;
                }
                rootlayout.invalidate();
                return true;
            }
        });
        setVideo();
        lv = (ExpandableListView) findViewById(R.id.list);
        // A cache color hint of 0 is fully transparent, so scrolling does not paint a solid
        // background behind rows.
        lv.setCacheColorHint(0x000000);
        lv.setDivider(new ColorDrawable(0xff000000));
        lv.setGroupIndicator(null);
        lv.setDividerHeight(1);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                panel.close();
                listItemClick(groupPosition, childPosition, 0);
                return true;
            }
        });

        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group with no children acts like a leaf: it closes the drawer and opens the
                // group with child index -1. Otherwise returning false leaves the default expand
                // or collapse behavior in place.
                if (child.get(groupPosition).isEmpty()) {
                    panel.close();
                    listItemClick(groupPosition, -1, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        pbar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
        pbar.setMax(100);
        percent = (TextView) findViewById(R.id.downloadpercent);
        downlayout = findViewById(R.id.downlayout);
        panel = (SlidingDrawer) findViewById(R.id.scrollole);
        panel.bringToFront();
        // The handle's image swaps between the hide and show drawables to follow the drawer's
        // state.
        panel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                hideBtn.setBackgroundResource(R.drawable.hide);
            }
        });

        panel.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                hideBtn.setBackgroundResource(R.drawable.show);
            }
        });
        // In portrait at creation only the flag is set, because getScale above already sized the
        // box for portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toLand();
        } else {
            this.vertical = true;
        }
        // Until getSrt has produced captions, this hides the caption line.
        showSRT();

        try {
            // If the setting is missing, the exception is printed and AUTOROTATTE keeps its
            // previous value; onClick reads it to choose between sensor and fixed landscape.
            AUTOROTATTE = Settings.System
                    .getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        updataAccelerometer();
    }

    /**
     * Loads captions from files next to the video: the path with "video.mp4" replaced by
     * jalnorioCaption.xml first, then jalnorioCaption.srt if that is null or empty. If both fail, srt
     * and srtMap stay null.
     */
    private void getSrt() {
        try {
            // If videoPath does not contain "video.mp4", replace leaves it unchanged and the
            // request goes to the video URL itself.
            String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.xml");
            HttpGet method = new HttpGet(srtPath);
            HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
            srt = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.i(TAG, "srt=" + srt);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This second request also runs when the first one threw, because srt is then still null.
        if (null == srt || "".equals(srt)) {
            String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
            HttpGet method = new HttpGet(srtPath);
            HttpResponse response = null;
            try {
                response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
                srt = EntityUtils.toString(response.getEntity(), "UTF-8");
                Log.i(TAG, "srt=" + srt);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Content fetched from the .srt file is also tried as XML first. Parsing it fails, the
        // .srt file is fetched again and parsed with the plain SRT parser.
        if (srt != null && !"".equals(srt)) {
            try {
                srtMap = SrtUtil.parseSrtXml(srt);
            } catch (Exception e) {
                e.printStackTrace();
                // not a valid XML caption, fall back to the plain .srt file
                try {
                    String srtPath = videoPath.replace("video.mp4", "jalnorioCaption.srt");
                    HttpGet method = new HttpGet(srtPath);
                    HttpResponse response = ((CrashApplication) getApplication()).getHttpClient().execute(method);
                    srt = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Log.i(TAG, "srt=" + srt);
                    srtMap = SrtUtil.parseSrt(srt);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the UI thread at every message 3. The first entry in key order whose begin and end
     * times strictly enclose the position is rendered as HTML: at 5000 ms an entry from 4000 to
     * 6000 is shown, but not at exactly 4000. If no entry matches, the previous caption text stays
     * on screen.
     */
    private void showSRT() {
        int currentTime = vv.getCurrentPosition();
        if (null == srtMap || srtMap.size() <= 0) {
            tvSrt.setVisibility(View.GONE);
        } else {
            tvSrt.setVisibility(View.VISIBLE);
            Set s = srtMap.keySet();
            Iterator it = s.iterator();

            while (it.hasNext()) {
                Integer keyTime = (Integer) it.next();
                SRT srtbean = srtMap.get(keyTime);
                if (currentTime > srtbean.getBeginTime() && currentTime < srtbean.getEndTime()) {
                    Spanned sp = Html.fromHtml(srtbean.getSrtBody());
                    tvSrt.setText(sp);
                    break;
                }
            }
        }
    }

    @Override
    public void TouchUpListener(int dir) {
        if (dir == 0) {
            if (downlayout.getVisibility() != View.VISIBLE) {
                downlayout.setVisibility(View.VISIBLE);
                downlayout.bringToFront();
                handler.sendEmptyMessageDelayed(20, 5000);
            }
        } else if (dir == -1) {
            if (!list.isEmpty()) {
                int i1 = currentlist - 1;
                if (i1 >= 0) {
                    jump(i1);
                }
            }
        } else if (dir == 1) {
            if (!list.isEmpty()) {
                int i1 = currentlist + 1;
                if (i1 < list.size()) {
                    jump(i1);
                }
            }
        }
    }

    /**
     * Holds the activity weakly, so pending delayed messages do not keep a finished activity in
     * memory; once the activity has been collected, every message is dropped.
     */
    static class MainHandler extends Handler {
        private final WeakReference<WtxActivity> mActivity;

        MainHandler(WtxActivity activity) {
            mActivity = new WeakReference<WtxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WtxActivity activity = mActivity.get();
            MyLog.d("wtxplay", "----hander what: " + msg.what);
            if (activity != null) {
                super.handleMessage(msg);
                // Each what code maps to one UI action; the codes must match the values posted by
                // onClick, the touch listener, the layout methods and JNIClass.
                if (msg.what == 1) {
                    activity.buildPic();
                    activity.tv.setText("前一页");
                } else if (msg.what == 2) {
                    activity.videoOver();
                } else if (msg.what == 3) {
                    activity.sync();
                    activity.showSRT();
                } else if (msg.what == 4) {
                    // arg1 is the total duration; it sets both the total label and the seek bar's
                    // maximum, so later position updates fit the bar.
                    activity.totleTv.setText(activity.formatTime(msg.arg1));
                    activity.seekbar.setMax(msg.arg1);
                } else if (msg.what == 5) {
                    // Seeks to arg1 and keeps playing unless the paused flag equals 1.
                    activity.vv.seekTo(msg.arg1);
                    if (activity.paused != 1) {
                        activity.vv.start();
                    }
                } else if (msg.what == 6) {
                    // The adapter is built on the first list update, with the first group expanded
                    // if any exist; later updates only refresh the same adapter, so group and
                    // child must be changed in place.
                    if (null == activity.adapter) {
                        activity.adapter = new LevelListAdapter(activity, activity.group, activity.child);
                        activity.lv.setAdapter(activity.adapter);
                        if (!activity.group.isEmpty()) {
                            activity.lv.expandGroup(0);
                        }
                    } else {
                        activity.adapter.notifyDataSetChanged();
                    }
                } else if (msg.what == 7) {
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                } else if (msg.what == 8) {
                    // A new picture buffer of arg1 bytes is allocated and registered with
                    // JNIClass, replacing any earlier one.
                    activity.picbuff = new byte[msg.arg1];
                    JNIClass.setBuffer(activity.picbuff, msg.arg1);
                } else if (msg.what == 9) {
                    activity.downloadOK = true;
                } else if (msg.what == 10) {
                    activity.startBtn.performClick();
                } else if (msg.what == 11) {
                    // While the seek bar is being dragged, hiding is put off by another five
                    // seconds instead of happening now.
                    if (activity.isChanging) {
                        activity.handler.sendEmptyMessageDelayed(11, 5000);
                    } else {
                        activity.controlbar.setVisibility(View.INVISIBLE);
                    }
                } else if (msg.what == 13) {
                    activity.downloadOK = true;
                    activity.downloadOver = true;
                    Toast.makeText(activity, "下载完毕", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 14) {
                    activity.fileSize = msg.arg1;
                } else if (msg.what == 15) {
                    activity.pbar.setProgress(msg.arg1);
                    activity.percent.setText(msg.arg1 + "%");
                    //speedTv
                    DecimalFormat df_two = new DecimalFormat("######0.0");
                    String speed;
                    // arg1 is the percent done and arg2 the speed. Values above 1000 are divided
                    // by 1000 and shown as MBps: 2500 becomes "2.5 MBps", while 800 stays "800.0
                    // KBps".
                    if (msg.arg2 > 1000) {
                        speed = df_two.format(msg.arg2 / 1000.0) + " MBps";
                    } else {
                        speed = df_two.format(msg.arg2) + " KBps";
                    }
                    activity.speedTv.setText(speed);
                    // At 100% the speed label is reset and task2 is cancelled, which stops further
                    // progress updates.
                    if (msg.arg1 >= 100) {
                        activity.speedTv.setText("0.0KBps");
                        activity.task2.cancel();
                    }
                } else if (msg.what == 16) {
                    Toast.makeText(activity, "欢迎" + activity.nick
                            + "学习课程", Toast.LENGTH_LONG).show();
                } else if (msg.what == 20) {
                    activity.downlayout.setVisibility(View.GONE);
                } else if (msg.what == 30) {
                    activity.rotate.toScreen(1);
                } else if (msg.what == 88) {
                    // Cancels and clears ptimer before finishing the activity, so the timer does
                    // not keep running after the screen closes.
                    MyLog.d("NetReceiver", "\tTask is pause!");
                    activity.ptimer.cancel();
                    activity.ptimer = null;
                    activity.finish();
                }
            }
        }
    }
}
