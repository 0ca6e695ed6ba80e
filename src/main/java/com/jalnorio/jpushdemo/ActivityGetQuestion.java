/*
 * Hosts a three-tab pager of question lists for one course and a top-anchored search dialog. Tab
 * clicks and page swipes both go through update, which restyles the tab labels and keeps current
 * in step with the ViewPager. Submitting a search stores the trimmed keyword in content, shows the
 * progress bar and runs QuestionUtil.searchQuestion on a new thread, passing searchQuestions and
 * this activity's handler. MyHandler, created on the main thread, then hides the bar and either
 * opens SearchQuestionActivity with the results or shows a toast. courseId from the launching
 * intent is passed on to the fragments, the search and the new-question screen.
 */
package com.jalnorio.jpushdemo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.fragment.FragmentMyQuestion;
import com.jalnorio.fragment.FragmentNewQuestion;
import com.jalnorio.fragment.FragmentTeacherQuestion;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.QuestionUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取问答界面
 * 
 */
public class ActivityGetQuestion extends FragmentActivity implements View.OnClickListener{

	/**
	 * Tab labels indexed like the pager pages 0 to 2; update relies on this matching order.
	 */
	private TextView[] tvs = new TextView[3];
	private QuestionPagerAdapter adapter;
	private Handler handler;
	private String courseId;
	private ViewPager vp_question;
	private EditText et_search;
	/**
	 * Index of the highlighted tab; it starts at 0, so an initial update(0) changes nothing.
	 */
	private int current = 0;
	private int curPage = 1;
	private int pageSize = 10;
	
	private ProgressBar bar;
	
	private QuestionUtil qusUtil;
	
	/**
	 * Written when a search is submitted and read again by the handler to pass on to
	 * SearchQuestionActivity.
	 */
	private String content; //查询关键字内容
	/**
	 * Passed to QuestionUtil.searchQuestion; the handler checks it on message 2 and sends it as
	 * the "questions" extra.
	 */
	private ArrayList<Question> searchQuestions = new ArrayList<Question>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_getquestion);
		initView();
		
		// Must exist before any search, since showSearchDialog posts message 11 to it and
		// searchQuestion hands it to QuestionUtil.
		handler = new MyHandler(this);
		if (this.getIntent() != null)
		{
			// Stays null if the extra is absent; the value is forwarded unchanged to the
			// fragments, the search and SendQuestionActivity.
			courseId = getIntent().getStringExtra("courseId");
		}
		
		adapter = new QuestionPagerAdapter(this.getSupportFragmentManager());
		vp_question.setAdapter(adapter);
		// Swiping calls update so the tab highlight follows the page.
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
	
	/**
	 * 弱引用持有Activity，防止内存泄漏
	 * 
	 */
	private static class MyHandler extends Handler {  
        private WeakReference<ActivityGetQuestion> mActivity;  
        
        MyHandler(ActivityGetQuestion mActivity) {  
            this.mActivity = new WeakReference<ActivityGetQuestion>(mActivity);  
        }  
  
        @Override  
        public void handleMessage(Message msg) {  
        	// The activity is held only weakly, so a pending message such as the delayed 11 does
        	// not keep a finished activity reachable; if it has been collected the message is
        	// dropped.
        	ActivityGetQuestion service = mActivity.get();  
            if (service != null) {  
                super.handleMessage(msg);  
                try{
                    // Code 11 opens the keyboard for the search dialog; 2 and 4 end a search and
                    // both hide the bar; any exception here is only logged.
                    switch (msg.what) {
    				case 11:
    					service.toggleSoftInput();
    					break;
    				case 2: //数据请求成功
    					service.bar.setVisibility(View.GONE);
    					// An empty result list is treated like failure and gets the same toast as
    					// message 4.
    					if (service.searchQuestions != null && service.searchQuestions.size() > 0)
    					{
    						Intent intent = new Intent(service, SearchQuestionActivity.class);
        					intent.putExtra("courseId", service.courseId);
        					intent.putExtra("content", service.content);
        					intent.putExtra("questions", service.searchQuestions);
        					service.startActivity(intent);
    					}else{
    						Toast.makeText(service, "暂无相关搜索结果", Toast.LENGTH_SHORT)
    						.show();
    					}
    					break;
    				case 4: //请求失败
    				    service.bar.setVisibility(View.GONE);
    				    Toast.makeText(service, "暂无相关搜索结果", Toast.LENGTH_SHORT)
    					.show();
    					break;
    				default:
    					break;
    				}
                }catch(Exception e)
                {
                	Log.e("tag", e.toString());
                }
            }
        }  
    } 
	
	private void initView()
	{
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		ImageView ivSearch = (ImageView) findViewById(R.id.iv_search);
		ivSearch.setOnClickListener(this);
		
		ImageView iv_question = (ImageView) findViewById(R.id.iv_question);
		iv_question.setOnClickListener(this);
		
		tvs[0] = (TextView) findViewById(R.id.tv_newquestion);
		tvs[1] = (TextView) findViewById(R.id.tv_finishih_question);
		tvs[2] = (TextView) findViewById(R.id.tv_myquestion);
		for (int i = 0; i < tvs.length; i++) {
			tvs[i].setOnClickListener(this);
		}
		
		vp_question = (ViewPager) findViewById(R.id.vp_question);
		
		bar = (ProgressBar) findViewById(R.id.bar);
	}
	
	/**
	 * 更新界面
	 * @param index
	 */
	private void update(int index)
	{
		// Tapping the already highlighted tab does nothing. Example: current 0, index 2: tab 0
		// gets the plain background and black text, tab 2 the selected background and white text,
		// the pager moves to 2 and current becomes 2.
		if (current != index) {
			tvs[current].setBackgroundResource(R.drawable.servicetab1_13_90);
			tvs[current].setTextColor(0xff000000);
			tvs[index].setBackgroundResource(R.drawable.servicetab2_13_90);
			tvs[index].setTextColor(0xffffffff);
			// Skips setCurrentItem when update was called from onPageSelected, where the pager is
			// already on index.
			if (vp_question.getCurrentItem() != index) {
				vp_question.setCurrentItem(index);
			}
			current = index;
		}
	}
	
	/**
	 * 显示搜索
	 */
	private void showSearchDialog()
	{
		//加载对话框
		final Dialog dialog =new Dialog(this, R.style.dialog);
		View view = View.inflate(this, R.layout.search_dialog, null);
		dialog.setContentView(view);
		
		// Replaced each time the dialog opens, so toggleSoftInput always acts on the newest field.
		et_search = (EditText) view.findViewById(R.id.et_search);
		et_search.setHint("请输入要搜索的问题");
		et_search.requestFocus();
		
		TextView tv_search = (TextView) view.findViewById(R.id.tv_search);
		tv_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input fail the isBlank check.
				content = et_search.getText().toString().trim();
				if(StringUtils.isBlank(content))
				{
					Toast.makeText(ActivityGetQuestion.this, "输入不能为空", Toast.LENGTH_SHORT).show();
				}else{
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					bar.setVisibility(View.VISIBLE);
					searchQuestion(content);
					
				}
			}
		});
		
		Window win = dialog.getWindow();
		win.setGravity(Gravity.TOP);
		WindowManager.LayoutParams lp = win.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One 48 dp row converted to pixels; the width spans the full screen.
		lp.height = DensityUtil.dip2px(this, 48);
		lp.width = (int)(dm.widthPixels*1);//设置dialog的宽度为当前手机屏幕的宽度
		lp.alpha = 1.0f;      // 透明度
		win.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// The 100 ms delay lets the dialog be shown before message 11 toggles the keyboard for
		// et_search.
		handler.sendEmptyMessageDelayed(11, 100);
	}
	
	/**
	 * 软键盘
	 * 
	 */
	private void toggleSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(et_search != null)
		{
			// Toggling shows the keyboard when hidden; HIDE_NOT_ALWAYS is the hide flag used if it
			// is already shown.
			imm.toggleSoftInputFromWindow(et_search.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 搜索问题
	 */
	private void searchQuestion(final String content)
	{
		// Created once and reused for later searches.
		if(qusUtil == null)
		{
			qusUtil = new QuestionUtil(this, handler);
		}
		new Thread(){
			public void run() {
				try {
					// Always asks for page "1" with pageSize (10) results; only
					// UnsupportedEncodingException is caught, and it is just printed.
					qusUtil.searchQuestion("1", String.valueOf(pageSize), content, courseId, "", searchQuestions);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			super.onBackPressed();
			break;
		case R.id.iv_search:
			showSearchDialog();
			break;
		case R.id.iv_question:
			// Opens the screen for asking a new question in the same course.
			Intent intent = new Intent(this, SendQuestionActivity.class);
			intent.putExtra("courseId", courseId);
			startActivity(intent);
			break;
		case R.id.tv_newquestion:
			update(0);
			break;
		case R.id.tv_finishih_question:
			update(1);
			break;
		case R.id.tv_myquestion:
			update(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * getItem builds all three fragments on its first call, caches them in frag and then returns
	 * the one at the requested position.
	 */
	private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

		private Fragment[] frag = new Fragment[3];

		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			if(frag[0] == null)
			{
				frag[0] = FragmentNewQuestion.newInstance(0, courseId);
			}
			if(frag[1] == null)
			{
				frag[1] = FragmentTeacherQuestion.newInstance(0, courseId);
			}
			if(frag[2] == null)
			{
				frag[2] = FragmentMyQuestion.newInstance(2, courseId);
			}
			return frag[arg0];
		}

		@Override
		public int getCount() {
			// Must equal the length of tvs, since update indexes both with the same value.
			return 3;
		}
	}
}
