/*
 * Keeps one course's table of contents and per-lesson study record in a tree (manager), loaded
 * from a saved JSON record file or, when that fails, rebuilt from the course package's manifest
 * XML fetched from a web server on 127.0.0.1. A second tree (managerHb) holds the record saved in
 * the ".stu" file, so writeJson(true) can merge its status and times into the rebuilt tree before
 * writing the ".me" file. Three sibling files under the student's directory, ".stu", ".me" and
 * ".sync", are read, written and uploaded by the sync methods, which post the record as an
 * "updatescorm" command and store the returned row. After each load or refresh, CalStudyStatus and
 * CalStudyTotalTime walk the tree to fill folder statuses, the completion percent and the
 * total-time string.
 */
package com.jalnorio.ims;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.GzipUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.tree.treeview.InMemoryTreeStateManager;
import com.jalnorio.tree.treeview.TreeBuilder;
import com.jalnorio.tree.treeview.TreeNodeInfo;
import com.jalnorio.tree.treeview.TreeStateManager;
import com.jalnorio.urlencode.UrlEncode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each instance is bound to one course and to the logged-in student; the student id and the first
 * site's JGID come from GloableParameters.login in the constructor and again in every write or
 * upload.
 */
public class ImsReader {
    private static final String TAG = "ImsReader";
    /**
     * Appends nodes to manager in depth-first order; readIms and readImsHb create a new one for
     * each load.
     */
    private TreeBuilder<ImsItem> treeBuilder;
    private TreeBuilder<ImsItem> treeBuilderHb;
    /**
     * Largest nesting level seen by getTree on this instance; it only grows, and readIms publishes
     * it as the single entry of level.
     */
    private int deep = 0;
    /**
     * HH:MM:SS total study time of the whole course, set by readIms and refresh and returned by
     * getTime.
     */
    private String time = "";
    /**
     * Set by getTree when an SCO carries a non-zero uncommitted time; nothing in this class sets
     * it back to false.
     */
    private boolean needSync = false;
    /**
     * Checked by both manifest fetch loops; setting it to true from another thread, for example
     * through setRecordFromWatStop, ends a loop that is still waiting for the local server.
     */
    public boolean needStop = false;

    private String stuPath;
    /**
     * After the constructor this holds the full ".stu" path; the ".me" and ".sync" files are named
     * by appending to it.
     */
    private String path;
    /**
     * Tree of the ".stu" record, used only to merge status and times; readImsHb replaces it with a
     * fresh in-memory tree, and it stays null until then.
     */
    private TreeStateManager<ImsItem> managerHb;
    private TreeStateManager<ImsItem> manager;
    private Course course;
    /**
     * List shared with the caller and with the SAX handler; readIms replaces its contents with the
     * single value deep.
     */
    private ArrayList<Integer> level;
    private Context context;

    /**
     * 学习记录文件路径：Save/学号/机构ID/课程ID.stu
     */
    public ImsReader(TreeStateManager<ImsItem> manager, Course course,
                     ArrayList<Integer> level, Context context) {
        this.manager = manager;
        this.course = course;
        this.level = level;
        this.context = context;
        this.stuPath = GlobalUrl.SPATH + "/html/jalnorioData/wats/Save/";
        this.path = stuPath + GloableParameters.login.studentId + "/"
                + GloableParameters.login.site[0].JGID + "/";
        // The directory must exist before any record file is opened, because FileOutputStream does
        // not create missing parent directories.
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        // Example: with studentId s1, JGID j1 and courseid c1, path ends in "/Save/s1/j1/c1.stu",
        // and the other copies are "c1.stu.me" and "c1.stu.sync".
        path = stuPath + GloableParameters.login.studentId + "/"
                + GloableParameters.login.site[0].JGID + "/" + course.courseid
                + ".stu";

    }

    /**
     * 解析imsmanifest.xml内容，填充目录树
     */
    private void readIms(byte[] buf) throws Exception, SAXException {
        // The manifest is parsed from an in-memory buffer; the handler adds nodes to manager and
        // values to level as SAX reports elements, so manager should be empty or cleared before
        // this runs.
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        SAXParser parser = saxFactory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        ImsSAXHandler mhandler = new ImsSAXHandler(manager, level);
        reader.setContentHandler(mhandler);
        reader.parse(new InputSource(new ByteArrayInputStream(buf)));
        mhandler.getResult();

    }

    /**
     * 读取本地学习记录，失败时从课件清单重建并保存
     */
    public void getRecord() throws Exception {
        // Reads ".stu" if it exists as a file, otherwise ".me". Any failure, such as no file, bad
        // JSON or an empty-root record that getTree deletes and rejects, drops to the catch block
        // and rebuilds the record.
        JSONObject obj = null;
        try {
            obj = new JSONObject(readStu());
            readIms(obj);
        } catch (Exception e) {
            // The order matters: the manifest fills manager first, getRecordHb then loads the
            // ".stu" tree into managerHb, and writeJson(true) merges the two into a new ".me"
            // file.
            getImsFromWat();
            getRecordHb();
            writeJson(true);
        }
    }

    /**
     * Loads only the ".stu" file into managerHb. Failures are printed and swallowed, so after an
     * error managerHb keeps its previous value.
     */
    public void getRecordHb() throws Exception {
        JSONObject obj = null;
        try {
            obj = new JSONObject(readOnlineStu());
            readImsHb(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a server reply shaped like {"success":"true","rows":[record,...]} and loads only
     * rows[0]. Any other success value returns false; a missing "success" or "rows" key throws
     * JSONException to the caller.
     */
    public boolean getRecord(String json) throws Exception {
        boolean isSUCCESS = false;
        JSONObject returnJsonObject = new JSONObject(json);
        String success = returnJsonObject.getString("success");
        if (success.equals("true")) {
            JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                    .getJSONObject(0);
            // setcomments turns each RTData.comments object into a string first, so the tree is
            // built from the same shape the record files store.
            setcomments(JsonResult);
            readIms(JsonResult);
            isSUCCESS = true;
        }
        return isSUCCESS;
    }

    /**
     * Same recovery as getRecord(), but the first attempt reads only the ".me" file and ignores
     * ".stu".
     */
    public void getRecordFromMe() throws Exception {
        JSONObject obj = null;
        try {
            obj = new JSONObject(readStuMe());
            readIms(obj);
        } catch (Exception e) {
            Log.d("test-time", "发生异常了");
            getImsFromWat();
            getRecordHb();
            writeJson(true);
        }

    }

    public void setRecordFromWatStop(boolean needStop) {
        // Only stores the flag; a fetch loop that is already running sees it on its next pass.
        this.needStop = needStop;
    }

    /**
     * 从本地nginx读取课件清单imsmanifest.xml
     */
    private void getImsFromWat1() throws SAXException, Exception {
        String Filename = course.filename;
        String imsURL;
        // course.local chooses between two path prefixes on the same local server; both forms end
        // in the package folder course.filename and its imsmanifest.xml.
        if (course.local) {
            imsURL = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/wats/jalnorioWats/" + Filename + "/imsmanifest.xml";
        } else {
            imsURL = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/WHATYP2PDATA/wats/" + Filename + "/imsmanifest.xml";
        }
        // If needStop ends the loop before a reply arrives, content stays blank, the parser
        // receives an empty buffer and the SAX exception propagates to the caller.
        String content = "";
        while (StringUtils.isBlank(content) && !needStop) {// 循环读取直到取得内容或被要求停止
            content = NetUtil.getHtml_data(imsURL);
            // The pause runs even after a successful read, so each fetch takes at least 500 ms.
            SystemClock.sleep(500);
        }
        readIms(content.getBytes());
        // course.needSync is set only after the manifest has parsed without throwing.
        course.needSync = true;
    }

    /**
     * 从本地nginx读取课件清单imsmanifest.xml
     */
    private void getImsFromWat() throws Exception, Exception {
        // Same fetch as getImsFromWat1 with a 600 ms pause and timing logs; getRecord and
        // getRecordFromMe call this version.
        String Filename = course.filename;
        String uri;
        if (course.local) {
            uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/wats/jalnorioWats/" + Filename + "/imsmanifest.xml";
        } else {
            uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/WHATYP2PDATA/wats/" + Filename + "/imsmanifest.xml";
        }
        // As in getImsFromWat1, stopping before any reply leaves content blank, so readIms
        // receives an empty buffer and throws.
        String content = "";
        MyLog.d("test-time", System.currentTimeMillis() + " --获取: manifest.xml "
                + uri);
        while (StringUtils.isBlank(content) && !needStop) {// 循环读取直到取得内容或被要求停止
            content = NetUtil.getHtml_data(uri);
            SystemClock.sleep(600);
            MyLog.d("test-time-child", System.currentTimeMillis()
                    + "--获取manifest.xml");
        }
        MyLog.d("test-time", System.currentTimeMillis() + " --获取到: manifest.xml");
        readIms(content.getBytes());
        MyLog.d("test-time", System.currentTimeMillis() + "readIms");
        course.needSync = true;
    }

    /**
     * Serialises the whole tree into the ".me" file. With needHb the per-item RTData comes from
     * visitHb, which merges managerHb; otherwise it comes from visit, which uses manager alone.
     * Every exception is printed and swallowed, so callers cannot tell whether the file was
     * written.
     */
    private void writeJson(boolean needHb) {
        try {
            // The root mirrors getJson(null): empty rid, sid "T0C0", the course name as title and
            // "#" as href, with RTData as the string "null".
            JSONObject obj = new JSONObject();
            obj.put("rid", "");
            obj.put("studentID", GloableParameters.login.studentId);
            obj.put("courseName", course.coursename);
            obj.put("parseJSON", "");
            obj.put("scoType", "null");
            obj.put("courseID", course.courseid);
            obj.put("sid", "T0C0");
            obj.put("RTData", "null");
            obj.put("visible", "true");
            obj.put("title", course.coursename);
            obj.put("toJSONString", "");
            obj.put("href", "#");
            obj.put("items", getItems(needHb));
            String json = obj.toString();

            File f = new File(path);
            if (!f.exists() || !f.isFile())
                ;
            f = new File(path + ".me");
            FileOutputStream fout = new FileOutputStream(f);
            FileChannel fcout = fout.getChannel();
            FileLock flout = null;
            // tryLock returns null while another process holds a lock on the file, and the loop
            // retries every 500 ms. If the JVM itself already holds an overlapping lock, tryLock
            // throws OverlappingFileLockException instead, and the outer catch swallows it.
            while (true) {
                flout = fcout.tryLock();
                if (flout != null) {
                    fout.write(json.getBytes());
                    flout.release();
                    break;
                }
                Thread.sleep(500);
            }
            fcout.close();
            fout.close();
            // Run after the merge because getCore(item, online) has rewritten leaf statuses; this
            // refreshes percent and the folder ratios.
            if (needHb)
                CalStudyStatus(null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds one element of the score array; unlike getObj it has no special case, so value is
     * stored as given.
     */
    private JSONObject getScoreObj(String value, String id, String io)
            throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("type", "");
        obj.put("toJSONString", "null");
        obj.put("parseJSON", "null");
        obj.put("value", value);
        obj.put("id", id);
        obj.put("io", io);

        return obj;
    }

    /**
     * Stores rows[0] of a successful server reply as the ".stu" file, then reloads the tree from
     * it. Parse or write failures are logged and swallowed.
     */
    public void writeStu(String json) {
        try {
            JSONObject returnJsonObject = new JSONObject(json);
            String success = returnJsonObject.getString("success");
            if (success.equals("true")) {

                JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                        .getJSONObject(0);
                setcomments(JsonResult);
                byte buffer[] = JsonResult.toString().getBytes();
                FileOutputStream fout = new FileOutputStream(path);
                try {
                int i;
                // Writes in 1024-byte blocks and then the remainder. Example: 2500 bytes give two
                // full blocks at offsets 0 and 1024, then len = 2500 - 2048 = 452 bytes from
                // offset 2048.
                int len = buffer.length / 1024;
                for (i = 0; i < len; i++) {
                    fout.write(buffer, i * 1024, 1024);
                }
                len = buffer.length - 1024 * i;
                if (len > 0) {
                    fout.write(buffer, i * 1024, len);
                }
                fout.flush();
                } finally {
                    fout.close();
                }
                System.gc();
                Log.e("tagg", "写STU——————finish record file " + path);
                // ".stu" now exists, so getRecord reads it first. If that row cannot be turned
                // into a tree, getRecord falls back to the manifest rebuild.
                getRecord();

            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, e.toString());
        }

    }

    /**
     * Builds one CMI element {type, toJSONString, parseJSON, value, id, io}. For id "score" the
     * value argument is ignored and replaced by a raw/min/max array, with raw "0.0" and min and
     * max empty.
     */
    private JSONObject getObj(String value, String id, String io)
            throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("type", "");
        obj.put("toJSONString", "null");
        obj.put("parseJSON", "null");
        if ("score".equals(id)) {
            JSONArray array = new JSONArray();
            JSONObject tmp = getScoreObj("0.0", "raw", "rw");
            array.put(tmp);
            tmp = getScoreObj("", "min", "rw");
            array.put(tmp);
            tmp = getScoreObj("", "max", "rw");
            array.put(tmp);
            obj.put("value", array);
        } else {
            obj.put("value", value);
        }
        obj.put("id", id);
        obj.put("io", io);

        return obj;
    }

    /**
     * Builds the 12-element core array for one item, merged with its ".stu" counterpart. getTree
     * and getTreeHb read it back by position (2 location, 4 status, 7 total, 9 session, 10
     * uncommit), so the order of the puts must not change. The merged status and total are also
     * written back into item.
     */
    private JSONArray getCore(ImsItem item, ImsItem itemOnine) throws Exception {
        JSONArray array = new JSONArray();
        JSONObject obj = getObj(GloableParameters.login.studentId,
                "student_id", "r");
        array.put(obj);
        obj = getObj("", "student_name", "r");
        array.put(obj);
        obj = getObj(item.location, "lesson_location", "rw");
        array.put(obj);
        obj = getObj("", "credit", "r");
        array.put(obj);
        manager.getNodeInfo(item);
        // Precedence is completed, then incomplete, then not attempted, taking the stronger of the
        // two records. Example: local "attempted" with online "incomplete" gives "incomplete";
        // both "attempted" give "not attempted".
        if ("completed".equals((item.status)) || "completed".equals((itemOnine.status))) {
            item.status = "completed";
        } else if ("incomplete".equals((item.status))
                || "incomplete".equals((itemOnine.status))) {
            item.status = "incomplete";
        } else {
            item.status = "not attempted";
        }
        obj = getObj(item.status, "lesson_status", "rw");
        array.put(obj);
        obj = getObj("", "entry", "r");
        array.put(obj);
        obj = getObj("", "score", "null");
        array.put(obj);

        // 总时长 = 在线记录总时长 + 未提交时长 + 本次会话时长
        long hbTotal = parseTime(itemOnine.total);
        long uncommit = parseTime(item.uncommit);
        long session = parseTime(item.session);
        // All three parts are in milliseconds. Example: online total "00:10:00.0" (600000),
        // uncommit "00:01:30" (90000) and session "00:00:45" (45000) give 735000.
        long sum = hbTotal + uncommit + session;

        // parseTime returns whole seconds, so sum % 1000 is 0, this string is "0.0", and the
        // character at index 2 is always '0'.
        String tmp2 = String.valueOf(sum % 1000 / 1000f);

        // Example continued: 735000 becomes "00:12:15" plus ".0", giving "00:12:15.0". Because
        // formatTime drops whole days, merged totals wrap after 24 hours.
        String t = formatTime(sum) + "." + tmp2.charAt(2);
        item.total = (t);
        obj = getObj((item.total), "total_time", "r");

        array.put(obj);
        obj = getObj("", "exit", "w");
        array.put(obj);
        obj = getObj(item.session, "session_time", "w");
        array.put(obj);
        obj = getObj(item.uncommit, "uncommit_time", "rw");
        array.put(obj);
        obj = getObj("", "lesson_mode", "r");
        array.put(obj);
        return array;
    }

    // 指定时间格式
    protected String formatTime(long mss) {
        // Splits milliseconds into hours within one day, minutes and seconds, and pads each to two
        // digits. Days are dropped: 90061000 ms (25 h 1 m 1 s) gives "01:01:01".
        String hour,
                min,
                s;
        long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (mss % (1000 * 60)) / 1000;
        if (hours >= 10) {
            hour = "" + hours;
        } else {
            hour = "0" + hours;
        }
        if (minutes >= 10) {
            min = "" + minutes;
        } else {
            min = "0" + minutes;
        }
        if (seconds >= 10) {
            s = "" + seconds;
        } else {
            s = "0" + seconds;
        }

        String NowTime = hour + ":" + min + ":" + s;
        return NowTime;
    }

    private long parseTime(String time) {
        // A blank value counts as zero, and any fractional part after the dot is discarded before
        // parsing, so "00:01:02.9" counts as 62000 ms.
        if (StringUtils.isBlank(time))
            time = "00:00:00.0";
        if (time.contains("."))
            time = time.substring(0, time.indexOf("."));

        long millis = 0;
        try {

            // SimpleDateFormat is lenient by default, so hours above 23 roll into the next day and
            // HOUR_OF_DAY keeps only the remainder: "25:00:00" yields 3600000. The parser and
            // Calendar share the default time zone, so the fields read back match those parsed. An
            // unparsable string is logged and gives 0.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            Date mydate = df.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(mydate);
            long sum = cal.get(Calendar.SECOND);
            sum += cal.get(Calendar.MINUTE) * 60;
            sum += cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            sum *= 1000;
            millis = sum;
        } catch (Exception e3) {
            Log.e("tag", "add time error " + e3.toString());
        }
        return millis;
    }

    /**
     * Core array from the local tree alone, in the same 12-entry order as the merged variant.
     * Folders, meaning nodes with children, always report "completed" and "00:00:00", whatever
     * ratio CalStudyLectures has stored in their status.
     */
    private JSONArray getCore(ImsItem item) throws Exception {
        JSONArray array = new JSONArray();
        JSONObject obj = getObj(GloableParameters.login.studentId,
                "student_id", "r");
        array.put(obj);
        obj = getObj("", "student_name", "r");
        array.put(obj);
        obj = getObj(item.location, "lesson_location", "rw");
        array.put(obj);
        obj = getObj("", "credit", "r");
        array.put(obj);
        TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
        if (info.isWithChildren())
            obj = getObj("completed", "lesson_status", "rw");
        else
            obj = getObj((item.status), "lesson_status", "rw");
        array.put(obj);
        obj = getObj("", "entry", "r");
        array.put(obj);
        obj = getObj("", "score", "null");
        array.put(obj);

        if (info.isWithChildren()) {
            obj = getObj("00:00:00", "total_time", "r");
        } else {
            obj = getObj((item.total), "total_time", "r");
        }
        array.put(obj);
        obj = getObj("", "exit", "w");
        array.put(obj);
        obj = getObj(item.session, "session_time", "w");
        array.put(obj);
        obj = getObj(item.uncommit, "uncommit_time", "rw");
        array.put(obj);
        obj = getObj("", "lesson_mode", "r");
        array.put(obj);
        return array;
    }

    /**
     * RTData object for one item. It matches getRTData except that its core merges the ".stu"
     * counterpart; comments is stored as a JSON string, the same form setcomments produces for
     * server rows.
     */
    private JSONObject getRTDataHb(ImsItem item, ImsItem itemHb)
            throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("core", getCore(item, itemHb));
        JSONArray array = new JSONArray();

        array.put("suspend_data");
        array.put("launch_data");
        array.put("comments");
        obj.put("cmiParL1", array);

        JSONArray array4 = new JSONArray();
        array4.put("core");
        array4.put("student_data");
        obj.put("cmiParL2", array4);

        obj.put("launch_data", "");
        obj.put("launchData", "");

        JSONObject tmp = getObj("0", "mastery_score", "r");
        JSONArray array7 = new JSONArray();
        array7.put(tmp);
        obj.put("student_data", array7);
        obj.put("suspend_data", "");
        obj.put("suspendData", "");
        // getTree reads this key back and sets item.sco only when it equals "sco".
        if (item.sco)
            obj.put("scoType", "sco");
        else
            obj.put("scoType", "");
        JSONObject tmp2 = new JSONObject();
        tmp2.put("quiz", new JSONArray());
        tmp2.put("lastStudyTime", "");

        obj.put("comments", tmp2.toString());
        obj.put("scoID", item.rid);
        obj.put("toJSONString", "null");
        obj.put("parseJSON", "null");

        return obj;
    }

    /**
     * RTData for one item built from the local tree only; used by visit when no merge is
     * requested.
     */
    private JSONObject getRTData(ImsItem item) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("core", getCore(item));
        JSONArray array = new JSONArray();

        array.put("suspend_data");
        array.put("launch_data");
        array.put("comments");
        obj.put("cmiParL1", array);

        JSONArray array4 = new JSONArray();
        array4.put("core");
        array4.put("student_data");
        obj.put("cmiParL2", array4);

        obj.put("launch_data", "");
        obj.put("launchData", "");

        JSONObject tmp = getObj("0", "mastery_score", "r");
        JSONArray array7 = new JSONArray();
        array7.put(tmp);
        obj.put("student_data", array7);
        obj.put("suspend_data", "");
        obj.put("suspendData", "");
        if (item.sco)
            obj.put("scoType", "sco");
        else
            obj.put("scoType", "");
        JSONObject tmp2 = new JSONObject();
        tmp2.put("quiz", new JSONArray());
        tmp2.put("lastStudyTime", "");

        obj.put("comments", tmp2.toString());
        obj.put("scoID", item.rid);
        obj.put("toJSONString", "null");
        obj.put("parseJSON", "null");

        return obj;
    }

    private JSONArray getItems(boolean needHb) throws Exception {
        JSONArray array = new JSONArray();
        // A null parent stands for the invisible root, so the traversal starts at manager's
        // top-level nodes.
        if (needHb)
            visitHb(null, null, array, needHb);
        else
            visit(null, array, needHb);
        return array;
    }

    /**
     * Depth-first export of manager's children of id into array, one record object per node with
     * its own nested "items" array.
     */
    private void visit(ImsItem id, JSONArray array, boolean needHb)
            throws Exception {
        List<ImsItem> list = manager.getChildren(id);
        int len = list.size();
        for (int i = 0; i < len; i++) {
            ImsItem item = list.get(i);
            JSONObject obj = new JSONObject();

            obj.put("rid", item.rid);
            obj.put("studentID", GloableParameters.login.studentId);
            obj.put("courseName", course.coursename);
            obj.put("parseJSON", "");
            obj.put("scoType", "null");
            obj.put("courseID", course.courseid);
            obj.put("sid", item.sid);
            obj.put("visible", "true");
            obj.put("title", item.title);
            obj.put("toJSONString", "");
            obj.put("href", item.href);
            // Matches by rid, and only against managerHb's top-level nodes; when nothing matches,
            // the object gets no RTData key.
            if (needHb) {
                List<ImsItem> children = managerHb.getChildren(null);
                for (ImsItem ch : children) {
                    if (item.rid.equals(ch.rid)) {
                        obj.put("RTData", getRTDataHb(item, ch));
                        break;
                    }
                }
            } else {
                obj.put("RTData", getRTData(item));
            }
            array.put(obj);

            JSONArray child = new JSONArray();
            obj.put("items", child);

            // Recurse only when the node has children; leaves keep an empty "items" array.
            if (!manager.getChildren(item).isEmpty())
                visit(item, child, needHb);
        }
    }

    /**
     * Depth-first merged export. Each local node is matched by sid among the children of itemHb in
     * managerHb, and a null itemHb means managerHb's top level. The matched online node is passed
     * down, so children are searched for inside the corresponding online subtree.
     */
    private void visitHb(ImsItem id, ImsItem itemHb, JSONArray array,
                         boolean needHb) throws Exception {
        List<ImsItem> list = manager.getChildren(id);
        int len = list.size();
        ImsItem it = null;
        for (int i = 0; i < len; i++) {
            ImsItem item = list.get(i);
            JSONObject obj = new JSONObject();

            obj.put("rid", item.rid);
            obj.put("studentID", GloableParameters.login.studentId);
            obj.put("courseName", course.coursename);
            obj.put("parseJSON", "");
            obj.put("scoType", "null");
            obj.put("courseID", course.courseid);
            obj.put("sid", item.sid);
            obj.put("visible", "true");
            obj.put("title", item.title);
            obj.put("toJSONString", "");
            obj.put("href", item.href);
            if (needHb) {
                List<ImsItem> children = managerHb.getChildren(itemHb);
                for (ImsItem ch : children) {
                    // Matching uses sid here, unlike visit, which matches by rid.
                    if (item.sid.equals(ch.sid)) {
                        it = ch;
                        obj.put("RTData", getRTDataHb(item, ch));
                        break;
                    }
                }
            } else {
                obj.put("RTData", getRTData(item));
            }
            array.put(obj);

            JSONArray child = new JSONArray();
            obj.put("items", child);

            // it is the online node matched last in this loop, and it becomes the parent whose
            // children are searched at the next level down.
            if (!manager.getChildren(item).isEmpty())
                visitHb(item, it, child, needHb);
        }
    }

    private String readStuMe() throws Exception {
        // Reads the whole ".me" file with one read call and decodes it with the platform default
        // charset; a missing file throws FileNotFoundException to the caller.
        File f = new File(path + ".me");
        FileInputStream fin = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        fin.read(buf);
        fin.close();
        return new String(buf);
    }

    private String readStu() throws Exception {
        // Prefers the ".stu" server copy and falls back to the local ".me" copy only when ".stu"
        // is missing or is not a regular file.
        File f = new File(path);
        if (!f.exists() || !f.isFile())
            f = new File(path + ".me");

        FileInputStream fin = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        fin.read(buf);
        fin.close();
        return new String(buf);
    }

    private String readOnlineStu() throws Exception {
        // Reads the ".stu" file only; when it is missing, the FileInputStream constructor throws.
        File f = new File(path);
        if (!f.exists() || !f.isFile())
            ;
        FileInputStream fin = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        fin.read(buf);
        fin.close();
        return new String(buf);
    }

    public void readImsHb(JSONObject obj) throws Exception {
        // manager is not cleared here; only managerHb is replaced with a new empty in-memory tree
        // before the record is rebuilt into it.
        treeBuilder = new TreeBuilder<ImsItem>(manager);
        managerHb = new InMemoryTreeStateManager<>();
        treeBuilderHb = new TreeBuilder<ImsItem>(managerHb);
        getTreeHb(obj, 0);

    }

    /**
     * 根据一个json对象获取到指定的ims
     *
     * @param obj
     * @throws Exception
     */
    public void readIms(JSONObject obj) throws Exception {
        // Clearing first keeps repeated loads from appending a second copy of the course under the
        // root.
        this.manager.clear();
        treeBuilder = new TreeBuilder<ImsItem>(manager);
        getTree(obj, 0);
        // Status must be computed before time, since CalStudyStatus fills the cached SCO counts
        // and folder ratios; CalStudyTotalTime then rewrites each node's total as HH:MM:SS.
        CalStudyStatus(null);
        total = CalStudyTotalTime(null);
        time = DoubleNumberToTime(total);
        // level ends up holding exactly one value, the deepest level this instance has seen.
        level.clear();
        level.add(deep);
    }

    public void refresh() {
        // Recomputes from the current in-memory statuses and times, then saves ".me" without
        // merging managerHb.
        CalStudyStatus(null);
        total = CalStudyTotalTime(null);
        time = DoubleNumberToTime(total);
        writeJson(false);
    }

    public String getTime() {
        return time;
    }

    private void getTreeHb(JSONObject obj, int level)
            throws Exception {
        // Same parsing as getTree, but into managerHb and without file deletion, sync flag or
        // depth tracking. A node with no items and a null RTData, such as an empty root
        // {"items":[],"RTData":null}, is rejected.
        JSONArray array = obj.getJSONArray("items");
        if (array.length() <= 0 && obj.isNull("RTData")) {
            throw new RuntimeException("同步学习记录异常");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject tmp = array.getJSONObject(i);
            ImsItem item = new ImsItem();
            item.rid = tmp.getString("rid");
            item.sid = tmp.getString("sid");
            item.title = tmp.getString("title");
            item.href = tmp.getString("href");
            item.visible = true;

            JSONObject tmp2 = tmp.getJSONObject("RTData");
            String scoType = tmp2.getString("scoType");
            if ("sco".equals(scoType)) {
                item.sco = true;
            } else
                item.sco = false;

            if (!tmp2.isNull("core")) {
                JSONArray tmp3 = tmp2.getJSONArray("core");
                // Positions follow the core order written by getCore: 2 location, 9 session, 10
                // uncommit, 7 total and 4 status.
                item.location = tmp3.getJSONObject(2).getString("value");
                item.session = tmp3.getJSONObject(9).getString("value");
                item.uncommit = tmp3.getJSONObject(10).getString("value");
                // total is taken only when the uncommit entry (index 10) has a non-null value;
                // otherwise it is reset to "00:00:00.0".
                if (!tmp3.getJSONObject(10).isNull("value")) {
                    item.total = tmp3.getJSONObject(7).getString("value");
                } else {
                    item.total = "00:00:00.0";
                }
                item.status = tmp3.getJSONObject(4).getString("value");
            } else {
                // An item without a core array starts as "attempted" with empty location, session
                // and uncommitted times.
                item.location = "";
                item.session = "";
                item.uncommit = "";
                item.total = "00:00:00.0";
                item.status = "attempted";
            }
            // sequentiallyAddNextNode places each node by its level relative to the previous one,
            // which works because this recursion visits nodes depth-first.
            treeBuilderHb.sequentiallyAddNextNode(item, level);

            if (tmp.getJSONArray("items").length() > 0) {
                // level is raised only around the recursive call and lowered afterwards, so the
                // next sibling is added at its original depth.
                level += 1;
                getTreeHb(tmp, level);
                level -= 1;
            }
        }

    }

    /**
     * Builds manager from a record object, depth-first, reading each item's fields from its RTData
     * core by position, and also sets needSync and deep.
     */
    private void getTree(JSONObject obj, int level)
            throws Exception {
        String o = obj.toString();
        if (StringUtils.isBlank(o)) {
            File ff = new File(path + ".me");
            if (ff.exists() && ff.isFile())
                ff.delete();
            // getRecordFromMe reads the ".me" file again and, when that fails, rebuilds the record
            // from the manifest.
            getRecordFromMe();
        } else {
            JSONArray array = obj.getJSONArray("items");
            // Both record files are deleted before throwing, so the next getRecord has nothing to
            // read and falls back to the manifest rebuild.
            if (array.length() <= 0 && obj.isNull("RTData")) {
                File f = new File(path);
                if (f.exists() && f.isFile())
                    f.delete();
                File ff = new File(path + ".me");
                if (ff.exists() && ff.isFile())
                    ff.delete();
                throw new RuntimeException("同步学习记录异常");
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject tmp = array.getJSONObject(i);
                ImsItem item = new ImsItem();
                item.rid = tmp.getString("rid");
                item.sid = tmp.getString("sid");
                item.title = tmp.getString("title");
                item.href = tmp.getString("href");
                item.visible = true;

                JSONObject tmp2 = tmp.getJSONObject("RTData");
                String scoType = tmp2.getString("scoType");
                if ("sco".equals(scoType)) {
                    item.sco = true;
                } else {
                    item.sco = false;
                }

                if (!tmp2.isNull("core")) {
                    JSONArray tmp3 = tmp2.getJSONArray("core");
                    item.location = tmp3.getJSONObject(2).getString("value");
                    item.session = tmp3.getJSONObject(9).getString("value");
                    item.uncommit = tmp3.getJSONObject(10).getString("value");
                    if (!tmp3.getJSONObject(10).isNull("value")) {
                        item.total = tmp3.getJSONObject(7).getString("value");
                    } else {
                        item.total = "00:00:00.0";
                    }
                    item.status = tmp3.getJSONObject(4).getString("value");
                } else {
                    item.location = "";
                    item.session = "";
                    item.uncommit = "";
                    item.total = "00:00:00.0";
                    item.status = "attempted";
                }
                treeBuilder.sequentiallyAddNextNode(item, level);
                // 存在未提交时长的SCO时需要同步
                try {
                    String uncommit = item.uncommit;
                    if (StringUtils.isNotBlank(uncommit)) {
                        if (item.sco) {
                            // Any part above zero sets the flag. Example: "00:02:00" splits into
                            // 00, 02 and 00, and 2 > 0 sets needSync. A part such as "05.3" makes
                            // parseInt throw; the exception is caught, and only the parts checked
                            // before it can have set the flag.
                            String split[] = uncommit.split(":");
                            for (int j = 0; j < split.length; j++) {
                                if (Integer.parseInt(split[j]) > 0) {
                                    needSync = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (tmp.getJSONArray("items").length() > 0) {
                    level += 1;
                    // deep is raised here, so it records the maximum depth over every load on this
                    // instance.
                    if (level > deep)
                        deep = level;
                    getTree(tmp, level);
                    level -= 1;
                }
            }
        }
    }

    public boolean isNeedSync() {
        return needSync;
    }

    /**
     * 根据总秒数转化为时分秒 格式：00:00:00
     *
     * @param secondNumber 总秒数
     * @return
     */
    private String DoubleNumberToTime(double secondNumber) {
        String empty = "00:00:00";
        // Values above 356400 s (99 hours) or at or below zero give "00:00:00", and fractions are
        // truncated. Example: 3725.4 gives 1 h, 2 min and 5 s, so "01:02:05".
        if (secondNumber > 356400 || secondNumber <= 0) {
            return empty;
        } else {
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (secondNumber >= 3600)
                hour = (int) (secondNumber) / 3600;
            if (secondNumber >= 60)
                minute = ((int) secondNumber) % 3600 / 60;
            if (secondNumber >= 1)
                second = ((int) secondNumber) % 60;

            String hourstr = getTimeString(hour);
            String minutestr = getTimeString(minute);
            String secondstr = getTimeString(second);
            empty = hourstr + ":" + minutestr + ":" + secondstr;
        }
        return empty;
    }

    /**
     * 上传数据客户端和服务端响应请求
     *
     * @param strUrl
     * @throws Exception
     */
    public void sync
    (String strUrl) throws Exception {
        // Serialises manager by hand through getJson(null), then strips line breaks and collapses
        // the doubled-quoted null form before upload.
        String json = getJson(null);
        json = json.replace("\n", "");// 去除所有的换行
        json = json.replace("\"\"null\"\"", "\"null\"");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "updatescorm"));
        params.add(new BasicNameValuePair("website",
                GloableParameters.login.site[0].JGID));
        params.add(new BasicNameValuePair("studentid",
                GloableParameters.login.studentId));
        params.add(new BasicNameValuePair("courseid", course.courseid));
        params.add(new BasicNameValuePair("loginType",
                GloableParameters.login.type));

        // The server receives the record as a one-element JSON array.
        String message = "[" + json + "]";
        String gzipPath = FileUtils.getGzipPath();
        File file = new File(gzipPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The compressed message is written to a file, and the path returned by GzipUtil is passed
        // to uploadFile as the "messageFile" part.
        String zipSource = GzipUtil.gzip(message, gzipPath);
        List<NameValuePair> fileParams = new ArrayList<>();
        fileParams.add(new BasicNameValuePair("messageFile", zipSource));
        System.gc();
        String strResult = SendData.uploadFile(strUrl, params, fileParams, context);
        MyLog.d(TAG, "ImsReader" + strResult);
        strResult = strResult.replace("\n", "");// 去除所有的换行

        // Only a "success" value of "true" is handled; any other value returns without writing
        // anything and leaves the gzip file in place.
        JSONObject returnJsonObject = new JSONObject(strResult);
        String success = returnJsonObject.getString("success");
        if (success.equals("true")) {
            File f = new File(zipSource);
            if (f.exists())
                f.delete();
            JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                    .getJSONObject(0);
            String rtData = JsonResult.getString("RTData");
            // A row with blank or "null" RTData must at least have a non-empty items array,
            // otherwise it is rejected with an exception.
            if (StringUtils.isBlank(rtData) || "null".equals(rtData)) {
                JSONArray jsonArray = JsonResult.getJSONArray("items");
                if (jsonArray == null
                        || "[]".equals(jsonArray.toString())
                        || StringUtils.isBlank(jsonArray.toString())) {
                    throw new RuntimeException("server json error!");
                }
            }
            setcomments(JsonResult);
            // The same bytes go to both ".stu" and ".me", so the two copies agree after a
            // successful upload. Write errors here are printed and swallowed.
            byte buffer[] = JsonResult.toString().getBytes();
            try {// 更换文件内容至最新的记录
                File fStu = new File(path);
                if (!fStu.exists())
                    fStu.createNewFile();
                FileOutputStream fout = new FileOutputStream(path);

                int len = buffer.length / 1024;
                int i;
                for (i = 0; i < len; i++) {
                    fout.write(buffer, i * 1024, 1024);
                }
                len = buffer.length - 1024 * i;
                if (len > 0) {
                    fout.write(buffer, i * 1024, len);
                }
                fout.flush();
                fout.close();

                File fStume = new File(path + ".me");
                if (!fStume.exists())
                    fStume.createNewFile();
                FileOutputStream fout2 = new FileOutputStream(path + ".me");

                int j;
                int len2 = buffer.length / 1024;
                for (j = 0; j < len2; j++) {
                    fout2.write(buffer, j * 1024, 1024);
                }
                len2 = buffer.length - 1024 * j;
                if (len2 > 0) {
                    fout2.write(buffer, j * 1024, len2);
                }
                fout2.flush();
                fout2.close();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            System.gc();
            Log.e("tagg", "finish record file " + path);
        }

    }

    /**
     * 上传本地.me学习记录，并保存服务端返回的记录
     *
     * @param strUrl
     * @throws Exception
     */
    public void syncOnTime
    (String strUrl) throws Exception {
        // Sends the ".me" file URL-encoded in the form field "message", wrapped in brackets, and
        // on success stores the returned row in both ".stu" and ".me".
        String json = readStuMe();
        json = json.replace("\n", "");// 去除所有的换行
        json = json.replace("\"\"null\"\"", "\"null\"");
        byte[] tmp = json.getBytes();
        tmp = UrlEncode.urlEncode(tmp, tmp.length, 0);
        System.gc();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "updatescorm"));
        params.add(new BasicNameValuePair("website",
                GloableParameters.login.site[0].JGID));
        params.add(new BasicNameValuePair("studentid",
                GloableParameters.login.studentId));
        params.add(new BasicNameValuePair("courseid", course.courseid));
        params.add(new BasicNameValuePair("loginType",
                GloableParameters.login.type));
        params.add(new BasicNameValuePair("message", "[" + new String(tmp)
                + "]"));

        System.gc();
        String strResult = SendData.sendData(strUrl, params, context, true);
        strResult = strResult.replace("\n", "");// 去除所有的换行

        JSONObject returnJsonObject = new JSONObject(strResult);
        // A reply with "failure":"true" throws a RuntimeException carrying errorInfo to the
        // caller. A reply without a "failure" key makes getString throw JSONException, which is
        // ignored, and "success" decides instead.
        try {
            String failure = returnJsonObject.getString("failure");
            if (failure.equals("true")) {
                String ErrorInfo = returnJsonObject.getString("errorInfo");
                throw new RuntimeException(ErrorInfo);
            }
        } catch (JSONException e) {

        }
        String success = returnJsonObject.getString("success");
        if (success.equals("true")) {
            JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                    .getJSONObject(0);
            setcomments(JsonResult);
            byte buffer[] = JsonResult.toString().getBytes();
            // Unlike sync, these writes are not wrapped in a try, so an I/O error here propagates
            // to the caller.
            FileOutputStream fout = new FileOutputStream(
                    path);

            int i;
            int len = buffer.length / 1024;
            for (i = 0; i < len; i++) {
                fout.write(buffer, i * 1024, 1024);
            }
            len = buffer.length - 1024 * i;
            if (len > 0) {
                fout.write(buffer, i * 1024, len);
            }
            fout.flush();
            fout.close();

            FileOutputStream fout2 = new FileOutputStream(
                    path + ".me");

            int j;
            int len2 = buffer.length / 1024;
            for (j = 0; j < len2; j++) {
                fout2.write(buffer, j * 1024, 1024);
            }
            len2 = buffer.length - 1024 * j;
            if (len2 > 0) {
                fout2.write(buffer, j * 1024, len2);
            }
            fout2.flush();
            fout2.close();

            System.gc();
            Log.e("tagg", "finish record file " + path);
        }

    }

    /**
     * 上传本地.me学习记录，失败时保存为.sync文件待之后上传
     *
     * @param strUrl
     * @throws Exception
     */
    public void syncBySync
    (String strUrl) throws Exception {
        // Same upload as syncOnTime, but a successful reply writes no files, while any other
        // success value keeps a copy of ".me" as ".sync" for syncFromSync.
        String json = readStuMe();
        json = json.replace("\n", "");// 去除所有的换行
        json = json.replace("\"\"null\"\"", "\"null\"");
        byte[] tmp = json.getBytes();
        tmp = UrlEncode.urlEncode(tmp, tmp.length, 0);
        System.gc();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "updatescorm"));
        params.add(new BasicNameValuePair("website",
                GloableParameters.login.site[0].JGID));
        params.add(new BasicNameValuePair("studentid",
                GloableParameters.login.studentId));
        params.add(new BasicNameValuePair("courseid", course.courseid));
        params.add(new BasicNameValuePair("loginType",
                GloableParameters.login.type));
        params.add(new BasicNameValuePair("message", "[" + new String(tmp)
                + "]"));

        System.gc();
        String strResult = SendData.sendData(strUrl, params, context, true);
        strResult = strResult.replace("\n", "");// 去除所有的换行

        JSONObject returnJsonObject = new JSONObject(strResult);
        try {
            String failure = returnJsonObject.getString("failure");
            if (failure.equals("true")) {
                String ErrorInfo = returnJsonObject.getString("errorInfo");
                throw new RuntimeException(ErrorInfo);
            }
        } catch (JSONException e) {

        }
        String success = returnJsonObject.getString("success");
        if (success.equals("true")) {
            JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                    .getJSONObject(0);
            setcomments(JsonResult);

            System.gc();
            Log.e("tagg", "finish record file " + path + ".sync");
        } else {
            // An existing ".sync" file is overwritten, so only the newest unsent record is kept.
            copySync(path + ".me", path + ".sync");
        }

    }

    /**
     * 上传待同步的.sync学习记录，成功后删除该文件
     *
     * @param strUrl
     * @throws Exception
     */
    public void syncFromSync
    (String strUrl) throws Exception {
        File f = new File(path + ".sync");
        // Nothing to do when no ".sync" copy is pending.
        if (!f.exists() || !f.isFile()) {
            return;
        }
        String json = readStuSync();
        json = json.replace("\n", "");// 去除所有的换行
        json = json.replace("\"\"null\"\"", "\"null\"");
        byte[] tmp = json.getBytes();
        tmp = UrlEncode.urlEncode(tmp, tmp.length, 0);
        System.gc();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "updatescorm"));
        params.add(new BasicNameValuePair("website",
                GloableParameters.login.site[0].JGID));
        params.add(new BasicNameValuePair("studentid",
                GloableParameters.login.studentId));
        params.add(new BasicNameValuePair("courseid", course.courseid));
        params.add(new BasicNameValuePair("loginType",
                GloableParameters.login.type));
        params.add(new BasicNameValuePair("message", "[" + new String(tmp)
                + "]"));

        System.gc();
        String strResult = SendData.sendData(strUrl, params, context, true);
        MyLog.i(TAG, strResult);
        strResult = strResult.replace("\n", "");// 去除所有的换行

        JSONObject returnJsonObject = new JSONObject(strResult);
        try {
            String failure = returnJsonObject.getString("failure");
            if (failure.equals("true")) {
                String ErrorInfo = returnJsonObject.getString("errorInfo");
                throw new RuntimeException(ErrorInfo);
            }
        } catch (JSONException e) {

        }
        String success = returnJsonObject.getString("success");
        if (success.equals("true")) {
            JSONObject JsonResult = returnJsonObject.getJSONArray("rows")
                    .getJSONObject(0);
            setcomments(JsonResult);
            // The pending file is deleted only after a successful reply; after any other reply it
            // stays for the next call.
            f.delete();
            System.gc();
            Log.e("tagg", "finish record file " + path + ".sync");
        }

    }

    /**
     * The parameters shadow the path field, so this copies any source file to any target, reading
     * it whole and writing it in 1024-byte blocks.
     */
    private void copySync(String path, String syncPath) throws Exception {
        File f = new File(path);
        FileInputStream fin = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        fin.read(buf);
        fin.close();

        FileOutputStream fout = new FileOutputStream(
                syncPath);
        int i;
        int len = buf.length / 1024;
        for (i = 0; i < len; i++) {
            fout.write(buf, i * 1024, 1024);
        }
        len = buf.length - 1024 * i;
        if (len > 0) {
            fout.write(buf, i * 1024, len);
        }
        fout.flush();
        fout.close();
    }

    private String readStuSync() throws Exception {
        // Called only after syncFromSync has checked that the ".sync" file exists.
        File f = new File(path + ".sync");

        FileInputStream fin = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        fin.read(buf);
        fin.close();
        return new String(buf);
    }

    /**
     * Total study seconds of the whole course from the last CalStudyTotalTime(null).
     */
    private double total;
    /**
     * Share of SCO leaves that are completed, from 0 to 1, set by every CalStudyStatus call that
     * does not stop at a leaf.
     */
    private float percent;

    /**
     * 计算总学习时间
     *
     * @return
     */
    private double CalStudyTotalTime(ImsItem item) {
        // Recursive sum in seconds: a leaf contributes TimeToDoubleNumber(item.total), and a
        // folder contributes only its children. Every non-root node, leaves included, has total
        // rewritten as HH:MM:SS without a fraction. Example: leaves "00:10:00.5" (600.5) and
        // "00:05:00" (300) give the folder 900.5 and "00:15:00". An exception returns 0 for that
        // subtree, though totals already rewritten below it stay changed.
        try {
            double sum = 0;
            if (item != null) {
                TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
                if (info.isWithChildren()) {
                } else {
                    sum = TimeToDoubleNumber(item.total);
                }
            }
            List<ImsItem> list = manager.getChildren(item);
            for (int i = 0; i < list.size(); i++) {
                ImsItem tmp = list.get(i);
                double temp = CalStudyTotalTime(tmp);
                sum += temp;
            }
            if (item != null)
                item.total = DoubleNumberToTime(sum);
            return sum;
        } catch (Exception e) {
            Log.e("tag", "CalStudyTotalTimeDouble:" + e.toString());
            return 0;
        }

    }

    /**
     * 根据传过来的时间 格式：00:00:00 转换成秒数
     *
     * @param timeString
     * @return
     * @throws Exception
     */
    public static double TimeToDoubleNumber(String timeString) throws Exception {
        if (timeString == null) {
            return 0;
        }

        double sum = 0;
        // The digits after the dot are read as a decimal fraction. Example: "00:01:02.25" gives y
        // = 25 and x = 100, so 0.25 is added, then 62 seconds, for a total of 62.25. An empty
        // fraction such as "00:01:02." makes parseInt throw.
        if (timeString.contains(".")) {
            if (timeString.indexOf(".", 0) < timeString.length()) {
                String millionSecond = timeString.substring(timeString.indexOf(
                        ".", 0) + 1);
                int y = Integer.parseInt(millionSecond);
                int x = 1;
                for (int i = 0; i < millionSecond.length(); i++) {
                    x = x * 10;
                }
                sum += 1f * y / x;
                timeString = timeString.substring(0, timeString.indexOf(".", 0));
            }
        }

        // The lenient default parser and the Date getters share the default time zone, so the
        // fields read back match the text; hours above 23 roll over as in parseTime.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date mydate = df.parse(timeString);

        sum += mydate.getSeconds();
        sum += mydate.getMinutes() * 60;
        sum += mydate.getHours() * 60 * 60;
        return sum;
    }

    private static String getTimeString(int x) {
        // Pads 1 to 9 with a leading zero, keeps 10 to 99, and gives "00" for zero, negatives and
        // anything above 99.
        if (x <= 99 && x > 0) {
            if (x > 9) {
                return x + "";
            } else {
                return "0" + x;
            }
        } else {
            return "00";
        }

    }

    /**
     * For a leaf, returns its status, or "not attempted" when the status is empty or "null". For a
     * folder or the root (null), it computes the completed share of SCO leaves, stores it in
     * percent and returns it as text.
     */
    private String CalStudyStatus(ImsItem item) {
        String totalStatus = "not attempted";
        if (item != null) {
            if (!item.status.isEmpty() && !item.status.equals("null")) {
                totalStatus = item.status;
            }
            TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
            if (!info.isWithChildren()) {
                return totalStatus;
            }
        }
        // CalTotalLectures must run before CalStudyLectures, because the latter divides by the
        // totalNumOfScoPoint values the former caches on each folder.
        int totalNum = CalTotalLectures(item);// 总课时数
        int studyNum = CalStudyLectures(item);// 已学完课时数
        if (studyNum < 0) {
            studyNum = 0;
        }
        // Guards the ratio: a course with no SCO leaves gets percent 0 rather than a division by
        // zero.
        if (totalNum < 1) {
            totalNum = 1;
        }
        percent = studyNum * 1.0f / totalNum;
        totalStatus = (studyNum * 1.0f / totalNum) + "";
        return totalStatus;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * 计算全部课时数
     *
     * @param item
     * @return
     */
    private int CalTotalLectures(ImsItem item) {
        // Counts SCO leaves below item and caches the count on the node. The cache is used only
        // when it is above 1, so counts of 0 or 1 are recomputed on each call. Example: a folder
        // holding three SCO leaves and one non-SCO leaf gets 3.
        if (item != null && item.totalNumOfScoPoint > 1) {
            return item.totalNumOfScoPoint;
        }
        int ans = 0;
        if (item != null) {
            TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
            if (item.sco) {// 如果是SCO:课时
                if (!info.isWithChildren()) {// 且不含有子节点:
                    ans += 1;
                }
            }
        }

        List<ImsItem> list = manager.getChildren(item);
        for (int i = 0; i < list.size(); i++) {
            ImsItem tmp = list.get(i);
            ans += CalTotalLectures(tmp);
        }
        if (item != null) {
            item.totalNumOfScoPoint = ans;
        }
        return ans;
    }

    /**
     * 计算已学习的课时数
     *
     * @param item
     * @return
     */
    private int CalStudyLectures(ImsItem item) {
        // Counts completed SCO leaves below item and stores each folder's ratio, completed over
        // cached total, as its status text.
        int ans = 0;
        if (item != null) {
            TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
            if (item.sco) {// 如果是SCO:课时
                if (!info.isWithChildren()) {// 且不含有子节点:
                    if ("completed".equals((item.status))) {
                        ans += 1;
                    }
                }
            }
        }
        List<ImsItem> list = manager.getChildren(item);
        for (int i = 0; i < list.size(); i++) {
            ImsItem tmp = list.get(i);
            ans += CalStudyLectures(tmp);
        }
        if (item != null) {
            TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
            if (info.isWithChildren()) {
                // Example: 2 of 3 gives "0.6666666666666666"; a folder whose cached count is 0
                // divides 0 by 0.0 and gets "NaN".
                item.status = (ans / (item.totalNumOfScoPoint * 1.0)) + "";
            }
        }
        return ans;
    }

    /**
     * Walks a record recursively, replacing each RTData.comments object with its string form. A
     * JSONException, such as comments already being a string or a missing "items" key, ends the
     * work for that node and skips its children.
     */
    private void setcomments(JSONObject jsObj) {
        try {
            String tmp = jsObj.getString("RTData");
            // RTData read as the string "null" marks the root; its comments are left alone and
            // only its items are visited.
            if (tmp != null && !"null".equals(tmp)
                    && jsObj.getJSONObject("RTData").getJSONObject("comments") != null)
                jsObj.getJSONObject("RTData").put("comments",
                        jsObj.getJSONObject("RTData").getJSONObject("comments")
                                .toString());

            JSONArray array = jsObj.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                setcomments(array.getJSONObject(i));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Builds one CMI element as JSON text in the same layout as getObj, except that toJSONString
     * and parseJSON are JSON null rather than the string "null"; id must not be null.
     */
    private String getElJson(String value, String id, String io) {
        StringBuffer jsonstr = new StringBuffer();
        jsonstr.append("{");
        jsonstr.append("\"value\":");
        if (id.equals("score")) {
            jsonstr.append("[");
            jsonstr.append(getElJson("0.0", "raw", "rw"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "min", "rw"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "max", "rw"));
            jsonstr.append("],");
        } else {
            jsonstr.append("\"" + value + "\",");
        }
        jsonstr.append("\"id\":\"" + id + "\",");
        jsonstr.append("\"type\":\"\",");
        jsonstr.append("\"toJSONString\":null,");
        jsonstr.append("\"parseJSON\":null,");
        jsonstr.append("\"io\":\"" + io + "\"");
        jsonstr.append("}");
        return jsonstr.toString();
    }

    /**
     * 序列化JSON
     */
    private String getJson(ImsItem item) {
        // Serialises manager below item as JSON text, recursing into children before adding the
        // item's own fields. item null produces the course root: empty rid, sid "T0C0", JSON null
        // RTData and the course name as title. Folders report "completed" and "00:00:00", as
        // getCore(item) does.
        StringBuffer jsonstr = new StringBuffer();
        jsonstr.append("{");
        if (item == null)
            jsonstr.append("\"rid\":\"\",");
        else
            jsonstr.append("\"rid\":\"" + item.rid + "\",");
        jsonstr.append("\"studentID\":\""
                + GloableParameters.login.studentId + "\",");
        jsonstr.append("\"courseName\":\"" + course.coursename + "\",");
        jsonstr.append("\"parseJSON\":\"\",");
        jsonstr.append("\"scoType\":null,");
        jsonstr.append("\"items\":[");
        StringBuffer tempstring = new StringBuffer();
        List<ImsItem> list = manager.getChildren(item);
        for (int i = 0; i < list.size(); i++) {
            ImsItem tmp = list.get(i);
            tempstring.append(getJson(tmp));
            if (i != list.size() - 1)
                tempstring.append(",");
        }
        jsonstr.append(tempstring);
        jsonstr.append("],");
        jsonstr.append("\"courseID\":\"" + course.courseid + "\",");
        if (item == null)
            jsonstr.append("\"sid\":\"T0C0\",");
        else
            jsonstr.append("\"sid\":\"" + item.sid + "\",");
        jsonstr.append("\"RTData\":");
        if (item == null)
            jsonstr.append("null,");
        else {
            jsonstr.append("{");
            jsonstr.append("\"core\":[");
            jsonstr.append(getElJson(GloableParameters.login.studentId,
                    "student_id", "r"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "student_name", "r"));
            jsonstr.append(",");
            jsonstr.append(getElJson(item.location, "lesson_location", "rw"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "credit", "r"));
            jsonstr.append(",");
            // 含子节点的目录项状态记为已完成
            TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
            if (info.isWithChildren())
                jsonstr.append(getElJson("completed", "lesson_status", "rw"));
            else
                jsonstr.append(getElJson((item.status), "lesson_status", "rw"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "entry", "r"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "score", "null"));
            jsonstr.append(",");
            if (info.isWithChildren())
                jsonstr.append(getElJson("00:00:00", "total_time", "r"));
            else
                jsonstr.append(getElJson((item.total), "total_time", "r"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "exit", "w"));
            jsonstr.append(",");
            jsonstr.append(getElJson(item.session, "session_time", "w"));
            jsonstr.append(",");
            jsonstr.append(getElJson(item.uncommit, "uncommit_time", "rw"));
            jsonstr.append(",");
            jsonstr.append(getElJson("", "lesson_mode", "r"));
            jsonstr.append("],");
            // The comments value is the escaped JSON string {"quiz":[],"lastStudyTime":""}, the
            // same text getRTData stores.
            jsonstr.append("\"comments\":\"{\\\"quiz\\\":[],\\\"lastStudyTime\\\":\\\"\\\"}\",");
            jsonstr.append("\"launchData\":\"\",");
            jsonstr.append("\"suspendData\":\"\",");
            jsonstr.append("\"scoID\":\"" + item.rid + "\",");
            if (item.sco)
                jsonstr.append("\"scoType\":\"sco\",");
            else
                jsonstr.append("\"scoType\":\"\",");
            jsonstr.append("\"toJSONString\":null,");
            jsonstr.append("\"parseJSON\":null,");
            jsonstr.append("\"cmiParL1\":[\"suspend_data\",\"launch_data\",\"comments\"],");
            jsonstr.append("\"cmiParL2\":[\"core\",\"student_data\"],");
            jsonstr.append("\"launch_data\":\"\",");
            jsonstr.append("\"student_data\":[");
            jsonstr.append(getElJson("0", "mastery_score", "r"));
            jsonstr.append("],");
            jsonstr.append("\"suspend_data\":\"\"");
            jsonstr.append("}");
            jsonstr.append(",");
        }
        // Every node is emitted as visible, and href is always the last key, so the object closes
        // without a trailing comma.
        jsonstr.append("\"visible\":\"true\",");
        if (item == null)
            jsonstr.append("\"title\":\"" + course.coursename + "\",");
        else
            jsonstr.append("\"title\":\"" + item.title + "\",");
        jsonstr.append("\"toJSONString\":\"\",");
        if (item == null)
            jsonstr.append("\"href\":\"#\"");
        else
            jsonstr.append("\"href\":\"" + item.href + "\"");
        jsonstr.append("}");
        return jsonstr.toString();
    }

}
