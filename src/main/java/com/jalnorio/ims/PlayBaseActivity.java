/*
 * Abstract playback screen for one course media item: a video view plays the media, a list of
 * timed entries tracks and seeks the playback position, and web views show slides and quizzes.
 * onCreate reads the application's course and the intent extras, shows a loading dialog and
 * schedules download-progress and record-refresh tasks on one shared Timer. onResume parses the
 * navigation and media XML on background threads; getList fills list, showList, qList, group and
 * child from that XML. onPrepared then picks the start position and starts position sampling.
 * Timer tasks post numbered messages to the handler, and subclasses supply play, pause, seeking,
 * orientation handling and getMyList.
 */
package com.jalnorio.ims;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.adapter.LevelListAdapter;
import com.jalnorio.ims.adapter.MyAdapter;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.ims.item.NaviSAXHandler;
import com.jalnorio.ims.item.PPTSAXHandler;
import com.jalnorio.ims.view.CustomVideoView;
import com.jalnorio.ims.view.Web_Mouse;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.tree.treeview.TreeNodeInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registers itself as the video's prepared listener in setVideo, so onPrepared runs when the media
 * is ready; subclasses must call setVideo after creating vv.
 */
public abstract class PlayBaseActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener {
    private static final String TAG = "PlayBaseActivity";
    protected Context context;
    /**
     * The four paths come from intent extras in onCreate; torName is the key used to ask the
     * controller for torrent state and to stop the torrent on exit.
     */
    protected String videoPath, slidePath, picPath, mediaPath, torName;
    /**
     * Set in onPrepared to the file of the first list entry when playback starts from the
     * beginning.
     */
    protected String flashPart;
    protected boolean downloading;
    /**
     * group and child are parallel lists: child.get(i) holds the entries shown under group.get(i);
     * getLevelList or doSearch rebuilds both.
     */
    protected List<ListItem> group = new ArrayList<ListItem>();
    protected List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();
    /**
     * Every entry parsed from the media XML by getList, after image-less, non-quiz entries are
     * merged into the entry that follows them.
     */
    protected List<ListItem> list = new ArrayList<ListItem>();
    /**
     * The non-hidden entries of list, in order; array maps a list index to its index here.
     */
    protected List<ListItem> showList = new ArrayList<ListItem>();
    /**
     * Quiz entries of list, collected by getList.
     */
    protected List<ListItem> qList = new ArrayList<ListItem>();
    protected List<ListItem> searchList = new ArrayList<ListItem>();
    protected SparseIntArray array = new SparseIntArray();
    protected TextView titleTv;

    protected String path = Environment.getExternalStorageDirectory()
            .toString();
    protected MyAdapter wmAdapter;
    /**
     * Filled by getNavi from the navigation XML; navi() reads the value stored under prefix.
     */
    protected HashMap<String, Integer> map = new HashMap<String, Integer>();
    protected LevelListAdapter ladapter;
    protected View piclayout;
    protected ExpandableListView elv;
    protected ListView imageLv;
    protected Course course;
    protected CustomVideoView vv;
    protected WebView wb, quizWb;
    /**
     * Second-to-last path segment of mediaPath, saved with the position in doBack and compared in
     * onPrepared so a saved position is reused only for the same media folder.
     */
    protected String prefix = null;
    protected String oldStr = "";
    protected ProgressDialog m_pDialog;
    protected boolean isShow = false;
    /**
     * True once the shared timer has been cancelled; checked before each cancel call.
     */
    protected boolean cancel1 = false;
    /**
     * False while playback is active after onPrepared; the completion listener sends message 8
     * only on the false-to-true flip, so it fires once.
     */
    protected boolean isCompletion = true;
    protected boolean isChanging = false;
    /**
     * True until the first onPrepared; list clicks ignored and elapsed time not recorded while it
     * is true.
     */
    protected boolean flag = true;
    /**
     * Set on the first play after preparation; doBack then notifies the controller's handler with
     * message 312.
     */
    protected boolean bstarted = false;
    protected boolean paused = false;
    protected boolean isFlash = false;
    protected boolean full = false;
    protected boolean next = false;
    /**
     * Playback position in milliseconds, sampled by task and compared with entry times in
     * updateEIndex.
     */
    protected int current = 0;
    /**
     * Index in list of the highlighted entry; -1 after a search forces the next updateEIndex to
     * rehighlight.
     */
    protected int currentlist = 0;
    protected int currentWeb = 0;
    /**
     * -1 means no quiz is open; the quiz page's finish handler marks list.get(quizPosition) as
     * passed.
     */
    protected int currentSearch = -1;
    protected int lastWeb = 0;
    /**
     * Start offset in seconds taken from the lecture location or from a matching list entry; -1
     * means none.
     */
    protected int mark = -1;
    protected int quizPosition = -1;
    private SharedPreferences sp;
    /**
     * startTime is set in onPrepared and recordTime is its elapsed span at exit; stayTime marks
     * screen entry and is zeroed by nextExit.
     */
    protected long recordTime, startTime, stayTime = 0;
    protected RelativeLayout wbBk;

    protected String nick = "", lastPath = "";
    protected int currentWM = 100;
    private boolean isNode = true;
    protected Web_Mouse[] wms = new Web_Mouse[3];

    /**
     * Scheduled in onPrepared only when the watermark is enabled: first after 1 s, then every 30
     * s, posting message 10.
     */
    protected TimerTask task3 = new TimerTask() {
        @Override
        public void run() {
            if (handler != null) {
                handler.sendEmptyMessage(10);
            }
        }
    };

    /**
     * One Timer runs every task; after cancel it accepts no new tasks, which is why cancel1 guards
     * each cancel call.
     */
    protected Timer timer = new Timer();

    // Samples the playback position once a second
    protected TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Skips sampling while paused or seeking so the list highlight does not jump;
            // exceptions from the video view are ignored and the next tick retries.
            if (!paused && !isChanging) {
                try {
                    current = vv.getCurrentPosition();
                    handler.sendEmptyMessage(3);
                } catch (Exception e) {
                }
            }
        }
    };

    // Reports download progress (arg1: percent, arg2: speed)
    protected TimerTask task2 = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 5;
            // A local course has nothing to download, so it always reports 100 percent and zero
            // speed.
            if (course.local) {
                msg.arg1 = 100;
                msg.arg2 = 0;
            } else {
                TorStat torStat = GloableParameters.myController
                        .getTorrentState(torName);
                if (torStat == null) {
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                } else {
                    // percentDone is a fraction, e.g. 0.456F × 100 = 45.6, cast to 45 percent;
                    // speed is truncated to an int.
                    msg.arg1 = (int) (torStat.percentDone * 100.0F);
                    msg.arg2 = (int) torStat.speed;
                }
            }
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    };

    protected abstract void changeOrientation();

    protected abstract void getMyList();

    protected abstract void pause();

    protected abstract void play();

    /**
     * Maps an entry time in seconds (from getTime) to the position handed to vv.seekTo by the list
     * click listeners.
     */
    protected abstract int seekVideo(int value);

    /**
     * Refreshes the application's IMS reader when a course is loaded; any failure is swallowed.
     * Runs every 15 minutes via task4 and once in nextExit.
     */
    private void updateRecord() {
        try {
            if (course != null) {
                ImsReader ims = ((CrashApplication) getApplication()).getIms();
                ims.refresh();
            }
        } catch (Exception e) {
        }
    }

    protected TimerTask task4 = new TimerTask() {
        @Override
        public void run() {
            updateRecord();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The course must exist before anything else: the preferences file below is named after
        // its online id, so a missing course ends the activity at once.
        super.onCreate(savedInstanceState);
        context = this;
        course = ((CrashApplication) getApplication()).getCourse();
        if (course == null) {
            Toast.makeText(PlayBaseActivity.this, "请稍后重试",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Per-course preferences hold the "position" and "prefix" written by doBack.
        sp = getSharedPreferences(course.onlineid, Context.MODE_PRIVATE);
        Bundle extras = this.getIntent().getExtras();
        // Each path has a fallback key: "videoPath" falls back to "video", "mediaPath" to "media".
        videoPath = extras.getString("videoPath", extras.getString("video"));
        slidePath = extras.getString("slide");
        isNode = extras.getBoolean("isNode");
        mediaPath = extras.getString("mediaPath", extras.getString("media"));

        // Example: "x/course/res/media.xml" splits into four parts, so prefix becomes "res"; a
        // path with fewer than three parts leaves prefix null.
        if (mediaPath.contains("/")) {
            String tmp[] = mediaPath.split("/");
            int len = tmp.length;
            if (len > 2) {
                prefix = tmp[len - 2];
            }
        }

        picPath = extras.getString("pic");
        part = extras.getDouble("part");
        torName = extras.getString("torName");
        downloading = extras.getBoolean("download");
        isSingle = extras.getBoolean("single");
        Log.i("tag", "part is " + part);
        Log.i("tag", torName + ", " + videoPath + ", " + isSingle);

        // The spinner stays up until onPrepared or the error listener dismisses it.
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在加载课件,请稍候...");
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCanceledOnTouchOutside(false);
        m_pDialog.show();

        // The parent and child lecture nodes are read from the adapter's static fields, not from
        // the intent.
        lecture = ImsAdapter.parent;
        clecture = ImsAdapter.child;
        String tmp = "";
        // In single mode the child lecture's location is a start offset in seconds; text that is
        // not a number leaves mark at -1.
        if (isSingle) {
            tmp = clecture.location;
        }
        if (!tmp.equals("")) {
            try {
                mark = Integer.parseInt(tmp);
            } catch (Exception e) {
            }
        }

        // Progress polling waits 10 s, then repeats every 2 s; the record refresh waits 15
        // minutes, then repeats every 15 minutes.
        timer.schedule(task2, 10000, 2000);

        timer.schedule(task4, 15 * 60 * 1000, 15 * 60 * 1000);
        // Starts the stay clock that doBack and nextExit convert to whole seconds for recordFile.
        stayTime = System.currentTimeMillis();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In full-screen mode the orientation change is left alone so the layout is not rebuilt.
        if (!full) {
            changeOrientation();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        GloableParameters.logTime("onPrepared");
        // Both values were stored by doBack on the previous exit; defaults mean nothing was saved.
        int position = sp.getInt("position", 0);
        String savedPrefix = sp.getString("prefix", "");

        if (flag) {
            isCompletion = false;
            flag = false;
            paused = false;
            m_pDialog.dismiss();
            // Position sampling starts 2 s after preparation and then runs once a second.
            timer.schedule(task, 2000, 1000);
            cancel1 = false;
            boolean show = false;
            try {
                show = Boolean
                        .parseBoolean(GloableParameters.login.site[0].isShowWaterMark);
            } catch (Exception e) {
            }

            if (show) {
                // Long nicknames are cut down to a short piece of their tail for the watermark.
                nick = GloableParameters.login.nick;
                if (nick.length() > 5) {
                    nick = nick.substring(nick.length() - 5, nick.length() - 1);
                }

                timer.schedule(task3, 1000, 30000);
            }

            // Start point priority: the saved position when not in node mode, position is positive
            // and the prefix matches; otherwise mark seconds (e.g. 90 → 90000 ms); otherwise the
            // first slide is loaded and playback starts at zero.
            if (!isNode && position > 0 && savedPrefix.equals(prefix)) {
                vv.seekTo(position);
            } else {
                if (mark > 0) {
                    vv.seekTo(mark * 1000);
                } else {
                    if (!list.isEmpty()) {
                        String path = slidePath + "/" + list.get(0).getFile();
                        flashPart = list.get(0).getFile();
                        if (wb != null) {
                            wb.loadUrl(path);
                        }
                        lastPath = path;
                    }
                }
            }

            // Duration is read only after preparation, when the player knows it.
            videoLen = vv.getDuration();
            startTime = System.currentTimeMillis();
            // Shows the first visible entry's title as the initial heading.
            if (!showList.isEmpty()) {
                titleTv.setText(showList.get(0).getTitle());
            }
        }
    }

    /**
     * Downloads each visible entry's image from picPath into the hidden ".wt/pics" folder under
     * external storage. Any exception stops the remaining downloads, but message 1 is sent in
     * every case so the caller can continue.
     */
    protected void downloadPic() {
        try {
            File file = new File(path + "/.wt/pics/");
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            String baseUrl = picPath + "/";
            int len = showList.size();
            for (int i = 0; i < len; i++) {
                // Entries with no image, or whose image name resolves outside the folder, are
                // skipped.
                File target = picFile(file, showList.get(i).getImage());
                if (target == null) {
                    continue;
                }

                URL myURL = new URL(baseUrl + showList.get(i).getImage());
                URLConnection conn = myURL.openConnection();
                conn.setConnectTimeout(10000);
                conn.connect();
                InputStream is = conn.getInputStream();
                // A missing or zero content length aborts the whole loop through the catch below.
                int fileSize = conn.getContentLength();// 根据响应获取文件大小
                if (fileSize <= 0)
                    throw new RuntimeException("文件格式错误 ");
                if (is == null)
                    throw new RuntimeException("stream is null");

                FileOutputStream fos = new FileOutputStream(target);
                byte[] buf = new byte[1024];
                int numread;
                while (true) {
                    numread = is.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    fos.write(buf, 0, numread);
                }
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    // Resolves a picture name inside the given folder, or null if it points elsewhere
    private File picFile(File dir, String name) throws IOException {
        if (name == null) {
            return null;
        }
        File target = new File(dir, name);
        // The trailing separator keeps a sibling folder such as ".../pics2" from passing as inside
        // ".../pics"; a name like "../x.jpg" resolves outside and yields null.
        String base = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            return null;
        }
        return target;
    }

    /**
     * Passes the paused state, current slide, visible entries, index map and live video position
     * to the six-argument overload; failures are logged and swallowed.
     */
    protected void addStudyTime(long add) {
        try {
            addStudyTime(add, paused, currentWeb, showList, array,
                    vv.getCurrentPosition());
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, e.toString());
        }
    }

    protected boolean doBack(boolean isFlash) {
        // Position and prefix are saved first, on every back press, so onPrepared can resume this
        // media later.
        int currentPosition = vv.getCurrentPosition();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("position", currentPosition);
        edit.putString("prefix", prefix);
        edit.commit();

        // Back first closes an open picture layer, then an open quiz (restarting the video from
        // zero), and only otherwise leaves the screen.
        if (piclayout != null && piclayout.getVisibility() == View.VISIBLE) {
            piclayout.setVisibility(View.GONE);
        } else if (quizWb.getVisibility() == View.VISIBLE) {
            quizWb.setVisibility(View.GONE);
            vv.seekTo(0);
            vv.start();
            quizPosition = -1;
            quizWb.loadUrl("about:blank");
        } else {
            vv.stopPlayback();
            if (isFlash) {
                wb.loadUrl("about:blank");
            }
            // The timer's download and record tasks run from onCreate, so it is cancelled even
            // before prepare.
            if (cancel1 == false) {
                timer.cancel();
                cancel1 = true;
            }
            // flag false means the video was prepared, so a study span exists; it is recorded
            // unless moving to the next item.
            if (!flag) {
                if (piclayout != null
                        && piclayout.getVisibility() == View.VISIBLE) {
                    piclayout.setVisibility(View.GONE);
                }
                if (!next) {
                    recordTime = System.currentTimeMillis() - startTime;
                    if (clecture != null) {
                        addStudyTime(recordTime);
                    }
                }
            }

            // /M:停止下载
            if (!downloading) {
                TorStat torStat = GloableParameters.myController
                        .getTorrentState(torName);
                if (torStat != null) {
                    WebServerManager.stoptor(torName);
                }
            }

            if (stayTime > 0) {
                // Stay time in whole seconds; under one second nothing is recorded.
                int tmp = (int) ((System.currentTimeMillis() - stayTime) / 1000);
                if (tmp > 0) {
                    ((CrashApplication) getApplication()).recordFile(tmp);
                }
            }

            // After real playback the controller is told with message 312; otherwise isCompletion
            // is set so a late completion event sends nothing.
            if (!next) {
                if (bstarted) {
                    Handler h = GloableParameters.myController.getHandler();
                    if (h != null) {
                        h.sendEmptyMessage(312);
                    }
                } else {
                    isCompletion = true;
                }
            }

            this.isFlash = false;
            finish();
        }
        // Always reports the back press as handled.
        return true;
    }

    /**
     * Highlights the last entry whose start time has been reached. Example: times 0, 30, 60 s and
     * current 45000 ms: the loop stops at index 2, the decrement gives 1, the 30 s entry. At
     * current 0 the index drops to -1 and is clamped to 0; past every entry it stops at len and
     * becomes len-1.
     */
    protected void updateEIndex() {
        if (!list.isEmpty()) {
            int len = list.size();
            int tmp = 0;
            while (list.get(tmp).getTime() * 1000 < (current)) {
                tmp++;
                if (tmp == len) {
                    break;
                }
            }
            if (--tmp < 0) {
                tmp = 0;
            }
            // The adapter and title are updated only when the highlighted entry changes, not on
            // every sample.
            if (tmp != currentlist) {
                currentlist = tmp;
                ladapter.setCurrent(currentlist);
                ladapter.notifyDataSetChanged();
                if (tmp > 0) {
                    // Selecting the row above keeps the current entry visible below the top of the
                    // list.
                    elv.setSelection(tmp - 1);
                } else {
                    elv.setSelection(tmp);
                }
                titleTv.setText(list.get(tmp).getTitle());
            }
        }
    }

    protected TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Search is case-insensitive: the query is trimmed and lowercased with the US locale
            // to match doSearch.
            doSearch(s.toString().trim().toLowerCase(Locale.US));
        }
    };

    /**
     * Rebuilds group and child: a non-empty query gives one group whose children are all entries
     * with a matching title; an empty query restores the level tree. Does nothing before the list
     * adapter exists.
     */
    private void doSearch(String str) {
        if (ladapter != null) {
            group.clear();
            child.clear();
            if (!str.isEmpty()) {
                LinkedList<ListItem> tmp = new LinkedList<ListItem>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getTitle().toLowerCase(Locale.US)
                            .contains(str)) {
                        tmp.add(list.get(i));
                    }
                }
                child.add(tmp);
                // The single search group has time -1 and a "no result" title; its matches are its
                // children.
                ListItem item = new ListItem();
                item.title = "无结果";
                item.time = -1;
                group.add(item);
            } else {
                getLevelList();
            }

            // Clears the highlight so the next updateEIndex sees a change and rehighlights.
            currentlist = -1;
            ladapter.notifyDataSetChanged();

            // Hiding the keyboard can fail when nothing has focus; that exception is ignored.
            try {
                InputMethodManager imm = (InputMethodManager) PlayBaseActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scans installed packages for the Flash player package and returns it, or null when it is not
     * installed.
     */
    protected PackageInfo getFlashInfo() {
        List<PackageInfo> infoList = getPackageManager()
                .getInstalledPackages(PackageManager.GET_SERVICES);
        PackageInfo flashInfo = null;
        for (PackageInfo info : infoList) {
            if ("com.adobe.flashplayer".equals(info.packageName)) {
                flashInfo = info;
                System.out.println("name" + flashInfo.versionName);
            }
        }

        return flashInfo;
    }

    protected void setELv() {
        elv.setCacheColorHint(0);
        elv.setDivider(new ColorDrawable(Color.WHITE));
        elv.setDividerHeight(1);

        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Seeking is ignored until the video has been prepared.
                if (flag == false) {
                    int time = (int) child.get(groupPosition)
                            .get(childPosition).getTime();
                    time = seekVideo(time);
                    vv.seekTo(time);
                }
                return true;
            }
        });
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                boolean result;
                // A group without children acts as a leaf and seeks when its time is positive;
                // returning false for other groups lets the list expand or collapse them.
                if (child.get(groupPosition).isEmpty()) {
                    if (flag == true) {
                        result = true;
                    } else {
                        int time = (int) group.get(groupPosition).getTime();
                        if (time > 0) {
                            time = seekVideo(time);
                            vv.seekTo(time);
                        }
                        result = true;
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    protected void setVideo() {
        // Must be called once after vv is created; the listeners below drive the flags the timer
        // tasks read.
        vv.setOnPreparedListener(this);

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // stayTime is zero after nextExit, so completion during that exit does nothing;
                // otherwise the timer is stopped and message 8 sent once.
                if (stayTime != 0) {
                    long tmp = System.currentTimeMillis() - stayTime;
                    Log.e("aa", "from start " + tmp);
                    if (cancel1 == false) {
                        timer.cancel();
                        cancel1 = true;
                    }
                    if (isCompletion == false) {
                        isCompletion = true;
                        if (handler != null) {
                            handler.sendEmptyMessage(8);
                        }
                    }
                }
            }
        });

        // / M: 视频播放控制回调
        vv.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

            @Override
            public void onPlay() {
                if (flag == false) {
                    bstarted = true;
                }
                paused = false;
                // Time spent paused is added to plong when playback resumes; pstart is set on each
                // pause.
                if (pstart > 0) {
                    plong += (System.currentTimeMillis() - pstart);
                }
                play();
            }

            @Override
            public void onPause() {

                paused = true;
                pstart = System.currentTimeMillis();
                pause();
            }
        });

        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The loading dialog may still be up if the error came before preparation.
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.dismiss();
                }
                String info;
                // The loop body runs once; the inner switch only picks the message text.
                while (true) {
                    switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        info = "视频服务已关闭";
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        info = "视频文件错误";
                        break;

                    default:
                        info = "尚未下载到足够播放,请重试";
                        break;
                    }
                    break;
                }
                ExitDialog("无法播放视频, " + info);
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    protected void setQuizWB() {
        // JavaScript is needed for the quiz pages; zoom and overview mode fit wide pages to the
        // screen.
        quizWb.getSettings().setJavaScriptEnabled(true);
        quizWb.getSettings().setBuiltInZoomControls(true);
        quizWb.getSettings().setSupportZoom(true);
        quizWb.getSettings().setUseWideViewPort(true);
        quizWb.getSettings().setLoadWithOverviewMode(true);

        quizWb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The quiz page ends by loading a URL containing "jalnorioCourseContinueStudy". The
                // quiz at quizPosition is then marked passed, so quizPosition must be a valid list
                // index here.
                if (url.contains("jalnorioCourseContinueStudy")) {
                    quizWb.setVisibility(View.GONE);
                    vv.start();
                    list.get(quizPosition).setPass(true);
                    quizWb.loadUrl("about:blank");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the quiz view load every link itself, so the continue URL
                // reaches onPageFinished.
                return false;
            }
        });
        quizWb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // Confirming the alert lets the page script go on; the text is shown as a toast
                // instead of a dialog.
                result.confirm();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    /**
     * Shows an alert titled with the message; its button cancels the timer once and closes the
     * screen. Skipped when the activity is already finishing.
     */
    protected void ExitDialog(String info) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(info);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancel1 == false) {
                                timer.cancel();
                                cancel1 = true;
                            }
                            finish();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Parsing runs only while list is empty, so returning to the screen does not parse again;
        // the navigation and list loads run on two concurrent threads.
        if (list.isEmpty()) {
            new Thread() {
                public void run() {
                    getNavi();
                }
            }.start();
            new Thread() {
                public void run() {
                    getMyList();
                }
            }.start();
        }

        // Page start/end calls are paired with onPause for analytics tracking.
        MobclickAgent.onPageStart("PlayBaseActivity");
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PlayBaseActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Builds the two-level tree from entry levels taken relative to the first entry. Example:
     * levels 2, 3, 3, 2 become 0, 1, 1, 0, giving two groups, the first holding the two level-1
     * entries. Levels below the first are clamped to 0; blank titles are replaced with "空".
     */
    private void getLevelList() {

        if (!list.isEmpty()) {
            int index = list.get(0).level;
            index = 0 - index;
            LinkedList<ListItem> tmp = null;

            for (int i = 0; i < list.size(); i++) {
                ListItem item = list.get(i);
                int level = item.level + index;

                if (item.title.trim().isEmpty()) {
                    item.title = "空";
                }

                if (level < 0) {
                    level = 0;
                }

                if (level == 0) {
                    group.add(item);

                    tmp = new LinkedList<ListItem>();
                    child.add(tmp);

                } else {
                    // A child that appears before any group would have nowhere to go and is
                    // dropped.
                    if (tmp != null) {
                        tmp.add(item);
                    }
                }
            }
        }
    }

    // Turns off external entity resolution where the parser supports it
    private void disableExternalEntities(XMLReader reader) {
        try {
            reader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            reader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
        } catch (Exception e) {
        }
    }

    protected boolean getList() {
        GloableParameters.logTime("getList1");
        try {
            // The stylesheet instruction is removed before parsing; empty content makes getList
            // return false.
            String content = getHtml_data(mediaPath, 0);
            content = content
                    .replace(
                            "<?xml:stylesheet type=\"text/xsl\" href=\"../../model/mediaplayer.xsl\"?>",
                            "");
            if (content.length() != 0) {
                SAXParserFactory saxFactory = SAXParserFactory.newInstance();
                SAXParser parser = saxFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                disableExternalEntities(reader);
                PPTSAXHandler mhandler = new PPTSAXHandler(list);
                reader.setContentHandler(mhandler);
                reader.parse(new InputSource(new ByteArrayInputStream(content
                        .getBytes())));
                // The handler appends parsed entries straight into list.
                mhandler.getResult();

                int len = list.size();
                for (int i = 0; i < len; i++) {
                    ListItem item = list.get(i);
                    // Quiz entries are kept in qList even though they stay in list.
                    if (item.isQuiz()) {
                    	qList.add(item);
                    }
                    String imagePath = item.getImage();
                    // An image-less, non-quiz entry has its title prepended to the next entry and
                    // is removed, e.g. "A" then "B" leaves one entry titled "AB"; i and len step
                    // back so the shifted entry is checked too.
                    if (imagePath == null && !item.isQuiz()) {
                        String title = list.get(i).getTitle();
                        if (title != null) {
                            if (i < len - 1) {
                                list.get(i + 1).setTitle(
                                        title + list.get(i + 1).getTitle());
                            }
                        }
                        list.remove(i);
                        i--;
                        len--;
                    }
                }

                for (int i = 0; i < len; i++) {
                    ListItem item = list.get(i);
                    // When no start offset is known yet, the lecture's sid is compared with the
                    // image name before ".jpg" (e.g. "p12.jpg" → "p12"): sids containing "htm"
                    // need only contain it, others must end with it. A later match overwrites an
                    // earlier one.
                    if (!isSingle && mark == -1 && !item.isQuiz()) {
                        String imagePath = item.getImage();
                        String name = imagePath.substring(0, imagePath
                                .indexOf(".jpg"));
                        String sid = clecture.sid;
                        if (sid.contains("htm")) {
                            if (sid.contains(name)) {
                                mark = (int) item.getTime();
                            }
                        } else {
                            if (sid.endsWith(name)) {
                                mark = (int) item.getTime();
                            }
                        }
                    }
                    // Hidden entries are left out of showList; array records where each visible
                    // list index landed.
                    if (!list.get(i).isHide()) {
                        array.put(i, showList.size());
                        showList.add(item);
                    }
                }
                getLevelList();
                GloableParameters.logTime("getList2");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // The loop body runs once: it reports parse failure with message 7 and returns false.
            while (true) {
                Message msg = new Message();
                msg.what = 7;
                msg.obj = "解析media.xml失败";
                if (handler != null) {
                    handler.sendMessage(msg);
                }
                return false;
            }
        }
    }

    protected void getNavi() {
        try {
            GloableParameters.logTime("getNavi1");
            // The navigation file sits two folders above the media file: "h/c/res/media.xml" gives
            // "h/c/navigate/navigate.xml".
            String url = mediaPath.substring(0, mediaPath.lastIndexOf("/"));
            url = url.substring(0, url.lastIndexOf("/"));
            url += "/navigate/navigate.xml";
            String content = getHtml_data(url, 1);
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            SAXParser parser = saxFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            disableExternalEntities(reader);
            map.clear();
            NaviSAXHandler mhandler = new NaviSAXHandler(map);
            reader.setContentHandler(mhandler);
            reader.parse(new InputSource(new ByteArrayInputStream(content
                    .getBytes())));
            mhandler.getResult();
            GloableParameters.logTime("getNavi2");
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    /**
     * True when prefix is in the navigation map and its index is not the last one; e.g. with four
     * entries, index 2 is true and index 3 is false.
     */
    protected boolean navi() {
        return !map.isEmpty() && map.containsKey(prefix)
                && map.get(prefix) < (map.size() - 1);
    }

    protected boolean isSco(String path) {
        return isSco(path, showList, currentWeb, array, prefix);
    }

    private void nextExit(boolean auto) {
        // Prepares to leave for another item: saves records, stops the timer and stay clock,
        // clears the Flash page and, when auto is set, asks the controller with message 1 to
        // continue.
        isCompletion = false;
        updateRecord();
        if (cancel1 == false) {
            timer.cancel();
        }
        if (stayTime > 0) {
            int tmp = (int) ((System.currentTimeMillis() - stayTime) / 1000);
            if (tmp > 0) {
                ((CrashApplication) getApplication()).recordFile(tmp);
            }
        }

        if (isFlash) {
            wb.loadUrl("about:blank");
        }
        isShow = false;
        stayTime = 0;
        isFlash = false;
        if (auto) {
            Handler h = GloableParameters.myController.getHandler();
            if (h != null) {
                h.sendEmptyMessage(1);
            }
        }
        finish();
    }

    protected void setFlash() {
        isFlash = true;
    }

    protected void NextDialog() {
        // Courses whose file name contains "_wats", or media with a following navigation item,
        // move on automatically; otherwise a dialog whose only button exits without advancing.
        if (course.filename.contains("_wats") || navi()) {
            Toast.makeText(PlayBaseActivity.this, "播放下一个课件",
                    Toast.LENGTH_SHORT).show();
            nextExit(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("播放完毕");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nextExit(false);
                }
            });
            builder.setTitle("提示");
            builder.create().show();
        }
    }

    /**
     * Walks nodes in one direction while their href folder (text before the last "/") matches the
     * starting node's. lecture is set to each candidate before isSco checks the entry at index;
     * the first hit is stored as the adapter's parent and stops the walk.
     */
    private boolean tryNodes(ImsItem tmp1, int index, boolean next) {
        boolean result = false;
        try {
            while (true) {
                ImsItem tmp2 = getNode(tmp1, next);
                if (tmp2 != null) {
                    String s1 = tmp1.href;
                    String s2 = tmp2.href;
                    s1 = s1.substring(0, s1.lastIndexOf("/"));
                    s2 = s2.substring(0, s2.lastIndexOf("/"));
                    if (s1.equals(s2)) {
                        lecture = tmp2;
                        if (isSco(list.get(index).getImage())) {
                            result = true;
                            ImsAdapter.parent = tmp2;
                            break;
                        }
                        tmp1 = tmp2;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("tag", "try brother error " + e.toString());
        }

        return result;
    }

    /**
     * Direction comes from how currentWeb moved since the last call: backwards searches previous
     * nodes, forwards searches next, no change finds nothing. lastWeb is updated every call, and
     * lecture returns to the adapter's parent when no node matches.
     */
    protected boolean tryBrothers() {
        ImsItem tmp1 = ImsAdapter.parent;
        boolean result;
        if (lastWeb > currentWeb) {
            result = tryNodes(tmp1, currentWeb, false);
        } else if (lastWeb < currentWeb) {
            result = tryNodes(tmp1, currentWeb, true);
        } else {
            result = false;
        }

        lastWeb = currentWeb;
        if (!result) {
            lecture = ImsAdapter.parent;
        }
        return result;
    }

    /**
     * Finds the neighbouring node: the sibling in the given direction, else the nearest ancestor's
     * sibling. It then descends through the first (forward) or last (backward) child down to a
     * node without children, and returns that node's parent when it is below the top level.
     * Returns null at the tree's end or on any exception.
     */
    private ImsItem getNode(ImsItem item, boolean next) {
        ImsItem tmp1 = item;
        try {
            ImsItem nextSibling;
            if (next) {
                nextSibling = ImsAdapter.manager.getNextSibling(tmp1);
            } else {
                nextSibling = ImsAdapter.manager.getPreviousSibling(tmp1);
            }
            while (nextSibling == null) {
                ImsItem tmp2 = ImsAdapter.manager.getParent(tmp1);
                tmp1 = tmp2;
                if (tmp2 == null) {
                    return null;
                }
                if (next) {
                    nextSibling = ImsAdapter.manager.getNextSibling(tmp2);
                } else {
                    nextSibling = ImsAdapter.manager.getPreviousSibling(tmp2);
                }
            }

            TreeNodeInfo<ImsItem> info = ImsAdapter.manager
                    .getNodeInfo(nextSibling);
            while (info.isWithChildren()) {
                List<ImsItem> list = ImsAdapter.manager
                        .getChildren(nextSibling);
                if (next) {
                    nextSibling = list.get(0);
                    info = ImsAdapter.manager.getNodeInfo(nextSibling);
                } else {
                    nextSibling = list.get(list.size() - 1);
                    info = ImsAdapter.manager.getNodeInfo(nextSibling);
                }
            }
            if (info.getLevel() > 0) {
                nextSibling = ImsAdapter.manager.getParent(nextSibling);
            }
            return nextSibling;
        } catch (Exception e) {
            Log.e("tag", "get next node error " + e.toString());
        }
        return null;
    }
}
