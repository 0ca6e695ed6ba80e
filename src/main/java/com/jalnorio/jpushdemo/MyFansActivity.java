/*
 * Shows the signed-in user's fans in a pull-to-refresh list. Pages load from the server on
 * background threads, and the replies are handed to a MyHandler on the UI thread. Pulling down
 * calls refresh, which reloads from offset 0; pulling up calls nextPage, which asks from
 * startIndex; both end in getMyFans, which posts either the raw reply or an error text. The
 * handler parses the JSON into the shared friends list, mirrors each fan into the FriendDao cache,
 * and reads that cache back when a request fails. MyListAdapter draws each fan with a follow
 * button; its request runs on its own thread and reports back through a handler bound to that
 * fan's id.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFansActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "MyFansActivity";
	private ListView lv;
	private ProgressBar bar;
	private PullToRefreshListView list;
	private TextView tv_none;
	/**
	 * Offset for the next pull-up page. setAdapter sets it to the index of the last loaded fan, so
	 * the next page overlaps the last row by one and isFriendExist drops the repeat. For example,
	 * 20 fans give startIndex 19, and the next request asks for rows from 19 onward.
	 */
	private int startIndex = 0;
	/**
	 * Page size sent as moreSize; also the reload size while nothing has been loaded yet.
	 */
	private int moreSize = 20;
	private MyListAdapter adapter;
	/**
	 * Backing list for the adapter. It is changed only from the handler or onActivityResult, both
	 * on the UI thread; the worker threads read only startIndex.
	 */
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private FriendDao dao;
	private Handler handler;
	@Override
	protected void onResume() {
		super.onResume();
		// getMyFans reads login.id and login.type, so login is rebuilt here whenever it is null.
		if(GloableParameters.login == null){
			GloableParameters.initLogin(this);
		}
		MobclickAgent.onPageStart("MyFansActivity");
		MobclickAgent.onResume(this);
	};
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyFansActivity");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_find_friend);
		// The handler is created here on the UI thread, so its messages, and every list change
		// they make, run on that thread. It must exist before refresh starts the first request.
		handler = new MyHandler(this);
		// The cache is opened only when a user name is set; otherwise dao stays null, replies are
		// not stored and failures have nothing to fall back on.
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			if(dao == null || !GloableParameters.usrName.equals(dao.getName())){
				dao = new FriendDao(this, GloableParameters.usrName);
			}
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
				//下拉刷新列表的头部占用第0个位置
				Friend friend = friends.get(position - 1);
				Intent intent = new Intent(MyFansActivity.this, HomePageActivity.class);
				intent.putExtra("userId", friend.id);
				intent.putExtra("nick",friend.userName);
				intent.putExtra("pic", friend.userPic);
				// Request code 1001; onActivityResult reacts to result code 2001 from the profile
				// page to update this fan's follow status.
				startActivityForResult(intent,1001);
			}
			
		});
		// The progress bar stays visible until the first reply, success or failure, reaches the
		// handler.
		bar.setVisibility(View.VISIBLE);
		if(GloableParameters.login == null){
			GloableParameters.initLogin(this);
		}
		// startIndex is still 0 here, so the first load asks for moreSize rows from offset 0.
		refresh();
		super.onCreate(savedInstanceState);
	}
	/**
	 * Adds cached fans whose id is not already in the list, and the caller must check dao for
	 * null. Any error while reading is printed and ignored, keeping whatever was added before it.
	 */
	private void getFriendsFromDb(){
		try{
			ArrayList<Friend> dbFriends = dao.getFriends("fans");
			for(Friend friend: dbFriends){
				if(!isFriendExist(friend.id)){
					friends.add(friend);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void initView(){
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("我的粉丝");
		ImageView search = (ImageView) findViewById(R.id.iv_search);
		search.setVisibility(View.GONE);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView tv_tj = (TextView) findViewById(R.id.tv_tj);
		tv_tj.setVisibility(View.GONE);
		list = (PullToRefreshListView) findViewById(R.id.list);
		bar = (ProgressBar) findViewById(R.id.bar);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_none.setText("暂无粉丝");
	}
	/**
	 * Reloads from offset 0 on a new thread, asking for as many rows as are already shown so a
	 * pull-down does not shrink the list. The reply carries arg1 1, so the handler clears the list
	 * before merging.
	 */
	private void refresh(){
		new Thread(){
			public void run() {
				int size = 0 ;
				if(startIndex == 0){
					size = moreSize;
				}else{
					// A later reload asks for every row loaded so far from offset 0 in one request.
					// For example, startIndex 19 asks for 20 rows, while startIndex 0 asks for the
					// first 20.
					size = startIndex + 1 ;
				}
				getMyFans(GloableParameters.login.id, 0, size, friends);
			};
		}.start();
	}
	/**
	 * Fetches the next page from startIndex on a new thread; the reply carries arg1 0, so it is
	 * appended.
	 */
	private void nextPage(){
		new Thread(){
			public void run() {
				getMyFans(GloableParameters.login.id, startIndex, moreSize, friends);
			};
		}.start();
	}
	/**
	 * Runs on a worker thread and posts what 0 with the raw reply, or what 4 with a text to show.
	 * Both kinds of timeout get the timeout text; any other exception gets the general failure
	 * text and is logged.
	 */
	private void getMyFans(String studentId,int startIndex,int moreSize, ArrayList<Friend> friends ){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("startIndex", startIndex + ""));
		params.add(new BasicNameValuePair("moreSize", moreSize+ ""));
		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try{
			String str = SendData.sendData(GlobalUrl.GET_MYFANS_URL, params, MyFansActivity.this,true);
			// A request from offset 0 replaces the list, so the handler drops old entries on the
			// UI thread before the reply is merged. A failed request keeps the current list.
			MyLog.i(TAG, "myFans: "  + str);
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = str;
			msg.arg1 = startIndex == 0 ? 1 : 0;
			handler.sendMessage(msg);
		}catch(ConnectTimeoutException e){
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		}catch(SocketTimeoutException e){
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		}catch(Exception e){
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
        default:
            break;
        }
    }
	/**
	 * Expects a JSON array of objects, each with id, userPic, userName, status and userRange. A
	 * missing key throws and ends the parse, with earlier entries already added and saved. Every
	 * parsed fan is written to the cache as "fans", updated when its id is already stored, even if
	 * it was already in memory.
	 */
	public void parseFriend(String fr)throws Exception{
		JSONArray arr = new JSONArray(fr);
		for(int i = 0 ; i < arr.length(); i++){
			Friend friend = new Friend();
			JSONObject obj = arr.getJSONObject(i);
			friend.id = obj.getString("id");
			friend.userPic = obj.getString("userPic");
			friend.userName = obj.getString("userName");
			friend.status = obj.getString("status");
			JSONArray array = obj.getJSONArray("userRange");
			friend.initGx(array);
			friend.type = "fans";
			// Repeats by id are skipped, which removes the row that two pages share.
			if(!isFriendExist(friend.id)){
				friends.add(friend);
			}
			//保存粉丝到数据库
			if(dao != null){
				if(dao.isFriendExist(friend.id,"fans")){
					dao.updateFriend(friend.id, friend,"fans");
				}else{
					dao.insertFriend(friend,"fans");
				}
			}
		}
	}
	/**
	 * Linear scan by id, so merging a reply costs one scan of the list per entry.
	 */
	private boolean isFriendExist(String id){
		boolean b = false;
		for(Friend tmp:friends){
			if(tmp.id.equals(id)){
				b = true;
				break;
			}
		}
		return b;
	}
	/**
	 * The first call binds a new adapter to the list view; later calls only notify it. It also
	 * moves startIndex to the last index, so 25 fans give startIndex 24. It shows the empty text
	 * when the list is empty.
	 */
	public void setAdapter(){
		if(adapter == null){
			adapter = new MyListAdapter(this);
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		if(friends.size() > 0){
			startIndex = friends.size() - 1;
			tv_none.setVisibility(View.GONE);
		}else{
			tv_none.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Expects extras id and status. A status of "1" marks the fan as followed; any other
		// value, including a missing one, sets "0".
		if(resultCode == 2001&& data!=null){
			String id = data.getStringExtra("id");
			for(Friend tmp : friends){
				if(tmp.id.equals(id)){
					Log.d("MyFansActivity", "att: id= "+id+", status = " + data.getStringExtra("status"));
					if("1".equals(data.getStringExtra("status"))){
						tmp.status = "1";
					}else{
						tmp.status = "0";
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Holds the activity weakly so a pending reply does not keep a closed activity alive; messages
	 * that arrive after it is gone are dropped. Codes: 0 list reply, 4 list failure, 10 follow
	 * reply, 14 follow failure.
	 */
	private static class MyHandler extends android.os.Handler {

		private WeakReference<MyFansActivity> mActivity;

		/** 本次关注请求对应的用户id */
		private final String targetId;

		MyHandler(MyFansActivity activity) {
			this(activity, null);
		}

		MyHandler(MyFansActivity activity, String targetId) {
			mActivity = new WeakReference<MyFansActivity>(activity);
			this.targetId = targetId;
		}
		@Override
		public void handleMessage(Message msg) {
			MyFansActivity activity = mActivity.get();
			if( activity != null){
				super.handleMessage(msg);
				// Every message ends the pull-to-refresh animation, follow replies included.
				activity.list.onRefreshComplete();
				// Any exception in a case, such as malformed JSON, is logged and the rest of that
				// case is skipped.
				try{
					switch(msg.what){
					case 0:
						activity.bar.setVisibility(View.GONE);
						String fr = (String) msg.obj;
						// A reply to a request from offset 0 replaces the list; a blank or "[]"
						// reply then shows the empty text.
						if(msg.arg1 == 1){
							activity.friends.clear();
						}
						if(StringUtils.isNotBlank(fr)&&!"[]".equals(fr)){
							activity.parseFriend(fr);
							activity.setAdapter();
							activity.tv_none.setVisibility(View.GONE);
						}else{
							activity.setAdapter();
							activity.tv_none.setVisibility(View.VISIBLE);
						}
						break;
					case 4:
						activity.bar.setVisibility(View.GONE);
						Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						//获取数据库缓存数据
						if(activity.dao!=null){
							activity.getFriendsFromDb();
							activity.setAdapter();
						}
						break;
					case 10:
						//点击关注之后的回调
						String str = (String) msg.obj;
						// The reply is a JSON object whose boolean success decides the outcome;
						// other keys are ignored.
						boolean suc = new JSONObject(str).getBoolean("success");
						if(suc){
							Toast.makeText(activity, "添加关注成功", Toast.LENGTH_SHORT).show();
							for(Friend f : activity.friends){
								// The reply is matched against the id of the fan the request was
								// sent for.
								if(targetId.equals(f.id)){
									// The cache is opened on demand here so the followed fan can
									// be stored under "attention".
									if(activity.dao == null){
										activity.dao = new FriendDao(activity, GloableParameters.usrName);
									}
									if(!activity.dao.isFriendExist(f.id,"attention")){
										activity.dao.insertFriend(f,"attention");
									}
									f.status = "1";
									activity.adapter.notifyDataSetChanged();
									break;
								}
							}
						}else{
							Toast.makeText(activity, "添加关注失败", Toast.LENGTH_SHORT).show();
						}
						break;
					case 14:
						Toast.makeText(activity, "添加关注失败", Toast.LENGTH_SHORT).show();
						break;
					}
				}catch (Exception e){
					Log.e("tag",e.toString());
				}
			}
		}
	};
	/**
	 * Reads the activity's friends list directly, so any change to that list must be followed by
	 * setAdapter or notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter{
		private Context context;
		public MyListAdapter(Context context){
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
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
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so all four tags are hidden first and only those named in
			// userRange are shown again.
			holder.tv_same_prof.setVisibility(View.GONE);
			holder.tv_same_center.setVisibility(View.GONE);
			holder.tv_same_level.setVisibility(View.GONE);
			holder.tv_same_grade.setVisibility(View.GONE);
			final Friend friend = friends.get(position);
			if(StringUtils.isNotBlank(friend.userPic)){
				holder.iv_head.setImageUrl(friend.userPic, R.drawable.image1,R.drawable.image1);
			}else{
				holder.iv_head.setImageResource(R.drawable.image1);
			}
			holder.tv_nick.setText(friend.userName);
			// The status is parsed once per bind and selects one of three button looks below.
			final int status = Integer.parseInt(friend.status);
			holder.ll_guanzhu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLog.i(TAG, "关注被点击了");
					// Only status 0 sends a request; the status checked is the one captured at
					// bind time.
					if (status == 0) {
                        // Each request gets its own MyHandler bound to this fan's id, so the follow
                        // reply marks the fan it was sent for.
                        final FindFriend util = new FindFriend(context, new MyHandler(MyFansActivity.this, friend.id));
                        new Thread() {
                            public void run() {
                                util.attentionFriend(friend.id);
                            }

                            ;
                        }.start();
                    }
				}
			});
			switch(status){
			case 0:
				holder.iv_attention.setImageResource(R.drawable.concern); 
				holder.tv_attention.setText("关注");
				holder.tv_attention.setTextColor(0xffff0000);
				break;
			case 1:
				holder.iv_attention.setImageResource(R.drawable.have_concern);
				holder.tv_attention.setText("已关注");
				holder.tv_attention.setTextColor(0xffafafaf);
				break;
			case 2:
				holder.iv_attention.setImageResource(R.drawable.mutual_concern);
				holder.tv_attention.setText("互相关注");
				holder.tv_attention.setTextColor(0xffafafaf);
				break;
			}
			// Codes 1 to 4 each reveal one tag and other codes are ignored; for example, ["1","4"]
			// shows the first and last tags.
			String[] userRange = friend.userRange;
			int m = 0 ;
				if(userRange != null){
					for(int i = 0; i < userRange.length; i++){
						m = Integer.parseInt(userRange[i]);
						switch(m){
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
				}else{
					holder.tv_same_prof.setVisibility(View.GONE);
					holder.tv_same_center.setVisibility(View.GONE);
					holder.tv_same_level.setVisibility(View.GONE);
					holder.tv_same_grade.setVisibility(View.GONE);
				}
			return convertView;
		}
		/**
		 * Caches the row's views in the view tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder{
			SmartImageView iv_head;
			ImageView iv_attention;
			TextView tv_nick;
			TextView tv_same_prof;
			TextView tv_same_center;
			TextView tv_same_level;
			TextView tv_same_grade;
			LinearLayout ll_guanzhu;
			TextView tv_attention;
		}
	}
}
