/*
 * Shows a paged, pull-to-refresh list of the signed-in user's own or collected questions for one
 * course, chosen by the type argument. Loads run on plain background threads through QuestionUtil,
 * which is given this fragment's handler and the shared questions list. MyHandler reacts to the
 * message codes that arrive on the main thread: it clears or fills that list, adjusts the page
 * counter and refreshes the adapter. The inflated view is cached across onCreateView calls, and
 * each resume reloads the first page. Tapping a row opens QuestionDetailActivity with that
 * question and the course id.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.QuestionDetailActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQuestionFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = "FragmentMyQuestion";
	private View view;
	private ProgressBar bar;
	private ListView lvQus;
	private LinearLayout llNone;
	private TextView tvWrite;
	private PullToRefreshListView pullLv;
	private QuestionUtil qusUti;
	private Handler handler;
	/**
	 * Next page to request. Pulling up increments it before nextPage runs, a code-1 message
	 * increments it again, and a code-4 message steps it back.
	 */
	private int curPage = 1;
	private int pageSize = 10;
	/**
	 * 0 selects "myquestion" and 1 selects "mycollection"; any other value keeps the default.
	 */
	private int type;
	/**
	 * Shared by reference with the adapter and passed to QuestionUtil, so clearing or filling it
	 * changes the rows shown after notifyDataSetChanged.
	 */
	private ArrayList<Question> questions = new ArrayList<Question>();
	private CourseDao courseDb; 
	private String questionType = "myquestion";
	private String courseId;
	private MyListAdapter adapter;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FragmentMyQuestion");
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
		// Each return to the fragment shows the top refresh indicator and reloads page 1.
		if(pullLv != null){
			pullLv.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullLv.setRefreshing(true);
			refresh();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FragmentMyQuestion");
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}
	
	/**
	 * Stores type and courseId in the arguments bundle, which onCreate reads back and the
	 * framework keeps when it recreates the fragment.
	 */
	public static MyQuestionFragment newInstance(int type,String courseId) {
		MyQuestionFragment f = new MyQuestionFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("courseId", courseId);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance; without arguments, getArguments() returns null
		// and this throws.
		type = getArguments().getInt("type");
		courseId = getArguments().getString("courseId");
		if(type == 0){
			questionType = "myquestion";
		}else if(type == 1){
			questionType = "mycollection";
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(courseDb == null){
			courseDb = CourseDao.getIntence(getActivity());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new handler is made for each view creation and holds the fragment only weakly; once
		// qusUti exists, it keeps the handler it was first given.
		handler = new MyHandler(this);
		if(courseDb == null){
			courseDb = CourseDao.getIntence(getActivity());
		}
		// The view is inflated once and reused. On reuse it is first detached from its old parent,
		// because a view can have only one parent and adding it again would throw.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_myquesiton, container, false);
			
			pullLv = (PullToRefreshListView) view.findViewById(R.id.list);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			llNone = (LinearLayout) view.findViewById(R.id.ll_none);
			ImageView iv_none = (ImageView) view.findViewById(R.id.iv_none);
			iv_none.setImageResource(R.drawable.empty_wenzi4);
			tvWrite = (TextView) view.findViewById(R.id.tv_write);
			tvWrite.setOnClickListener(this);
			
			pullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// Pull-down always restarts at page 1; refresh sends "1" whatever curPage
					// holds.
					curPage = 1;
					refresh();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// Advanced before the request so that nextPage asks for the following page;
					// for example, 1 becomes 2.
					curPage++;
					nextPage();
				}
			});
			
			lvQus = pullLv.getRefreshableView();
			lvQus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row positions here run one ahead of the list index, so position 1 maps to
					// questions.get(0).
					Question question = questions.get(position - 1);
					Intent intent = new Intent(getActivity(),
							QuestionDetailActivity.class);
					intent.putExtra("question", question);
					intent.putExtra("courseId", courseId);
					startActivity(intent);
				}
			});

			// Hidden again by MyHandler once a result, a failure or an exception is handled.
			bar.setVisibility(View.VISIBLE);
			refresh();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}
	/**
	 * 刷新第一页数据
	 */
	private void refresh() {
		if (qusUti == null) {
			qusUti = new QuestionUtil(getActivity(), handler);
		}
		// The request runs off the main thread, and its outcome arrives through handler rather
		// than here.
		new Thread() {
			@Override
			public void run() {
				qusUti.getMyQuestion("1", String.valueOf(pageSize),
						questionType, GloableParameters.login.site[0]
								.JGID, courseId, "",
						GloableParameters.login.id, questions);
			}
		}.start();
	}
	/**
	 * 上拉下一页数据
	 */
	private void nextPage() {
		if (qusUti == null) {
			qusUti = new QuestionUtil(getActivity(), handler);
		}
		new Thread() {
			@Override
			public void run() {
				qusUti.getMyQuestion(String.valueOf(curPage),
						String.valueOf(pageSize), questionType,
						GloableParameters.login.site[0].JGID, courseId,
						"", GloableParameters.login.id, questions);
			}
		}.start();
	}
	/**
	 * 设置ListView适配器
	 */
	public void setAdapter() {
		// An empty or null list shows the llNone placeholder, and tvWrite is hidden for both
		// types.
		if (questions == null || questions.size() <= 0) {
			llNone.setVisibility(View.VISIBLE);
			if(type == 0){
				tvWrite.setVisibility(View.GONE);
			}else{
				tvWrite.setVisibility(View.GONE);
			}
		} else {
			llNone.setVisibility(View.GONE);
		}
		// The adapter is built once over the same questions list; later calls only notify it of
		// changes.
		if (adapter == null) {
			adapter = new MyListAdapter(getActivity(), questions);
			lvQus.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
    private class MyListAdapter extends BaseAdapter{
    	private ArrayList<Question> questions;
    	private Context context;
    	public MyListAdapter(Context context, ArrayList<Question> questions) {
			this.context = context;
    		this.questions = questions;
		}
		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_my_question,
						null);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_desc = (TextView) convertView
						.findViewById(R.id.tv_desc);
				holder.tv_question = (TextView) convertView
						.findViewById(R.id.tv_question);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Question question = questions.get(position);
			String time = question.publishDate;
			
			// publishDate must match DateUtil.FORMAT_LONG for the relative label below.
			Date date = DateUtil.parse(time, DateUtil.FORMAT_LONG);
			// 获取当前的相对时间,比如 xx天前,xx小时前
			String relativeDate = RelativeDateFormat.format(date);
			holder.tv_time.setText(relativeDate);

			// The title is URL-decoded as UTF-8 and the course name is looked up in CourseDao. A
			// failure is only printed, and the time label set above still stands.
			try{
				holder.tv_question.setText(URLDecoder.decode(question.title, "UTF-8"));
				String courseName = courseDb.getCourseName(question.courseId);
				holder.tv_desc.setText(courseName);
			}catch(Exception e){
				e.printStackTrace();
			}

			return convertView;
		}
		
		private class ViewHolder{
			private TextView tv_question;
			private TextView tv_desc;
			private TextView tv_time;
		}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
    
	private static class MyHandler extends Handler{
		/**
		 * Held weakly so that queued messages do not keep a destroyed fragment alive; messages
		 * arriving after it is collected are dropped.
		 */
		private WeakReference<MyQuestionFragment> mActivity;
		
		MyHandler(MyQuestionFragment activity){
			mActivity = new WeakReference<MyQuestionFragment>(activity);
		}
		
		public void handleMessage(Message msg) {
			MyQuestionFragment activity = mActivity.get();
			if(activity == null){
				return;
			}
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 1:// 解析数据成功, 更新适配器
					activity.bar.setVisibility(View.GONE);
					activity.pullLv.onRefreshComplete();
					activity.curPage++;
					activity.setAdapter();
					break;
				case 3:
					// msg.obj must be a JSON string with page.items. Bad JSON or a missing key
					// throws and lands in the catch below.
					String result = (String) msg.obj;
					JSONObject json = new JSONObject(result);
					JSONArray jsonArr = json.getJSONObject("page").getJSONArray(
							"items");
					if (activity.qusUti == null) {
						activity.qusUti = new QuestionUtil(activity.getActivity(), this);
					}
					// arg1 gives the page the response belongs to. Page 1 empties the list first,
					// so a refresh replaces the rows instead of appending to them.
					int curPage = msg.arg1;//页数
					if (curPage == 1) {
						activity.questions.clear();
						activity.setAdapter();
					}
					// Parsed items are appended to questions, and "myquestion" is passed for both
					// types.
					activity.qusUti.parseQuestion(jsonArr, activity.questions,
							"myquestion");
					activity.bar.setVisibility(View.GONE);
					activity.pullLv.onRefreshComplete();
					activity.setAdapter();
					break;
				case 4:
					// Undoes the pull-up increment, never going below 1; for example, a failed
					// request for page 2 leaves curPage at 1.
					if (activity.curPage > 1) {
						activity.curPage--;
					}
					activity.bar.setVisibility(View.GONE);
					activity.pullLv.onRefreshComplete();
					break;
				case 77:
					// On the first page an empty result is shown by llNone instead.
					if (activity.curPage > 1) {// 没有更多提醒
						Toast.makeText(activity.getActivity(), "已经到底啦:)", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any failure while handling a message, JSON errors included, stops both
				// indicators and shows a load-failed toast.
				Log.e("tag", e.toString());
				activity.bar.setVisibility(View.GONE);
				activity.pullLv.onRefreshComplete();
				Toast.makeText(activity.getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
