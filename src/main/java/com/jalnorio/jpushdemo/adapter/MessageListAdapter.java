/*
 * Shows MessageInfo rows with date, title, an unread marker and a pinned marker; update swaps in a
 * new list and refreshes the rows.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.data.MessageInfo;
import com.jalnorio.jpushdemo.R;

import java.util.ArrayList;

/**
 * 消息通知页面消息列表Adapter
 * 
 */
public class MessageListAdapter extends BaseAdapter {

	/** 上下文对象 */
	private Context context;

	/** adapter 数据 */
	private ArrayList<MessageInfo> msg;

	private String msgType;

	/**
	 * 消息通知页面消息列表Adapter
	 * 
	 * @param context
	 *            上下文对象
	 * @param message
	 *            List 数据
	 * @param msgType
	 *            消息类型
	 */
	public MessageListAdapter(Context context, ArrayList<MessageInfo> message, String msgType) {
		this.context = context;
		this.msg = message;
		this.msgType = msgType;
	}

	@Override
	public int getCount() {
		return msg.size();
	}

	/**
	 * 更新消息列表数据
	 * @param message 新的消息数据
	 */
	public void update(ArrayList<MessageInfo> message){
		// The list reference is stored as given, so changes the caller makes to it appear on the
		// next refresh.
		msg = message;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; rows are read from msg directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and every view below is set on each bind, so nothing
		// from the previous message stays visible.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.message_list_item,
					null);
		}

		TextView tv_date = (TextView) convertView.findViewById(R.id.date);
		TextView tv_title = (TextView) convertView.findViewById(R.id.title);
		/** 消息是否被阅读  */
		ImageView iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
		/** 消息是否被置顶  */
		ImageView tv_zhiding = (ImageView) convertView.findViewById(R.id.tv_zhiding);

		MessageInfo item = msg.get(position);

		/** 显示日期 */
		tv_date.setVisibility(View.VISIBLE);

		/** 设置消息日期  */
		tv_date.setText(item.date);
		/** 设置消息内容  */
		tv_title.setText(item.title);

		/** 设置消息是否被阅读  */
		if(item.isRead){
			// INVISIBLE hides the unread marker but keeps its space in the layout, unlike GONE
			// used for the pin marker.
			iv_new.setVisibility(View.INVISIBLE);
		}else{
			iv_new.setVisibility(View.VISIBLE);
		}
		/** 设置消息是否被置顶  */
		if("1".equals(item.msgTop)){
			// "1".equals also treats a null msgTop as not pinned.
			tv_zhiding.setVisibility(View.VISIBLE);
		}else{
			tv_zhiding.setVisibility(View.GONE);
		}


		return convertView;
	}

}
