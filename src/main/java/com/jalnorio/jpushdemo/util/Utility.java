/*
 * Sizes a ListView to the summed height of its rows, capped at a limit given in dp.
 */
package com.jalnorio.jpushdemo.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class Utility {

	/**
	 * The adapter must be a BaseAdapter. Each row is measured with unspecified specs, so it takes
	 * its own height. For example, if dip2px turns maxHeight into 400px, ten 60px rows (600px) are
	 * cut to 400px.
	 */
	public static void setListViewHeight(ListView listView, int maxHeight) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
		// 获取ListView对应的Adapter

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		totalHeight = totalHeight > DensityUtil.dip2px(listView.getContext(), maxHeight) ? DensityUtil
				.dip2px(listView.getContext(), maxHeight) : totalHeight;
		//如果超过maxHeight则高度为maxHeight
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();

	}
}
