/*
 * Shows the homework list for one course, named by the "courseId" extra, in a pull-down-to-refresh
 * list. Each refresh runs on a new thread, either at creation or when the user pulls, and calls
 * HomeworkUtil with the course and the logged-in user's id. The util is built with MyHandler, and
 * on the main thread that handler's message 0 carries a JSON reply that is parsed into
 * homeworkList before the adapter is created or notified. homeworkList is one list shared by the
 * activity, the adapter and the parser, so rows follow whatever the parser put there. Tapping a
 * row opens WorkDetailActivity for that homework.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.domain.HomeWork;
import com.jalnorio.jpushdemo.util.HomeworkUtil;
import com.jalnorio.jpushdemo.util.NumUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CourseworkActivity extends Activity implements View.OnClickListener {
    private ListView lvHomework;
    private ProgressBar bar;
    /**
     * Stays null when the launching intent has no extras, and is then passed on as null to
     * HomeworkUtil.
     */
    private String courseId;// 课程ID
    private TextView tvNone;

    private CourseWorkAdapter adapter;
    /**
     * The same instance is handed to the adapter and filled by parseHomwork in MyHandler, so
     * reassigning it would leave the adapter showing the old list.
     */
    private ArrayList<HomeWork> homeworkList = new ArrayList<HomeWork>();
    private HomeworkUtil util;
    private Handler handler;
    private PullToRefreshListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coursework);

        // Created before util so HomeworkUtil can report back through it; the no-argument Handler
        // binds to the main thread's looper because onCreate runs there.
        handler = new MyHandler(CourseworkActivity.this);
        util = new HomeworkUtil(CourseworkActivity.this, handler);

        tvNone = (TextView) findViewById(R.id.tv_none);

        listView = (PullToRefreshListView) findViewById(R.id.list);
        //设置允许PullToRefresh模式
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        //添加刷新事件
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });
        lvHomework = listView.getRefreshableView();
        // List positions are one ahead of homeworkList indexes, so tapping position 1 opens
        // homeworkList.get(0).
        lvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 列表第一项为下拉刷新头部
                HomeWork homeWork = homeworkList.get(position - 1);
                Intent intent = new Intent(CourseworkActivity.this,
                        WorkDetailActivity.class);
                intent.putExtra("title", homeWork.title);
                intent.putExtra("id", homeWork.id);
                intent.putExtra("itemId", homeWork.id);
                startActivity(intent);
            }
        });

        if (getIntent().getExtras() != null) {
            courseId = getIntent().getExtras().getString("courseId");
        }

        bar = (ProgressBar) findViewById(R.id.bar);
        // The spinner stays visible until MyHandler receives message 0.
        bar.setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(this);
        // Loads once at start; every later load comes from pulling down.
        refresh();
    }

    private void refresh(){
        // The fetch runs off the main thread and its result comes back through handler, not from
        // this call; GloableParameters.login must be set by then, since login.id is read on the
        // worker thread.
        new Thread() {
            public void run() {
                getHomeworkList(courseId, GloableParameters.login.id);
            };
        }.start();
    }

    /**
     * 获取课程相关作业列表
     *
     * @param courseId
     */
    private void getHomeworkList(String courseId, String userId) {
        // Rebuilt with the same handler, so replies still reach MyHandler.
        if(util == null){
            util = new HomeworkUtil(CourseworkActivity.this, handler);
        }
        util.getHomeworks(courseId, userId);
    }

    /**
     * The first call creates the adapter over the shared list and attaches it; later calls only
     * notify it, because the list instance never changes. tv_none is then shown only when the list
     * is empty.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new CourseWorkAdapter(this, homeworkList);
            lvHomework.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }

        if (homeworkList != null && homeworkList.size() > 0) {
            tvNone.setVisibility(View.GONE);
        } else {
            tvNone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:

                // The back view behaves like the system back key.
                super.onBackPressed();
                break;

            default:
                break;
        }

    }

    /**
     * Keeps a reference to the list it is given, not a copy, so its count is whatever homeworkList
     * holds when the view redraws.
     */
    private class CourseWorkAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HomeWork> homeworkList;

        public CourseWorkAdapter(Context context,
                                 ArrayList<HomeWork> homeworkList) {
            super();
            this.context = context;
            this.homeworkList = homeworkList;
        }

        @Override
        public int getCount() {
            return homeworkList.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            // Recycled rows keep visibilities set for an earlier row, so each branch below sets
            // the score views it relies on.
            if (view == null) {
                view = View.inflate(context, R.layout.item_coursework, null);
            }

            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
            TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
            ImageView ivnum1 = (ImageView) view.findViewById(R.id.ivnum1);
            ImageView ivnum2 = (ImageView) view.findViewById(R.id.ivnum2);
            ImageView ivline = (ImageView) view.findViewById(R.id.ivline);
            ImageView ivStatus = (ImageView) view.findViewById(R.id.iv_status);
            RelativeLayout rlScore = (RelativeLayout) view.findViewById(R.id.rl_score);
            HomeWork homeWork = homeworkList.get(position);

            int b = 0;

            tvTime.setText(homeWork.enddate);
            tvDesc.setText(homeWork.title);
            // Status 0 or 1 shows the ungraded icon with no score; status 2 shows the finished
            // icon and, when finalScore is non-blank, draws the score with digit images.
            if (homeWork.status == 0 || homeWork.status == 1) {
                rlScore.setVisibility(View.GONE);
                ivStatus.setImageResource(R.drawable.grade_un);
            } else if (homeWork.status == 2) {

                ivStatus.setImageResource(R.drawable.grade_finish);

                String score = homeWork.finalScore;
                if(StringUtils.isBlank(score)) {
                    rlScore.setVisibility(View.GONE);
                } else {
                    rlScore.setVisibility(View.VISIBLE);
                    // A non-blank score that is not an integer makes parseInt throw from getView.
                    int sc = Integer.parseInt(score);
                    // Scores 0 to 9 use only ivnum2; for example, 7 shows num7.
                    if (sc >= 0 && sc <= 9) {
                        ivnum1.setVisibility(View.GONE);
                        ivnum2.setVisibility(View.VISIBLE);
                        ivline.setVisibility(View.VISIBLE);
                        ivnum2.setImageResource(getDrawableId(sc));
                    } else if (10 <= sc && sc <= 99) {
                        ivnum1.setVisibility(View.VISIBLE);
                        ivnum2.setVisibility(View.VISIBLE);
                        ivline.setVisibility(View.VISIBLE);
                        // Two-digit scores are split into tens and ones: 87 gives b = 8 and c = 7,
                        // shown as num8 then num7.
                        b = sc / 10;
                        int c = sc % 10;
                        ivnum1.setImageResource(getDrawableId(b));
                        ivnum2.setImageResource(getDrawableId(c));
                    } else if (sc >= 100) {
                        ivnum1.setVisibility(View.VISIBLE);
                        ivnum2.setVisibility(View.GONE);
                        ivline.setVisibility(View.GONE);
                        ivnum1.setImageResource(R.drawable.num100);
                    }
                }


            }

            // This applies to every status, so a blank score is hidden even for statuses other
            // than 0, 1 or 2.
            if(StringUtils.isBlank(homeWork.finalScore)){
                rlScore.setVisibility(View.GONE);
            }

            // Titles follow list order, not homework ids: position 0 is titled with num2Hanzi(1).
            String num = "" + NumUtil.num2Hanzi(position + 1);
            tvTitle.setText("作业" + num);

            return view;
        }

        /*
		 * 实现数学数字正常显示
		 */

        private int getDrawableId(int num) {
            // Maps 0 to 9 onto digit drawables; any other value returns -1.
            int drawableId = -1;

            switch (num) {
                case 0:

                    drawableId = R.drawable.num0;

                    break;
                case 1:

                    drawableId = R.drawable.num1;

                    break;
                case 2:

                    drawableId = R.drawable.num2;

                    break;
                case 3:

                    drawableId = R.drawable.num3;

                    break;
                case 4:

                    drawableId = R.drawable.num4;

                    break;
                case 5:

                    drawableId = R.drawable.num5;

                    break;
                case 6:

                    drawableId = R.drawable.num6;

                    break;
                case 7:

                    drawableId = R.drawable.num7;

                    break;
                case 8:

                    drawableId = R.drawable.num8;

                    break;
                case 9:

                    drawableId = R.drawable.num9;

                    break;

                default:
                    break;
            }

            return drawableId;
        }

    }

    /**
     * It is static and holds only a weak reference, so queued messages do not keep a finished
     * activity alive; once the activity is collected, messages are ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CourseworkActivity> mActivity;

        public MyHandler(CourseworkActivity activity) {
            mActivity = new WeakReference<CourseworkActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CourseworkActivity service = mActivity.get();
            if (service != null) {
                super.handleMessage(msg);
                try{
                    switch (msg.what) {
                        // Message 0 is the homework reply, and its obj must be a JSON object
                        // string. The refresh header and spinner are cleared before parsing, so
                        // they stop even if parsing then fails.
                        case 0:
                            service.listView.onRefreshComplete();
                            service.bar.setVisibility(View.GONE);
                            String str = (String) msg.obj;
                            JSONObject obj = new JSONObject(str);
                            // A missing or null "homework" key shows a toast and leaves the list
                            // as it was.
                            if (!obj.isNull("homework")) {
                                JSONArray jsonArray = obj.getJSONArray("homework");
                                if(service.util != null){
                                    service.util.parseHomwork(jsonArray, service.homeworkList);
                                    service.setAdapter();
                                }
                            } else {
                                Toast.makeText(service, "暂无课程作业", Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;

                        default:
                            break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

        }
    }
}
