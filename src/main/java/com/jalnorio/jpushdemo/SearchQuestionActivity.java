/*
 * Lists the questions handed over in the intent and pages in more from a course's question search
 * when the list is pulled up from its end. Each fetch runs on a new thread through QuestionUtil,
 * which receives the shared list and the handler. MyHandler then advances the page counter and
 * refreshes the adapter on the main thread. Tapping a row opens its detail with the course id, and
 * a dialog at the top of the screen can start a search for newly typed text.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.adapter.QuestionAdapter;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.QuestionUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SearchQuestionActivity extends Activity implements View.OnClickListener{
	private Handler handler;
	private PullToRefreshListView pullLv;
	private ListView lvQus;
	private QuestionAdapter adapter;
	private ProgressBar bar;
	private EditText et_search;
	private QuestionUtil qusUtil;
	private String content;
	private String courseId;
	
	/**
	 * Paging starts at 2 and advances only when message 2 arrives, so an empty or failed fetch
	 * retries the same page on the next pull.
	 */
	private int curPage=2;
	private int pageSize=10;
	private ArrayList<Question> searchQuestions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_question);
		initView();
		handler=new MyHandler(this);
		if(getIntent()!=null){
			courseId=getIntent().getStringExtra("courseId");
			content=getIntent().getStringExtra("content");
		    // If this extra is missing, the list is null and setAdapter leaves the list view
		    // without an adapter.
		    searchQuestions=(ArrayList<Question>) getIntent().getSerializableExtra("questions");
		}
		// Only pulling from the end is enabled, so each refresh requests the next page for the
		// content from the intent.
		pullLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				searchQuestion(content);
			}
		});
		lvQus = pullLv.getRefreshableView();
		lvQus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The clicked position is one past the index in searchQuestions, so one is
				// subtracted.
				Question question=searchQuestions.get(position-1);
				Intent intent=new Intent(SearchQuestionActivity.this, QuestionDetailActivity.class);
				intent.putExtra("question", question);
				intent.putExtra("courseId", courseId);
				startActivity(intent);
				
			}
		});
		setAdapter();
	}	
		public void setAdapter(){
			// The adapter is built once over this list and later calls only notify it, so new
			// results must land in the same list object.
			if(searchQuestions!=null){
				if(adapter==null){
					adapter= new QuestionAdapter(SearchQuestionActivity.this,searchQuestions);
					lvQus.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	private void initView() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.bar);
		pullLv = (PullToRefreshListView) findViewById(R.id.lv_question);
	}
	
	/**
	 * 模拟对话框搜索
	 */
	private void showSearchDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		View view = View.inflate(this, R.layout.search_dialog, null);
		dialog.setContentView(view);
		// The typed text is searched directly; content, which pull-up paging uses, stays
		// unchanged.
		et_search=(EditText) view.findViewById(R.id.et_search);
		et_search.requestFocus();
		TextView tv_search=(TextView) view.findViewById(R.id.tv_search);
		tv_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usrName=et_search.getText().toString().trim();
				if(StringUtils.isBlank(usrName)){
					Toast.makeText(SearchQuestionActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
				}else{
					bar.setVisibility(View.VISIBLE);
					searchQuestion(usrName);
				}
			};
		});
		Window win = dialog.getWindow(); 
		win.setGravity(Gravity.TOP);
		WindowManager.LayoutParams lp = win.getAttributes(); 
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// The dialog sits at the top of the screen, 48 dp tall and as wide as the display.
		lp.height = DensityUtil.dip2px(this, 48); 
		lp.width = dm.widthPixels * 1; 
        lp.alpha = 1f; 
        win.setAttributes(lp);
        dialog.show();
	}
	/**
	 * 搜索问题
	 */
	private void searchQuestion(final String content){
		   if(qusUtil==null){
		      // Created lazily and then reused, so every page request goes through one
		      // QuestionUtil.
		      qusUtil=new QuestionUtil(this,handler);
			}
			new Thread(){
		        public void run() {
		        	try {
						// Page number and page size are passed as strings, together with the list
						// that is to receive the results.
						qusUtil.searchQuestion(String.valueOf(curPage), String.valueOf(pageSize), content, courseId,"",searchQuestions);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
		        	}
		        };            
	         }.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:  //返回
			super.onBackPressed();
			break;
		case R.id.iv_search:  
			showSearchDialog();  //搜索提问
			break;
		case R.id.iv_question:  
			Intent intent=new Intent(this, SendQuestionActivity.class); //发起提问
			intent.putExtra("courseId", courseId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * Holds the activity weakly so pending messages do not keep it alive; exceptions raised while
	 * updating the views are logged rather than thrown.
	 */
	private static class MyHandler extends Handler {
	    private WeakReference<SearchQuestionActivity> mActivity;
	 
	    MyHandler(SearchQuestionActivity activity) {
	        mActivity = new WeakReference<SearchQuestionActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	final SearchQuestionActivity service = mActivity.get();
	        if (service != null) {
	            super.handleMessage(msg);
	            try {
	            switch (msg.what) {
				case 2://搜索问题结果
					// Both cases end the pull indicator; only a result (message 2) moves to the
					// next page and refreshes the list.
					service.pullLv.onRefreshComplete();
					service.curPage++;
					service.setAdapter();
					break;
				case 4://没有数据
					service.pullLv.onRefreshComplete();
					break;
				}
	            } catch (Exception e) {
	            	Log.e("tag", e.toString());
	            }
	        }
	    }
	}  
}
