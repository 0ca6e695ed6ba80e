/*
 * Adds no behaviour of its own; both constructors only pass through, and the one taking attributes
 * allows use from layout XML.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.HackyViewPager;

/**
 * 课件页面的 ViewPager；页面内多点触控引起的越界异常不再使程序退出（同 HackyViewPager）
 */
public class PPTViewPager extends HackyViewPager {

	public PPTViewPager(Context context) {
		super(context);
	}

	public PPTViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
