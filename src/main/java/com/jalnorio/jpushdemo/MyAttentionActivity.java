/*
 * Shows the accounts the logged-in user follows in a pull-to-refresh list. Pulling down or up
 * starts a background thread that calls getMyAttention, which posts a Message to MyHandler on the
 * main thread. Message what 0 carries the server's JSON text; arg1 1 means a reload from offset 0,
 * so the list is cleared first. Message what 4 carries an error text and shows cached friends from
 * the per-user FriendDao. parseFriend and setAdapter run on the main thread: they fill the shared
 * friends list, save rows to the dao, and move startIndex for the next page.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyAttentionActivity extends Activity implements View.OnClickListener{

	private PullToRefreshListView list;
	private ListView lv;
	private ProgressBar bar;
	private TextView tv_none;
	private MyListAdapter adapter ; 
	/**
	 * Offset for the next page, set by setAdapter to friends.size() - 1. With 10 friends it
	 * becomes 9, so the next page starts at the last loaded item. That repeated item is dropped by
	 * the id check in parseFriend.
	 */
	private int startIndex = 0 ;
	/**
	 * Number of rows asked for per request.
	 */
	private int moreSize = 200 ;
	/**
	 * Backing list for MyListAdapter. Worker threads only pass this reference along; it is changed
	 * only from the main thread, in the handler and in onActivityResult.
	 */
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private Handler handler;
	private static final String TAG = "MyAttentionActivity";
	private FriendDao dao;
	@Override
	protected void onResume() {
		super.onResume();
		if(GloableParameters.login == null){
			GloableParameters.initLogin(this);
		}
		MobclickAgent.onPageStart("MyAttentionActivity"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyAttentionActivity");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_find_friend);
		handler = new MyHandler(this);
		// A dao exists only for a non-blank user name. Without one, results are not saved and a
		// failed request has no cache to show.
		if(StringUtils.isNotBlank(GloableParameters.usrName)  && (dao == null || !GloableParameters.usrName.equals(dao.getName()))){
			dao = new FriendDao(this, GloableParameters.usrName);
		}
		initView();
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				nextPage();
			}
		});
		lv = list.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The refresh header takes the first list position, so row positions are one ahead
				// of indexes into friends.
				Friend friend = friends.get(position - 1);
				Intent intent = new Intent(MyAttentionActivity.this, HomePageActivity.class);
				intent.putExtra("userId", friend.id);
				intent.putExtra("nick", friend.userName);
				intent.putExtra("pic", friend.userPic);
				// Request code 1001; onActivityResult checks only the result code.
				startActivityForResult(intent, 1001);
			}
		});
		if(GloableParameters.login == null){
			GloableParameters.initLogin(this);
		}
		bar.setVisibility(View.VISIBLE);
		// First load is always from offset 0, behind the progress bar.
		refresh();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("我的关注");
		ImageView search = (ImageView) findViewById(R.id.iv_search);
		search.setVisibility(View.GONE);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView tv_tj = (TextView) findViewById(R.id.tv_tj);
		tv_tj.setVisibility(View.GONE);
		list = (PullToRefreshListView) findViewById(R.id.list);
		bar = (ProgressBar) findViewById(R.id.bar);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_none.setText("暂无关注的好友");
	}

	private void refresh(){
		new Thread(){
			public void run() {
				int size = 200;
				// Both values are 200 here, so a refresh always asks for 200 rows starting at 0.
				if(startIndex == 0){
					size = moreSize;
				}
				// Offset 0 makes getMyAttention set arg1 to 1, so the handler replaces the list
				// rather than appending.
				getMyAttention(GloableParameters.login.id, 0 , size, friends);
			};
		}.start();
		
	}

	private void nextPage(){
		new Thread(){
			public void run() {
				// Pages from the current startIndex; the handler appends, because arg1 stays 0 for
				// a non-zero offset.
				getMyAttention(GloableParameters.login.id, startIndex , moreSize, friends);
			};
		}.start();
	}

	/**
	 * Runs on a worker thread and touches no views; every outcome is sent to the handler as a
	 * message. The parameters shadow the fields of the same names.
	 */
	private void getMyAttention(final String studentId ,  final int startIndex ,final int moreSize ,final ArrayList<Friend> friends) {
		// 设置请求参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("startIndex", startIndex + ""));
		params.add(new BasicNameValuePair("moreSize", moreSize + ""));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			String str = SendData.sendData(GlobalUrl.GET_MYATTENTION_URL,
					params, MyAttentionActivity.this, true);
			MyLog.i(TAG, "myAttention: " + str);
			Message msg = Message.obtain();
			msg.what = 0;
			// arg1 1 tells the handler that this page begins at zero and the old list should be
			// cleared.
			if(startIndex == 0){
				msg.arg1 = 1;
			}
	    	msg.obj = str;
	    	handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		}catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求失败，请稍后重试";
			MyLog.e(TAG, e.toString());
			handler.sendMessage(msg);
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			super.onBackPressed();
			break;
		}
	}

	/**
	 * Runs on the main thread from the handler. getString and getJSONArray throw if a key is
	 * missing. Friends added before a bad element stay in the list, and the handler then shows
	 * them.
	 */
	public void parseFriend(String fr) throws Exception {
		JSONArray arr = new JSONArray(fr);
		for (int i = 0; i < arr.length(); i++) {
			Friend friend = new Friend();
			JSONObject obj = arr.getJSONObject(i);
			friend.id = obj.getString("id");
			friend.userPic = obj.getString("userPic");
			friend.userName = obj.getString("userName");
			friend.status = obj.getString("status");
			// Tags these rows so the dao keeps them apart from other friend types.
			friend.type = "attention";
			JSONArray array = obj.getJSONArray("userRange");
			friend.initGx(array);
			// The in-memory list skips ids it already holds. The dao is still written for every
			// element, updating an existing row or inserting a new one.
			if(!isFriendExist(friend.id)){
				friends.add(friend);
			}
			if(dao != null){
				if(dao.isFriendExist(friend.id, "attention")){
					//保存数据，有就更新
					dao.updateFriend(friend.id, friend, "attention");
				}
				else{
					dao.insertFriend(friend, "attention");
				}
			}
		}
	}

	/**
	 * Linear scan by id over friends; it returns false for an empty list.
	 */
	private boolean isFriendExist(String id) {
		boolean b = false;
		for (Friend fr : friends) {
			if(fr.id.equals(id)){
				b = true;
				break;
			}
		}
		return b;
	}
	
	

	private static class MyHandler extends Handler{
		
		/**
		 * A weak reference, so a pending message does not keep a finished activity alive; messages
		 * arriving after it is collected are ignored.
		 */
		private WeakReference<MyAttentionActivity> mActivity;
		
		MyHandler(MyAttentionActivity activity){
			mActivity = new WeakReference<MyAttentionActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MyAttentionActivity service = mActivity.get();
			if(service != null){
				super.handleMessage(msg);
		    	// 刷新完成
		    	service.list.onRefreshComplete();
		    	try{
		    		switch (msg.what) {
					case 0:
						service.bar.setVisibility(View.GONE);
						String retValue = (String) msg.obj;
						// An empty JSON array or a blank body means no followed friends, so the
						// list is emptied and the empty notice is shown.
						if("[]".equals(retValue) || StringUtils.isBlank(retValue)){
							service.friends.clear();
							service.setAdapter();
							service.tv_none.setVisibility(View.VISIBLE);
						}
						else{
							if(msg.arg1 == 1){
								service.friends.clear();
							}
							service.parseFriend(retValue);
							service.setAdapter();
						}
						break;
		
					case 4:
						service.bar.setVisibility(View.GONE);
						Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						//显示本地数据
						if(service.dao != null){
							// On failure, cached "attention" rows are merged in without
							// duplicating ids already shown.
							ArrayList<Friend> friends = service.dao.getFriends("attention");
							for(Friend friend : friends){
								if(!service.isFriendExist(friend.id)){
									service.friends.add(friend);
								}
							}
							service.setAdapter();
						}
						break;
					}
		    	}catch(Exception e){
		    		Log.e("tag", e.toString());
		    		service.setAdapter();
		    		Toast.makeText(service, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
		    	}
			}
		}
	}
	/**
	 * The first call creates the adapter and attaches it; later calls only notify it. It must run
	 * on the main thread after friends changes.
	 */
	public void setAdapter() {
		if(adapter == null){
			adapter = new MyListAdapter(this);
			lv.setAdapter(adapter);
		}
		else{
			adapter.notifyDataSetChanged();
		}
		if(friends.size() > 0){
			// For example, 5 friends gives startIndex 4.
			startIndex = friends.size() - 1;
			tv_none.setVisibility(View.GONE);
		}
		else{
			tv_none.setVisibility(View.VISIBLE);
		}
	}
	private class MyListAdapter extends BaseAdapter {

		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// The inflated row is reused through the holder in the tag, so lookups happen once
				// per row view.
				convertView = View.inflate(context, R.layout.item_tuijian_friend, null);
				holder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
				holder.iv_head = (SmartImageView) convertView.findViewById(R.id.iv_head);
				holder.ll_guanzhu = (LinearLayout) convertView.findViewById(R.id.ll_guanzhu);
				holder.tv_attention = (TextView) convertView.findViewById(R.id.tv_attention);
				holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
				holder.tv_same_prof = (TextView) convertView.findViewById(R.id.tv_same_prof);
				holder.tv_same_center = (TextView) convertView.findViewById(R.id.tv_same_center);
				holder.tv_same_level = (TextView) convertView.findViewById(R.id.tv_same_level);
				holder.tv_same_grade = (TextView) convertView.findViewById(R.id.tv_same_grade);

				convertView.setTag(holder);// 给converView设置了标签属性
			} else {
				holder = (ViewHolder) convertView.getTag();// 从缓存的converView中取出之前的标签属性。
			}
			// Recycled rows keep the tags of their last friend, so all four are hidden before this
			// friend's ranges are applied.
			holder.tv_same_prof.setVisibility(View.GONE);
			holder.tv_same_center.setVisibility(View.GONE);
			holder.tv_same_level.setVisibility(View.GONE);
			holder.tv_same_grade.setVisibility(View.GONE);
			final Friend friend = friends.get(position);
			//设置图标
			if(StringUtils.isNotBlank(friend.userPic)){
				holder.iv_head.setImageUrl(friend.userPic, R.drawable.image1,R.drawable.image1);
			}
			else{
				holder.iv_head.setImageResource(R.drawable.image1);
			}
			//设置昵称
			holder.tv_nick.setText(friend.userName);
			// Status must be numeric text. Values 0 to 2 pick the follow icon and label; any other
			// number leaves whatever the recycled row last showed.
			int status = Integer.parseInt(friend.status);
			switch (status) {
			case 0:
				//未关注
				holder.iv_attention.setImageResource(R.drawable.concern);
				holder.tv_attention.setText("关注");
				holder.tv_attention.setTextColor(Color.RED);
				break;
			case 1:
				//已关注
				holder.iv_attention.setImageResource(R.drawable.have_concern);
				holder.tv_attention.setText("已关注");
				// Opaque grey (ARGB ff, af af af) for already-followed states, against red for the
				// follow prompt.
				holder.tv_attention.setTextColor(0xffafafaf);
				break;
			case 2:
				//互相关注
				holder.iv_attention.setImageResource(R.drawable.mutual_concern);
				holder.tv_attention.setText("互相关注");
				holder.tv_attention.setTextColor(0xffafafaf);
				break;
			}
			//设置共鸣
			String[] userRange = friend.userRange;
			if(userRange != null){
				for (int i = 0 ; i < userRange.length; i++){
					int m = Integer.parseInt(userRange[i]);
					switch (m) {
					case 1:
						holder.tv_same_prof.setVisibility(View.VISIBLE);
						break;
					case 2:
						holder.tv_same_center.setVisibility(View.VISIBLE);
						break;
					case 3:
						holder.tv_same_level.setVisibility(View.VISIBLE);
						break;
					case 4:
						holder.tv_same_grade.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			else{
				holder.tv_same_prof.setVisibility(View.GONE);
				holder.tv_same_center.setVisibility(View.GONE);
				holder.tv_same_level.setVisibility(View.GONE);
				holder.tv_same_grade.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		private class ViewHolder {
			LinearLayout ll_guanzhu;
			ImageView iv_attention;
			TextView tv_attention;
			SmartImageView iv_head;
			TextView tv_nick;
			TextView tv_same_prof;
			TextView tv_same_center;
			TextView tv_same_level;
			TextView tv_same_grade;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The profile screen returns result code 2001. If its isAttntion extra is false, the
		// friend with the returned id is removed from the list. A missing extra defaults to true,
		// so the row stays.
		if(resultCode == 2001){
			if(data != null){
				boolean isAtt = data.getBooleanExtra("isAttntion", true);
				if(!isAtt){
					String id = data.getStringExtra("id");
					Iterator<Friend> iterator = friends.iterator();
					while(iterator.hasNext()){
						Friend next = iterator.next();
						if (next.id.equals(id)) {
							Log.d(TAG, "att: id= " + id + ", status = " + (data.getStringExtra("status")));
							// Removing through the iterator lets the loop go on over the same list
							// without a concurrent-modification error.
							iterator.remove();
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
