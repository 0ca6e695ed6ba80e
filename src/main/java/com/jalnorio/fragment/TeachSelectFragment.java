/*
 * Shows the teaching plans passed in as arguments in two pull-to-refresh lists, which are the two
 * pages of a ViewPager switched by two tab labels. Plans with CTypeId "1" or "2" go to the first
 * list and "3" or "4" to the second. When no plans are passed, or on any pull, getTeachPlan
 * fetches them on a background thread. MyHandler then applies the result on the main thread,
 * upserting into TeachPlanDao on success and reading the DAO back after a network failure. Tapping
 * a row opens a dialog listing that plan's CInfo entries.
 */
package com.jalnorio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.DialogListAdapter;
import com.jalnorio.jpushdemo.db.TeachPlanDao;
import com.jalnorio.jpushdemo.domain.TeachPlan;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Hosts the tabbed plan lists and keeps their state in fields, so a cached content view can be
 * returned again from onCreateView without rebuilding it.
 */
public class TeachSelectFragment extends Fragment implements OnClickListener {

	private PullToRefreshListView lv_pull;
	private PullToRefreshListView lv_pull2;
	private ViewPager vp_teach;
	private TextView tv_must;
	private TextView tv_check;
	private View view;
	private MyPagerAdapter adapter;
	private MyListViewAdapter mustAdapter;
	private MyListViewAdapter checkAdapter;
	/**
	 * Last full list received; the two lists below are filtered from it and are the same lists the
	 * adapters display, so click positions index the right plan.
	 */
	private ArrayList<TeachPlan> teachPlans;
	private ArrayList<TeachPlan> mustPlans;
	private ArrayList<TeachPlan> checkPlans;
	private String type;
	private TextView tv_none;
	private ProgressBar bar;
	private static final String TAG = "TeachSelectFragment";
	/**
	 * Receives the back button press; it may be null, in which case back does nothing.
	 */
	private onTeachSelectBackListener mListener;
	/**
	 * Created in onCreateView before any fetch starts; getNTeachPlan posts its results through it.
	 */
	private Handler handler;
	/**
	 * Local store of plans for the logged-in user, rebuilt only when that user name changes.
	 */
	private TeachPlanDao dao;

	interface onTeachSelectBackListener {
		public void onBack();
	}

	public void setOnBackListener(onTeachSelectBackListener listener) {
		this.mListener = listener;

	}

	/**
	 * Packs the plans and login type into the arguments bundle; onCreate reads them back under the
	 * same keys, and the type is later sent as the loginType request parameter.
	 */
	public static TeachSelectFragment newInstance(
			ArrayList<TeachPlan> teachPlans, String type) {
		TeachSelectFragment tsf = new TeachSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putSerializable("teachPlan", teachPlans);
		tsf.setArguments(bundle);
		return tsf;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TeachSelectFragment"); // 统计页面
		JalnorioLog.LoadAnalyze(getActivity(), "TeachSelectFragment");

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TeachSelectFragment");
		JalnorioLog.EndAnalyze(getActivity(), "TeachSelectFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must be non-null, because onCreateView calls size() on it the first time it
		// builds the view.
		teachPlans = (ArrayList<TeachPlan>) getArguments().getSerializable(
				"teachPlan");
		type = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		handler = new MyHandler(this);
		// A blank user name leaves dao as it was, possibly null, and the handler then skips every
		// database step.
		if (StringUtils.isNotBlank(GloableParameters.usrName)
				&& (dao == null || !GloableParameters.usrName.equals(dao
						.getName()))) {
			dao = new TeachPlanDao(getActivity(), GloableParameters.usrName);
		}
		// The inflated view is kept in a field, so list setup and the initial fetch run only once
		// per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_teach_select, null);
			tv_none = (TextView) view.findViewById(R.id.tv_none);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			vp_teach = (ViewPager) view.findViewById(R.id.vp_teach);
			ImageButton back = (ImageButton) view.findViewById(R.id.back);
			back.setOnClickListener(this);
			tv_must = (TextView) view.findViewById(R.id.tv_must_course);
			tv_check = (TextView) view.findViewById(R.id.tv_check_course);
			tv_check.setOnClickListener(this);
			tv_must.setOnClickListener(this);
			// Both lists are built in code and are only ever shown as ViewPager pages, never
			// through the layout.
			lv_pull = new PullToRefreshListView(getActivity());
			lv_pull2 = new PullToRefreshListView(getActivity());
			lv_pull.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// 更新上次更新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					// Either list triggers the same full fetch, so the handler completes the
					// refresh on both lists.
					getTeachPlan();
				}
			});
			lv_pull2.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// 更新上次更新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					getTeachPlan();
				}
			});
			// Hides the empty-state text while the user pulls so it does not cover the refresh
			// header; setData or message 2 can show it again.
			lv_pull.setOnPullEventListener(new OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView,
						State state, Mode direction) {
					switch (state) {
					case PULL_TO_REFRESH:
						tv_none.setVisibility(View.GONE);
						break;
					case RELEASE_TO_REFRESH:
						tv_none.setVisibility(View.GONE);
						break;
					case REFRESHING:
						tv_none.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			});
			lv_pull2.setOnPullEventListener(new OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView,
						State state, Mode direction) {
					switch (state) {
					case PULL_TO_REFRESH:
						tv_none.setVisibility(View.GONE);
						break;
					case RELEASE_TO_REFRESH:
						tv_none.setVisibility(View.GONE);
						break;
					case REFRESHING:
						tv_none.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			});

			// Adapters and click listeners go on the inner ListView, not on the pull-to-refresh
			// wrapper.
			ListView lv_must = lv_pull.getRefreshableView();
			ListView lv_check = lv_pull2.getRefreshableView();
			lv_must.setDividerHeight(0);
			lv_check.setDividerHeight(0);
			mustPlans = new ArrayList<TeachPlan>();
			checkPlans = new ArrayList<TeachPlan>();

			// Plans with any other CTypeId, for example "5", appear in neither list. With no plans
			// the spinner shows, and the lists start empty until setData fills them.
			if (teachPlans.size() > 0) {
				for (TeachPlan teachPlan : teachPlans) {
					if ("1".equals(teachPlan.getCTypeId())
							|| "2".equals(teachPlan.getCTypeId())) {
						mustPlans.add(teachPlan);
					} else if ("3".equals(teachPlan.getCTypeId())
							|| "4".equals(teachPlan.getCTypeId())) {
						checkPlans.add(teachPlan);
					}
				}
			} else {
				// 网络获取数据
				bar.setVisibility(View.VISIBLE);
				getTeachPlan();
			}

			// Safe to create after starting the fetch, because the handler runs on the main
			// thread, which is busy in this method until it returns.
			mustAdapter = new MyListViewAdapter(mustPlans, getActivity());
			checkAdapter = new MyListViewAdapter(checkPlans, getActivity());
			lv_must.setAdapter(mustAdapter);
			lv_check.setAdapter(checkAdapter);
			lv_must.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Subtracts one on the assumption that one header row sits above the data, so
					// position 1 maps to mustPlans index 0.
					TeachPlan teachMustPlan = mustPlans.get(position - 1);
					showDialog(teachMustPlan);
				}
			});

			lv_check.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TeachPlan teachCheckPlan = checkPlans.get(position - 1);
					showDialog(teachCheckPlan);
				}
			});

			List<View> viewList = new ArrayList<View>();
			viewList.add(lv_pull);
			viewList.add(lv_pull2);
			adapter = new MyPagerAdapter(viewList);
			vp_teach.setAdapter(adapter);
			// Styles the selected tab with servicetab2 and white text and the other with
			// servicetab1 and black, whether the page changed by swipe or by tab click.
			vp_teach.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						tv_must.setBackgroundResource(R.drawable.servicetab2_13_90);
						tv_must.setTextColor(Color.WHITE);
						tv_check.setBackgroundResource(R.drawable.servicetab1_13_90);
						tv_check.setTextColor(Color.BLACK);
					} else if (position == 1) {
						tv_check.setBackgroundResource(R.drawable.servicetab2_13_90);
						tv_check.setTextColor(Color.WHITE);
						tv_must.setBackgroundResource(R.drawable.servicetab1_13_90);
						tv_must.setTextColor(Color.BLACK);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});

		} else {
			// removeView detaches only this view from the old parent and requests a new layout
			// pass.
			ViewGroup p = (ViewGroup) view.getParent();
			// A View can have only one parent; adding the cached view to a new container while
			// still attached would throw IllegalStateException.
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	/**
	 * For a non-null, non-empty list, rebuilds both filtered lists and hands them to the adapters.
	 * For example, CTypeIds "1", "3" and "5" give one row in each list. A null or empty list shows
	 * a toast and the empty text and keeps the old rows.
	 */
	private void setData(ArrayList<TeachPlan> teachPlans) {
		if (teachPlans != null) {
			if (teachPlans.size() > 0) {
				mustPlans = new ArrayList<TeachPlan>();
				checkPlans = new ArrayList<TeachPlan>();
				for (TeachPlan teachPlan : teachPlans) {
					if ("1".equals(teachPlan.getCTypeId())
							|| "2".equals(teachPlan.getCTypeId())) {
						mustPlans.add(teachPlan);
					} else if ("3".equals(teachPlan.getCTypeId())
							|| "4".equals(teachPlan.getCTypeId())) {
						checkPlans.add(teachPlan);
					}
				}
				mustAdapter.update(mustPlans);
				checkAdapter.update(checkPlans);
				tv_none.setVisibility(View.GONE);
			} else {
				Toast.makeText(getActivity(), "暂无学习计划", Toast.LENGTH_SHORT)
						.show();
				tv_none.setVisibility(View.VISIBLE);
			}
		} else {
			Toast.makeText(getActivity(), "暂无学习计划", Toast.LENGTH_SHORT).show();
			tv_none.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps a reference to the list it is given, not a copy; update swaps in a new list and
	 * redraws.
	 */
	private class MyListViewAdapter extends BaseAdapter {

		private ArrayList<TeachPlan> teachPlans;
		private Context context;

		public MyListViewAdapter(ArrayList<TeachPlan> teachPlans, Context context) {
			super();
			this.teachPlans = teachPlans;
			this.context = context;
		}

		public void update(ArrayList<TeachPlan> plans) {
			this.teachPlans = plans;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return teachPlans.size();
		}

		@Override
		public Object getItem(int position) {
			return teachPlans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TeachPlan teachPlan = teachPlans.get(position);
			Log.i(TAG, "teachPlan:" + teachPlan.toString());
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_teach_select_list, null);
			}
			TextView tv_coursename = (TextView) convertView
					.findViewById(R.id.tv_coursename);
			TextView tv_credit = (TextView) convertView
					.findViewById(R.id.tv_credit);
			tv_coursename.setText(teachPlan.getCName());
			// Appends the credit unit only when it is missing: "3" is shown as "3学分", while "3学分"
			// is shown as is.
			if (!teachPlan.getCredit().contains("学分")) {
				tv_credit
						.setText(new StringBuilder().append(
								teachPlan.getCredit()).append("学分").toString());
			} else {
				tv_credit.setText(teachPlan.getCredit());
			}

			return convertView;
		}

	}

	/**
	 * Builds a dialog that lists the plan's CInfo entries and sizes it to 90 percent of the screen
	 * width, for example 972 px on a 1080 px screen. Touching outside the dialog closes it.
	 */
	private void showDialog(TeachPlan teachMustPlan) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		View dialogView = View.inflate(getActivity(),
				R.layout.dialog_teach_plan, null);
		TextView tv_cname = (TextView) dialogView.findViewById(R.id.tv_cname);
		ListView lv_plan = (ListView) dialogView.findViewById(R.id.lv_plan);
		DialogListAdapter adapter = new DialogListAdapter(getActivity(),
				teachMustPlan.getCInfo());
		tv_cname.setText(teachMustPlan.getCName());
		lv_plan.setAdapter(adapter);
		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		params.width = (int) (dm.widthPixels * 0.9);
		params.alpha = 1.0f;
		dialogWindow.setAttributes(params);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Runs a blocking network call, so it must run off the main thread, as getTeachPlan does. It
	 * reports back through message codes: 0 with the parsed list, 2 for an empty reply, and 4 for
	 * any exception.
	 */
	public void getNTeachPlan() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new BasicNameValuePair("loginType", type);
		params.add(pair);
		try {
			String result = SendData.sendData(GlobalUrl.TEACH_PLAN_URL, params,
					getActivity(), true);
			Log.i(TAG, "result:" + result);
			// A blank reply or an empty JSON object counts as no data and sends code 2.
			if (StringUtils.isNotBlank(result) && !"{}".equals(result)) {
				ArrayList<TeachPlan> teachPlans = new ArrayList<TeachPlan>();
				// Expects a JSON array; a reply in any other form throws and is reported as code 4
				// by the generic catch.
				teachPlans = JSON.parseObject(result,
						new TypeReference<ArrayList<TeachPlan>>() {
						});
				Log.i(TAG, "TeachPlans:" + teachPlans.toString());
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = teachPlans;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(2);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请稍后重试" + e.toString();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Starts a new thread on every call, so repeated pulls can run overlapping requests.
	 */
	public void getTeachPlan() {
		new Thread() {
			public void run() {
				getNTeachPlan();
			}
		}.start();

	}

	/**
	 * Static with a weak reference, so a pending message does not keep the fragment alive. If the
	 * fragment has been collected, the message is dropped. Created on the main thread, it runs its
	 * updates there.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<TeachSelectFragment> mActivity;

		MyHandler(TeachSelectFragment mActivity) {
			this.mActivity = new WeakReference<TeachSelectFragment>(mActivity);
		}

		public void handleMessage(Message msg) {
			TeachSelectFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					// Hides the spinner for every message code, before choosing a branch.
					service.bar.setVisibility(View.GONE);
					switch (msg.what) {
					case 0:
						service.lv_pull.onRefreshComplete();
						service.lv_pull2.onRefreshComplete();
						// Stores and displays the fresh list, then inserts or updates each plan in
						// the DAO by its CId.
						service.teachPlans = (ArrayList<TeachPlan>) msg.obj;
						service.setData(service.teachPlans);
						if (service.dao != null) {
							for (TeachPlan teachPlan : service.teachPlans) {
								if (service.dao.isTeachPlanExist(teachPlan
										.getCId())) {
									service.dao.update(teachPlan);
								} else {
									service.dao.insert(teachPlan);
								}
							}
						}
						break;
					case 2:
						service.lv_pull.onRefreshComplete();
						service.lv_pull2.onRefreshComplete();
						Toast.makeText(service.getActivity(), "暂无学习计划",
								Toast.LENGTH_SHORT).show();
						service.tv_none.setVisibility(View.VISIBLE);
						break;
					case 4:
						service.lv_pull.onRefreshComplete();
						service.lv_pull2.onRefreshComplete();
						Toast.makeText(service.getActivity(), "当前网络不给力哦",
								Toast.LENGTH_SHORT).show();
						// On network failure, shows plans cached in the DAO; without a DAO it
						// shows the current list again. setData then shows a toast if that list is
						// empty.
						if (service.dao != null) {
							service.teachPlans = service.dao.queryAll();
						}
						service.setData(service.teachPlans);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serves a fixed list of page views: must-take plans first, then the others.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> viewList;

		public MyPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View pageView, Object object) {
			return pageView == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the page view itself as its key, which isViewFromObject's identity check
			// relies on.
			container.addView(viewList.get(position), 0);
			return viewList.get(position);
		}

	}

	/**
	 * The tab labels only change the page; the restyling happens in onPageSelected.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (mListener != null) {
				mListener.onBack();
			}
			break;
		case R.id.tv_must_course:
			vp_teach.setCurrentItem(0);
			break;
		case R.id.tv_check_course:
			vp_teach.setCurrentItem(1);
			break;
		}
	}
}
