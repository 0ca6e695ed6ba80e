/*
 * Hosts the course-study screen: a ViewPager of two pages under two tab labels that stay in step
 * with it, plus page-view analytics on resume and pause. The view, pager and adapter are built on
 * the first onCreateView and cached; later calls only detach the cached view from its old parent.
 * Tab clicks and page swipes both go through update, which restyles the labels and moves the
 * pager. Shared login and Controller objects in GloableParameters are created on demand when they
 * are missing.
 */
package com.jalnorio.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LoginActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.weblog.JalnorioLog;

/**
 * 全部课程Fragment 
 * 
 */
public class StudyFragment extends Fragment implements OnClickListener {

	private static final String TAG = "StudyFragment";
	private StudyPagerAdapter2 adapter;
	private ViewPager pager;
	private TextView[] tvs = new TextView[2];

	/**
	 * Index of the highlighted tab; it starts at 0 to match the pager's first page.
	 */
	private int current = 0;
	private View view;

	public StudyFragment() {

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MyLog.i(TAG, "onResume");
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MyLog.i(TAG, "onPause");
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	@Override
	public void onDestroy() {
		// A tab switch removes this fragment and later adds it back with its cached view and
		// adapter, so the adapter's receivers are released only when the screen itself goes.
		if (adapter != null && !isRemoving())
			adapter.unregiestBroad();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 当Activity中fragment被回收回来的时候重新恢复
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(getActivity());
		}

		MyLog.i(TAG, "来了学习界面");
		if (view == null) {
			MyLog.i(TAG, "来了学习界面2");
			view = inflater.inflate(R.layout.fragment_teach_select, null);

			view.findViewById(R.id.back).setVisibility(View.GONE);
			TextView tv_title = (TextView) view.findViewById(R.id.title);
			tv_title.setText("课程学习");

			getLocalCourse();
			pager = (ViewPager) view.findViewById(R.id.vp_teach);
			// The pager adapter uses the activity's fragment manager.
			adapter = new StudyPagerAdapter2(getActivity().getSupportFragmentManager(), false, getActivity());
			pager.setAdapter(adapter);

			tvs[0] = (TextView) view.findViewById(R.id.tv_must_course);
			tvs[1] = (TextView) view.findViewById(R.id.tv_check_course);
			// Both tab labels route their clicks to this fragment's onClick.
			for (int i = 0; i < tvs.length; i++) {
				tvs[i].setOnClickListener(this);
			}

			pager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int position) {
					update(position);
				}

			});
		} else {
			// 缓存的view需要从原父布局移除
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				MyLog.i(TAG, "来了学习界面3");
				p.removeView(view);
			}
		}

		return view;
	}

	/**
	 * Creates the shared Controller only when none exists; if creation throws, the error is
	 * printed and the field stays null.
	 */
	private void getLocalCourse() {
		try {
			if (GloableParameters.myController == null) {
				GloableParameters.myController = new Controller(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the old tab's highlight before setting the new one, so exactly one label is
	 * highlighted.
	 */
	private void update(int i) {
		if (current != i) {
			tvs[current].setBackgroundResource(R.drawable.servicetab1_13_90);
			tvs[current].setTextColor(Color.BLACK);
			tvs[i].setBackgroundResource(R.drawable.servicetab2_13_90);
			tvs[i].setTextColor(Color.WHITE);
			// setCurrentItem fires onPageSelected, which calls update again. By then the pager
			// already shows page i, so this check ends the loop after that second pass.
			if (pager.getCurrentItem() != i) {
				pager.setCurrentItem(i);
			}
			current = i;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_must_course:
			update(0);
			break;
		case R.id.tv_check_course:
			update(1);
			break;
		case R.id.exit:
			// Opens the login screen and finishes this activity, so Back does not return here.
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
			break;
		default:
			break;
		}
	}
}
