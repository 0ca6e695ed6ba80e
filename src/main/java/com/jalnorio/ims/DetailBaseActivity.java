/*
 * Base activity for screens that show one course's study-record tree. onCreate takes the course
 * from the application and the login from GloableParameters, and finishes the activity if either
 * is missing; otherwise it creates the main-thread handler and the tree manager. The refresh
 * methods run an ImsReader on a worker thread to fill the shared manager and level list. They send
 * a result code to MyHandler, which builds or refreshes the ImsAdapter and forwards a matching
 * code to PageDetail.handler. The controller's freshMap is shared state: it lets only one load per
 * course id run at a time.
 */
package com.jalnorio.ims;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import lorrivik.com.PageDetail;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.tree.treeview.InMemoryTreeStateManager;
import com.jalnorio.tree.treeview.TreeNodeInfo;
import com.jalnorio.tree.treeview.TreeStateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DetailBaseActivity extends FragmentActivity {
    private static final String TAG = "DetailBaseActivity";

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the fixed TAG, so every subclass is reported to analytics under the
        // same page; onPause ends it with the same name.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    /**
     * The listener is called after each setAdapter and also when a load fails (code 8), so it must
     * handle an empty or stale tree.
     */
    public void setOnGetImsListener(onGetImsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handler and manager below are only created when the course and a logged-in student with
        // a non-empty id exist; the load methods use manager and so depend on this branch having
        // run.
        myCourse = ((CrashApplication) this.getApplication()).getCourse();
        // initLogin may still leave login null, which is why login is checked again before the
        // course is accepted.
        if (GloableParameters.login == null)
            GloableParameters.initLogin(this);
        if (GloableParameters.myController == null) {
            GloableParameters.myController = new Controller(this);
        }
        if (myCourse == null || GloableParameters.login == null
                || GloableParameters.login.studentId.isEmpty()) {
            finish();
        } else {
            handler = new MyHandler(this);
            manager = new InMemoryTreeStateManager<ImsItem>();
        }
    }

    /**
     * Clearing the tree and the depth list first keeps nodes from an earlier load from mixing with
     * the new read; the reader is created once and reused, sharing manager and level with this
     * activity.
     */
    private void getRecord() throws Exception {
        manager.clear();
        level.clear();

        if (ims == null) {
            ims = new ImsReader(manager, myCourse, level, this);
        }
        ims.getRecord();
    }

    /**
     * Same clearing and lazy reader as getRecord, but reads through getRecordFromMe; used by every
     * refresh path except refreshRecord(String, boolean).
     */
    private void getMeRecord() throws Exception {
        manager.clear();
        level.clear();

        if (ims == null) {
            ims = new ImsReader(manager, myCourse, level, this);
        }
        ims.getRecordFromMe();
    }

    /**
     * Runs the sync on its own thread with the first site's commit action; it does not check
     * freshMap and sends nothing to the handler, so failures are only logged.
     */
    public void syncFromSync() {
        if (ims == null) {
            ims = new ImsReader(manager, myCourse, level, this);
        }
        Thread getSyncThread = new Thread() {
            @Override
            public void run() {
                try {
                    ims.syncFromSync(GloableParameters.login.site[0].commitRecordAct);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.toString());
                }
            }
        };
        getSyncThread.start();
    }

    /**
     * writeStu runs before the read; if getRecord(startLocation) reports false, the reader's
     * no-argument getRecord is tried without clearing the tree again.
     */
    private void getRecord(String startLocation) throws Exception {
        manager.clear();
        level.clear();

        if (ims == null) {
            ims = new ImsReader(manager, myCourse, level, this);
        }
        ims.writeStu(startLocation);
        boolean isSuc = ims.getRecord(startLocation);
        if (!isSuc)
            ims.getRecord();
    }

    /**
     * On success the worker sends 7 when need2Record is set and 13 otherwise; on failure it sends
     * 8 carrying the exception text. If handler is null, a looper is prepared on the worker
     * thread, because a Handler cannot be built on a thread without one.
     */
    protected void refreshRecord(final String startLocation,
                                 final boolean need2Record) {
        if (myCourse == null) {
            finish();
            return;
        }
        // freshMap holds the ids of courses being refreshed so this method does not start a second
        // load for the same course; the id is removed once the load thread has ended.
        if (!GloableParameters.myController.freshMap.contains(myCourse.onlineid)) {
            GloableParameters.myController.freshMap.add(myCourse.onlineid);
            Thread getThread = new Thread() {
                @Override
                public void run() {
                    try {
                        getRecord(startLocation);
                        if (need2Record) {
                            if (handler != null)
                                handler.sendEmptyMessage(7);
                            else {
                                Looper.prepare();
                                handler = new MyHandler(DetailBaseActivity.this);
                                handler.sendEmptyMessage(7);
                            }
                        } else {
                            if (handler != null)
                                handler.sendEmptyMessage(13);
                            else {
                                Looper.prepare();
                                handler = new MyHandler(DetailBaseActivity.this);
                                handler.sendEmptyMessage(13);
                            }
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(
                                    8, e.toString());
                            handler.sendMessage(msg);
                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            Message msg = handler.obtainMessage(
                                    8, e.toString());
                            handler.sendMessage(msg);
                        }
                    } finally {
                        // Removing the id in finally runs on success and on failure, so a failed
                        // load never blocks later refreshes of the same course.
                        GloableParameters.myController.freshMap.remove(myCourse.onlineid);
                    }
                }
            };
            getThread.start();
        }
    }

    /**
     * Loads records through getMeRecord; success sends 11, and failure clears needSync and sends
     * 10 with the exception text.
     */
    private void refreshRecord() {
        if (myCourse == null) {
            finish();
            return;
        }
        if (!GloableParameters.myController.freshMap.contains(myCourse.onlineid)) {
            GloableParameters.myController.freshMap.add(myCourse.onlineid);
            Thread getThread = new Thread() {
                @Override
                public void run() {
                    try {
                        getMeRecord();
                        if (handler != null) {
                            handler.sendEmptyMessage(11);
                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            handler.sendEmptyMessage(11);
                        }
                    } catch (Exception e) {
                        myCourse.needSync = false;
                        if (handler != null) {
                            Message msg = handler.obtainMessage(
                                    10,
                                    e.toString());
                            handler.sendMessage(msg);

                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            Message msg = handler.obtainMessage(
                                    10,
                                    e.toString());
                            handler.sendMessage(msg);
                        }
                    } finally {
                        GloableParameters.myController.freshMap.remove(myCourse.onlineid);
                    }
                }
            };
            getThread.start();
        }
    }

    /**
     * 只显示本机记录
     */
    protected void refreshExistRecord() {
        // Unlike the other refreshers, this one neither finishes on a null course nor reports
        // errors: exceptions are dropped, so only success (14) reaches the handler.
        GloableParameters.logTime("refreshExistRecord");
        if (myCourse == null) {

        } else if (GloableParameters.myController.freshMap.contains(myCourse.onlineid)) {

        } else {
            GloableParameters.myController.freshMap.add(myCourse.onlineid);
            Thread getThread = new Thread() {
                @Override
                public void run() {
                    try {
                        getMeRecord();
                        if (handler != null) {
                            handler.sendEmptyMessage(14);
                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            handler.sendEmptyMessage(14);
                        }
                    } catch (Exception e) {
                    } finally {
                        GloableParameters.myController.freshMap.remove(myCourse.onlineid);
                    }
                }
            };
            getThread.start();
            // This second timestamp is taken right after the thread starts, not when the load
            // ends.
            GloableParameters.logTime("refreshExistRecord");
        }

    }

    /**
     * Success sends 7 with arg1 = 1, which MyHandler passes on to PageDetail as arg1 = 1; failure
     * clears needSync and sends 9 with the exception text.
     */
    protected void refreshMeRecord() {
        if (myCourse == null) {
            finish();
            return;
        }
        if (!GloableParameters.myController.freshMap.contains(myCourse.onlineid)) {
            GloableParameters.myController.freshMap.add(myCourse.onlineid);
            Thread meThread = new Thread() {
                @Override
                public void run() {
                    try {
                        getMeRecord();
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 7;
                            msg.arg1 = 1;// 代表1代表不显示同步按钮
                            handler.sendMessage(msg);
                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            Message msg = Message.obtain();
                            msg.what = 7;
                            msg.arg1 = 1;// 代表1代表不显示同步按钮
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        myCourse.needSync = false;
                        if (handler != null) {
                            Message msg = handler.obtainMessage(
                                    9,
                                    e.toString());
                            handler.sendMessage(msg);
                        } else {
                            Looper.prepare();
                            handler = new MyHandler(DetailBaseActivity.this);
                            Message msg = handler.obtainMessage(
                                    9,
                                    e.toString());
                            handler.sendMessage(msg);
                        }
                    } finally {
                        GloableParameters.myController.freshMap.remove(myCourse.onlineid);
                    }
                }
            };
            meThread.start();
        }
    }


    /**
     * Returns true while the course content is not complete and result holds a status text;
     * returns false only when percentDone has reached 1.0, after starting a record refresh.
     * Example: percentDone 0.5, filename "a_wats", allow3G false → result is the not-allowed text,
     * no download or refresh starts, and true is returned.
     */
    protected boolean checkRecord() {
        boolean value = true;
        TorStat torStat = (TorStat) WebServerManager
                .gettorstat(myCourse.torname);
        if (torStat == null) {
            if (CrashApplication.allow3G) {
                result = "正在解析";
                GloableParameters.myController.startDownloading(myCourse, "", true);
            } else {
                result = "未解析！3G网络不允许下载，可在设置中开启";
            }
        } else if (torStat.percentDone < (float) (1.0)) {
            if (myCourse.filename.contains("_wats")) {
                if (CrashApplication.allow3G) {
                    result = "正在下载课程";
                    GloableParameters.myController.startDownloading(myCourse, "", true);
                } else {
                    result = "课程未下载完！3G网络不允许下载，可在设置中开启";
                }
            } else {
                // This branch still returns true even though a refresh is started.
                result = "正在刷新学习记录";
                refreshRecord();
            }
        } else {
            value = false;
            refreshRecord();
        }
        return value;
    }


    /**
     * Unlike checkRecord, a missing torrent state always starts both a download and a refresh,
     * whatever allow3G is.
     */
    protected boolean checkMRecord() {
        boolean retV = true;
        TorStat torStat = (TorStat) WebServerManager
                .gettorstat(myCourse.torname);
        if (torStat == null) {
            result = "正在下载课程";
            GloableParameters.myController.startDownloading(myCourse, "", true);
            refreshRecord();
        } else if (torStat.percentDone < (float) (1.0)) {
            if (myCourse.filename.contains("_wats")) {
                // A "_wats" download also proceeds when allow3G is off, as long as getNNetType
                // does not return 2. Example: allow3G false with type 1 → download and refresh
                // both start.
                if (CrashApplication.allow3G || SendData.getNNetType(this) != 2) {
                    result = "正在下载课程";
                    GloableParameters.myController.startDownloading(myCourse, "", true);
                    refreshRecord();
                } else {
                    result = "课程未下载完！3G网络不允许下载，可在设置中开启";
                }

            } else {
                result = "正在刷新学习记录";
                refreshRecord();
            }
        } else {
            retV = false;
            refreshRecord();
        }
        return retV;
    }

    /**
     * Courses whose torname is "local" skip every torrent check. Otherwise the state comes from
     * the controller, any status text is shown as a toast, and "_wats" is matched
     * case-insensitively, unlike the two check methods.
     */
    protected void startNetThread() {
        if (myCourse.torname.equals("local")) {
            refreshRecord();
        } else {
            TorStat torStat = GloableParameters.myController
                    .getTorrentState(myCourse.torname);
            if (torStat == null) {
                if (!CrashApplication.allow3G) {
                    result = "尚未解析种子！3G网络不允许下载，可在设置中开启";
                } else {
                    GloableParameters.myController.addTorrentUrl(myCourse, "");
                    result = "正在解析种子";
                }
                Toast.makeText(DetailBaseActivity.this, result,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (torStat.percentDone < (float) (1.0)) {
                    if (myCourse.filename.toLowerCase(Locale.US).contains(
                            "_wats")) {
                        if (CrashApplication.allow3G) {
                            result = "正在下载课程";
                            GloableParameters.myController.startDownloading(myCourse, "", true);
                        } else {
                            result = "课程未下载完！3G网络不允许下载，可在设置中开启";
                        }
                        Toast.makeText(DetailBaseActivity.this, result,
                                Toast.LENGTH_SHORT).show();
                    } else
                        refreshRecord();
                } else {
                    refreshRecord();
                }
            }
        }
    }

    /**
     * Computes the diagonal in inches as sqrt(w² + h²) / (160 × density) and returns true above
     * 6.0. Example: 1200×1920 at density 1.5 → 2264.2 px / 240 ≈ 9.4 → true; 1080×1920 at density
     * 3 → 2202.9 / 480 ≈ 4.6 → false.
     */
    private boolean getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(dm.widthPixels, 2);
        double y = Math.pow(dm.heightPixels, 2);
        double diagonal = Math.sqrt(x + y);
        double screenInches = diagonal / (160 * dm.density);
        if (screenInches > 6.0)
            return true;
        else
            return false;
    }

    /**
     * The adapter is built only on the first call, using level.get(0), which throws on an empty
     * list; MyHandler catches that. The adapter and reader are then registered with the
     * application. Later calls only refresh the manager, and the listener is notified each time.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new ImsAdapter(this, manager, level.get(0),
                    getScreenSize(this));
            ((CrashApplication) this.getApplication()).setImsAdapter(adapter);
            ((CrashApplication) this.getApplication()).setIms(ims);
        } else {
            manager.refresh();
        }
        if (listener != null)
            listener.onGetIms();
    }

    /**
     * Depth-first search below id (null meaning the top level) for the item whose sid matches. The
     * match goes into the aim field, and the aim == null loop condition stops each enclosing level
     * once it is set.
     */
    private void visit(ImsItem id, String sid) {
        List<ImsItem> list = manager.getChildren(id);
        for (int i = 0, len = list.size(); i < len && aim == null; i++) {
            ImsItem item = list.get(i);
            if (sid.equals(item.sid)) {
                aim = item;
                break;
            }
            if (!manager.getChildren(item).isEmpty())
                visit(item, sid);
        }
    }

    protected void openCourse() {
        if (adapter != null && !adapter.isEmpty()) {
            // The first row's location names the item to reopen; an empty location skips the
            // search.
            String sid = ((ImsItem) adapter.getTreeId(0)).location;
            aim = null;
            if (!sid.isEmpty())
                visit(null, sid);
            TreeNodeInfo<ImsItem> info;
            if (aim == null) {
                ImsItem item;
                info = adapter.getTreeNodeInfo(0);
                // With no match, the walk follows the first child from row 0 until it reaches a
                // node with no children, so the first leaf is opened.
                while (info.isWithChildren()) {
                    item = (ImsItem) manager.getChildren(info.getId()).get(0);
                    info = manager.getNodeInfo(item);
                }
            } else {
                info = manager.getNodeInfo(aim);
            }
            adapter.handleOpenItem(info, false, false);
        } else {
            // An empty or missing adapter means the tree has no rows to open.
            Toast.makeText(this, "课程制作有误，请联系客服人员", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Returns the next sibling, or else the next sibling of the nearest ancestor that has one, or
     * null at the end of the tree. Example: if current is the last child of A and A has a next
     * sibling B, B itself is returned, not its first leaf.
     */
    private ImsItem OpenNextNode(ImsItem current) {
        ImsItem aim = null;
        ImsItem tmp1 = current;
        ImsItem tmp2 = manager.getNextSibling(current);
        if (tmp2 != null)
            aim = tmp2;
        else {
            tmp1 = manager.getParent(tmp1);
            if (tmp1 != null) {
                tmp2 = manager.getNextSibling(tmp1);
                while (tmp2 == null) {
                    tmp1 = manager.getParent(tmp1);
                    if (tmp1 == null) {
                        return aim;
                    }
                    tmp2 = manager.getNextSibling(tmp1);
                }
                aim = tmp2;
            }
        }
        return aim;
    }

    /**
     * Skips following nodes whose href shares current's directory (the text before the last '/'),
     * advancing current each time. It stops at a different directory or an href without '/'.
     * Example: "u1/p1.html" → "u1/p2.html" is skipped → "u2/a.html" is opened. Returns false only
     * when the walk runs past the end of the tree.
     */
    protected boolean openNextNode(ImsItem current) {
        ImsItem aim = OpenNextNode(current);
        while (aim != null) {
            String start = current.href;
            String end = aim.href;
            if (start.contains("/") && end.contains("/")) {
                start = start.substring(0, start.lastIndexOf("/"));
                end = end.substring(0, end.lastIndexOf("/"));
                if (start.equals(end)) {
                    current = aim;
                    aim = OpenNextNode(current);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (aim == null) {
            return false;
        }
        TreeNodeInfo<ImsItem> info = manager.getNodeInfo(aim);
        adapter.handleOpenItem(info, true, true);
        return true;
    }

    protected ImsAdapter adapter;
    protected Course myCourse;
    protected ImsReader ims;
    protected TreeStateManager<ImsItem> manager;
    /**
     * Shared with the reader, which receives this same list; setAdapter reads its first entry.
     */
    private ArrayList<Integer> level = new ArrayList<Integer>();
    /**
     * Output slot for visit; openCourse resets it before each search. The aim locals in the
     * next-node methods are separate variables.
     */
    private ImsItem aim = null;
    private onGetImsListener listener;

    /**
     * Created on the main thread in onCreate; the worker threads replace it only when it is null.
     */
    private Handler handler;

    public interface onGetImsListener {
        void onGetIms();
    }

    private Timer timer = new Timer();
    /**
     * Each run posts records to COMMIT_RECORD_URL, creating the reader first if none exists; both
     * branches log and make the same call, and exceptions are only logged.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (ims != null) {
                try {
                    MyLog.e(TAG, " 执行了一次同步学习记录的操作");
                    ims.syncOnTime(GlobalUrl.COMMIT_RECORD_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.toString());
                }
            } else {
                if (ims == null)
                    ims = new ImsReader(manager, myCourse, level,
                            DetailBaseActivity.this);
                MyLog.e(TAG, " 执行了一次同步学习记录的操作");
                try {
                    ims.syncOnTime(GlobalUrl.COMMIT_RECORD_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.toString());
                }
            }

        }
    };

    /**
     * Status text set by the check methods and startNetThread for subclasses to show.
     */
    protected String result;

    /**
     * Holds the activity only weakly, so messages that arrive after it has been collected are
     * ignored. Codes are forwarded to PageDetail as 7→9, 13→14, 8→15, 9→10, 11→11, 10→13, and 14
     * only sets the adapter.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DetailBaseActivity> mActivity;

        MyHandler(DetailBaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DetailBaseActivity service = mActivity.get();
            if (service != null) {
                super.handleMessage(msg);
                MyLog.d(TAG, "what: " + msg.what + " 。");
                try {
                    Message mesg;
                    switch (msg.what) {
                        case 7: {
                            service.setAdapter();
                            mesg = Message.obtain();
                            mesg.what = 9;
                            // Any arg1 other than 1 is forwarded as 0.
                            if (msg.arg1 == 1) {
                                mesg.arg1 = 1;// 代表1代表不显示同步按钮
                            } else
                                mesg.arg1 = 0;
                            PageDetail.handler.sendMessage(mesg);

                            break;
                        }
                        case 13: {
                            service.setAdapter();
                            PageDetail.handler.sendEmptyMessage(14);
                            break;
                        }
                        case 8: {
                            if (service.listener != null)
                                service.listener.onGetIms();
                            // For codes 8, 9 and 10, obj is the exception text set by the worker
                            // thread that failed.
                            MyLog.e(TAG, msg.obj.toString());
                            PageDetail.handler.sendEmptyMessage(15);
                            break;
                        }
                        case 9: {
                            PageDetail.handler.sendEmptyMessage(10);
                            MyLog.e(TAG, msg.obj.toString());
                            break;
                        }
                        case 11: {
                            GloableParameters.logTime("refreshRecord3");
                            service.setAdapter();
                            PageDetail.handler.sendEmptyMessage(11);
                            break;
                        }
                        case 10: {
                            MyLog.e(TAG, msg.obj.toString());
                            GloableParameters.logTime("refreshRecord4");
                            PageDetail.handler.sendEmptyMessage(13);
                            break;
                        }
                        case 14: {
                            service.setAdapter();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception here, including one from setAdapter, is logged and dropped, so
                    // PageDetail gets no message for that code.
                    Log.e("tagg", e.toString());
                }
            }
        }
    }
}
