/*
 * Hosts the download list screen. onCreate makes sure the shared GloableParameters.myController
 * exists, puts a DownloadFragment built with newInstance(false) into R.id.rl_download, and wires
 * the header controls to onClick. Two flags drive the UI. isHigh toggles the fading download menu,
 * and isEdit switches between normal and edit mode through updateUi, which also pushes the mode
 * into the inner adapter. The header back button and the system back key follow one rule: leave
 * edit mode first, then leave the screen.
 */
package com.jalnorio.jpushdemo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.fragment.DownloadFragment;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.view.VerticalProgressbar;

public class DownloadManagerActivity extends FragmentActivity implements
		View.OnClickListener {
	/** 判断下载菜单是否展开 */
	private boolean isHigh = false;
	/** 判断是否进入编辑页面 */
	private boolean isEdit = false;

	private LinearLayout ll_download_menu;

	private TextView tv_high;
	private TextView tv_all;

	/**
	 * A single fade-in, from 20% to full opacity over 2000 ms, played both when the menu opens and
	 * when it closes.
	 */
	private AlphaAnimation anim;
	private DownloadManageAdapter adapter;

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		// The controller is a static shared field, so it is created only by the first activity
		// that finds it null; later ones reuse it.
		if(GloableParameters.myController==null){
			GloableParameters.myController=new Controller(this);
		}
		DownloadFragment frag = DownloadFragment.newInstance(false);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.rl_download, frag).commit();
		initAnim();
		initView();
		// updateUi calls adapter.update, so this field must be set before the user can enter or
		// leave edit mode.
		adapter = new DownloadManageAdapter(this);

	}

	private void initAnim() {
		anim = new AlphaAnimation(0.2f, 1.0f);
		anim.setDuration(2000);
	}

	private void initView() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_high.setOnClickListener(this);

		ll_download_menu = (LinearLayout) findViewById(R.id.ll_download_menu);

		TextView tv_allStart = (TextView) findViewById(R.id.tv_allstart);
		tv_allStart.setOnClickListener(this);

		TextView tv_allPause = (TextView) findViewById(R.id.tv_allpause);
		tv_allPause.setOnClickListener(this);

		TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(this);

		TextView tv_delete_select = (TextView) findViewById(R.id.tv_delete_select);
		tv_delete_select.setOnClickListener(this);

		ProgressBar bar = (ProgressBar) findViewById(R.id.pb_space);

		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_all.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			// In edit mode, back only returns to normal mode; the screen closes only from normal
			// mode.
			if (isEdit) {
				isEdit = false;
				updateUi(isEdit);
			} else {
				this.finish();
				super.onBackPressed();
				
			}
			
			break;
		case R.id.tv_high:
			// Each tap flips isHigh and shows or hides ll_download_menu to match.
			if (isHigh) {
				isHigh = false;
				ll_download_menu.startAnimation(anim);
				ll_download_menu.setVisibility(View.GONE);
			} else {

				isHigh = true;
				ll_download_menu.setVisibility(View.VISIBLE);
				ll_download_menu.startAnimation(anim);
			}

			break;

		// Delete switches to edit mode. The start-all, pause-all and delete-selected ids have no
		// case here, so their clicks reach default and do nothing.
		case R.id.tv_delete:
			isEdit = true;
			updateUi(isEdit);
			break;
		default:
			break;
		}
	}

	/**
	 * System back uses the same rule as the header back button.
	 */
	public void onBackPressed() {
		if (isEdit) {
			isEdit = false;
			updateUi(isEdit);
		}
		else{
			super.onBackPressed();
		}
	}

	/**
	 * Both modes collapse the download menu. Edit mode swaps the tv_high toggle for tv_all, and
	 * normal mode swaps them back.
	 */
	private void updateUi(boolean isEdit) {
		if (isEdit) {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.GONE);
			tv_all.setVisibility(View.VISIBLE);

			adapter.update(isEdit);
		} else {
			ll_download_menu.setVisibility(View.GONE);
			tv_high.setVisibility(View.VISIBLE);
			tv_all.setVisibility(View.GONE);
			
			adapter.update(isEdit);
			
		}
		
	}

	/**
	 * Holds only the current edit flag; getCount returns 0, so the adapter reports no rows.
	 */
	private class DownloadManageAdapter extends BaseAdapter {

		private Context context;
		private boolean isEdit;

		public DownloadManageAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Stores the mode and calls notifyDataSetChanged so any attached list rebuilds its rows
		 * with the matching controls.
		 */
		public void update(boolean isEdit) {
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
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
			// Reuses a recycled row and inflates item_course_download only when none is passed in.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_course_download, null);
			}
			SmartImageView ivCourse = (SmartImageView) convertView
					.findViewById(R.id.iv_course);
			VerticalProgressbar progressbar = (VerticalProgressbar) convertView
					.findViewById(R.id.pb_download);
			ImageButton ib_play = (ImageButton) convertView
					.findViewById(R.id.ib_play);
			CheckBox cb_download = (CheckBox) convertView
					.findViewById(R.id.cb_download);

			TextView tvCourseName = (TextView) convertView
					.findViewById(R.id.tv_course_name);
			TextView tvStatus = (TextView) convertView
					.findViewById(R.id.tv_status);

			ImageButton ib_more = (ImageButton) convertView
					.findViewById(R.id.ib_more);
			// Edit mode shows the selection checkbox and hides the play and more buttons; normal
			// mode does the reverse.
			if (isEdit) {
				cb_download.setVisibility(View.VISIBLE);
				ib_play.setVisibility(View.GONE);
				ib_more.setVisibility(View.GONE);
			} else {
				cb_download.setVisibility(View.GONE);
				ib_play.setVisibility(View.VISIBLE);
				ib_more.setVisibility(View.VISIBLE);
				return convertView;
			}

			return convertView;
		}

	}

}
