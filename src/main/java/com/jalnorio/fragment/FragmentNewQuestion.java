/*
 * Shows the "new" questions for one course in a pull-to-refresh list, first from the local
 * QuestionDao cache and then from the network through QuestionUtil. Pull gestures start background
 * threads, and results come back as messages to the static handler, which refills the shared
 * newQuestions list and calls setAdapter. setAdapter binds or refreshes the list, and the first
 * time it runs it also posts a delayed message that puts the list into its refreshing state.
 * Paging state lives in curPage1, which the gestures and the handler change together.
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
import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.ImagePagerActivity;
import com.jalnorio.jpushdemo.QuestionDetailActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SendQuestionActivity;
import com.jalnorio.jpushdemo.adapter.QuestionAdapter;
import com.jalnorio.jpushdemo.db.QuestionDao;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;
import com.jalnorio.weblog.JalnorioLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNewQuestion extends Fragment{
	private static final String TAG="FragmentNewQuestion";
	private View view;
	private QuestionAdapter adapter;
	private PullToRefreshListView pullLv;
	private LinearLayout ll_none;
	private ProgressBar bar;
	private QuestionDao qDao;
	private QuestionUtil qusUti;
	private int type;
	private String courseId;
	/**
	 * Page counter for network loads, starting at 1. Pull-down resets it, pull-up raises it, and
	 * the handler lowers it again on message 4.
	 */
	private int curPage1=1;
	private int pageSize1=10;
	/**
	 * Shared by the item click listener, both adapters and the handler; after the cache load in
	 * onCreateView it is refilled in place rather than replaced.
	 */
	private ArrayList<Question> newQuestions=new ArrayList<Question>();
	private ListView lvQus;
	/**
	 * Cleared by the first setAdapter call, so the delayed message 12 is posted only once per
	 * fragment instance.
	 */
	private boolean needUpdate=true;
	/**
	 * Holds the list index of the question last opened in the detail screen.
	 */
	private int flag;
	 @Override  
	public void onResume() {
		 super.onResume();
		 // refresh1 and nextPage1 read login.site[0], so login is restored here when it is
		 // missing.
		 if(GloableParameters.login==null){
			 GloableParameters.initLogin(getActivity());
		 }
		 MobclickAgent.onPageStart(TAG);
		  JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}
	 @Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPageEnd(TAG); 
	    JalnorioLog.EndAnalyze(getActivity(), TAG);
	}
	
		public static FragmentNewQuestion newInstance(int type, String courseId) {
			FragmentNewQuestion df = new FragmentNewQuestion();
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putString("courseId", courseId);
			df.setArguments(args);
			return df;
		}

		@Override
		public void onCreate(Bundle myBundle) {
			super.onCreate(myBundle);
			type=getArguments().getInt("type");
			courseId=getArguments().getString("courseId");
			MyLog.i(TAG,"CourseID="+courseId);
		}
		
		/**
		 * Static, so it is reachable from other code. It is replaced on every onCreateView, and
		 * MyHandler holds the fragment only weakly.
		 */
		public static Handler handler=null;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			handler=new MyHandler(FragmentNewQuestion.this);
			// A new QuestionDao is opened only when a user name is set and differs from the one
			// the current dao was opened for.
			if(StringUtils.isNotBlank(GloableParameters.usrName)&&(qDao==null||!GloableParameters.usrName.equals(qDao.getName()))){
				qDao=new QuestionDao(getActivity(),GloableParameters.usrName);
			}
			// The inflated view is kept across view recreation, and the cache load and listeners
			// run only on the first inflate.
			if (view == null) {
				view = inflater.inflate(R.layout.fragment_myquesiton, container,false);
				pullLv=(PullToRefreshListView) view.findViewById(R.id.list);
				ll_none=(LinearLayout) view.findViewById(R.id.ll_none);
				bar=(ProgressBar) view.findViewById(R.id.bar);
				TextView tv_write=(TextView) view.findViewById(R.id.tv_write);
				tv_write.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getActivity(),SendQuestionActivity.class);
						intent.putExtra("courseId", courseId);
						startActivity(intent);
					}
				});
				pullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pull-down always starts again from page 1, and refresh1 asks for page
						// "1" regardless of curPage1.
						curPage1=1;
						refresh1();
					}
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// The page is raised before the request, so a later message 4 lowers it
						// again. For example, 2 becomes 3, and after message 4 it is 2 again, so
						// the next pull-up asks for page 3 once more.
						curPage1++;
						nextPage1();
					}
				});
				lvQus=pullLv.getRefreshableView();
				lvQus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// the list's refresh header takes position 0
						int pos=position-1;
						Question qus=newQuestions.get(pos);
						Intent intent=new Intent(getActivity(),QuestionDetailActivity.class);
						intent.putExtra("question", qus);
						intent.putExtra("courseId", courseId);
						flag=pos;
						startActivityForResult(intent,0);
					}
				});
				bar.setVisibility(View.VISIBLE);
				// With no user name there is no dao, so the list starts empty and shows the
				// ll_none placeholder.
				if(qDao!=null){
					newQuestions=qDao.getAllQuestions("new",courseId);
				}
				setAdapter();
			} else {
				// A reused view must be detached from its old parent before it is returned,
				// because Android will not add a view that already has a parent.
				ViewGroup p = (ViewGroup) view.getParent();
				if (p != null) {
					p.removeView(view);
				}
			}
			return view;
		}
		/**
		 * qusUti is created on first use with whatever handler is current at that moment. The
		 * request runs on a new thread, and its outcome reaches the UI only through handler
		 * messages.
		 */
		private void refresh1(){
			if(qusUti==null){
				qusUti=new QuestionUtil(getActivity(),handler);
			}
			new Thread(){
				public void run() {
					qusUti.getQuestion("1",String.valueOf(pageSize1),"new",GloableParameters.login.site[0].JGID,courseId,"",newQuestions);
				};
			}.start();
		}
		private void nextPage1(){
			if(qusUti==null){
				qusUti=new QuestionUtil(getActivity(),handler);
			}
			MyLog.i(TAG,"CurPage="+curPage1);
			// curPage1 is read when the thread runs, not when it is started.
			new Thread(){
				public void run() {
						qusUti.getQuestion(String.valueOf(curPage1),String.valueOf(pageSize1),"new",GloableParameters.login.site[0].JGID,courseId,"",newQuestions);
				};
			}.start();
		}
		/**
		 * Shows the empty placeholder when the list is null or empty. The first call creates the
		 * adapter, and later calls only notify it, so the list object given at creation must keep
		 * being the one that is refilled.
		 */
		public void setAdapter(){
			if(newQuestions!=null&&newQuestions.size()>0){
				ll_none.setVisibility(View.GONE);
			}else{
				ll_none.setVisibility(View.VISIBLE);
			}
			if(adapter==null){
				adapter=new QuestionAdapter(getActivity(),newQuestions);
				lvQus.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			if(needUpdate){
				// Message 12, handled after 350 ms, scrolls to the top and sets the list
				// refreshing from the start.
				handler.sendEmptyMessageDelayed(12,350);
				needUpdate=false;
			}
		}
		
		/**
		 * A ViewHolder-based row adapter over newQuestions, with up to three image thumbnails per
		 * row.
		 */
		private class MyListAdapter extends BaseAdapter {
			private Context context;
			public MyListAdapter(Context context) {
				this.context = context;
			}
			@Override
			public int getCount() {
				return newQuestions.size();
			}

			@Override
			public Object getItem(int position) {
				return newQuestions.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder=null;
				// A recycled row keeps its holder in the view tag, so the findViewById lookups run
				// once per row view.
				if(convertView==null){
					holder=new ViewHolder();
					convertView=View.inflate(context, R.layout.item_question, null);
					holder.iv_content1=(SmartImageView) convertView.findViewById(R.id.iv_content1);
					holder.iv_content2=(SmartImageView) convertView.findViewById(R.id.iv_content2);
					holder.iv_content3=(SmartImageView) convertView.findViewById(R.id.iv_content3);
					holder.iv_head=(SmartImageView) convertView.findViewById(R.id.iv_head);
					holder.ll_pic=(LinearLayout) convertView.findViewById(R.id.ll_pic);
					holder.tv_nick=(TextView) convertView.findViewById(R.id.tv_nick);
					holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
					holder.tv_answer_count=(TextView) convertView.findViewById(R.id.tv_answer_count);
					holder.tv_desc=(TextView) convertView.findViewById(R.id.tv_desc);
					holder.tv_title=(TextView) convertView.findViewById(R.id.tv_question);
					convertView.setTag(holder);
				}else{
					holder=(ViewHolder) convertView.getTag();
				}
				final Question question=newQuestions.get(position);
				try {
					// Name, title and body are URL-decoded as UTF-8. An empty or blank body hides
					// the description line instead of showing it empty.
					holder.tv_nick.setText(URLDecoder.decode(question.submituserName,"UTF-8"));
					holder.tv_title.setText(URLDecoder.decode(question.title,"UTF-8"));
					if(StringUtils.isNotBlank(question.body)){
					    holder.tv_desc.setVisibility(View.VISIBLE);
					    holder.tv_desc.setText(URLDecoder.decode(question.body,"UTF-8"));
					}else{
						holder.tv_desc.setVisibility(View.GONE);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String time=question.publishDate;
				// The publish date is parsed with DateUtil.FORMAT_LONG and shown as a time
				// relative to now.
				Date date=DateUtil.parse(time,DateUtil.FORMAT_LONG);
				String relativeTime = RelativeDateFormat.format(date);
				holder.tv_time.setText(relativeTime);
				// A blank reply count is shown as zero.
				if(StringUtils.isNotBlank(question.replyCount)){
					holder.tv_answer_count.setText((question.replyCount)+"回复");
				}else{
					holder.tv_answer_count.setText("0回复");
				}
				if(question.images!=null&&question.images.size()>0){
					holder.ll_pic.setVisibility(View.VISIBLE);
					// One image uses the scaled URL at wrap_content size. The params are reset
					// here because a recycled row may still carry the fixed 70 dp size set by the
					// branches below.
					if(question.images.size()==1){
						LinearLayout.LayoutParams params=(android.widget.LinearLayout.LayoutParams) holder.iv_content1.getLayoutParams();
						params.width=LinearLayout.LayoutParams.WRAP_CONTENT;
						params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
						holder.iv_content1.setLayoutParams(params);
						holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.iv_content1.setImageUrl(question.smallScaleUrls[0]);
						holder.iv_content2.setVisibility(View.GONE);
						holder.iv_content3.setVisibility(View.GONE);
					}else if(question.images.size()==2){
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
								DensityUtil.dip2px(getActivity(), 70),
								DensityUtil.dip2px(getActivity(), 70), 0);
						holder.iv_content1.setLayoutParams(params);
						holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.iv_content2.setVisibility(View.VISIBLE);
						holder.iv_content1.setImageUrl(question.smallSquareUrls[0]);
						holder.iv_content2.setImageUrl(question.smallSquareUrls[1]);
						holder.iv_content3.setVisibility(View.GONE);
					}else{
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
								DensityUtil.dip2px(getActivity(), 70),
								DensityUtil.dip2px(getActivity(), 70), 0);
						holder.iv_content2.setVisibility(View.VISIBLE);
						holder.iv_content3.setVisibility(View.VISIBLE);
						holder.iv_content1.setLayoutParams(params);
						holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.iv_content1.setImageUrl(question.smallSquareUrls[0]);
						holder.iv_content2.setImageUrl(question.smallSquareUrls[1]);
						holder.iv_content3.setImageUrl(question.smallSquareUrls[2]);
					}
				}else{
					holder.ll_pic.setVisibility(View.GONE);
				}
				
				// The first thumbnail opens the pager at index 0. It passes the scaled URL set
				// when there is exactly one image and the square set otherwise, matching what the
				// row showed.
				holder.iv_content1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),ImagePagerActivity.class);
						intent.putExtra("isLocal", false);
						intent.putExtra("images", question.originalUrls);
						if(question.images!=null){
							if(question.images.size()==1){
								intent.putExtra("scaleImages", question.smallScaleUrls);
							}else{
								intent.putExtra("scaleImages", question.smallSquareUrls);
							}
						}
						intent.putExtra("image_index", 0);
						startActivity(intent);
						
					}
				});
				
				// The second and third thumbnails open the pager at indexes 1 and 2 with the
				// square URLs.
				holder.iv_content2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),ImagePagerActivity.class);
						intent.putExtra("isLocal", false);
						intent.putExtra("images", question.originalUrls);
						intent.putExtra("scaleImages", question.smallSquareUrls);
						intent.putExtra("image_index", 1);
						startActivity(intent);
					}
				});
				holder.iv_content3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),ImagePagerActivity.class);
						intent.putExtra("isLocal", false);
						intent.putExtra("images", question.originalUrls);
						intent.putExtra("scaleImages", question.smallSquareUrls);
						intent.putExtra("image_index", 2);
						startActivity(intent);
					}
				});
				return convertView;
			}
			private class ViewHolder {
				SmartImageView iv_content1;
				SmartImageView iv_content2;
				SmartImageView iv_content3;
				SmartImageView iv_head;
				LinearLayout ll_pic;
				TextView tv_nick;
				TextView tv_title;
				TextView tv_desc;
				TextView tv_answer_count;
				TextView tv_time;
			}

		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
		}
		/**
		 * Runs on the thread whose Looper was current when the handler was created in
		 * onCreateView. If the fragment has already been collected, any message is dropped.
		 */
		private static class MyHandler extends Handler {
			private WeakReference<FragmentNewQuestion> mActivity;
			MyHandler(FragmentNewQuestion activity) {
				mActivity = new WeakReference<FragmentNewQuestion>(activity);
			}
			@Override
			public void handleMessage(Message msg) {
				FragmentNewQuestion service = mActivity.get();
				if (service != null) {
					super.handleMessage(msg);
					try {
						switch (msg.what) {
						// Message 2 hides the spinner, ends the refresh animation and rebinds the
						// list as it stands.
						case 2:
							service.bar.setVisibility(View.GONE);
							service.pullLv.onRefreshComplete();
							service.setAdapter();
							break;
						case 3:
							// Message 3 carries a JSON string with page.items and the page number
							// in arg1. On page 1 the list is cleared and rebound before parsing,
							// so a pull-down replaces the rows rather than adding to them.
							String result=(String) msg.obj;
							JSONArray items=new JSONObject(result).getJSONObject("page").getJSONArray("items");
							if(service.qusUti==null){
								service.qusUti=new QuestionUtil(service.getActivity(),this);
							}
							int p=msg.arg1;
							if(p==1){
								service.newQuestions.clear();
								service.setAdapter();
							}
							service.qusUti.parseQuestion(items,service.newQuestions,"new");
							service.bar.setVisibility(View.GONE);
							service.pullLv.onRefreshComplete();
							service.setAdapter();
							break;
						// Message 4 undoes the page step made by pull-up, never going below 1, and
						// reloads the rows from the cache when a dao exists.
						case 4:
							if(service.curPage1>1){
								service.curPage1--;
							}
							if(service.qDao!=null){
								service.newQuestions.clear();
								service.newQuestions.addAll(service.qDao.getAllQuestions("new",service.courseId));
								service.setAdapter();
							}
							service.bar.setVisibility(View.GONE);
							service.pullLv.onRefreshComplete();
							break;
						// Message 77 shows its toast only after paging, that is, when curPage1 is
						// above 1.
						case 77:
							if(service.curPage1>1){
								Toast.makeText(service.getActivity(), "已经到底啦:)", 0).show();
							}
							break;
						// Messages 10 and 12 scroll to the top and put the list into
						// pull-from-start refreshing. Message 11 starts a page-1 load directly.
						case 10:
							if(service.pullLv!=null&&service.lvQus!=null){
								service.lvQus.setSelection(0);
								service.pullLv.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
								service.pullLv.setRefreshing(true);
							}
							break;
						case 11:
							service.refresh1();
							break;
						case 12:
							if(service.lvQus!=null){
								service.lvQus.setSelection(0);
								service.pullLv.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
								service.pullLv.setRefreshing(true);
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e("tag", e.toString());
						service.bar.setVisibility(View.GONE);
						service.pullLv.onRefreshComplete();
						Toast.makeText(service.getActivity(), "获取数据失败", 0).show();
					}
				}
			}
		} 
}
