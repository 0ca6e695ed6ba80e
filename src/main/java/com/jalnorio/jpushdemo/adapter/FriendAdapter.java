/*
 * Binds a list of Friend records to rows that show an avatar, a nickname, a follow badge and up to
 * four shared-attribute tags, and lets a row with status 0 send a follow request. A click starts a
 * background thread that calls FindFriend.attentionFriend with a MyHandler carrying that friend's
 * id. MyHandler reads the JSON reply, records the friend through FriendDao, sets its status to "1"
 * and calls notifyDataSetChanged so getView redraws the row as followed. The adapter and its
 * handlers share the friends list, userId and the lazily created dao.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.FriendDao;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.MyLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表Adapter
 */
public class FriendAdapter extends BaseAdapter{

	/** Log打印 TAG */
	protected static final String TAG = "FriendAdapter";

	/** adapter 好友列表数据 */
	private ArrayList<Friend> friends;

	/** 上下文对象 */
	private Context context;

	/** 关注 工具类 */
	private FindFriend friendUtil;

	/** 关注的用户的id */
	private String userId = "";

	/** 添加至 好友表  */
	private FriendDao dao;

	/** 用来跟再主线程交互的handler */
	private Handler handler;
	/**
	 * 好友列表Adapter  入参只有 上下文对象 和List列表数据
	 * @param context  	上下文对象
	 * @param friends	List列表数据
	 */
	public FriendAdapter(Context context, ArrayList<Friend> friends) {
		super();
		this.context = context;
		this.friends = friends;

		// This handler has no target id, so a reply it handles falls back to userId.
		handler = new MyHandler(this);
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
		// Rows are recycled: a new row inflates the layout once and keeps its child views in a
		// ViewHolder through setTag, and later binds fetch them with getTag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_tuijian_friend, null);
			/** 关注 好感度 图片  */
			holder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
			/** 头像  */
			holder.iv_head = (SmartImageView) convertView.findViewById(R.id.iv_head);
			/** 点击关注 的容器  */
			holder.ll_guanzhu = (LinearLayout) convertView.findViewById(R.id.ll_guanzhu);
			/** 关注 好感度 文本  */
			holder.tv_attention = (TextView) convertView.findViewById(R.id.tv_attention);
			/** 昵称 */
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			/** 专业相同 */
			holder.tv_same_prof = (TextView) convertView.findViewById(R.id.tv_same_prof);
			/** 培训中心相同 */
			holder.tv_same_center = (TextView) convertView.findViewById(R.id.tv_same_center);
			/** 层级相同 */
			holder.tv_same_level = (TextView) convertView.findViewById(R.id.tv_same_level);
			/** 年级相同 */
			holder.tv_same_grade = (TextView) convertView.findViewById(R.id.tv_same_grade);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		/** 专业相同 */
		holder.tv_same_prof.setVisibility(View.GONE);
		/** 培训中心相同 */
		holder.tv_same_center.setVisibility(View.GONE);
		/** 层级相同 */
		holder.tv_same_level.setVisibility(View.GONE);
		/** 年级相同 */
		holder.tv_same_grade.setVisibility(View.GONE);

		// The four tags were hidden just above because a recycled row may still show another
		// friend's tags, and the loop below only turns tags on.
		final Friend friend = friends.get(position);
		
		/** 设置头像  */
		if(StringUtils.isNotBlank(friend.userPic)){
			// A blank or null userPic shows the default image directly; otherwise image1 is the
			// placeholder and the fallback while the URL loads.
			holder.iv_head.setImageUrl(friend.userPic, R.drawable.image1, R.drawable.image1);
		}else{
			holder.iv_head.setImageResource(R.drawable.image1);
		}
		
		/** 设置昵称  */
		holder.tv_nick.setText(friend.userName);
		
		// status is parsed once per bind and captured by the click listener, so a click acts on
		// the value from the last bind; a status that is not an integer string makes parseInt
		// throw NumberFormatException.
		final int status = Integer.parseInt(friend.status);
		/** 设置关注好感度  */
		holder.ll_guanzhu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.i(TAG, "关注被点击了");
				// Only status 0 (not followed) sends a request; clicks on rows with status 1 or 2
				// do nothing.
				if(status == 0){
					/** 关注的用户id */
					userId = friend.id;
					/** 实例化关注工具类 */
					// Each request gets its own MyHandler bound to this friend's id, so every follow
					// result arrives in MyHandler for the friend it was sent for.
					final FindFriend util = new FindFriend(context, new MyHandler(FriendAdapter.this, friend.id));
					friendUtil = util;
					/** 发送关注请求 */
					new Thread(){
						public void run() {
							util.attentionFriend(friend.id);
						};
					}.start();
				}
			}
		});


		// 0 shows a red "关注" badge, 1 a grey "已关注" and 2 a grey "互相关注"; other values match no case
		// and set nothing here.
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

		String[] userRange = friend.userRange;
		if (userRange != null) {
			/**
			 * 好友关系范围：
			 * 	1表示专业相同，
			 *  2表示培训中心相同，
			 *  3表示层级相同，
			 *  4表示年级相同
			 */
			for (int i = 0; i < userRange.length; i++) {
				// Each entry must be an integer string; values outside 1 to 4 are skipped and a
				// duplicate only sets the same tag visible again. For example {"1","4"} shows the
				// major and grade tags.
				int m = Integer.parseInt(userRange[i]);
				switch (m) {
				case 1:
					/** 专业相同 */
					holder.tv_same_prof.setVisibility(View.VISIBLE);
					break;
				case 2:
					/** 培训中心相同 */
					holder.tv_same_center.setVisibility(View.VISIBLE);
					break;
				case 3:
					/** 层级相同 */
					holder.tv_same_level.setVisibility(View.VISIBLE);
					break;
				case 4:
					/** 年级相同 */
					holder.tv_same_grade.setVisibility(View.VISIBLE);
					break;
				}
			}
		}else{
			/** 专业相同 */
			holder.tv_same_prof.setVisibility(View.GONE);
			/** 培训中心相同 */
			holder.tv_same_center.setVisibility(View.GONE);
			/** 层级相同 */
			holder.tv_same_level.setVisibility(View.GONE);
			/** 年级相同 */
			holder.tv_same_grade.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so a rebind does not call findViewById again.
	 */
	private class ViewHolder{
		/** 关注 好感度 图片  */
		ImageView iv_attention;

		/** 头像  */
		SmartImageView iv_head;

		/** 点击关注 的容器  */
		LinearLayout ll_guanzhu;

		/** 关注 好感度 文本  */
		TextView tv_attention;

		/** 昵称 */
		TextView tv_nick;

		/** 专业相同 */
		TextView tv_same_prof;

		/** 培训中心相同 */
		TextView tv_same_center;

		/** 层级相同 */
		TextView tv_same_level;

		/** 年级相同 */
		TextView tv_same_grade;
	}


	/**
	 * 为了避免handler导致的潜在内存泄漏 使用静态内部类
	 */
	private static class MyHandler extends Handler {
		/**
		 * The weak reference lets the adapter be garbage-collected while messages are pending;
		 * once it is gone, handleMessage does nothing.
		 */
		private WeakReference<FriendAdapter> mActivity;

		/** 本次关注请求对应的用户id */
		private final String targetId;

		MyHandler(FriendAdapter activity) {
			this(activity, null);
		}

		MyHandler(FriendAdapter activity, String targetId) {
			mActivity = new WeakReference<FriendAdapter>(activity);
			this.targetId = targetId;
		}

		@Override

		public void handleMessage(Message msg) {
			FriendAdapter service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				switch(msg.what){
				// what 10 carries the raw reply string in obj; a reply that is not JSON or has no
				// boolean success leaves suc false and shows the failure toast.
				case 10:
					/** 关注请求返回 */
					String retValue = (String) msg.obj;
					boolean suc = false;
					try {
						JSONObject object = new JSONObject(retValue);
						suc = object.getBoolean("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(suc){
						Toast.makeText(service.context, "添加关注成功", Toast.LENGTH_SHORT).show();
						/** 设置好感度 */
						String id = targetId != null ? targetId : service.userId;
						for (Friend f : service.friends) {

							// The reply is matched against the id of the friend the request was
							// sent for.
							if(id.equals(f.id)){

								/** 添加至 好友表  */
								if(service.dao==null){
									// The dao is created on the first successful reply for the
									// user in GloableParameters.usrName and reused afterwards.
									service.dao = new FriendDao(service.context,GloableParameters.usrName);
								}
								/** 查询是否存在此好友，不存在就插入数据 */
								if(!service.dao.isFriendExist(f.id, "attention")){
									service.dao.insertFriend(f, "attention");
								}
								/** 状态设置为：关注*/
								f.status = 1+"";
								// With status "1" the next getView draws the 已关注 badge and clicks
								// on the row no longer send requests.
								service.notifyDataSetChanged();
								break;
							}

						}
					}else{
						Toast.makeText(service.context, "添加关注失败", Toast.LENGTH_SHORT).show();
					}
					break;

				// what 14 shows the failure toast and changes no data.
				case 14:
					/** 添加关注失败 */
					Toast.makeText(service.context, "添加关注失败", Toast.LENGTH_SHORT).show();

					break;
				}
			}
		}
	}

}
