/*
 * Shows the study record named by the intent's itemId. getItems fetches it on a background thread
 * and hands the result to MyHandler on the main thread as message 6 (raw reply) or 4 (failure).
 * MyHandler parses the JSON into a StudyItem and calls setAdapter. When resultType is "1", a list
 * of records is shown, and tapping one opens another instance of this activity for that recordId.
 * When it is "0", one record's title, date and HTML content are shown in the WebView. Replies that
 * parse are cached through a MenuDao built for the current user name and replayed when a request
 * fails.
 */
package com.jalnorio.jpushdemo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.db.MenuDao;
import com.jalnorio.jpushdemo.domain.StudyItem;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 说明:课程信息
 */
public class StudyRecordsActivity extends BaseWebviewActivity {

    protected static final String TAG = "StudyItemsActivity";
    /**
     * Comes from the intent extra. It is both the request parameter and the cache key, and is null
     * if the extra is absent.
     */
    private String itemId;
    private Handler handler;
    private ListView lv_items;
    private TextView tv_none;
    private StudyItemAdapter itemAdapter;
    /**
     * Set only by MyHandler, just before it calls setAdapter. The click listener and
     * StudyItemAdapter read it, so they rely on it being non-null once the list is showing.
     */
    private StudyItem studyItem;
    private ProgressBar bar;
    private LinearLayout ll_info;
    private TextView title;
    private TextView date;
    /**
     * Stays null when the user name is blank, and every use checks for that, so caching is simply
     * skipped.
     */
    private MenuDao dao;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_items);
        // getItems reads GloableParameters.login.type on its thread, so login must be initialised
        // before the request starts.
        if (GloableParameters.login == null) {
            GloableParameters.initLogin(this);
        }
        if (StringUtils.isNotBlank(GloableParameters.usrName)) {
            // On a fresh instance dao is still null here, so a MenuDao is created whenever the
            // user name is not blank.
            if (dao == null || !GloableParameters.usrName.equals(dao.getName())) {
                dao = new MenuDao(this, GloableParameters.usrName);
            }
        }
        // Must exist before getItems starts its thread, which posts to it.
        handler = new MyHandler(this);
        itemId = getIntent().getStringExtra("itemId");
        String menuname = getIntent().getStringExtra("menuname");
        bar = (ProgressBar) findViewById(R.id.bar);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // Instances opened from the list pass only itemId, so they show this default title.
        if (StringUtils.isBlank(menuname)){
            menuname = "课程公告";
        }
        tv_title.setText(menuname);
        lv_items = (ListView) findViewById(R.id.lv_studyItems);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        // Stays visible until MyHandler handles message 4 or 6.
        bar.setVisibility(View.VISIBLE);
        wb = (WebView) findViewById(R.id.wb_article);
        wb.setWebChromeClient(webChromeClient);
        tv_none = (TextView) findViewById(R.id.tv_none);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes resultList directly, which matches the adapter's rows. The
                // recordId becomes the next instance's itemId, so drilling down repeats this same
                // screen.
                String itemId = studyItem.resultList[position].recordId;
                Intent intent = new Intent(StudyRecordsActivity.this,StudyRecordsActivity.class);
                intent.putExtra("itemId",itemId);
                startActivity(intent);
            }
        });
        final ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs last so the handler, views and itemId are all set before the reply can arrive.
        getItems();
    }

    /**
     * 获取学习记录
     */
    private void getItems() {

        // The network call runs off the main thread. Results go back only as messages: what 6
        // carries the raw reply and what 4 carries an error text, which case 4 does not read.
        new Thread() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("itemId", itemId));
                params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
                try {
                    String result = SendData.sendData(GlobalUrl.STUDY_GETRECORDS_URL, params,
                            StudyRecordsActivity.this, true);
                    MyLog.i(TAG, result);
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (ConnectTimeoutException e) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = "请求超时，请稍后重试";
                    handler.sendMessage(msg);
                } catch (SocketTimeoutException e) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = "请求超时，请稍后重试";
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = e.toString();
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Shows a web page's full-screen view by taking wb out of its parent and putting the custom
     * view there, then reverses the swap on hide. The parent stays the same, so onHideCustomView
     * can find it from the custom view.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        private View myView = null;
        private CustomViewCallback myCallback = null;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            long threadID = Thread.currentThread().getId();
            // A second show request while a custom view is up is declined: its own callback is
            // told hidden, and the current view and callback stay as they are.
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // addView without an index appends the custom view at the end of the parent's
            // children, not at wb's former position.
            ViewGroup parent = (ViewGroup) wb.getParent();
            String parentName = parent.getClass().getName();
            parent.removeView(wb);
            parent.addView(view);
            myView = view;
            myCallback = callback;
            webChromeClient = this;
        }

        @Override
        public void onHideCustomView() {
            long threadID = Thread.currentThread().getId();
            // Acts only while a custom view is showing. The callback is notified and then cleared
            // so it cannot be called twice, and wb is re-added to the same parent.
            if (myView != null) {
                if (myCallback != null) {
                   myCallback.onCustomViewHidden();
                    myCallback = null;
                }
                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                parent.addView(wb);
                myView = null;
            }
        }

    };

    /**
     * Chooses the layout from resultType. "1" shows the list and "0" shows a single record. Any
     * other value leaves every view as it was.
     */
    private void setAdapter() {
        if ("1".equals(studyItem.resultType)) {
            lv_items.setVisibility(View.VISIBLE);
            ll_info.setVisibility(View.GONE);
            if (studyItem.resultList.length <= 0) {
                tv_none.setVisibility(View.VISIBLE);
            }else{
                tv_none.setVisibility(View.GONE);
            }
            // The adapter is built once and reused. It reads the studyItem field on each call, so
            // setting it again after a new studyItem refreshes the rows.
            if (itemAdapter == null) {
                itemAdapter = new StudyItemAdapter(this);
            }
            lv_items.setAdapter(itemAdapter);
        }  else if("0".equals(studyItem.resultType)){
            ll_info.setVisibility(View.VISIBLE);
            lv_items.setVisibility(View.GONE);
            title.setText(studyItem.resultInfo.recordTitle);
            date.setText(studyItem.resultInfo.recordDate);
            // tv_none only marks blank content. The content is still cleaned and loaded either
            // way.
            if (StringUtils.isBlank(studyItem.resultInfo.recordContent)){
                tv_none.setVisibility(View.VISIBLE);
            } else {
                tv_none.setVisibility(View.GONE);
            }
            HtmlCleaner hc=new HtmlCleaner();
            TagNode cl=null;
            try {
                // The content is turned into UTF-8 bytes so HtmlCleaner can parse it as a stream.
                // getInnerHtml then gives the markup inside the cleaned root node, which is what
                // the WebView loads.
                cl = hc.clean(new ByteArrayInputStream(studyItem.resultInfo.recordContent.getBytes("UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String doc=hc.getInnerHtml(cl);
            configWebview();
            loadContent(doc);
        }
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a finished
     * activity alive. Messages that arrive after it has been collected are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<StudyRecordsActivity> mActivity;

        MyHandler(StudyRecordsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StudyRecordsActivity activity = mActivity.get();
            if (activity != null) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        // Hides the bar and shows a fixed toast, then rebuilds the screen from the
                        // cached reply for this itemId if there is one. Without a cache entry,
                        // nothing else changes.
                        case 4:
                            activity.bar.setVisibility(View.GONE);
                            Toast.makeText(activity, "请求超时,请稍候重试!",
                                    Toast.LENGTH_SHORT).show();
                            if (activity.dao != null && activity.dao.isRecordExist(activity.itemId)) {
                                String items = activity.dao.getRecord(activity.itemId);
                                // Only replies that parsed and had a resultType in case 6 are
                                // stored, so this follows the same parse path as case 6.
                                JSONObject obj = new JSONObject(items);
                                String resultType = obj.getString("resultType");
                                StudyItem studyItem = new StudyItem();
                                studyItem.resultType = resultType;
                                if ("1".equals(resultType)) {
                                    JSONArray array = obj.getJSONArray("resultList");
                                    studyItem.initRecord(array);
                                } else if ("0".equals(resultType)) {
                                    String infoJson = obj.getString("resultInfo");
                                    // resultInfo is read as text and parsed again. Android's
                                    // org.json getString returns a nested object's JSON text, so
                                    // this works whether the field holds an object or a JSON
                                    // string.
                                    studyItem.initResultInfo(new JSONObject(infoJson));
                                }
                                activity.studyItem = studyItem;
                                activity.setAdapter();
                            }
                            break;
                        case 6:
                            activity.bar.setVisibility(View.GONE);
                            String items = (String) msg.obj;
                            // A blank or "{}" reply counts as empty: tv_none is shown, nothing is
                            // cached, and the previous studyItem is kept.
                            if (StringUtils.isBlank(items) || "{}".equals(items)) {
                                activity.tv_none.setVisibility(View.VISIBLE);
                            } else {
                                activity.tv_none.setVisibility(View.GONE);
                                JSONObject obj = new JSONObject(items);
                                // getString throws if resultType is missing. That happens before
                                // caching, so such a reply is never stored and the catch shows
                                // tv_none instead.
                                String resultType = obj.getString("resultType");
                                // The raw reply is stored once it parses, keyed by itemId, and is
                                // what case 4 falls back to. Without a dao (blank user name)
                                // nothing is cached.
                                if (activity.dao != null) {
                                    if (!activity.dao.isRecordExist(activity.itemId)) {
                                        activity.dao.insertRecord(activity.itemId, items);
                                    } else {
                                        activity.dao.updateRecord(activity.itemId, items);
                                    }
                                }
                                StudyItem studyItem = new StudyItem();
                                studyItem.resultType = resultType;
                                // Any other resultType leaves studyItem without a list or info,
                                // and setAdapter then changes nothing.
                                if ("1".equals(resultType)) {
                                    JSONArray array = obj.getJSONArray("resultList");
                                    studyItem.initRecord(array);
                                } else if ("0".equals(resultType)) {
                                    String infoJson = obj.getString("resultInfo");
                                    studyItem.initResultInfo(new JSONObject(infoJson));
                                }
                                activity.studyItem = studyItem;
                                activity.setAdapter();
                            }
                            break;
                    }
                } catch (Exception e) {
                    MyLog.i(TAG, e.toString());
                    activity.tv_none.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Reads the activity's current studyItem on every call rather than holding its own copy, so
     * its rows always match the last StudyItem given to setAdapter.
     */
    private class StudyItemAdapter extends BaseAdapter {

        private Context context;

        public StudyItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return studyItem.resultList.length;
        }

        @Override
        public Object getItem(int position) {
            return studyItem.resultList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. The two child views are looked up again for
            // each call.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_study, null);
            }
            TextView tv_menuItem = (TextView) convertView
                    .findViewById(R.id.tv_menuItem);
            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            StudyItem.Record record = studyItem.resultList[position];
            tv_menuItem.setText(record.recordTitle);
            // Icons cycle every three rows. For example, position 7 gives 7 % 3 = 1, so it shows
            // ico2, and positions 0, 3 and 6 show ico1.
            switch (position % 3) {
                case 0:
                    iv_icon.setImageResource(R.drawable.courseprofile_ico1_50_50);
                    break;
                case 1:
                    iv_icon.setImageResource(R.drawable.courseprofile_ico2_50_50);
                    break;
                default:
                    iv_icon.setImageResource(R.drawable.courseprofile_ico3_50_50);
                    break;
            }
            return convertView;
        }
    }

}
