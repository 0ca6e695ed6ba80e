/*
 * Adapts a String array to item_select_list rows, reusing recycled views and putting each string
 * into the tv_plan_detail text view. getItem returns the string itself, and item ids are the
 * positions.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class DialogListAdapter extends BaseAdapter {


	private Context context;
	private String[] cInfo;
	
	public DialogListAdapter(Context context, String[] cInfo) {
		this.context = context;
		this.cInfo = cInfo;
		
	} 

	@Override
	public int getCount() {
		
		// The row count is fixed by the array passed to the constructor; a null array throws
		// NullPointerException here.
		return cInfo.length;
	}

	@Override
	public Object getItem(int position) {
		
		return cInfo[position];
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only inflates when no recycled view is supplied; the text is set on every call, so
		// reused rows show their own string.
		if(convertView == null){
			convertView = View.inflate(context,R.layout.item_select_list, null);
		}	

		TextView tv_plan = (TextView) convertView.findViewById(R.id.tv_plan_detail);
		tv_plan.setText(cInfo[position]);
		
		return convertView;
	}

}
