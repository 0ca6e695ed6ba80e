/*
 * Shows the user's questions for a course, either as one fragment or as a two-tab pager, depending
 * on global flags. When GloableParameters.isDetailSetting is true and doubt_collect is false, a
 * MyQuestionFragment of type 0 replaces rlcontent and img is shown. When doubt_collect is true,
 * img is hidden and a pager with MyQuestionFragment types 0 and 1 is set up, with tab clicks and
 * swipes both routed through update. When isDetailSetting is false, neither view is set up.
 */
package com.jalnorio.jpushdemo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.fragment.MyQuestionFragment;

public class ActivityMyQuestion extends FragmentActivity implements View.OnClickListener{

	private TextView[] tvs = new TextView[2];
	private QuestionPagerAdapter adapter;
	private ImageView img;
	
	private String courseId;
	private ViewPager vp_question;
	private EditText et_search;
	/**
	 * Index of the highlighted tab, matching both tvs and the pager pages.
	 */
	private int current = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myquestion);
		initView();
		
		if (GloableParameters.isDetailSetting)
		{
			if(!GloableParameters.doubt_collect)
			{
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.rlcontent, MyQuestionFragment.newInstance(0, courseId)).commit();
				
				img.setVisibility(View.VISIBLE);
			}else{
				img.setVisibility(View.GONE);
				
				adapter = new QuestionPagerAdapter(this.getSupportFragmentManager());
				vp_question.setAdapter(adapter);
				// Swipes call update so the tab highlight follows the page.
				vp_question.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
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
			}
		}
	}
	
	private void initView()
	{
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		tvs[0] = (TextView) findViewById(R.id.tv_question);
		tvs[1] = (TextView) findViewById(R.id.tv_collection);
		for (int i = 0; i < tvs.length; i++) {
			tvs[i].setOnClickListener(this);
		}
		
		vp_question = (ViewPager) findViewById(R.id.vp_question);
		img = (ImageView) findViewById(R.id.img);
	}
	
	/**
	 * 更新界面
	 * @param index
	 */
	private void update(int index)
	{
		// Taps on the highlighted tab do nothing; otherwise the old tab is reset, the new one
		// styled and the pager moved only if it is not already there.
		if (current != index) {
			tvs[current].setBackgroundResource(R.drawable.servicetab1_13_90);
			tvs[current].setTextColor(0xff000000);
			tvs[index].setBackgroundResource(R.drawable.servicetab2_13_90);
			tvs[index].setTextColor(0xffffffff);
			if (vp_question.getCurrentItem() != index) {
				vp_question.setCurrentItem(index);
			}
			current = index;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			super.onBackPressed();
			break;
		case R.id.tv_question:
		    update(0);
			break;
		case R.id.tv_collection:
			update(1);
			break;
		default:
			break;
		}
	}
	
	private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

		private Fragment[] frag = new Fragment[2];

		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Both fragments are built on the first call and cached; position 0 holds type 0 and
		 * position 1 holds type 1.
		 */
		@Override
		public Fragment getItem(int arg0) {
			if(frag[0] == null)
			{
				frag[0] = MyQuestionFragment.newInstance(0, courseId);
			}
			if(frag[1] == null)
			{
				frag[1] = MyQuestionFragment.newInstance(1, courseId);
			}
			return frag[arg0];
		}

		@Override
		public int getCount() {
			// Must equal the length of tvs, since update indexes both with the same value.
			return 2;
		}
	}
}
