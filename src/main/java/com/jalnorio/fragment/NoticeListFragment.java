/*
 * Shows a pull-to-refresh list of notices and opens a tapped notice in MessageActivity. The list
 * comes from the arguments, from a fetch started by getMessage(), or from the local MessageDao
 * when the fetch fails. Results and mark-read outcomes reach the UI as Message codes on the static
 * handler, a MyHandler that holds only a weak reference to the fragment. Code 100 loads a fresh
 * list and forwards it to MessageListFragment as code 13. Codes 6 and 7 retry a failed mark-read,
 * and codes 5 and 8 patch a single row. The back button sends the current list as code 13 again,
 * then either replaces the content container or calls the registered listener.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.data.MessagesInfo;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.MessageActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.MessageListAdapter;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.util.GetMessages;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoticeListFragment extends Fragment implements View.OnClickListener {
    /**
     * Callback that back() uses to leave this screen when the fragment was not opened from a
     * notification.
     */
    interface  onNoticeFragBackListener{
	void back();
    }
    /**
     * util is built once, so the type and handler it holds are the ones current at the first call;
     * later calls only start another fetch.
     */
    private void getMessage() {
        if (util == null) {
            util = new GetMessages(getActivity(), type, handler);
        }
        util.getMessage();
    }

    /**
     * Needs msg to be set, which case 100 does first. With an empty list, the tip is shown and an
     * existing adapter is emptied, but the list is not hidden. The first non-empty list creates
     * the adapter with msg.type as its label.
     */
    private  void setData(){
        if(msg.message.size()==0){
            tip.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.update(msg.message);
            }
        }else {
            tip.setVisibility(View.GONE);
            lvNotice.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new MessageListAdapter(getActivity(), msg.message,msg.type);
                lvNotice.setAdapter(adapter);
            } else {
                adapter.update(msg.message);
            }
        }
    }
    /**
     * A non-empty list passed here becomes msg in onCreate, so onCreateView shows it without
     * fetching.
     */
    public static NoticeListFragment newInstance(String type,ArrayList<MessageInfo> noticeList){
	NoticeListFragment nlf=new NoticeListFragment();
	Bundle bundle=new Bundle();
	bundle.putString("type",type);
	bundle.putSerializable("noticeList",noticeList);
	nlf.setArguments(bundle);
	return nlf;
    }
    /**
     * No list is passed, so onCreateView shows the progress bar and fetches. fromNoti also makes
     * back() replace the container instead of calling the listener.
     */
    public static NoticeListFragment newInstance(String type,boolean  fromNoti){
	NoticeListFragment nlf=new NoticeListFragment();
	Bundle bundle=new Bundle();
	bundle.putString("type",type);
	bundle.putBoolean("fromNoti", fromNoti);
	nlf.setArguments(bundle);
	return nlf;
    }
    @Override
    public void onResume() {
	super.onResume();
	// Paired with onPageEnd in onPause, so each visible period is timed once.
	MobclickAgent.onPageStart("NoticeListFragment");
	JalnorioLog.LoadAnalyze(getActivity(), "NoticeListFragment");
    }
    @Override
    public void onPause() {
	super.onPause();
	MobclickAgent.onPageEnd("NoticeListFragment");
	JalnorioLog.EndAnalyze(getActivity(), "NoticeListFragment");
    }
    public void setOnBackListener(onNoticeFragBackListener listener){
	mListener=listener;
    }
    /**
     * Non-null only while the stored fallback list from case 4 is displayed. Case 100 clears it,
     * and clicks and cases 5 and 8 use it to choose which list to search.
     */
    public ArrayList<MessageInfo> offLineMessage;
    /**
     * Static flag, true from onCreate until the back button is pressed or onDestroy runs.
     */
    public static boolean isRun=false;
    private static final String TAG = "NoticeListFragment";
    private ListView lvNotice;
    private boolean fromNoti;
    private ProgressBar bar;
    private TextView tip ;
    private PullToRefreshListView lvPull;
    private String type;
    private MessageListAdapter adapter;
    private MessagesInfo msg;
    private GetMessages util;
    /**
     * Kept across onCreateView calls so the list, adapter and listeners survive view recreation. A
     * later pass only detaches the view from its old parent.
     */
    private View view;
    private MessageDao dao;
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	isRun=true;
	type=getArguments().getString("type");
	// Unchecked cast. A missing or empty list leaves msg null, which makes onCreateView fetch.
	ArrayList<MessageInfo> messages=(ArrayList<MessageInfo>) getArguments().getSerializable("noticeList");
	if (messages!=null&&messages.size()>0) {
	    msg=new MessagesInfo();
	    msg.message=messages;
	}
	fromNoti=getArguments().getBoolean("fromNoti");
	if (fromNoti) {
	    MessageListFragment.current=0;
	}
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Reassigned on every onCreateView, so posts from markRead and from case 7 retries go to the
	// newest fragment's handler.
	handler=new MyHandler(NoticeListFragment.this);
	if (StringUtils.isNotBlank(GloableParameters.usrName)) {
	    // The DAO is rebuilt only when it is missing or belongs to another user name. If the user
	    // name is blank, dao may stay null, and the offline fallback and read-status writes are
	    // skipped.
	    if (dao==null||!GloableParameters.usrName.equals(dao.getName())) {
		dao=new MessageDao(getActivity(), GloableParameters.usrName);
	    }
	}
	if (view==null) {
	    view=inflater.inflate(R.layout.activity_notice_list, null);
	    lvPull=(PullToRefreshListView) view.findViewById(R.id.lv_notice);	
	bar=(ProgressBar) view.findViewById(R.id.bar);
	tip= (TextView) view.findViewById(R.id.text);
	ImageButton ib_back=(ImageButton) view.findViewById(R.id.back);
	ib_back.setOnClickListener(this);
	lvPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

	    @Override
	    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The pull header shows the refresh time as an abbreviated date and time before the fetch
		// starts.
		String label = DateUtils.formatDateTime(getActivity(),
			System.currentTimeMillis(),
			DateUtils.FORMAT_SHOW_TIME
			| DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy()
		.setLastUpdatedLabel(label);
		getMessage();

	    }
	});
		lvNotice=lvPull.getRefreshableView();
	// A preloaded list is shown at once under the fixed label. An existing msg with an empty list
	// fetches without the bar. No msg at all shows the bar and fetches.
	if (msg!=null) {
	    if (msg.message!=null&&msg.message.size()>0) {
		if (adapter==null) {
		    adapter=new MessageListAdapter(getActivity(), msg.message,"通知公告");
		    lvNotice.setAdapter(adapter);
		}else {
		    adapter.update(msg.message);
		}
	    }else {
		bar.setVisibility(View.GONE);
		getMessage();
	    }
	}else {
	    bar.setVisibility(View.VISIBLE);
	    getMessage();
	}
	lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {
		// position 0 is the pull-to-refresh header row
		MessageInfo item;
		// While the offline list filled by case 4 is shown, taps index into it.
		if (offLineMessage==null) {
			item = msg.message.get(position-1);
		}else {
			item=offLineMessage.get(position-1);
		}
		// On the first tap of an unread row, the row is flagged read and redrawn, the mark-read
		// request runs on a thread, and its badge is hidden. Listeners of the action are then
		// notified.
		if (!item.isRead) {
			item.isRead = true;
			if(adapter!=null){
			    adapter.notifyDataSetChanged();
			}
			final String msgId=item.id;
		    new Thread(){
			public void run() {
			    markRead(msgId,getActivity());
			};
		    }.start();
		    view.findViewById(R.id.iv_new).setVisibility(View.INVISIBLE);
		    if(getActivity()!=null){
			    Intent reIntent = new Intent("com.jalnorio.whatyschool.news");
			    getActivity().sendBroadcast(reIntent);
			}
		    // Blank or "notify" content means the body is not held locally, so MessageActivity
		    // gets only the id and type. The return stops the block below from starting a second
		    // activity.
		    if (StringUtils.isBlank(item.content) || "notify".equals(item.content)) {
			     Intent nIntent = new Intent(getActivity(),MessageActivity.class);
			     nIntent.putExtra("msgPush", item.id);
			     nIntent.putExtra("msgType", item.typeId);
			     startActivity(nIntent);
			    return;
		    }else {
		    	view.findViewById(R.id.iv_new).setVisibility(View.INVISIBLE);
		    	if(dao!=null)
		    	{
		    		// The read flag is stored locally only for rows whose content is already
		    		// present.
		    		dao.updateReadStatus(item.id, item.isRead);
		    	}
		    }
		}
		// Rows that were already read, or were just stored as read, open with every field when
		// content exists, and by id otherwise.
		if (StringUtils.isBlank(item.content) || "notify".equals(item.content)) {
		     Intent nIntent = new Intent(getActivity(),MessageActivity.class);
		     nIntent.putExtra("msgPush", item.id);
		     nIntent.putExtra("msgType", item.typeId);
		     startActivity(nIntent);
		} else {
		    Intent intent = new Intent(getActivity(),
			    MessageActivity.class);
		    intent.putExtra("title", item.title);
		    intent.putExtra("date", item.date);
		    intent.putExtra("author", item.author);
		    intent.putExtra("content", item.content);
		    intent.putExtra("msgType", item.typeId);
		    startActivity(intent);
		}
	    }

	});
	}else {
	    ViewGroup p = (ViewGroup) view.getParent();  
	    if (p != null) {  
	        p.removeView(view);  
	    }  
	}
	return view;
    }
    /**
     * Runs markRead on a new thread so the request in SendData.sendData does not block the UI
     * thread.
     */
    public void markReadThread(final String msgId,final Context con){
    	new Thread(){
    		public void run() {
			NoticeListFragment.this.markRead(msgId,con);
		};
	    }.start();
    }
    private String markRetried;

    /** A failed mark-read is sent once more only, so an offline device does not loop. */
    private void retryMarkRead(String msgId){
    	// Only the last retried id is remembered. If A fails twice, it is retried once. But after
    	// A, B, A failures, A is retried again, because markRetried now holds B.
    	if(!msgId.equals(markRetried)){
    		markRetried=msgId;
    		markReadThread(msgId,getActivity());
    	}
    }
    /**
     * Runs off the UI thread and reports back through handler. A response is posted as code 6 with
     * "result&msgId", and any exception posts code 7 with the id alone.
     */
    public void markRead(String msgId,Context context){

    	List<NameValuePair> params=new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("msgId", msgId));
    	params.add(new BasicNameValuePair("loginType",type));
    	try {
    	String result=SendData.sendData(GlobalUrl.MARK_READ_URL, params, context, true);
    	Message msg=Message.obtain();
    	msg.what=6;
    	msg.obj=result+"&"+msgId;
		if(handler!=null){
			handler.sendMessage(msg);
		}
		} catch (Exception e) {
			e.printStackTrace();
	    	Message msg=Message.obtain();
	    	msg.what=7;
	    	msg.obj=msgId;
			if(handler!=null){
				handler.sendMessage(msg);
			}
		}
    }
    /**
     * The weak reference lets a destroyed fragment be collected while messages are still queued;
     * such messages are then ignored. The handler is created in onCreateView, so it runs on the
     * main looper.
     */
    private static class MyHandler extends Handler{  
        private final WeakReference<NoticeListFragment> mActivity; 
        MyHandler(NoticeListFragment mActivity) {  
            this.mActivity = new WeakReference<NoticeListFragment>(mActivity);  
        }  
        public void handleMessage(android.os.Message msg) {
        	
        	NoticeListFragment service = mActivity.get();
            if(service!=null){
	        	super.handleMessage(msg);
	        	// Any exception from a case is logged and dropped, so one bad message cannot crash
	        	// the handler.
	        	try {
					switch (msg.what) {
					case 100:
					    service.bar.setVisibility(View.GONE);
					    service.lvPull.onRefreshComplete();
					    service.msg=((MessagesInfo) msg.obj);
					    // Clearing the offline list makes item clicks and cases 5 and 8 index msg
					    // again.
					    service.offLineMessage=null;
					    service.setData();
					    Message mesg = Message.obtain();
				  	    mesg.what=13;
				  	    mesg.obj=service.msg;
			  	  	  	MessageListFragment.handler.sendMessage(mesg);
					    break;
				    case 4:
				    	service.bar.setVisibility(View.GONE);
					    service.lvPull.onRefreshComplete();
					    Toast.makeText(service.getActivity(), "当前网络不给力哦", Toast.LENGTH_SHORT).show();
					    if (service.dao != null) {
					    	// Loads the stored messages of type "0" and shows them in place of the
					    	// network list.
					    	service.offLineMessage=service.dao.getAllMessageByType("0");
							if (service.adapter == null) {
							    service.adapter = new MessageListAdapter(service.getActivity(),service.offLineMessage,"通知公告");
							    service.lvNotice.setAdapter(service.adapter);
							} else {
							    service.adapter.update(service.offLineMessage);
							}
						}
					    break;
					// A failed mark-read request starts one more background attempt only.
					case 7:
						final String msgId=msg.obj.toString();
						service.retryMarkRead(msgId);
						break;
					case 6:
					    String result=(String) msg.obj;
				        MyLog.i(TAG, "MarkRead:"+result);
				        String str  = result;
				        // Example: "{success:false}&42" splits into ["{success:false}", "42"]. The
				        // first part contains "false", so id 42 is retried. An empty response, as
				        // in "&42", is retried too.
				        String[] split = str.split("&");
					    if(split.length>1)
					    {
					    	if(StringUtils.isBlank(split[0]))
					    	{
					    		service.retryMarkRead(split[1]);
					    	}
					    	else if(split[0].contains("false"))
					    	{
					    		service.retryMarkRead(split[1]);
					    	}
					    }
				    	break;
					// If the database still says the message is unread, the matching row is
					// flagged unread again. msg is searched when it holds a list; otherwise the
					// offline list is.
					case 8:
					    String msgId1=(String) msg.obj;
					    if (StringUtils.isNotBlank(msgId1)) {
						if (service.dao!=null&&!service.dao.isMessageRead(msgId1)) {
						    if (service.msg != null && service.msg.message != null) {
							for (MessageInfo info :service.msg. message) {
								if (msgId1.equals(info.id)) {
								    info.isRead=false;
								    service.adapter.notifyDataSetChanged();
								    break;
								}
							}
						    }else {
							if (service.offLineMessage!=null) {
							    for (MessageInfo info :service.offLineMessage) {
									if (msgId1.equals(info.id)) {
										info.isRead=false;
										service.adapter.notifyDataSetChanged();
										break;
									}
							    }
							}
						    }
						}
					    }
                        break;
					  // Fills a row with its fetched body and flags it read, so a later tap opens
					  // it with all fields instead of by id.
					  case 5:
						    MessageDetail detail=(MessageDetail) msg.obj;
						    if (service.msg != null && service.msg.message != null) {
							for (MessageInfo info :service.msg. message) {
								if (detail.getMsgId().equals(info.id)) {
								    info.content=detail.getMsgContent();
								    info.isRead=true;
								    service.adapter.notifyDataSetChanged();
								    break;
								}
							}
						    }else {
							if (service.offLineMessage!=null) {
							    for (MessageInfo info :service.offLineMessage) {
									if (detail.getMsgId().equals(info.id)) {
									    info.content=detail.getMsgContent();
									    info.isRead=true;
									    service.adapter.notifyDataSetChanged();
									    break;
									}
							    }
							}
						    }
						   break;
					default:
					    break;
					}
				} catch (Exception e) {
				    MyLog.i(TAG, "exception:"+e.toString());
				}
            }
        }  
    };  
    public static Handler handler;  
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.back:
	    // Cleared before leaving, so the flag is false even if onDestroy runs later.
	    isRun=false;
	    back();
	    break;
	default:
	    break;
	}
    }
    @Override
    public void onDestroy() {
	isRun=false;
	MyLog.i(TAG, "onDestroy:"+isRun);
	super.onDestroy();
    }
    /**
     * msg may be null here and is still sent as code 13.
     */
    private void back() {
    	Message mesg = Message.obtain();
	mesg.what=13;
	mesg.obj=msg;
	if(MessageListFragment.handler!=null){
		MessageListFragment.handler.sendMessage(mesg);
	}
	// Opened from a notification, there is no caller to return to, so a fresh MessageListFragment
	// replaces R.id.content.
	if (fromNoti) {
	    getActivity().getSupportFragmentManager().beginTransaction()
	    .replace(R.id.content, MessageListFragment.newInstance("消息公告", type))
	    .commit();
	}else {
	    if (mListener!=null) {
		mListener.back();
	    }
	}
	
    }
    /**
     * If no listener is set, back() only sends the code 13 message when fromNoti is false.
     */
    private onNoticeFragBackListener mListener;
}
