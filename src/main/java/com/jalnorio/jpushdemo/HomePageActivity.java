/*
 * Shows one user's profile page: avatar, nickname, a follow or unfollow button and a
 * pull-to-refresh list of that user's posts. onCreate reads userId, nick and pic from the
 * launching Intent, and refresh or nextPage then fetch posts on a background thread through
 * getDynamics. getDynamics posts either the raw JSON reply or an error text to the static handler.
 * On the main thread, MyHandler parses the reply into the shared dynamics list and page, caches
 * the JSON in HomepageDao and calls setAdapter to redraw; after a failed request it rebuilds the
 * page from that cache. Follow, unfollow and delete requests go through FindFriend, which is given
 * the same handler, and the message code selects the branch that applies the result.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.FriendDongtaiFragment;
import com.jalnorio.jpushdemo.db.DynamicDao;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.db.HomepageDao;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.domain.HomePage;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.TextUtil;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one profile; its state is read and written on the main thread by the handler, the
 * adapter and the click listeners, while network calls run on plain threads.
 */
public class HomePageActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private ImageButton back;
	private PullToRefreshListView lv_dt;
	
	/**
	 * Static target for every background result, assigned in onCreate and passed to each
	 * FindFriend; a newer instance of this screen replaces it for all senders.
	 */
	public static Handler handler;
	/**
	 * Posts currently shown, oldest-to-newest as received; the adapter reads it directly, so every
	 * change must be followed by setAdapter or notifyDataSetChanged.
	 */
	private ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	private String userId;
	private ProgressBar bar;
	private HomePage page;
	private TextView tv_home;
	private LinearLayout ll_qx,ll_none;
	private TextView tv_qx;
	private TextView tv_none,tv_write;
	private ImageView iv_qx,iv_none;
	private HomepageDao dao;
	private FriendDao friendDao;
	private boolean isAttntion;
	private FindFriend fr;
	private BroadcastReceiver receiver;
	private ImageView photoView;
	private String nick;
	private String pick;
	private FindFriend friendUtil;
	private int moreSize=20;
	private DynamicDao dyDao;
	private TextView title;
	/**
	 * Publish time of the last listed post, set by setAdapter and sent as the "time" parameter of
	 * both refresh and nextPage; empty for the very first load.
	 */
	private String refTime="";
	private boolean flagRefresh=true;
	private MyListAdapter adapter;
	private int height=0;
	/**
	 * Set true by setAdapter when the profile belongs to the logged-in user; it picks the
	 * empty-state artwork and shows the write prompt.
	 */
	private boolean isSelf=false;
	/**
	 * Cleared when the avatar fails or is cancelled, so tapping it only opens the full-size viewer
	 * after a load that did not fail.
	 */
	private boolean sucess=true;
	
	@Override
	protected void onResume() {
		super.onResume();
		// getDynamics reads GloableParameters.login.type, so the login must be restored before any
		// request runs after the process was recreated.
		if(GloableParameters.login==null){
			GloableParameters.initLogin(this);
		}
		MobclickAgent.onPageStart("HomePageActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomePageActivity");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_homepage);
		super.onCreate(savedInstanceState);
		// Created before any thread is started so that every background result has a live target.
		handler=new MyHandler(this);
		FriendDongtaiFragment.canShow=true;
		initView();
		// Each DAO is tied to the current user name and rebuilt only when that name changes; with
		// a blank name they stay null and the handler skips the cache.
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			if((dao==null)||(!GloableParameters.usrName.equals(dao.getName()))){
				dao=new HomepageDao(this, GloableParameters.usrName);
			}
		}
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			if((dyDao==null)||(!GloableParameters.usrName.equals(dyDao.getName()))){
				dyDao=new DynamicDao(this, GloableParameters.usrName);
			}
		}
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			if((friendDao==null)||(!GloableParameters.usrName.equals(friendDao.getName()))){
				friendDao=new FriendDao(this, GloableParameters.usrName);
			}
		}
	
		// Stays visible until the handler receives either a post reply (0) or an error (4).
		bar.setVisibility(View.VISIBLE);
		userId=getIntent().getStringExtra("userId");
		nick=getIntent().getStringExtra("nick");
		pick=getIntent().getStringExtra("pic");
		// Shows the avatar passed by the caller at once; setAdapter later swaps in the picture URL
		// from the server reply.
		ImageLoader.getInstance().displayImage(
				pick, photoView, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						sucess=false;
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						sucess=false;
					}
				});
		photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sucess){
					Intent intent=new Intent(HomePageActivity.this,ImagePagerActivity.class);
					String[] originalUrls=new String[]{pick};
					intent.putExtra("isLocal", false);
					intent.putExtra("images", originalUrls);
					intent.putExtra("scaleImages", originalUrls);
					intent.putExtra("image_index", 0);
					startActivity(intent);
				}
			}
		});
		tv_home.setText(nick+"的主页");
		// Pull-down sends type "1" (replace the list when data arrives), pull-up sends type "0"
		// (append); both pass the current refTime.
		lv_dt.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {  
			@Override  
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {  
		        refresh(refTime, userId);
			}  
				
			@Override  
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {  
				nextPage(refTime, userId);
			}  
		});  
		lv = lv_dt.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions are offset by one because the refresh list puts its header row
					// before the first post, so position 1 maps to dynamics[0].
					Dynamic dynamic = dynamics.get(position-1);
					Intent intent=new Intent(HomePageActivity.this,DynamicDetailActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("dynamicId", dynamic.id);
					startActivity(intent);
				}
				
		});
		if(GloableParameters.login==null){
			GloableParameters.initLogin(this);
		}
		// First load, with refTime still empty.
		refresh(refTime, userId);
		// Registered here and unregistered in onDestroy, so avatar updates are received only while
		// this screen exists.
		regiestBroadcast();
	}
	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		title=(TextView) findViewById(R.id.title);
		lv_dt=(PullToRefreshListView) findViewById(R.id.list);
		bar=(ProgressBar) findViewById(R.id.bar);
		tv_home=(TextView) findViewById(R.id.tv_home);
		ll_qx=(LinearLayout) findViewById(R.id.ll_qx);
		ll_qx.setOnClickListener(this);
		LinearLayout ll_data=(LinearLayout) findViewById(R.id.ll_data);
		ll_data.setOnClickListener(this);
		iv_qx=(ImageView) findViewById(R.id.iv_qx);
		tv_qx=(TextView) findViewById(R.id.tv_qx);
		photoView=(ImageView) findViewById(R.id.iv_head);
		tv_none=(TextView) findViewById(R.id.tv_none);
		tv_none.setText("暂无动态");
		ll_none=(LinearLayout) findViewById(R.id.ll_none);
		tv_write=(TextView) findViewById(R.id.tv_write);
		tv_write.setOnClickListener(this);
		iv_none=(ImageView) findViewById(R.id.iv_none);
	}
	/**
	 * Full reload with the larger page size; runs off the main thread because getDynamics blocks
	 * on the network.
	 */
	private void refresh(final String time,final String userId){
		new Thread(){
			public void run() {
				getDynamics(userId, GlobalUrl.larMoreSize, time, "1",dynamics);
			};
		}.start();
	}
	/**
	 * Loads the next, smaller page; since arg1 will be 0 the handler appends without clearing.
	 */
	private void nextPage(final String time,final String userId){
		new Thread(){
			public void run() {
				getDynamics(userId, GlobalUrl.smMoreSize, time, "0",dynamics);
			};
		}.start();
	}
	/**
	 * Blocking request for one user's posts; it must not run on the main thread. The result always
	 * reaches the handler as one message: what 0 with the raw reply and arg1 1 for a refresh, or
	 * what 4 with a toast text for a timeout or any other failure. After a failure, the handler's
	 * case 4 falls back to the cached page.
	 */
	private void getDynamics(String studentId, int  moreSize,String time,String type,ArrayList<Dynamic> dynamics){
		String result;
		List<NameValuePair> ll = new ArrayList<NameValuePair>();
		ll.add(new BasicNameValuePair("studentID", studentId));
		ll.add(new BasicNameValuePair("moreSize", moreSize+""));
		ll.add(new BasicNameValuePair("time", time));
		ll.add(new BasicNameValuePair("type", type));
		ll.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		try {
			result = SendData.sendData(GlobalUrl.GET_SELFDYNAMIC_URL, ll,
					this,true);
			// A refresh (type "1") has the handler clear the list only when the server sent data, so
			// a blank or "[]" reply keeps the items already shown. The handler then appends the
			// parsed items through parseDynamic.
			MyLog.i("HomePageActivity", "SelfDynamic: "+result);
			
			Message msg=Message.obtain();
			msg.what=0;
			// Any type other than "1" maps to 0, which the handler treats as append.
			msg.arg1="1".equals(type)?1:0;
			msg.obj=result;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e){
			Message msg=new Message();
			msg.what=4;
			msg.obj="请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg=new Message();
			msg.what=4;
			msg.obj="请求超时，请稍后重试";
			handler.sendMessage(msg);
		}catch (Exception e) {
			Message msg=new Message();
			msg.what=4;
			msg.obj="请求失败，请稍后重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e("HomePageActivity", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent data=new Intent();
			data.putExtra("id", userId);
			data.putExtra("isAttntion", isAttntion);
			// Callers get the state both as a boolean and as "1"/"0", under result code 2001.
			data.putExtra("status", isAttntion?"1":"0");
			setResult(2001,data);
			finish();
			break;
		case R.id.tv_write:
			Intent sintent=new Intent(HomePageActivity.this,SendDynamicActivity.class);
			sintent.putExtra("requestCode", 12);
			startActivityForResult(sintent, 12);
			break;
		case R.id.ll_qx:
			// Status "1" means followed, so tapping unfollows; "0" and "2" follow; any other
			// value, or a page not yet loaded, does nothing.
			if(page!=null){
				if("1".equals(page.attentionStatus)){
					cancleAttention();
				}else if("0".equals(page.attentionStatus)||
						"2".equals(page.attentionStatus)){
					addAttention();
				}
			}
			break;
		case R.id.ll_data:
			// Local flag separate from the field; it stays false until page is loaded, and is true
			// for status "3" or when the viewed id equals the logged-in id.
			boolean isSelf=false;
			if(page!=null){
				if("3".equals(page.attentionStatus)||userId.equals(GloableParameters.login.id)){
				isSelf=true;
				}else{
				isSelf=false;
				}
			}
			Intent intent=new Intent(this,PersonInfoActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("isSelf", isSelf);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; a post just written in SendDynamicActivity is put at the top
		// of the list without a reload.
		if(requestCode==12&&resultCode==-1){
			Bundle extras = data.getExtras();
			Dynamic dy = (Dynamic) extras.getSerializable("dy");
			dynamics.add(0, dy);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	/**
	 * Asks for confirmation; only the positive button sends the delete, and its outcome comes back
	 * to the handler as message 17 or 18.
	 */
	private void showDelDmDialog(final String studentID,final String dynamicId,final String type){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("删除动态");
		builder.setMessage("您确定要删除当前这条动态吗");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delDynamic(studentID,dynamicId,type);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	private void delDynamic(final String studentID,final String dynamicId,
			final String type){
		// FindFriend is created lazily and bound to the static handler, which receives the delete
		// result.
		if(fr==null){
			fr=new FindFriend(this, handler);
		}
		new Thread(){
			public void run() {
				fr.delDynamic(studentID, dynamicId, type);
			};
		}.run();
	}
	/**
	 * Sends a follow request on a new thread; the outcome is handled by the handler's follow cases
	 * (10 and 14).
	 */
	private void addAttention(){
		if(friendUtil==null){
			friendUtil=new FindFriend(this, handler);
		}
		new Thread(){
			public void run() {
				friendUtil.attentionFriend(userId);
			};
		}.start();
	}
	/**
	 * Sends an unfollow request on a new thread; the outcome is handled by cases 11 and 15.
	 */
	private void cancleAttention(){
		if(friendUtil==null){
			friendUtil=new FindFriend(this, handler);
		}
		new Thread(){
			public void run() {
				friendUtil.cancelAttention(userId);
			};
		}.start();
	}
	/**
	 * Redraws after any change to dynamics or page. It requires page to be set with a numeric
	 * attentionStatus; a parse error surfaces in the handler's catch, which logs it. It also
	 * records refTime from the last post for the next request.
	 */
	private void setAdapter(){
		if(dynamics.size()>0){
			refTime=dynamics.get(dynamics.size()-1).time;
		}
		// The adapter is built once and attached to the list; later calls only notify it, since it
		// reads dynamics directly.
		if(adapter==null){
			adapter=new MyListAdapter(this);
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		ImageLoader.getInstance().displayImage(page.userPic, photoView);
		tv_home.setText(page.nick+"的主页");
		MyLog.i("HomePageActivity", "个人主页的Status："+page.attentionStatus);
		int status=Integer.parseInt(page.attentionStatus);
		// 0 and 2 show the follow style, 1 the grey unfollow style, and 3 hides the button;
		// isAttntion is true only for 1 and goes back to the caller on exit.
		switch (status) {
		case 0:
			isAttntion=false;
			ll_qx.setVisibility(View.VISIBLE);
			ll_qx.setBackgroundResource(R.drawable.concern_state_bg2);
			iv_qx.setImageResource(R.drawable.concern_state_clickico2);
			tv_qx.setTextColor(Color.WHITE);
			tv_qx.setText("关注");
			break;
		case 1:
			isAttntion=true;
			ll_qx.setVisibility(View.VISIBLE);
			ll_qx.setBackgroundResource(R.drawable.concern_state_bg1);
			iv_qx.setImageResource(R.drawable.concern_state_clickico1);
			tv_qx.setTextColor(0xff929292);
			tv_qx.setText("取消关注");
			break;
		case 2:
			isAttntion=false;
			ll_qx.setVisibility(View.VISIBLE);
			ll_qx.setBackgroundResource(R.drawable.concern_state_bg2);
			iv_qx.setImageResource(R.drawable.concern_state_clickico2);
			tv_qx.setTextColor(Color.WHITE);
			tv_qx.setText("关注");
			break;
		case 3:
			ll_qx.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Hides the follow button on one's own page whatever status the server sent.
		if(userId.equals(GloableParameters.login.id)){
			ll_qx.setVisibility(View.GONE);
			isSelf=true;
		}
		// With no posts, the empty panel shows the write prompt only on one's own page.
		if(dynamics.size()>0){
			ll_none.setVisibility(View.GONE);
		}else{
			ll_none.setVisibility(View.VISIBLE);
			if(isSelf){
				tv_write.setVisibility(View.VISIBLE);
				iv_none.setImageResource(R.drawable.write_wenzi2);
			}else{
				tv_write.setVisibility(View.GONE);
				iv_none.setImageResource(R.drawable.write_wenzi1);
			}
		}
	}
	/**
	 * Parses a profile reply such as
	 * {"userId":..,"userPic":..,"userName":..,"attentionStatus":"1","dynamics":[{"dynamicId":"7","dynamicContent":..,"publishDate":..}]}
	 * into page and appends one Dynamic per array entry. Each of these keys is required and
	 * getString throws if one is missing; only imgArray is optional. Posts are appended, so
	 * callers clear dynamics first when replacing.
	 */
	private void parseDynamic(String dynamic)throws Exception{
		JSONObject obj=new JSONObject(dynamic);
		MyLog.i("HomePageActivity", "个人主页:"+dynamic);
		if(page==null){
			page=new HomePage();
		}
		page.userId=obj.getString("userId");
		page.userPic=obj.getString("userPic");
		page.nick=obj.getString("userName");
		page.attentionStatus=obj.getString("attentionStatus");
		JSONArray array=obj.getJSONArray("dynamics");
		int len=array.length();
		for (int i=0;i<len;i++) {
			JSONObject dynamicObj=array.getJSONObject(i);
			String id=dynamicObj.getString("dynamicId");
			Dynamic dy=new Dynamic();
			dy.id=id;
			dy.content=dynamicObj.getString("dynamicContent");
			dy.time=dynamicObj.getString("publishDate");
			// Keeps the raw JSON text and also lets Dynamic build its URL arrays, which getView
			// reads.
			if(dynamicObj.has("imgArray")){
				JSONArray imageArray=dynamicObj.getJSONArray("imgArray");
				dy.imgArray=imageArray.toString();
				dy.initImageArray(imageArray);
			}
			dynamics.add(dy);
			// page.selfDynamics refers to the same list object as dynamics.
			page.selfDynamics=dynamics;
		}
	}
	/**
	 * Linear scan by post id, returning true on the first match; id must be non-null.
	 */
	private boolean isDynamicExist(String id){
		boolean is=false;
		for (Dynamic dy : dynamics) {
			if(id.equals(dy.id)){
				is=true;
				break;
			}
		}
		return is;
	}
	/**
	 * Holds the activity weakly so that queued messages do not keep a closed screen alive; once it
	 * has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<HomePageActivity> mActivity;

		MyHandler(HomePageActivity activity) {
			mActivity = new WeakReference<HomePageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HomePageActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				// Ends the pull indicator for every message, including follow and delete results.
				service.lv_dt.onRefreshComplete();
				// Any exception in a branch, such as bad JSON or a non-numeric status, is logged
				// and the rest of that branch is skipped.
				try {
					switch (msg.what) {
					case 0://动态
						service.bar.setVisibility(View.GONE);
						String dynamic=(String) msg.obj;
						if(StringUtils.isNotBlank(dynamic)){
							if(msg.arg1==1&&!"[]".equals(dynamic)){
								service.dynamics.clear();
							}
							// An empty reply only builds a fallback page from the Intent extras,
							// with status "2" so the follow button shows; an existing page is
							// kept.
							if("[]".equals(dynamic)||"{}".equals(dynamic)){
								if(service.page==null){
									service.page=new HomePage();
									service.page.attentionStatus="2";
									service.page.nick=service.nick;
									service.page.userId=service.userId;
									service.page.userPic=service.pick;
								}
							}else{
								// Parses the posts first and caches the raw reply only afterwards,
								// so a reply that fails to parse is never cached; the row for this
								// userId is updated or inserted.
								service.parseDynamic(dynamic);
								if ((service.dao != null)) {
									if(service.dao.isHomeExist(service.userId)){
										service.dao.updateHome(service.userId, dynamic);
									}else{
										service.dao.insertHome(service.userId, dynamic);
									}
								}
							}
						}
						// Runs for blank replies too, so the header and empty state still refresh.
						service.setAdapter();
						break;
					case 17:
						Toast.makeText(service, "删除动态失败", 0).show();
						break;
					// Removes the deleted post from the list and the local post table, then
					// redraws; breaking right after remove stops the for-each, which would
					// otherwise throw ConcurrentModificationException.
					case 18:
						String dynamicId=(String) msg.obj;
						Toast.makeText(service, "删除动态成功", 0).show();
						for (Dynamic dy : service.dynamics) {
							if(dy.id.equals(dynamicId)){
								service.dynamics.remove(dy);
								if(service.dyDao!=null){
									service.dyDao.delDynamic(dy.id);
								}
								service.setAdapter();
								break;
							}
						}
						break;
					// Success is read from the reply's "success" field; on success the user is
					// added to the local attention table if absent and status becomes "1", so
					// setAdapter switches the button to unfollow.
					case 10://关注成功
						String response = (String) msg.obj;
						boolean suc = new JSONObject(response)
								.getBoolean("success");
						if (suc) {
							service.isAttntion=true;
							Toast.makeText(service, "添加关注成功", 0).show();
							if(service.userId.equals(service.userId)){
								if(service.friendDao==null){
									service.friendDao=new FriendDao(service, GloableParameters.usrName);
								}
								if(!service.friendDao.isFriendExist(service.userId,"attention")){
									Friend f=new Friend();
									f.id=service.userId;
									f.userName=service.nick;
									service.friendDao.insertFriend(f,"attention");
								}
								service.page.attentionStatus="1";
								service.setAdapter();
						}
						} else {
							Toast.makeText(service, "添加关注失败", 0).show();
						}
						break;
					case 14://关注失败
						Toast.makeText(service, "添加关注失败", 0).show();
						break;
					// After a failed request, the error text is shown and the list is rebuilt from
					// the cached JSON for this user if any; with no cache the current list stays.
					case 4:
						service.bar.setVisibility(View.GONE);
						Toast.makeText(service, msg.obj.toString(), 0).show();
						if(service.dao!=null){
							String home=service.dao.getHome(service.userId);
							if(StringUtils.isNotBlank(home)){
								service.dynamics.clear();
								service.parseDynamic(home);
								service.setAdapter();
							}
						}
						break;
					// Mirrors the follow case: removes the local attention row and sets status
					// "2", which setAdapter shows as the follow button.
					case 11://取消关注成功
						String res = (String) msg.obj;
						boolean suc1 = new JSONObject(res).getBoolean("success");
						if (suc1) {
							service.isAttntion=false;
							Toast.makeText(service, "取消关注成功", 0).show();
							if(service.userId.equals(service.userId)){
								if(service.friendDao==null){
									service.friendDao=new FriendDao(service, GloableParameters.usrName);
								}
								if(service.friendDao.isFriendExist(service.userId,"attention")){
									service.friendDao.delFriend(service.userId,"attention");
								}
								service.page.attentionStatus="2";
								service.setAdapter();
							}
						} else {
							Toast.makeText(service, "取消关注失败", 0).show();
						}
						break;
					case 15://取消关注失败
						Toast.makeText(service, "取消关注失败", 0).show();
						break;
					// Reloads from the current refTime, as a pull-down would.
					case 20:
						service.refresh(service.refTime, service.userId);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	}
	/**
	 * Binds each post in dynamics to a row, showing a date label, HTML content with clickable
	 * links and up to three thumbnails.
	 */
	private class MyListAdapter extends BaseAdapter{
		private Context context;
		public MyListAdapter(Context context) {
			this.context=context;
		}

		@Override
		public int getCount() {
			return dynamics.size();
		}

		@Override
		public Object getItem(int position) {
			return dynamics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder = new ViewHolder();
				convertView=View.inflate(context, R.layout.item_main_friend, null);
				holder.iv_content1=(SmartImageView) convertView.findViewById(R.id.iv_content1);
				holder.iv_content2=(SmartImageView) convertView.findViewById(R.id.iv_content2);
				holder.iv_content3=(SmartImageView) convertView.findViewById(R.id.iv_content3);
				holder.ll_pic=(LinearLayout) convertView.findViewById(R.id.ll_pic);
				holder.lv_comment=(ListView) convertView.findViewById(R.id.lv_comment);
				holder.tv_content=(TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_nick=(TextView) convertView.findViewById(R.id.tv_nick);
				holder.tv_day=(TextView) convertView.findViewById(R.id.tv_day);
				holder.tv_month=(TextView) convertView.findViewById(R.id.tv_month);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Dynamic dynamic = dynamics.get(position);
			holder.tv_content.setText(TextUtil.getHtml(dynamic.content, context));
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			/**************************时间的设置**************************/
			String time = dynamic.time;
			String lastTime;
			// Compares with the previous post so the date label appears only on the first post of
			// each calendar day.
			if(position-1>=0){
				lastTime=dynamics.get(position-1).time;
			}else{
				lastTime="";
			}
			Date lastDate=null;
			if(StringUtils.isNotBlank(lastTime)){
				lastDate=DateUtil.parse(lastTime, DateUtil.FORMAT_LONG);
			}
			Date date = DateUtil.parse(time, DateUtil.FORMAT_LONG);
			Date tDate=new Date();
			if(lastDate!=null){
				if(DateUtils.isSameDay(date, lastDate)){
					holder.tv_day.setText("10");
					holder.tv_month.setText("4月");
					// INVISIBLE rather than GONE keeps the label's space, so rows of the same day
					// stay aligned.
					holder.tv_day.setVisibility(View.INVISIBLE);
					holder.tv_month.setVisibility(View.INVISIBLE);
				}else{
					// Posts from today show a single label; older ones show a zero-padded day and
					// a month, e.g. a post on 5 March shows "05" and "3月", adding 1 because
					// Date.getMonth counts from 0.
					if(DateUtils.isSameDay(date, tDate)){
						holder.tv_day.setVisibility(View.VISIBLE);
						holder.tv_month.setVisibility(View.GONE);
						holder.tv_day.setText("今天");
					}else{
						holder.tv_day.setVisibility(View.VISIBLE);
						holder.tv_month.setVisibility(View.VISIBLE);
						int day = date.getDate();
						if(day < 10){
							holder.tv_day.setText("0"+day);
						}else{
							holder.tv_day.setText(""+day);
						}
						holder.tv_month.setText((date.getMonth()+1)+"月");
					}
				}
			}else{
				if(DateUtils.isSameDay(date, tDate)){
					holder.tv_day.setVisibility(View.VISIBLE);
					holder.tv_month.setVisibility(View.GONE);
					holder.tv_day.setText("今天");
				}else{
					holder.tv_day.setVisibility(View.VISIBLE);
					holder.tv_month.setVisibility(View.VISIBLE);
					int day = date.getDate();
					if(day < 10){
						holder.tv_day.setText("0"+day);
					}else{
						holder.tv_day.setText(""+day);
					}
					holder.tv_month.setText((date.getMonth()+1)+"月");
				}
			}
			if(dynamic.images!=null&&dynamic.images.size()>0){
				holder.ll_pic.setVisibility(View.VISIBLE);
				// One image uses its scaled URL at its natural size; two or more use 70dp squares,
				// and posts with more than three show only the first three.
				if (dynamic.images.size()==1) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iv_content1.getLayoutParams();
					params.width=LinearLayout.LayoutParams.WRAP_CONTENT;
					params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
					holder.iv_content1.setLayoutParams(params);
					holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.iv_content1.setImageUrl(dynamic.smallScaleUrls[0]);
					holder.iv_content2.setVisibility(View.GONE);
					holder.iv_content3.setVisibility(View.GONE);
				} else {
					if(dynamic.images.size()==2){
						LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(
								DensityUtil.dip2px(HomePageActivity.this, 70),
								DensityUtil.dip2px(HomePageActivity.this, 70), 0.0f);
						holder.iv_content1.setLayoutParams(squareParams);
						holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.iv_content1.setImageUrl(dynamic.smallSquareUrls[0]);
						holder.iv_content2.setVisibility(View.VISIBLE);
						holder.iv_content2.setImageUrl(dynamic.smallSquareUrls[1]);
						holder.iv_content3.setVisibility(View.GONE);
					} else {
						LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(
								DensityUtil.dip2px(HomePageActivity.this, 70),
								DensityUtil.dip2px(HomePageActivity.this, 70), 0.0f);
						holder.iv_content2.setVisibility(View.VISIBLE);
						holder.iv_content3.setVisibility(View.VISIBLE);
						holder.iv_content1.setLayoutParams(squareParams);
						holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.iv_content1.setImageUrl(dynamic.smallSquareUrls[0]);
						holder.iv_content2.setImageUrl(dynamic.smallSquareUrls[1]);
						holder.iv_content3.setImageUrl(dynamic.smallSquareUrls[2]);
					}
				}
			}else{
				holder.ll_pic.setVisibility(View.GONE);
			}
			
			
			// Listeners are set on every bind so that they capture this row's post; the viewer
			// gets the originals plus the thumbnail array matching the layout used.
			holder.iv_content1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomePageActivity.this,
							ImagePagerActivity.class);
					intent.putExtra("images", dynamic.originalUrls);
					if (dynamic.images != null) {
						if (dynamic.images.size() == 1) {
							intent.putExtra("scaleImages", dynamic.smallScaleUrls);
						} else {
							intent.putExtra("scaleImages", dynamic.smallSquareUrls);
						}
					}
					intent.putExtra("image_index", 0);
					startActivity(intent);
				}
			});
			// Opens the viewer at the second image; this view is shown only for posts with two or
			// more images.
			holder.iv_content2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomePageActivity.this, ImagePagerActivity.class);
					intent.putExtra("images", dynamic.originalUrls);
					intent.putExtra("scaleImages", dynamic.smallSquareUrls);
					intent.putExtra("image_index", 1);
					startActivity(intent);
				}
			});
			// Opens the viewer at the third image; this view is shown only for posts with three or
			// more.
			holder.iv_content3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomePageActivity.this, ImagePagerActivity.class);
					intent.putExtra("images", dynamic.originalUrls);
					intent.putExtra("scaleImages", dynamic.smallSquareUrls);
					intent.putExtra("image_index", 2);
					startActivity(intent);
				}
			});
			return convertView;
		}
		private class ViewHolder {
		        /** 动态区域 */
				private LinearLayout ll_pic;
		        private TextView tv_month;
		        private TextView tv_nick;
		        private TextView tv_day;
		        /** 评论区域 */
		        private ListView lv_comment;
		        /** 内容*/
		        private TextView tv_content;
		        /** 图片区域 */
		        private SmartImageView iv_content1, iv_content2, iv_content3;
		}
	}
	/**
	 * Listens for the action carrying a new avatar URI in the "uri" extra and shows it in the
	 * header.
	 */
	private void regiestBroadcast() {
		receiver=new MyBroadcastReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.jalnorio.headphoto");
		registerReceiver(receiver, filter);
	}
	private class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				String uri=intent.getStringExtra("uri");
				ImageLoader.getInstance().displayImage(uri, photoView);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Sends the hardware back key through the header back button so both return the same result to
	 * the caller.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back.performClick();
			flag=true;
		} else {
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
