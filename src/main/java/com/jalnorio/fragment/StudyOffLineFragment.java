/*
 * Shows an offline-study screen with two tabs backed by a ViewPager. Taps on the tab labels and
 * page swipes both go through update, which keeps label styling, pager position and current in
 * step. On first creation it restores the global login if it was lost. It also makes sure the
 * shared Controller exists before the pager adapter is built. The inflated view is cached and
 * reused on later onCreateView calls, and onDestroy releases the adapter's broadcast registration.
 */
package com.jalnorio.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LoginActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.weblog.JalnorioLog;

public class StudyOffLineFragment extends Fragment implements View.OnClickListener {
	private View view;
	private ViewPager pager;
	/**
	 * The two tab labels; index 0 and 1 match the pager pages, as update and onClick use them.
	 */
	private TextView[] tvs = new TextView[2];
	/**
	 * Index of the highlighted tab; starting at 0 means update(0) does nothing until another tab
	 * has been chosen.
	 */
	private int current = 0;
	private StudyPagerAdapter2 adapter;
	private TextView tv_exit;
	private static final String TAG = "StudyFragment";
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	@Override
	public void onDestroy() {
		// The adapter is null when no view was ever created, so there is nothing to unregister.
		if (adapter != null)
			adapter.unregiestBroad();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(getActivity());
		}
		// The view is kept in a field, so a fragment recreated from the back stack reuses it
		// instead of inflating again.
		if (view == null) {

			view = inflater.inflate(R.layout.fragment_teach_select, null);
			view.findViewById(R.id.back).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.title)).setText("离线学习");
			tv_exit = (TextView)view.findViewById(R.id.exit);
			tv_exit.setOnClickListener(this);
			
			getLocalCourse();
			pager = (ViewPager) view.findViewById(R.id.vp_teach);
			adapter = new StudyPagerAdapter2(
					getActivity().getSupportFragmentManager(),true,getActivity());
			pager.setAdapter(adapter);
			
			// The exit label is looked up again into a local here to make it visible.
			TextView tv_exit = (TextView)view.findViewById(R.id.exit);
			tv_exit.setVisibility(View.VISIBLE);
			tv_exit.setOnClickListener(this);
			
			tvs[0] = (TextView) view.findViewById(R.id.tv_must_course);
			tvs[1] = (TextView) view.findViewById(R.id.tv_check_course);

			for (int i = 0; i < tvs.length; i++) {
				tvs[i].setOnClickListener(this);
			}

			// Swipes call update so the label highlight follows the page.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {
					update(arg0);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
		} else {
			// A reused view may still be attached to its old container; Android refuses to add a
			// view that already has a parent.
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	/**
	 * 
	 * 数据库初始化
	 */
	private void getLocalCourse() {

		// On failure the error is printed and myController stays null.
		try {
			if (GloableParameters.myController == null) {
				GloableParameters.myController = new Controller(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * No-op when index equals current. Otherwise the old label gets the unselected background with
	 * black text and the new one the selected background with white text. The getCurrentItem check
	 * skips moving the pager when the call came from a swipe.
	 */
	private void update(int index) {
		if(current != index) {
			tvs[current].setBackgroundResource(R.drawable.servicetab1_13_90);
			tvs[current].setTextColor(Color.BLACK);
			tvs[index].setBackgroundResource(R.drawable.servicetab2_13_90);
			tvs[index].setTextColor(Color.WHITE);
			if(pager.getCurrentItem() != index) {
				pager.setCurrentItem(index);
			}
			current = index;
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
		// Opens the login screen and finishes the host activity.
		case R.id.exit:
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
		}
	}
}
