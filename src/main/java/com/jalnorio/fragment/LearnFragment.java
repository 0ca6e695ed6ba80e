/*
 * Shows the learning services as a list or a grid: two built-in entries (teaching plan query and
 * score query) followed by entries parsed from a remote XML service list. The first view creation
 * adds the built-ins and starts a background fetch. The fetch posts its result or an error to
 * MyHandler, which fills courseServices and then picks the layout in setAdapter. Tapping one of
 * the first two entries adds a child fragment over R.id.content and records it in current so that
 * dealBack can remove it. Tapping any other entry opens ServiceWebviewActivity with the entry's
 * address.
 */
package com.jalnorio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.ServiceWebviewActivity;
import com.jalnorio.jpushdemo.db.TeachPlanDao;
import com.jalnorio.jpushdemo.domain.CourseService;
import com.jalnorio.jpushdemo.domain.TeachPlan;
import com.jalnorio.jpushdemo.engine.ServiceEngine;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.LineGridView;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;

public class LearnFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Used as the page name for the analytics start and end calls and as the log tag.
	 */
	protected static final String TAG = "LearnFragment";
	private View rootView;
	private Handler handler;
	private String title;
	private String type;
	private TextView tvOther;
	private LinearLayout llOther;
	private LineGridView gv;
	private GridViewAdapter gadapter;
	/**
	 * Positions 0 and 1 always hold the built-ins from initService, because initService runs
	 * before request. Click handling and both adapters rely on that order.
	 */
	private ArrayList<CourseService> courseServices = new ArrayList<CourseService>();
	private AbsListView lv;
	private ListViewAdapter ladapter;
	private SmartImageView ivLer3;
	private ProgressBar bar;
	/**
	 * Passed only to the XML parser, and nothing in this class ever sets it to true.
	 */
	private boolean needService = false;
	private TeachSelectFragment frag1;
	private ScoreSelectFragment frag2;
	/**
	 * 0 means no child fragment is shown, 1 means the teaching plan child is shown and 2 means the
	 * score child is shown.
	 */
	private int current = 0;
	/**
	 * Set by handler message 0, or loaded from the database after an error. It is handed to
	 * TeachSelectFragment only when that child is first created.
	 */
	private ArrayList<TeachPlan> teachPlans;
	private TeachPlanDao dao;
	private static final String SERVICE_URL = "http://school.example/projects/app/appservice.xml";
	private static final String SITE_URL = "http://school.example";
	/**
	 * Stores title and type as arguments. onCreate reads them back, so it needs arguments with
	 * these keys.
	 */
	public static LearnFragment newInstance(String type, String title) {
		LearnFragment lf = new LearnFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("type", type);
		lf.setArguments(bundle);
		return lf;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		JalnorioLog.LoadAnalyze(getActivity(),TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(),TAG);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getArguments().getString("title");
		type = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The database helper is only built for a non-blank user name and is rebuilt when the user
		// changes. Without one, the handler skips saving and reloading plans.
		if(StringUtils.isNotBlank(GloableParameters.usrName))
		{
			if(dao == null || !GloableParameters.usrName.equals(dao.getName()))
			{
				dao = new TeachPlanDao(getActivity(), GloableParameters.usrName);
			}
		}
		// A new handler is made on each view creation. The fetch thread reads this field when it
		// posts, so results go to the latest handler.
		handler = new MyHandler(this);
		return initView(inflater);
	}

	private View initView(LayoutInflater inflater) {
		// The inflated view is kept across view recreation, so the services are set up and fetched
		// only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_learn, null);
			TextView tv_title = (TextView) rootView.findViewById(R.id.title);
			tv_title.setText(title);
			bar = (ProgressBar) rootView.findViewById(R.id.bar);
			lv = (AbsListView) rootView.findViewById(R.id.lv);
			gv = (LineGridView) rootView.findViewById(R.id.gv);
			gv.setOnItemClickListener(this);
			lv.setOnItemClickListener(this);
			teachPlans= new ArrayList<TeachPlan>();
			initService();
			request();

		} else {
			// A view cannot have two parents, so the cached view is first detached from its old
			// container.
			ViewGroup parentView = (ViewGroup) rootView.getParent();
			if (parentView != null) {
				parentView.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes courseServices directly, since both adapters show that list in
		// order.
		CourseService courseService = courseServices.get(position);
		if (position == 0) {
			// Only one child can be open, and a second tap while a child is shown does nothing.
			if (current == 0) {
				current = 1;
				if (frag1 == null) {
					// Created once and reused, so it keeps the plan list it was given at creation.
					frag1 = TeachSelectFragment
							.newInstance(teachPlans,type);
					frag1.setOnBackListener(new TeachSelectFragment.onTeachSelectBackListener() {

						@Override
						public void onBack() {
							dealBack();
						}
					});
				}
				// Committing while allowing state loss lets the add go through even after the
				// activity has saved its state.
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content, frag1).commitAllowingStateLoss();
			}
		} else if (position == 1) {
			if (current == 0) {
				current = 2;
				if (frag2 == null) {
					frag2 = ScoreSelectFragment.newInstance(type);
					frag2.setOnBackListener(new ScoreSelectFragment.onScoreSelectBackListener() {

						@Override
						public void onBack() {
							dealBack();
						}
					});
				}
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content, frag2).commitAllowingStateLoss();
			}
		} else {
			// The placeholder entry added in grid mode has an empty link and opens nothing.
			if(!courseService.serviceName.equals("更多功能\n敬请期待"))
			{
				Intent intent =  new Intent(getActivity(), ServiceWebviewActivity.class);
				intent.putExtra("url", GlobalUrl.SITE_LOCAL_URL+courseService.href);
				intent.putExtra("title", courseService.serviceName);
				intent.putExtra("needCookie", courseService.needCookie);
				startActivity(intent);
			}
		}
	}

	private void initService() {
		CourseService c1 = new CourseService();
		c1.icoUrl = "serviceico1";
		c1.serviceName = "教学计划查询";
		courseServices.add(c1);

		CourseService c2 = new CourseService();
		c2.icoUrl = "serviceico2";
		c2.serviceName = "成绩查询";
		courseServices.add(c2);
	}

	/**
	 * 根据服务数量选择表格样式或列表样式
	 */
	private void setAdapter() {
		// For example, 2 built-ins plus 4 parsed services make 6, which is more than 5, so the
		// grid is used and the placeholder raises the count to 7. With 3 parsed services the count
		// is 5 and the list is used.
		if (courseServices.size() > 5) {
			gv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			courseServices.add(new CourseService("更多功能\n敬请期待", "", "", false));
			setGridViewAdapter();
		} else {
			lv.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);
			setListViewAdapter();
		}
		System.gc();
	}

	private void setListViewAdapter() {
		if (ladapter == null) {
			ladapter = new ListViewAdapter();
			lv.setAdapter(ladapter);
		} else {
			ladapter.notifyDataSetChanged();
		}
		gv = null;
	}

	private void setGridViewAdapter() {
		if (gadapter == null) {
			gadapter = new GridViewAdapter();
			gv.setAdapter(gadapter);
		} else {
			gadapter.notifyDataSetChanged();
		}
		lv = null;
	}

	/**
	 * 发请求获取服务列表
	 */
	private void request() {
		// The network call runs off the main thread. Success is posted as message 8 with the
		// response text, and any exception is posted as message 4.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				try {
					String result = SendData.sendData(SERVICE_URL, params,
							getActivity(), false);
					handler.obtainMessage(8, result).sendToTarget();
				} catch (Exception e) {
					sendErr("连接超时,请稍后重试");
				}
			};
		}.start();
	}

	/**
	 * Message 4 hides the progress bar, shows the layout with whatever entries exist, shows the
	 * text as a toast and reloads plans from the database.
	 */
	private void sendErr(Object obj) {
		handler.obtainMessage(4, obj).sendToTarget();
	}

	/**
	 * 处理课程列表adapter的基类
	 * 
	 */
	private class MyBaseAdapter extends BaseAdapter {
		/**
		 * Each getView call in a subclass stores its row's holder here before using it.
		 */
		protected ViewHolder holder;
		protected View convertView;

		@Override
		public int getCount() {
			// These defaults describe an empty adapter. The subclasses override the count and the
			// row view.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	/**
	 * 处理课程列表在listview上样式的adapter类
	 * 
	 */
	private class ListViewAdapter extends MyBaseAdapter {
		@Override
		public int getCount() {
			return courseServices.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CourseService courseService = courseServices.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.item_course_service, null);
				holder.ivService = (SmartImageView) convertView
						.findViewById(R.id.iv_service);
				holder.tvService = (TextView) convertView
						.findViewById(R.id.tv_service);
				holder.llService = (LinearLayout) convertView
						.findViewById(R.id.ll_service);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// The two built-ins use bundled icons, and the other rows load their icon from the
			// site prefix plus icoUrl.
			if (position == 0)
				holder.ivService.setImageResource(R.drawable.serviceico1);
			else if (position == 1)
				holder.ivService.setImageResource(R.drawable.serviceico2);
			else
				holder.ivService.setImageUrl(GlobalUrl.SITE_LOCAL_URL+ courseService.icoUrl);
			holder.tvService.setText(courseService.serviceName);
			holder.llService.setBackgroundResource(R.drawable.corner_learn);

			// 给每个选项设置高度和边距
			if (position == 0) {
				// Every row is 160 dp high. The first row gets a 13 dp top margin and the last a
				// 13 dp bottom margin. With only the 2 built-ins, row 0 gets the top margin and
				// row 1 the bottom margin.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil
								.dip2px(getActivity(), 160));
				params.topMargin = DensityUtil.dip2px(getActivity(), 13);
				holder.llService.setLayoutParams(params);
			} else if (position == courseServices.size() - 1) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil
								.dip2px(getActivity(), 160));
				params.bottomMargin = DensityUtil.dip2px(getActivity(), 13);
				holder.llService.setLayoutParams(params);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil
								.dip2px(getActivity(), 160));
				// Middle rows get no outer spacing.
				params.bottomMargin = 0;
				params.topMargin = 0;
				holder.llService.setLayoutParams(params);
			}
			return convertView;
		}

	}

	/**
	 * 处理课程列表在gridview上样式的adapter类 ，该列表大于5个，采用表格样式
	 * 
	 */
	private class GridViewAdapter extends MyBaseAdapter {

		@Override
		public int getCount() {
			return courseServices.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CourseService courseService = courseServices.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.item_course_service, null);
				holder.ivService = (SmartImageView) convertView
						.findViewById(R.id.iv_service);
				holder.tvService = (TextView) convertView
						.findViewById(R.id.tv_service);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			if (position == 0)
				holder.ivService.setImageResource(R.drawable.serviceico1);
			else if (position == 1)
				holder.ivService.setImageResource(R.drawable.serviceico2);
			else {
				// The placeholder has no icon address, so it uses a bundled icon.
				if (courseService.serviceName.equals("更多功能\n敬请期待"))
					holder.ivService.setImageResource(R.drawable.serviceico3);
				else
					holder.ivService.setImageUrl(GlobalUrl.SITE_LOCAL_URL
							+ courseService.icoUrl);
			}

			holder.tvService.setText(courseService.serviceName);
			// Each cell is one third of the grid's current height.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, gv.getHeight() / 3));
			return convertView;
		}

	}

	/**
	 * Row views are cached in the row's tag. Only the list adapter fills llService.
	 */
	static class ViewHolder {
		SmartImageView ivService;
		TextView tvService;
		LinearLayout llService;
	}

	/**
	 * The fragment is held through a weak reference so queued messages do not keep it alive. If it
	 * has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<LearnFragment> activity;

		MyHandler(LearnFragment mActivity) {
			activity = new WeakReference<LearnFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {

			final LearnFragment service = activity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					// Message codes: 0 carries a teaching plan list, 4 an error text and 8 the
					// service XML.
					switch (msg.what) {
					case 0://更新课程表
						  // Each plan is updated if its course id is already stored and inserted
						  // otherwise.
						  final ArrayList<TeachPlan> teachPlans = (ArrayList<TeachPlan>)msg.obj;
						  service.teachPlans = teachPlans;
						  if(service.dao != null)
						  {
							  for (TeachPlan teachPlan : service.teachPlans) {
								if(service.dao.isTeachPlanExist(teachPlan.getCId()))
								{
									service.dao.update(teachPlan);
								}
								else {
									service.dao.insert(teachPlan);
								}
							}
						  }
						break;
					case 4: // 错误
						service.bar.setVisibility(View.GONE);
						service.setAdapter();
						Toast.makeText(service.getActivity(),
								msg.obj.toString(), Toast.LENGTH_SHORT).show();
						if(service.dao != null)
						{
							// After an error, the in-memory plans are replaced by the stored copy.
							service.teachPlans = service.dao.queryAll();
						}
						break;
					case 8:							
						service.bar.setVisibility(View.GONE);
						try {
							// Parsed services are appended to courseServices after the two
							// built-ins.
							ServiceEngine.parseServiceXml((String) msg.obj,
									service.needService, service.courseServices);
						} catch (Exception e) {
							// A parse failure becomes a message 4, whose handling calls
							// setAdapter, so the break skips the second call here.
							service.sendErr("服务器错误");
							break;
						}
						service.setAdapter();
						break;
					}
				} catch (Exception e) {
					// Any exception while handling a message is logged and goes no further.
					Log.i(TAG, "error:" + e.toString());
				}
			}
		}
	}

	/**
	 * 处理后退按钮
	 * 
	 * @return 是否已处理
	 */
	public boolean dealBack() {
		// Returns true only when a child fragment was shown and has been removed.
		boolean handled = false;
		if (current == 1 || current == 2) {
			if (current == 1) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(frag1).commitAllowingStateLoss();
			} else if (current == 2) {
				// The score child's hideSx is called before that child is removed.
				frag2.hideSx();
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(frag2).commitAllowingStateLoss();
			}
			// Resetting to 0 lets the next tap open a child again.
			current = 0;
			handled = true;
		}
		return handled;
	}

}
