/*
 * Prepares and starts a local web server whose files live under GlobalUrl.SPATH on external
 * storage. check picks the storage base: it either scans for writable folders and reports the
 * result through the handler, or sets SPATH and runs checkNginx on a new thread. checkNginx and
 * checkNginx2 copy the bundled assets into SPATH when needed and rewrite nginx.conf for the base
 * path. They then start the server through WebServerManager and apply a speed limit taken from
 * preferences. A timer task polls for the server port and, once it is positive, sets isFinish and
 * clears GlobalParams.ISCHECKINGNGINX.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalParams;
import com.jalnorio.data.GlobalUrl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NginxUtil {
    private final static String TAG = "NginxUtil";
    private static final long serialVersionUID = 1L;
    /**
     * One timer for the object; both checkNginx variants schedule the same task field on it.
     */
    private Timer timer;
    private Context context;
    private Handler handler;
    /**
     * Name of the private preferences file that every read and write here uses.
     */
    private String STORE_NAME = "Settings";
    /**
     * Reused list of writable directory names, refilled by addFilesToList on each findFolder call.
     */
    private ArrayList<String> dir_ent;

    /**
     * The handler receives every status message this class sends, and the poll task runs on the
     * timer created here.
     */
    public NginxUtil(Context context, android.os.Handler handler) {
        super();
        this.timer = new Timer();
        this.dir_ent = new ArrayList<String>();
        this.context = context; // 传入参数
        this.handler = handler;
    }

    // 读取保存信息,path,isFinish,appVersion
    private String getPreference(String infoParm) {
        // Returns the stored string, or "" when the key is absent; check tests for empty to detect
        // an unset path.
        String info = "";
        SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);
        info = settings.getString(infoParm, "");
        return info;
    }

    // 读取保存信息,path,isFinish,appVersion
    private boolean getPreference(String infoParm, boolean defaultValue) {
        // Boolean variant, used for "isFinish" and "limit".
        boolean result = defaultValue;
        SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);
        result = settings.getBoolean(infoParm, defaultValue);
        return result;
    }

    // 读取保存信息,path,isFinish,appVersion
    private int getPreference(String infoParm, int defaultValue) {
        // Int variant, used for the "down" speed value.
        int result = defaultValue;
        SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);
        result = settings.getInt(infoParm, defaultValue);
        return result;
    }

    // 修改path配置
    public void changePreference(String key, String value) {
        // Setting "path" also updates SPATH in memory at once, with the "/.JalnorioCommon" suffix
        // that changeConf depends on.
        if ("path".equals(key)) {
            GlobalUrl.SPATH = value + "/.JalnorioCommon";
        }
        SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }

    public void changePreference(String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean testFolder(String path) {
        // Probes writability by creating, writing and deleting test.a in the folder; any exception
        // means the folder counts as not writable.
        String tmp = path + "/test.a";
        File file = new File(tmp);
        boolean flag = false;
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write("test");
            fw.close();
            file.delete();
            flag = true;
        } catch (Exception e) {
            flag = false;
        } finally {
            closeQuietly(fw);
        }
        return flag;
    }

    /**
     * Replaces dir_ent with the names of the given entries that are directories and pass
     * testFolder; a null array, as listFiles gives for an unreadable folder, leaves the list
     * empty.
     */
    private void addFilesToList(File files[]) {
        dir_ent.clear();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && testFolder(file.getAbsolutePath())) {
                    String name = file.getName();
                    dir_ent.add(name);
                }
            }
        }
    }

    // 寻找外部sd卡的内部目录
    private boolean findFolder() {
        // Scans the parent of the primary external storage folder, so the candidates are that
        // folder and its siblings.
        String start_path = Environment.getExternalStorageDirectory()
                .getParent();
        File start_dir = new File(start_path);
        addFilesToList(start_dir.listFiles());
        boolean flag = false;
        // More than one writable directory means there is a choice of storage, so the result is
        // true; one or none gives false.
        if (dir_ent.size() > 1) {
            flag = true;
        }
        return flag;
    }

    // 测试外部sd卡是否可用
    private boolean testAPI() {
        // Same write probe as testFolder, aimed at the primary external storage root.
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        boolean flag = false;
        File f = new File(path + "/test.a");
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(f);
            byte[] buf = "test".getBytes();
            fout.write(buf);
            fout.close();
            f.delete();
            flag = true;
        } catch (Exception e) {
            flag = false;
        } finally {
            closeQuietly(fout);
        }
        return flag;
    }

    // 检查路径是否更改需要修改并启动nginx
    public void check() {
        MyLog.w(TAG, "configuration server thread start!");
        // Set here and cleared only once the server is seen running, in checkNginx or
        // CheckNginxStatus.
        GlobalParams.ISCHECKINGNGINX = true;
        // The folder scan runs only on API levels above 8, when primary storage is not removable
        // and no path is saved yet; its result goes to the handler as 15 or 16, and no server
        // start happens on this branch.
        if (Build.VERSION.SDK_INT > 8
                && !Environment.isExternalStorageRemovable()
                && getPreference("path").isEmpty()) {
            new Thread() {
                public void run() {
                    // The scan only reports; the found names stay in dir_ent and no path is saved
                    // here.
                    if (findFolder()) {
                        handler.sendEmptyMessage(15);
                    } else {
                        handler.sendEmptyMessage(16);
                    }
                }
            }.start();
        } else {
            if (!testAPI()) {
                // The storage root is not writable, so message 15 is sent and nothing else runs.
                handler.sendEmptyMessage(15);
            } else {
                String tmp = getPreference("path");
                if (tmp.isEmpty()) {
                    // changePreference also sets SPATH, so both branches leave SPATH as base plus
                    // "/.JalnorioCommon" before checkNginx reads it.
                    changePreference("path", Environment
                            .getExternalStorageDirectory().getAbsolutePath());
                } else {
                    GlobalUrl.SPATH = tmp + "/.JalnorioCommon";
                }
                // The copy and start work runs off the calling thread.
                new Thread() {
                    public void run() {
                        checkNginx(false);
                    }
                }.start();
            }
        }
    }

    /**
     * Null-tolerant close that swallows IOException, used in finally blocks so a failed copy still
     * releases its streams.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Recursively copies the asset folder assetDir into dir. Entry names containing '.' are
     * treated as files and names without one as subfolders. An existing file is kept unless its
     * name contains ".conf", in which case it is replaced; for example an existing conf/nginx.conf
     * is rewritten each run while an existing html/index.html is left alone. Any exception sends
     * message 18 with the exception text, stops the loop and returns false.
     */
    private boolean CopyAssets(String assetDir, String dir) {
        String[] files;
        try {
            files = context.getResources().getAssets().list(assetDir);
        } catch (Exception e1) {
            Message msg = handler.obtainMessage(18, e1.toString());
            handler.sendMessage(msg);
            return false;
        }
        File mWorkingPath = new File(dir);
        // if this directory does not exists, make one.
        if (!mWorkingPath.exists()) {
            // A failed mkdirs is only logged; the file writes below then fail and are reported
            // through message 18.
            boolean mkdirs = mWorkingPath.mkdirs();
            if (mkdirs) {
                MyLog.d(TAG, "mkdir success! "
                        + mWorkingPath.getAbsolutePath());
            } else {
                MyLog.d(TAG, "mkdir fail ! " + mWorkingPath.getAbsolutePath());
            }
        }
        boolean flag = true;
        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i];
                // we make sure file name not contains '.' to be a folder.
                if (fileName.contains(".")) {
                    File outFile = new File(mWorkingPath, fileName);
                    if (outFile.exists()) {
                        if (fileName.contains(".conf")) {
                            outFile.delete();
                        } else {
                            continue;
                        }
                    }
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        if (assetDir.length() != 0)
                            in = context.getAssets().open(
                                    assetDir + "/" + fileName);
                        else
                            in = context.getAssets().open(fileName);
                        out = new FileOutputStream(outFile);
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, so the > 0 test ends the loop.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();
                    } finally {
                        closeQuietly(in);
                        closeQuietly(out);
                    }
                } else {
                    // dir must end with "/" because the subfolder name is appended directly; the
                    // nested call's return value is not checked, and its own errors go out as
                    // message 18.
                    if (assetDir.length() == 0) {
                        CopyAssets(fileName, dir + fileName + "/");
                    } else {
                        CopyAssets(assetDir + "/" + fileName, dir + fileName
                                + "/");
                    }
                }
            } catch (Exception e) {
                Message msg = handler.obtainMessage(18, e.toString());
                handler.sendMessage(msg);
                flag = false;
                break;
            }
        }
        return flag;
    }

    // 初始化nginx的配置并确认设备属性
    private void initializeServer() {
        try {
            // Needs the logs folder, which CopyAssets("logs") creates before initializeServer
            // runs; an existing pid file is left as it is.
            File f = new File(GlobalUrl.SPATH + "/logs", "nginx.pid");
            if (!f.exists()) {
                OutputStream out = new FileOutputStream(f);
                String x = "32133\n";
                byte[] buf = x.getBytes();
                int len = buf.length;
                out.write(buf, 0, len);
                out.close();
            }
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        // 设备相关
        try {
            // Errors from the path rewrite are printed and do not stop the caller from starting
            // the server.
            changeConf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites nginx.conf under SPATH so the paths in it point at the current storage base instead
     * of "/mnt/sdcard".
     */
    private boolean changeConf() throws Exception {
        String tmp = GlobalUrl.SPATH.substring(0,
                GlobalUrl.SPATH.indexOf("/.JalnorioCommon"));
        // Only runs when the base differs from "/mnt/sdcard", the path the text is rewritten from.
        // The base is SPATH cut at "/.JalnorioCommon"; without that suffix indexOf is -1 and
        // substring throws, which the callers catch and log.
        if (!"/mnt/sdcard".equals(tmp)) {
            File file = new File(GlobalUrl.SPATH + "/conf/nginx.conf");
            File tmpfile = new File(GlobalUrl.SPATH + "/conf/nginx.conff");
            FileInputStream fin = new FileInputStream(file);
            // The whole file is read into one buffer sized by its length.
            byte[] buffer = new byte[(int) file.length()];
            try {
                fin.read(buffer);
            } finally {
                fin.close();
            }
            String str = new String(buffer);
            str = str.replace("/mnt/sdcard", tmp);
            int len = "/.JalnorioCommon/html".length() + tmp.length();
            // Every "28" in the text is replaced, not just one. "/.JalnorioCommon/html" is 18 chars,
            // so a base of "/storage/sdcard1" (16 chars) gives 34, and each "28" becomes "34".
            str = str.replace("28", len + "");
            // The new text goes to nginx.conff first, so the original stays in place until the
            // write finishes; then the original is deleted and the temp file renamed over it.
            FileWriter fw = new FileWriter(tmpfile);
            try {
                fw.write(str);
                fw.flush();
            } finally {
                fw.close();
            }
            file.delete();
            tmpfile.renameTo(file);
        }
        return true;
    }

    // 更新lua服务信息
    private void updateLua() {
        try {
            // update.txt holds a count on its first line and then one file name per line; each
            // named file is copied from assets html/lua/ to SPATH/html/lua/, overwriting. A
            // non-numeric count or a missing asset ends the update with a log line, and files
            // already copied stay in place.
            InputStream in = context.getAssets().open("update.txt");
            BufferedReader input = new BufferedReader(new InputStreamReader(in));
            try {
                int num = Integer.parseInt(input.readLine());
                for (int i = 0; i < num; i++) {
                    String filename = input.readLine();
                    InputStream fileIn = context.getAssets().open(
                            "html/lua/" + filename);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(GlobalUrl.SPATH
                                + "/html/lua/" + filename);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = fileIn.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        fileIn.close();
                        out.close();
                    } finally {
                        closeQuietly(fileIn);
                        closeQuietly(out);
                    }
                }
                input.close();
                in.close();
            } finally {
                closeQuietly(input);
                closeQuietly(in);
            }
        } catch (Exception e) {
            Log.e("tag", "update lua error " + e.toString());
        }
    }

    public void checkNginx(boolean isForce) {
        // A positive port means the server is already up, so the flag is cleared and message 13
        // sent without copying or starting anything.
        if (WebServerManager.getNginxPort() > 0) {
            Log.e(TAG, "server is Running , prot:" + WebServerManager.getNginxPort());
            GlobalParams.ISCHECKINGNGINX = false;
            handler.sendEmptyMessage(13);
        } else {
            // check上否在运行
            timer.schedule(task, 2000);
            final File whatycourse = new File(GlobalUrl.SPATH);
            handler.sendEmptyMessageDelayed(13, 500);
            final File jalnorioHtml = new File(GlobalUrl.SPATH + "/html/");// 判断网页是否存在
            final File jalnorioLogs = new File(GlobalUrl.SPATH + "/logs/");// 判断日志存在
            final File jalnorioConf = new File(GlobalUrl.SPATH + "/conf/");// 判断配置文件存在
            // Full setup on force or when SPATH is missing: isFinish is reset, every asset folder
            // is copied, then the pid file and conf rewrite follow.
            if (isForce || !whatycourse.exists()) {
                // 第一次加载
                MyLog.d(TAG, "FORCE || file no exists");
                changePreference("isFinish", false);
                boolean mkdirs = whatycourse.mkdirs();
                if (mkdirs) {
                    MyLog.d(TAG, "whatycourse dir state is ok!");
                } else {
                    MyLog.d(TAG, "whatycourse file dir fail !");
                }
                // 开始解压从assets出来拷贝文件
                CopyAssets("html", GlobalUrl.SPATH + "/html/");
                CopyAssets("client_body_temp", GlobalUrl.SPATH
                        + "/client_body_temp/");
                CopyAssets("fastcgi_temp", GlobalUrl.SPATH + "/fastcgi_temp/");
                CopyAssets("logs", GlobalUrl.SPATH + "/logs/");
                CopyAssets("proxy_temp", GlobalUrl.SPATH + "/proxy_temp/");
                CopyAssets("scgi_temp", GlobalUrl.SPATH + "/scgi_temp/");
                CopyAssets("uwsgi_temp", GlobalUrl.SPATH + "/uwsgi_temp/");
                CopyAssets("conf", GlobalUrl.SPATH + "/conf/");
                CopyAssets("web", GlobalUrl.SPATH + "/web/");
                initializeServer();// 初始化配置
            } else {
                // With html, logs and conf all present, only nginx.conf and the lua files are
                // refreshed from assets.
                if (jalnorioHtml.exists() && jalnorioLogs.exists()
                        && jalnorioConf.exists()) {
                    // 说明文件存在。
                    fixConf();
                    updateLua();
                } else {
                    MyLog.d(TAG, "The key file does not exist!");
                    // 非第一次加载
                    // 直接删除重新拷贝
                    whatycourse.delete();
                    boolean mkdirs = whatycourse.mkdirs();
                    if (mkdirs) {
                        MyLog.d(TAG, "whatycourse dir state is ok!");
                    } else {
                        MyLog.d(TAG, "whatycourse file dir fail !");
                    }
                    CopyAssets("html", GlobalUrl.SPATH + "/html/");
                    CopyAssets("client_body_temp", GlobalUrl.SPATH
                            + "/client_body_temp/");
                    CopyAssets("fastcgi_temp", GlobalUrl.SPATH
                            + "/fastcgi_temp/");
                    CopyAssets("logs", GlobalUrl.SPATH + "/logs/");
                    CopyAssets("proxy_temp", GlobalUrl.SPATH + "/proxy_temp/");
                    CopyAssets("scgi_temp", GlobalUrl.SPATH + "/scgi_temp/");
                    CopyAssets("uwsgi_temp", GlobalUrl.SPATH + "/uwsgi_temp/");
                    CopyAssets("conf", GlobalUrl.SPATH + "/conf/");
                    CopyAssets("web", GlobalUrl.SPATH + "/web/");
                    initializeServer();// 初始化配置
                }
            }
            // 执行启动
            WebServerManager.setenv("HOME", GlobalUrl.SPATH + "/");
            WebServerManager.setenv("TRANSMISSION_WEB_HOME", GlobalUrl.SPATH
                    + "/web");
            WebServerManager.startServer(GlobalUrl.SPATH + "/");
            WebServerManager.setPause(1);
            WebServerManager.LimitSpeed(0, false);
            WebServerManager.LimitSpeed(1, true);
            // With "limit" on, "down" (default 100) maps to (int)(down / 2000 * 1800) * 1000, so
            // 100 gives 90 * 1000 = 90000; otherwise the limit is 1800000, the same as down =
            // 2000.
            boolean tmp = getPreference("limit", false);
            if (tmp) {
                int speed = getPreference("down", 100);
                WebServerManager.SetSpeedLimitBps(1,
                        (int) (speed / (float) 2000 * 1800) * 1000);
            } else {
                WebServerManager.SetSpeedLimitBps(1, 1800000);
            }
            MyLog.i(TAG, "configuration server thread shutdown!");
        }
    }

    /**
     * Variant of checkNginx without the already-running check or the partial refresh. When forced
     * it deletes SPATH through FileUtils1, and when forced or missing it recopies all assets. It
     * always starts the server and sends message 5000 at once, and it schedules the same timer
     * task one second ahead.
     */
    public void checkNginx2(boolean isForce) {
        // 超过时间，会执行任务
        timer.schedule(task, 1000);
        final File whatycourse = new File(GlobalUrl.SPATH);
        if (isForce || !whatycourse.exists()) {
            changePreference("isFinish", false);
            if (whatycourse.exists()) {
                FileUtils1 util = new FileUtils1();
                util.delFile(whatycourse, new FileUtils1.DelFileListener() {
                    @Override
                    public void nolFileCallBack() {
                    }

                    @Override
                    public void delFileCallBack(int num) {
                        Log.d("NginxUtil", "发现文件 ,删除" + num);
                    }
                });
            }
            // 开始解压从assets出来拷贝文件
            CopyAssets("html", GlobalUrl.SPATH + "/html/");
            CopyAssets("client_body_temp", GlobalUrl.SPATH
                    + "/client_body_temp/");
            CopyAssets("fastcgi_temp", GlobalUrl.SPATH + "/fastcgi_temp/");
            CopyAssets("logs", GlobalUrl.SPATH + "/logs/");
            CopyAssets("proxy_temp", GlobalUrl.SPATH + "/proxy_temp/");
            CopyAssets("scgi_temp", GlobalUrl.SPATH + "/scgi_temp/");
            CopyAssets("uwsgi_temp", GlobalUrl.SPATH + "/uwsgi_temp/");
            CopyAssets("conf", GlobalUrl.SPATH + "/conf/");
            CopyAssets("web", GlobalUrl.SPATH + "/web/");
            initializeServer();// 初始化配置
        }
        WebServerManager.setenv("HOME", GlobalUrl.SPATH + "/");
        WebServerManager.setenv("TRANSMISSION_WEB_HOME", GlobalUrl.SPATH
                + "/web");
        WebServerManager.startServer(GlobalUrl.SPATH + "/");
        WebServerManager.setPause(1);
        WebServerManager.LimitSpeed(0, false);
        WebServerManager.LimitSpeed(1, true);
        boolean tmp = getPreference("limit", false);
        if (tmp) {
            int speed = getPreference("down", 100);
            WebServerManager.SetSpeedLimitBps(1,
                    (int) (speed / (float) 2000 * 1800) * 1000);
        } else {
            WebServerManager.SetSpeedLimitBps(1, 1800000);
        }
        handler.sendEmptyMessage(5000);
    }

    // 修复配置信息
    private void fixConf() {
        try {
            // The bundled nginx.conf is copied over the local one before changeConf, so the
            // rewrite starts from the bundled text each time rather than from an already rewritten
            // file.
            InputStream in = context.getAssets().open("conf/nginx.conf");
            OutputStream out = null;
            try {
                out = new FileOutputStream(GlobalUrl.SPATH
                        + "/conf/nginx.conf");
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
            changeConf();
        } catch (Exception e) {
            Log.e("tag", "fix error " + e.toString());
        }
    };

    /**
     * Runs the blocking port poll on the timer's thread.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            CheckNginxStatus();
        }
    };

    // 检查nginx服务初始化是否完成
    private void CheckNginxStatus() {
        int port = -1;
        // Polls every two seconds, with no limit, until the server reports a positive port.
        while (true) {
            port = WebServerManager.getNginxPort();
            if (port > 0) {
                break;
            } else {
                MyLog.e(TAG, "check server thread: port is " + port
                        + ",thread id: " + Thread.currentThread().getId());
                SystemClock.sleep(2000);
            }
        }
        MyLog.e(TAG, "check server thread shutdown, port is ：" + port);
        // Sets isFinish, clears the checking flag and sends message 13, in that order.
        if (!getPreference("isFinish", false)) {
            changePreference("isFinish", true);
        }
        GlobalParams.ISCHECKINGNGINX = false;
        handler.sendEmptyMessage(13);
    }
}
