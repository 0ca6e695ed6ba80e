/*
 * Shows one user's course scores on two swipeable pages, each with pull-to-refresh. Loading starts
 * on a background thread that posts the server's answer to a handler on the UI thread. The handler
 * saves the scores to the local database, or reloads from that database when the request fails.
 * The last full list is kept in mScores. It is filtered by the two checkboxes (sxScores), split by
 * course type id into mustScores and checkScores (setData), and sorted by the chosen order
 * (sortScores). The filter flags and sort order are saved in per-user SharedPreferences and read
 * again on each onCreateView and setData.
 */
package com.jalnorio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.DialogListAdapter;
import com.jalnorio.jpushdemo.adapter.SortAdapter;
import com.jalnorio.jpushdemo.db.ScoreDao;
import com.jalnorio.jpushdemo.domain.Score;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class ScoreSelectFragment extends Fragment implements View.OnClickListener {

	private Dialog dialog;
	private ListView lv;
	private View view;
	/**
	 * mAdapter wraps the must-score page and cAdapter the check-score page; setData replaces both
	 * each time the data is rebuilt.
	 */
	private MyListAdapter mAdapter, cAdapter;
	private Handler handler;
	/**
	 * Last unfiltered list, from the server or from the database cache; the checkbox listeners
	 * filter it again without a new request, and they do nothing while it is still null.
	 */
	private ArrayList<Score> mScores;
	private ProgressBar bar;
	private SortAdapter sAdapter;
	private RelativeLayout rl_sx;
	private PullToRefreshListView lvPullMust, lvPullCheck;
	private ListView lv_must, lv_check;
	private TextView tv_must, tv_check, tv_noti;
	private ViewPager vp_score;
	private MyViewPagerAdapter adapter;
	/**
	 * Whether the filter bar is expanded; it is toggled by the filter button and cleared by
	 * hideSx.
	 */
	private boolean isSx = false;
	private View ll_sx;
	protected static final String TAG = "ScoreSelectFragment";
	private List<String> sortList = new ArrayList<String>();
	private ImageView arrow;
	private Animation topDownAnim;
	private Animation topUpAnim;
	/**
	 * Filtered, sorted rows backing the first page; the sort dialog re-sorts this same instance in
	 * place, so the adapter only needs notifyDataSetChanged.
	 */
	private ArrayList<Score> mustScores = new ArrayList<Score>();
	private ArrayList<Score> checkScores = new ArrayList<Score>();
	private ScoreDao dao;
	private SharedPreferences sp;
	private boolean semester;
	private boolean fail;
	private CheckBox cb_session;
	private CheckBox cb_fail;
	/**
	 * Index into the five sort options; the default 4 sorts by course name, and setData reloads
	 * the saved value from preferences before each sort.
	 */
	private int sortType = 4;
	/**
	 * Value from the newInstance arguments, sent as the "loginType" request parameter.
	 */
	private String type;
	
	// 定义返回按钮的回调借口
	interface onScoreSelectBackListener {
		public void onBack();
	}
	
	/**
	 * Called when the back button is pressed while the sort dialog is not showing; without a
	 * listener the button only closes the dialog.
	 */
	private onScoreSelectBackListener mListener;
		
	public void setOnBackListener(onScoreSelectBackListener l) {
		mListener = l;
	}
	
	// 静态构建方法
	public static ScoreSelectFragment newInstance(String type) {
		// The type goes into the arguments Bundle rather than a field so that onCreate can read it
		// back with getArguments.
		ScoreSelectFragment ssf = new ScoreSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		ssf.setArguments(bundle);
		return ssf;
	}
	
	/**
	 * onResume and onPause mark the start and end of this page for the analytics and logging
	 * calls, using TAG as the page name.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); //统计页面
		JalnorioLog.LoadAnalyze(getActivity(), TAG);// 记录日志
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); 
		JalnorioLog.EndAnalyze(getActivity(), TAG);// 记录日志
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getString("type");
	}

	/**
	 * The sort dialog is built once and kept in the dialog field, so the five options are added to
	 * sortList only on the first call; later calls just show it again.
	 */
	private void showDialog() {
		// 创建Dialog
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.dialog);
			View view = View.inflate(getActivity(), R.layout.sort_dialog, null);
			dialog.setContentView(view);
			lv = (ListView) view.findViewById(R.id.list);
			sortList.add("成绩由高到低");
			sortList.add("成绩由低到高");
			sortList.add("学分由高到低");
			sortList.add("学分由低到高");
			sortList.add("按课程名排序");
			sAdapter = new SortAdapter(getActivity(), sortList);
			sAdapter.setCurrent(sortType);
			lv.setAdapter(sAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The highlight moves even when the same option is picked again, but
					// re-sorting and saving happen only when the choice changes.
					sAdapter.setCurrent(position);
					// 重新将之前的数据按照sortType排序
					if (sortType != position) {
						sortType = position;
						if (sp != null) {
							sp.edit().putInt("sortType", position).commit();
						}
						// Both lists are sorted in place and the adapters are then notified, so
						// the pages redraw without a new request.
						sortScores(mustScores, position);
						sortScores(checkScores, position);
						if (mAdapter != null && cAdapter != null) {
							mAdapter.notifyDataSetChanged();
							cAdapter.notifyDataSetChanged();
						}
					}
					dialog.dismiss();
				}
			});
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.TOP);
			WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
			// 获取屏幕宽度
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// The size is a share of the screen: 60% of the height and 90% of the width. On a
			// 1080×1920 screen that gives 972×1152 px, placed 50dp below the top.
			layoutParams.height = (int) (dm.heightPixels * 0.6);
			layoutParams.width = (int) (dm.widthPixels * 0.9);
			layoutParams.alpha = 1f;
			layoutParams.y = dip2px(50f);
			dialogWindow.setAttributes(layoutParams);
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		}
		dialog.show();
	}
	
	/**
	 * Opens a new dialog on every call, with the course name as its title and the course's SInfo
	 * entries in a list; nothing is cached, unlike the sort dialog.
	 */
	private void showDialog(Score score) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		View dialogView = View.inflate(getActivity(),
				R.layout.dialog_teach_plan, null);
		TextView tv_cname = (TextView) dialogView.findViewById(R.id.tv_cname);
		ListView lv_plan = (ListView) dialogView.findViewById(R.id.lv_plan);
		DialogListAdapter adapter = new DialogListAdapter(getActivity(), score.getSInfo());
		tv_cname.setText(score.getCName());
		lv_plan.setAdapter(adapter);
		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		layoutParams.width = (int) (dm.widthPixels * 0.9);
		layoutParams.alpha = 1f;
		dialogWindow.setAttributes(layoutParams);
		dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		
		dialog.show();
	}

	/**
	 * 根据不同类型对成绩列表进行排序 
	 * 0 --- 按成绩从高到低 
	 * 1 --- 按成绩从低到高 
	 * 2 --- 按学分从高到低
	 * 3 --- 按学分从低到高 
	 * 4 --- 按课程名
	 */
	private ArrayList<Score> sortScores(ArrayList<Score> scores, int sortType) {
		// Sorts the given list in place and returns the same instance. Scores and credits are
		// compared as numbers only when isNum accepts both values. In the descending orders
		// numbers come first and other values go last. In the ascending orders other values come
		// first. Example: totals "90", "abc", "85" become 90, 85, abc for case 0 and abc, 85, 90
		// for case 1. Any sortType outside 0–4 leaves the order unchanged.
		switch (sortType) {
		case 0:
			Collections.sort(scores, new Comparator<Score>() {

				@Override
				public int compare(Score lhs, Score rhs) {
					String lTotal = lhs.getSTotal();
					String rTotal = rhs.getSTotal();
					boolean l = isNum(lTotal);
					boolean r = isNum(rTotal);
					return (l && r) ? -Double.compare(Double.parseDouble(lTotal),
							Double.parseDouble(rTotal)) : (l && !r) ? -1 : (!l && r) ? 1
							: 0;
				}
			});
			break;
		case 1:
			Collections.sort(scores, new Comparator<Score>() {

				@Override
				public int compare(Score lhs, Score rhs) {
					String lTotal = lhs.getSTotal();
					String rTotal = rhs.getSTotal();
					boolean l = isNum(lTotal);
					boolean r = isNum(rTotal);
					return (l && r) ? Double.compare(Double.parseDouble(lTotal),
							Double.parseDouble(rTotal)) : (l && !r) ? 1
							: (!l && r) ? -1 : 0;
				}
			});
			break;
		case 2:
			Collections.sort(scores, new Comparator<Score>() {

				@Override
				public int compare(Score lhs, Score rhs) {
					String lCredit = lhs.getCredit();
					String rCredit = rhs.getCredit();
					// The "学分" text is removed before the number test, so "3.5学分" is compared as
					// 3.5; credits without that text are tested as they are.
					if (lCredit.contains("学分")) {
						lCredit = lCredit.replace("学分", "");
					}
					if (rCredit.contains("学分")) {
						rCredit = rCredit.replace("学分", "");
					}
					boolean l = isNum(lCredit);
					boolean r = isNum(rCredit);
					return (l && r) ? -Double.compare(Double.parseDouble(lCredit),
							Double.parseDouble(rCredit)) : (l && !r) ? -1 : (!l && r) ? 1
							: 0;
				}
			});
			break;
		case 3:
			Collections.sort(scores, new Comparator<Score>() {

				@Override
				public int compare(Score lhs, Score rhs) {
					String lCredit = lhs.getCredit();
					String rCredit = rhs.getCredit();
					if (lCredit.contains("学分")) {
						lCredit = lCredit.replace("学分", "");
					}
					if (rCredit.contains("学分")) {
						rCredit = rCredit.replace("学分", "");
					}
					boolean l = isNum(lCredit);
					boolean r = isNum(rCredit);
					return (l && r) ? Double.compare(Double.parseDouble(lCredit),
							Double.parseDouble(rCredit)) : (l && !r) ? 1
							: (!l && r) ? -1 : 0;
				}
			});
			break;
		case 4:
			Collections.sort(scores, new Comparator<Score>() {

				@Override
				public int compare(Score lhs, Score rhs) {
					// A China-locale Collator orders course names by that locale's collation rules
					// instead of by raw code-unit order.
					Comparator chinese_cmp = Collator.getInstance(Locale.CHINA);
					String[] strs = new String[]{lhs.getCName(), rhs.getCName()};
					Arrays.sort(strs,chinese_cmp);
					// 现在这个数组就是按字母顺序排的了。  
					int c = chinese_cmp.compare(lhs.getCName(), rhs.getCName());
					return c < 0 ? -1 : c > 0 ? 1 : 0;
				}
			});
			break;
		}
		return scores;
	}

	/**
	 * 根据学期和补考标记从全部成绩列表中筛选相应科目，封装为新列表并返回
	 * @param scores 全部课程列表
	 * @param semester 是否选中当前学期
	 * @param fail 是否选中不及格课程
	 * @return 筛选之后的课程列表
	 */
	private ArrayList<Score> sxScores(ArrayList<Score> scores, boolean semester, boolean fail){
		// With neither filter set, the input list itself is returned, not a copy. Otherwise a new
		// list keeps the matches: fail keeps SStatus "0", semester keeps SemAct "1", and both
		// require both. An empty result is possible and is handled by setData's empty branch.
		ArrayList<Score> sxScores = new ArrayList<Score>();
		//两个条件都没选，返回初始列表
		if(!semester && !fail){
			sxScores = scores;
		//只选不及格课程
		}else if(!semester && fail){
			for (Score score : scores) {
				if("0".equals(score.getSStatus())){
					sxScores.add(score);
				}
			}
		//只选当前学期
		}else if(semester && !fail){
			for (Score score : scores) {
				if("1".equals(score.getSemAct())){
					sxScores.add(score);
				}
			}
		}else{
			for (Score score : scores) {
				if("1".equals(score.getSemAct()) && "0".equals(score.getSStatus())){
					sxScores.add(score);
				}
			}
		}
		return sxScores;
	}
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 50dp at density
	 * 2.75 gives 137.5 + 0.5, so 138 px.
	 */
	private int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new handler is made on each call. The filter and sort settings are read from
		// preferences named after the user only when a user name is set; otherwise both filters
		// start off and sortType keeps its value.
		handler = new MyHandler(this);
		semester = false;
		fail = false;
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			// The database helper is recreated only when the logged-in name differs from the one
			// it was opened for.
			if (dao == null || !GloableParameters.usrName.equals(dao.getName())) {
				dao = new ScoreDao(getActivity(), GloableParameters.usrName);
			}
			sp = getActivity().getSharedPreferences(GloableParameters.usrName, 0);
			semester = sp.getBoolean("semester", false);
			fail = sp.getBoolean("fail", false);
			sortType = sp.getInt("sortType", 4);
		}

		initAnim();
		
		// The inflated view is kept across calls. On a later call the widgets and listeners are
		// reused, and the view is only detached from its old parent so it can be added again.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_score_select, null);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			rl_sx = (RelativeLayout) view.findViewById(R.id.rl_sx);
			vp_score = (ViewPager) view.findViewById(R.id.vp_score);
			tv_must = (TextView) view.findViewById(R.id.tv_must_score);
			tv_check = (TextView) view.findViewById(R.id.tv_check_score);
			tv_noti = (TextView) view.findViewById(R.id.text);
			LinearLayout tv_sx = (LinearLayout) view.findViewById(R.id.tv_sx);
			tv_sx.setOnClickListener(this);
			arrow = (ImageView) view.findViewById(R.id.arrow);

			ll_sx = view.findViewById(R.id.ll_sx);
			cb_session = (CheckBox) view.findViewById(R.id.cb_session);
			cb_fail = (CheckBox) view.findViewById(R.id.cb_fail);
			cb_session.setChecked(semester);
			cb_fail.setChecked(fail);
			cb_session.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is saved at once, and the list is filtered again from mScores using
					// the other checkbox's current state.
					semester = isChecked;
					if (sp != null) {
						sp.edit().putBoolean("semester", isChecked).commit();
					}
					if (mScores != null) {
						setData(sxScores(mScores, isChecked, cb_fail.isChecked()));
					}
				}
			});
			cb_fail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					fail = isChecked;
					if (sp != null) {
						sp.edit().putBoolean("fail", isChecked).commit();
					}
					if (mScores != null) {
						setData(sxScores(mScores, cb_session.isChecked(), isChecked));
					}
				}
			});

			TextView tv_sort = (TextView) view.findViewById(R.id.tv_sort);
			ImageButton back = (ImageButton) view.findViewById(R.id.back);
			tv_sx.setOnClickListener(this);
			tv_sort.setOnClickListener(this);
			back.setOnClickListener(this);
			tv_must.setOnClickListener(this);
			tv_check.setOnClickListener(this);
			
			if (isSx) {
				ll_sx.setVisibility(View.VISIBLE);
			} else {
				ll_sx.setVisibility(View.INVISIBLE);
			}

			// PullToRefreshListView的设定
			lvPullMust = new PullToRefreshListView(getActivity());
			lvPullCheck = new PullToRefreshListView(getActivity());
			lvPullMust.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
						com.handmark.pulltorefresh.library.PullToRefreshBase.Mode direction) {
					switch (state) {
					// While a pull is in progress on either page, the "no data" notice is hidden;
					// setData or a page change shows it again if a list is empty.
					case PULL_TO_REFRESH:
						tv_noti.setVisibility(View.GONE);
						break;
					case RELEASE_TO_REFRESH:
						tv_noti.setVisibility(View.GONE);
						break;
					case REFRESHING:
						tv_noti.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			});
			lvPullMust.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(
							getActivity(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// 更新最后更新刷新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Both pages trigger the same full reload, which refills both lists and ends
					// the refresh indicator on both.
					refresh();
				}
			});

			lvPullCheck.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
						com.handmark.pulltorefresh.library.PullToRefreshBase.Mode direction) {
					switch (state) {
					case PULL_TO_REFRESH:
						tv_noti.setVisibility(View.GONE);
						break;
					case RELEASE_TO_REFRESH:
						tv_noti.setVisibility(View.GONE);
						break;
					case REFRESHING:
						tv_noti.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			});
			lvPullCheck.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(
							getActivity(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// 更新最后更新刷新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					refresh();
				}
			});

			lv_must = lvPullMust.getRefreshableView();
			lv_check = lvPullCheck.getRefreshableView();
			lv_must.setDividerHeight(0);
			lv_check.setDividerHeight(0);
			// The first load starts here, with the progress bar shown until the handler receives
			// any result.
			bar.setVisibility(View.VISIBLE);
			refresh();

			lv_must.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click position is reduced by one before indexing, so list position 1
					// opens the first score in mustScores.
					Score score = mustScores.get(position - 1);
					showDialog(score);
				}
			});

			lv_check.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Score score = checkScores.get(position - 1);
					showDialog(score);
				}
			});

			List<View> viewList = new ArrayList<View>();
			viewList.add(lvPullMust);
			viewList.add(lvPullCheck);

			adapter = new MyViewPagerAdapter(viewList);
			vp_score.setAdapter(adapter);
			vp_score.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int position) {
					// On each page change the notice follows the emptiness of the newly shown
					// list, and the tab colors swap; -1 as an ARGB int is opaque white.
					if (position == 0) {
						if (mustScores != null) {
							if (mustScores.size() <= 0) {
								tv_noti.setVisibility(View.VISIBLE);
							} else {
								tv_noti.setVisibility(View.GONE);
							}
						} else {
							tv_noti.setVisibility(View.VISIBLE);
						}
						tv_must.setBackgroundResource(R.drawable.servicetab2);
						tv_must.setTextColor(-1);
						tv_check.setBackgroundResource(R.drawable.servicetab1);
						tv_check.setTextColor(Color.BLACK);
					} else if (position == 1) {
						tv_check.setBackgroundResource(R.drawable.servicetab2);
						tv_check.setTextColor(-1);
						tv_must.setBackgroundResource(R.drawable.servicetab1);
						tv_must.setTextColor(Color.BLACK);
						if (checkScores != null) {
							if (checkScores.size() <= 0) {
								tv_noti.setVisibility(View.VISIBLE);
							} else {
								tv_noti.setVisibility(View.GONE);
							}
						} else {
							tv_noti.setVisibility(View.VISIBLE);
						}
					}
				}
			});

		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}

	/**
	 * Loads both slide animations and sets their end actions. Dropping down shows ll_sx and moves
	 * rl_sx to a 125dp top margin. Sliding up hides ll_sx and moves rl_sx back to 35dp.
	 */
	private void initAnim() {
		topDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_down);
		topUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_up);
		topDownAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ll_sx.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(true);
				// 当ll_sx做自顶向下的动画的时候，底部筛选栏显示，并且将rl_sx向下挪一点
				ll_sx.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, DensityUtil.dip2px(getActivity(), 125), 0, 0);
				rl_sx.setLayoutParams(params);
				// After the layout params move rl_sx for real, the animation is cleared so that
				// its leftover transform is not applied on top of the new margin.
				rl_sx.clearAnimation();
			}
		});

		topUpAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(true);
				// 当ll_sx做自底向顶的动画的时候，底部筛选栏隐藏，并且将rl_sx向上挪
				ll_sx.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, DensityUtil.dip2px(getActivity(), 35), 0, 0);
				rl_sx.setLayoutParams(params);
				rl_sx.clearAnimation();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back first closes an open sort dialog; only when none is showing does it hide the
			// filter bar and notify the listener.
			case R.id.back:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				} else if (null != mListener) {
					// 回退事件
					ll_sx.setVisibility(View.INVISIBLE);
					mListener.onBack();
				}
				break;
			case R.id.tv_sort:
				showDialog();
				break;
			case R.id.tv_must_score:
				vp_score.setCurrentItem(0);
				break;
			case R.id.tv_check_score:
				vp_score.setCurrentItem(1);
				break;
			case R.id.tv_sx:
				// Each tap flips isSx and plays the matching animation; the animation end handlers
				// do the actual show, hide and margin change.
				isSx = !isSx;
				if (isSx) {
					rl_sx.startAnimation(topDownAnim);
				} else {
					rl_sx.startAnimation(topUpAnim);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the filter bar to its collapsed state at once, with no animation, using the same 35dp
	 * margin as the slide-up end. It checks for null so it can be called before onCreateView has
	 * found the views.
	 */
	public void hideSx() {
		isSx = false;
		if (ll_sx != null) {
			ll_sx.setVisibility(View.INVISIBLE);
		}
		if (rl_sx != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_sx.getLayoutParams();
			if(getActivity() != null){
				params.setMargins(0, DensityUtil.dip2px(getActivity(), 35), 0, 0);
			}
			rl_sx.setLayoutParams(params);
		}

	}

	/**
	 * Starts a new thread for every call, so overlapping pulls can send several requests; each
	 * result reaches the UI thread only through handler messages.
	 */
	private void refresh() {
		new Thread() {

			@Override
			public void run() {
				getScore(getActivity(), type);
			}
		}.start();
	}

	private void getScore(Context context, String type) {
		// Sends one request and turns its outcome into a handler message. A result of "{}" or a
		// blank one posts 7, a parsed list posts 0, and timeouts and other errors post 4 with a
		// text.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginType", type));
		String result;
		try {
			result = SendData.sendData(GlobalUrl.SCORE_SELECT_URL, params, context, true);
			MyLog.i(TAG, "result:" + result);
			// A null result throws on the equals call and is caught by the general catch below, so
			// it is reported the same way as a connection failure.
			if (result.equals("{}") || StringUtils.isBlank(result)) {
				handler.sendEmptyMessage(7);
			} else if (StringUtils.isNotBlank(result)) {
				ArrayList<Score> scores = JSON.parseObject(result,
						new TypeReference<ArrayList<Score>>() {
				});
				handler.obtainMessage(0, scores).sendToTarget();
			}
		} catch (ConnectTimeoutException | SocketTimeoutException e1) {
			// 连接超时
			handler.obtainMessage(4, "连接超时，请稍后重试").sendToTarget();
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.obtainMessage(4, "连接失败，请稍后重试").sendToTarget();
		}
	}

	/**
	 * Holds the fragment through a WeakReference so that queued messages do not keep it reachable;
	 * messages that arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<ScoreSelectFragment> mActivity;

		MyHandler(ScoreSelectFragment mActivity) {
			this.mActivity = new WeakReference<ScoreSelectFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			ScoreSelectFragment fragment = mActivity.get();
			if(fragment != null){
				super.handleMessage(msg);
				// Every message, success or failure, first ends both refresh indicators and hides
				// the progress bar.
				fragment.lvPullMust.onRefreshComplete();
				fragment.lvPullCheck.onRefreshComplete();
				fragment.bar.setVisibility(View.GONE);
				try {
					switch (msg.what) {
					case 0:
						fragment.mScores = (ArrayList<Score>) msg.obj;
						if (fragment.dao != null) {
							// Each score is written to the database, updated when its course id is
							// already stored and inserted otherwise; this is the cache that case 4
							// reads when the network fails.
							for (Score score : fragment.mScores) {
								if (fragment.dao.isScoreExist(score.getCId())) {
									fragment.dao.update(score);
								} else {
									fragment.dao.insert(score);
								}
							}
						}
						fragment.setData(fragment.sxScores(fragment.mScores, fragment.semester, fragment.fail));
						break;
					case 4:
						// The toast shows a fixed text; the message's own text is not shown. The
						// list is then rebuilt from every cached score with the current filters.
						Toast.makeText(fragment.getActivity(), "当前网络不给力哦", Toast.LENGTH_SHORT).show();
						if (fragment.dao != null) {
							fragment.mScores = fragment.dao.queryAll();
							fragment.setData(fragment.sxScores(fragment.mScores, fragment.semester, fragment.fail));
						}
						break;
					case 7:
						ArrayList<Score> emptyScores = new ArrayList<Score>();
						fragment.setData(emptyScores);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.i(TAG, e.toString());
				}
			}

		}
	}

	/**
	 * A non-empty list is split by course type id: "1" or "2" go to the first page and "3" or "4"
	 * to the second, and any other id appears on neither. Both lists are then sorted and given new
	 * adapters. An empty list clears both pages and shows the notice. A null list changes nothing.
	 */
	private void setData(ArrayList<Score> scores) {
		if (scores != null) {
			if (scores.size() > 0) {
				mustScores = new ArrayList<Score>();
				checkScores = new ArrayList<Score>();
				for (Score score : scores) {
					if ("1".equals(score.getCTypeId()) || "2".equals(score.getCTypeId())) {
						mustScores.add(score);
					} else if ("3".equals(score.getCTypeId()) || "4".equals(score.getCTypeId())) {
						checkScores.add(score);
					}
				}
				
				// The notice follows only the page currently shown; the other page's emptiness is
				// checked again in onPageSelected.
				if (vp_score.getCurrentItem() == 0 && mustScores.size() <= 0) {
					tv_noti.setVisibility(View.VISIBLE);
				} else if(vp_score.getCurrentItem() == 1 && checkScores.size() <= 0){
					tv_noti.setVisibility(View.VISIBLE);
				}else{
					tv_noti.setVisibility(View.GONE);
				}
				
				if(sp != null){
					sortType = sp.getInt("sortType", 4);
				}
				sortScores(mustScores, sortType);
				sortScores(checkScores, sortType);
				
				// New adapters are set only while the fragment is attached, but the fields are
				// updated either way, so a later attach can still read the current lists.
				if(getActivity() != null){
					mAdapter = new MyListAdapter(getActivity(), mustScores);
					cAdapter = new MyListAdapter(getActivity(), checkScores);
	
					lv_must.setAdapter(mAdapter);
					lv_check.setAdapter(cAdapter);
				}
			} else {
				// removeAll with the list itself as the argument empties it in place, so objects
				// already holding these lists see the change.
				mustScores.removeAll(mustScores);
				checkScores.removeAll(checkScores);
				tv_noti.setVisibility(View.VISIBLE);
				
				if(getActivity() != null){
					mAdapter = new MyListAdapter(getActivity(), scores);
					cAdapter = new MyListAdapter(getActivity(), scores);
		
					lv_must.setAdapter(mAdapter);
					lv_check.setAdapter(cAdapter);
				}
			}
		}
	}

	/**
	 * List adapter over a caller-supplied list, which it holds without copying; sorting that list
	 * in place and then calling notifyDataSetChanged updates the rows.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context context;

		private ArrayList<Score> scores;

		public MyListAdapter(Context context, ArrayList<Score> scores) {
			this.context = context;
			this.scores = scores;
		}

		@Override
		public int getCount() {
			return scores.size();
		}

		@Override
		public Object getItem(int position) {
			return scores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_score_select_list, null);
			}
			TextView tv_cname = (TextView) convertView.findViewById(R.id.tv_cname);
			TextView tv_credit = (TextView) convertView.findViewById(R.id.tv_credit);
			TextView tv_score = (TextView) convertView.findViewById(R.id.tv_score);

			Score score = scores.get(position);

			tv_cname.setText(score.getCName());
			tv_credit.setText(score.getCredit());
			// Scores whose SStatus is "0" are drawn in a red color and all others in dark gray;
			// the same "0" value is what the fail filter keeps.
			if (!"0".equals(score.getSStatus())) {
				tv_score.setTextColor(0xFF252525);
			} else {
				tv_score.setTextColor(0xFFD80001);
			}
			tv_score.setText(score.getSTotal());

			return convertView;
		}

	}

	/**
	 * Pager adapter over a fixed list of page views; each page view is also its own key object,
	 * which is why isViewFromObject compares by identity.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		private List<View> viewList;

		public MyViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inserted at child index 0 of the container, and the same view is
			// returned as the key for isViewFromObject.
			container.addView(viewList.get(position), 0);
			return viewList.get(position);
		}

	}
	
	/**
	 * 判断是否是数字
	 * @param str
	 * @return 如果是数字则返回true，否则返回false
	 */
	public boolean isNum(String str) {
		// Accepts an optional sign and then either digits with an optional fraction or a fraction
		// alone: "85", "-2.5" and ".5" match, while "85.", "" and "1e3" do not. A null argument
		// throws, because matches is called on it.
		return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");
	}

}
