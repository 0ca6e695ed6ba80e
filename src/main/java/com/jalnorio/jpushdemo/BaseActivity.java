/*
 * Sets the layout behind the content right after the base onCreate, so a subclass has it as soon
 * as its super.onCreate returns.
 */
package com.jalnorio.jpushdemo;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 带侧滑菜单的界面基类：设置菜单的后层布局（menu_frame），菜单内容由子类放入
 */
public class BaseActivity extends SlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.menu_frame);
	}
}
