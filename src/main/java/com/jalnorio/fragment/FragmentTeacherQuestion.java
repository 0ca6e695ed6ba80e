/*
 * Shows a pull-to-refresh list of "new" questions for one course, first filled from the per-user
 * QuestionDao cache and then from the network. Pull-down reloads page 1 and pull-up asks for the
 * next page; both run QuestionUtil.getQuestion on a background thread and give it the static
 * handler. MyHandler turns message codes into UI work: code 3 carries a JSON page to parse into
 * newQuestions, code 4 falls back to the cache, and codes 10/12 start a refresh from the top.
 * newQuestions is the one list the adapters read, so it is changed in place, and setAdapter
 * redraws it after each change.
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
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTeacherQuestion extends Fragment  {
	private static final String TAG = "FragmentNewQuestion";
	private View view;
   /**
    * Static, so it is shared by every instance; each onCreateView replaces it with a handler bound
    * to that fragment.
    */
   public static Handler handler;
	private PullToRefreshListView pullLv;
	private LinearLayout ll_none;
	private QuestionAdapter adapter;
   private ListView lvQus;  
   private  QuestionUtil qusUti;
	/**
	 * Page number of the last request: set to 1 on pull-down, raised on pull-up, and lowered again
	 * by message 4 when a later page fails.
	 */
	private int curPage1 = 1;
	private int pageSize1 = 10;
	/**
	 * Backing list for the row adapter. After the adapter exists it is only changed through clear,
	 * addAll and parsing, never reassigned, so the adapter keeps seeing the same object.
	 */
	private ArrayList<Question>  newQuestions = new ArrayList<Question>();
	private QuestionDao qDao;
	/**
	 * One-shot flag: the first setAdapter call schedules an automatic refresh, and later calls do
	 * not.
	 */
	private boolean needUpdate = true;
	private int type;
	private String courseId;
	private int flag;//当前要操作的item 
  	
  	private ProgressBar bar;
	/**
	 * Login is initialised here because the network requests read GloableParameters.login.site[0]
	 * and would fail on a null login.
	 */
	@Override  
    public void onResume() {  
        
        super.onResume();
       
        if(GloableParameters.login == null) {
           GloableParameters.initLogin(getActivity());
        }
      
        // Paired with onPageEnd in onPause so each visit is counted once by both analytics tools.
        MobclickAgent.onPageStart(TAG); //统计页面
        JalnorioLog.LoadAnalyze(getActivity(), TAG);

     
    }  
    
    	
    @Override  
    public void onPause() {   
        super.onPause();  
        MobclickAgent.onPageEnd(TAG); 
        JalnorioLog.EndAnalyze(getActivity(), TAG);
    }  
    /**
     * The bundle keys "type" and "courseId" must match the ones read in onCreate. A fragment built
     * without this factory has no arguments, and onCreate would then fail on getArguments().
     */
    public static FragmentTeacherQuestion newInstance(int type, String courseId) {
        FragmentTeacherQuestion df = new FragmentTeacherQuestion();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("courseId", courseId);
        df.setArguments(args);

        return df;
    }
    @Override
    public void onCreate(Bundle myBundle) {
    	super.onCreate(myBundle);
        type = getArguments().getInt("type");
        courseId = getArguments().getString("courseId");
         MyLog.i(TAG, "CourseID=" + courseId); 
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A new handler is made on every view creation. The old one still holds a weak reference,
        // but callers reaching the static field now post to this one.
        handler = new MyHandler(this);
   
     // Recreates the DAO when the logged-in user name changes, so each user reads their own cache.
     // With a blank name the existing DAO, possibly null, is kept.
     if( StringUtils.isNotBlank(GloableParameters.usrName) && (qDao == null || !GloableParameters.usrName.equals(qDao.getName())) ) {
         qDao = new QuestionDao(getActivity(), GloableParameters.usrName);
     }
     
         // The inflated view is cached, so listeners, list binding and the first cache load happen
         // only on the first call.
         if (view == null) {
			view = inflater.inflate(R.layout.fragment_myquesiton, container,
					false);
			pullLv = (PullToRefreshListView) view.findViewById(R.id.list);
			ll_none = (LinearLayout) view.findViewById(R.id.ll_none) ;
			bar = (ProgressBar) view.findViewById(R.id.bar);
			TextView tv_write = (TextView) view.findViewById(R.id.tv_write);
			tv_write.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SendQuestionActivity.class);
					intent.putExtra("courseId", courseId);

					startActivity(intent);
				}
			});
			tv_write.setVisibility(View.GONE);
			pullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// refresh1 always requests page "1"; resetting the counter keeps a later
					// pull-up asking for page 2.
					curPage1 = 1;

					refresh1();

				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {

					
					// Raised before the request is sent. Example: on page 2 a pull-up requests
					// page 3, and if message 4 comes back the counter returns to 2.
					curPage1 ++ ;
					nextPage1();
				

				}

			});
			
            lvQus = pullLv.getRefreshableView();
            lvQus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// PullToRefreshListView adds a header row at position 0, so tapping the first
					// question gives position 1, which maps to index 0.
					position = position - 1;
					Question question ;
					question = newQuestions.get(position );
					
				Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
					intent.putExtra("question", question);
					intent.putExtra("courseId", courseId);
					// Remembers the tapped index while the detail screen is open.
					flag =  position;

						startActivityForResult(intent, 0);
					
				}
			});
            // The spinner stays visible until handler case 2, 3 or 4, or the error path, hides it.
            bar.setVisibility(View.VISIBLE);
           if (qDao != null) {
               // Cached questions are shown first and replaced once a network page arrives.
               newQuestions = qDao.getAllQuestions("new", courseId);
           }
            
            setAdapter();

         } else {
             // A View can have only one parent, so the cached view is detached before being
             // returned again. Only this view is removed from the old parent.
             ViewGroup p = (ViewGroup) view.getParent();
             if (p != null) {
                 p.removeView(view);
             }
         }
         return view;
    }
    /**
     * Creates the QuestionUtil lazily with the current handler and runs the page-1 request off the
     * main thread. newQuestions is passed in, so the worker can reach the same list the UI shows.
     */
    private  void refresh1() {	
        if(qusUti == null) {
            qusUti = new QuestionUtil(getActivity(), handler);
        }
         new Thread() {
             public void run() {
                 qusUti.getQuestion("1", String.valueOf(pageSize1), "new", GloableParameters.login.site[0].JGID, courseId,"" , newQuestions );
             }
         }.start();
    }
    /**
     * curPage1 is read inside run(), so the page requested is the value at the moment the thread
     * starts.
     */
    private  void nextPage1() {
      if(qusUti == null) {
          qusUti = new QuestionUtil(getActivity(), handler);
      }
      MyLog.i(TAG, "CurPage=" + curPage1);
      new Thread() {
          public void run() {
              qusUti.getQuestion(String.valueOf(curPage1), String.valueOf(pageSize1), "new", GloableParameters.login.site[0].JGID, courseId , "" ,newQuestions );
          }
      }.start();
  }
    
    /**
     * Shows the empty-state layout when the list is null or empty, builds the adapter on first
     * use, and otherwise only notifies it of changes.
     */
    public void setAdapter() {
        
        if(newQuestions != null && newQuestions.size() > 0 ){
            ll_none.setVisibility(View.GONE);
        } else {
            ll_none.setVisibility(View.VISIBLE);
        }
    
         if (adapter == null) {
            adapter = new QuestionAdapter(getActivity(),  newQuestions);
           lvQus.setAdapter(adapter);
         } else {
             adapter.notifyDataSetChanged();
         }
         if(needUpdate) {
            // Posts code 12 after 350 ms, once per fragment, so the first render is followed by a
            // visible pull-down refresh.
            handler.sendEmptyMessageDelayed(12, 350);
            needUpdate = false;
         }
   
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    

	/**
	 * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
	 * Messages that arrive after the fragment is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<FragmentTeacherQuestion> mActivity;
	
        MyHandler(FragmentTeacherQuestion  activity) {
        	mActivity = new WeakReference<FragmentTeacherQuestion>(activity);
	    }
	
	    @Override
	    public void handleMessage(Message msg) {
	    	FragmentTeacherQuestion fragment = mActivity.get();
	        if(fragment != null) {
	        super.handleMessage(msg);
	        String str;
	       try{  
	        switch(msg.what) {
            // Request finished: stop both progress indicators and redraw.
            case 2:
                fragment.bar.setVisibility(View.GONE);
            	fragment.pullLv.onRefreshComplete();
                fragment.setAdapter();
                break;
            // The "end of list" toast is shown only while paging; on page 1 the message is silent.
            case 77 :
                if(fragment.curPage1 > 1) {
                	Toast.makeText(fragment.getActivity(), "已经到底啦:)", Toast.LENGTH_SHORT).show();
                }
            
                break;
            // Failure path: undo the page increment, then restore the list from the cache while
            // keeping the same list object.
            case 4:
               if(fragment.curPage1 > 1) {
            	   fragment.curPage1-- ;
               }     
               if(fragment.qDao  != null) {
                   fragment.newQuestions.clear();
                   fragment.newQuestions.addAll(fragment.qDao.getAllQuestions("new", fragment.courseId));
                   fragment.setAdapter();
               }
                  
              
            	fragment.bar.setVisibility(View.GONE);
            	fragment.pullLv.onRefreshComplete();
                break;
            // Expects JSON shaped as {"page":{"items":[...]}}, with the page number in arg1. Page
            // 1 clears the list so a refresh replaces the rows, and any other page appends to
            // them.
            case 3:
                str = (String) msg.obj;
                JSONObject object = new JSONObject(str);
                JSONArray array = object.getJSONObject("page").getJSONArray("items");	
                if(fragment.qusUti == null) {
                    // Built with this handler, since the fragment may not have created its
                    // QuestionUtil yet.
                    fragment.qusUti = new QuestionUtil(fragment.getActivity(), this);
                }
                int p = msg.arg1;
                if(p == 1 ) {
                    fragment.newQuestions.clear();
                	fragment.setAdapter();
                }
                fragment.qusUti.parseQuestion(array, fragment.newQuestions ,"teacher");
            	fragment.bar.setVisibility(View.GONE);
            	fragment.pullLv.onRefreshComplete();
                fragment.setAdapter();
                break;
            // Scrolls to the top and sets pull-from-start mode before setRefreshing(true), so the
            // library calls onPullDownToRefresh and that calls refresh1. Code 10 below does the
            // same with an extra null check on pullLv.
            case 12:
                if(fragment.lvQus != null) {
                	fragment.lvQus.setSelection(0);
                	fragment.pullLv.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
                	fragment.pullLv.setRefreshing(true);
                } 
                break;
        
           
            case 10:
                if(fragment.pullLv != null && fragment.lvQus != null) {
                	fragment.lvQus.setSelection(0);
                	fragment.pullLv.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
                	fragment.pullLv.setRefreshing(true);
                }
               
                break;
            // Refreshes page 1 directly, without the pull animation.
            case 11:
                fragment.refresh1();

            }}catch(Exception e) {
            	Log.e("tag", e.toString());
            	fragment.bar.setVisibility(View.GONE);
            	fragment.pullLv.onRefreshComplete();		
            	Toast.makeText(fragment.getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
              }
	        }
	
	    }
	}


	
    /**
     * Row adapter that reads the fragment's newQuestions directly instead of keeping its own copy.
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

            ViewHolder holder;
            // Standard holder pattern: the lookups run once per inflated row, and recycled rows
            // reuse them through the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,
                        R.layout.item_question, null);
                holder.iv_content1 = (SmartImageView) convertView
                        .findViewById(R.id.iv_content1);
                holder.iv_content2 = (SmartImageView) convertView
                        .findViewById(R.id.iv_content2);
                holder.iv_content3 = (SmartImageView) convertView
                        .findViewById(R.id.iv_content3);
                holder.iv_head = (SmartImageView) convertView
                        .findViewById(R.id.iv_head);
                holder.ll_pic = (LinearLayout) convertView
                        .findViewById(R.id.ll_pic);
                holder.tv_nick = (TextView) convertView
                        .findViewById(R.id.tv_nick);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.tv_answer_count = (TextView) convertView
                        .findViewById(R.id.tv_answer_count);
				holder.tv_desc = (TextView) convertView
						.findViewById(R.id.tv_desc);
				holder.tv_title = (TextView) convertView
	                        .findViewById(R.id.tv_question);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Question question = newQuestions.get(position);
			// 昵称
			try {

				// Names, titles and bodies are URL-encoded UTF-8. If decoding fails, a recycled
				// row keeps the text it showed before.
				holder.tv_nick.setText(java.net.URLDecoder.decode(
						question.submituserName, "UTF-8"));
				holder.tv_title.setText(java.net.URLDecoder.decode(
						question.title, "UTF-8"));
				if (StringUtils.isNotBlank(question.body)) {
					holder.tv_desc.setVisibility(View.VISIBLE);
					holder.tv_desc.setText(java.net.URLDecoder.decode(
							question.body, "UTF-8"));
				} else {
					holder.tv_desc.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

            String time = question.publishDate;
                // The publish date is parsed with the long format and shown relative to now.
                Date date = DateUtil.parse(time, DateUtil.FORMAT_LONG);
                String format = RelativeDateFormat.format(date);
                holder.tv_time.setText(format);
            

            // 回答数
            if (StringUtils.isNotBlank(question.replyCount)) {
                holder.tv_answer_count.setText(question.replyCount + "回复");
            } else {
                holder.tv_answer_count.setText("0回复");
            }
            // 图片
            if (question.images != null && question.images.size() > 0) {
                holder.ll_pic.setVisibility(View.VISIBLE);
                // A single image keeps its own aspect ratio by using smallScaleUrls with
                // wrap_content. The params object is changed in place, which undoes the fixed size
                // a 2- or 3-image row may have set.
                if (question.images.size() == 1) { // 1张,去除方形，1:1显示
                    LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) holder.iv_content1
                            .getLayoutParams();
					para.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					para.height = LinearLayout.LayoutParams.WRAP_CONTENT;

                    holder.iv_content1.setLayoutParams(para);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content1.setImageUrl(question.smallScaleUrls[0]);
                    holder.iv_content2.setVisibility(View.GONE);
                    holder.iv_content3.setVisibility(View.GONE);
                } else if (question.images.size() == 2) {
                    // Two images use fixed 70 dp square thumbnails taken from smallSquareUrls.
                    LinearLayout.LayoutParams para1 = new LinearLayout.LayoutParams(
                            DensityUtil.dip2px(getActivity(), 70),
                            DensityUtil.dip2px(getActivity(), 70), 0); // 前两个参数是宽和高
                    holder.iv_content1.setLayoutParams(para1);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content2.setVisibility(View.VISIBLE);
                    holder.iv_content1
                            .setImageUrl(question.smallSquareUrls[0]);
                    holder.iv_content2
                            .setImageUrl(question.smallSquareUrls[1]);
                    holder.iv_content3.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams para2 = new LinearLayout.LayoutParams(
                            DensityUtil.dip2px(getActivity(), 70),
                            DensityUtil.dip2px(getActivity(), 70), 0); // 前两个参数是宽和高
                    holder.iv_content2.setVisibility(View.VISIBLE);
                    holder.iv_content3.setVisibility(View.VISIBLE);
                    holder.iv_content1.setLayoutParams(para2);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content1
                            .setImageUrl(question.smallSquareUrls[0]);
                    holder.iv_content2
                            .setImageUrl(question.smallSquareUrls[1]);
                    holder.iv_content3
                            .setImageUrl(question.smallSquareUrls[2]);
                }
            } else { // 没有图片
                holder.ll_pic.setVisibility(View.GONE);
            }
            // Opens the pager at image 0. The preview list matches what the row shows: scaled for
            // one image, square otherwise.
            holder.iv_content1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(),
                            ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", question.originalUrls);
                    if (question.images != null) {
                        if (question.images.size() == 1) {
                            intent.putExtra("scaleImages",
                                    question.smallScaleUrls);
                        } else {
                            intent.putExtra("scaleImages",
                                    question.smallSquareUrls);
                        }
                    }
                    intent.putExtra("image_index", 0);
                    startActivity(intent);
                }
            });
            // Image 1 exists only in rows with two or more images, and those rows always show
            // square thumbnails.
            holder.iv_content2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(),
                            ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", question.originalUrls);
                    intent.putExtra("scaleImages", question.smallSquareUrls);
                    intent.putExtra("image_index", 1);
                    startActivity(intent);
                }
            });
            // Image 2 exists only in rows with three or more images.
            holder.iv_content3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(),
                            ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", question.originalUrls);
                    intent.putExtra("scaleImages", question.smallSquareUrls);
                    intent.putExtra("image_index", 2);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Holds the views of one row layout. It is stored as the row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            SmartImageView iv_head;
            LinearLayout ll_pic;// 如果没有图片的话，没有这一块
            SmartImageView iv_content1;// 图片1
            SmartImageView iv_content2;// 图片2
            SmartImageView iv_content3;// 图片3
            TextView tv_nick;
            TextView tv_time;
			TextView tv_answer_count;
			TextView tv_desc;
			TextView tv_title;
        }
    }
}
