/*
 * Pages through slides in a ViewPager that reports an unbounded count, using only three Web_Mouse
 * views, where page n is served by view n mod 3. Each Web_Mouse is built with the context, which
 * must be a PPTActivity because the context is registered as their page-finished listener.
 * updateWM loads the previous and next pages into the two views beside the current one, and
 * updateSize runs the same script URL in all three.
 */
package com.jalnorio.ims.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalnorio.ims.PPTActivity;
import com.jalnorio.ims.view.Web_Mouse;

@SuppressWarnings("deprecation")
public class MyAdapter extends PagerAdapter {

	private Web_Mouse[] wm;
	private Context context;

	public MyAdapter(Context c, boolean isPad) {

		context = c;

		wm = new Web_Mouse[3];
		for (int i = 0; i < wm.length; i++) {
			wm[i] = new Web_Mouse(c);
			wm[i].setOnPageFinishedListener(((PPTActivity) c));
		}
	}

	public Web_Mouse getWM(int i) {
		return wm[i % wm.length];
	}

	public void updateSize(String js) {
		for (int i = 0; i < wm.length; i++) {
			wm[i].getWeb().loadUrl(js);
		}
	}

	/**
	 * For position 4 the index is 1, so view 0 gets prev and view 2 gets next; at position 0 there
	 * is no previous page and view 2 is blanked.
	 */
	public void updateWM(String prev, String next, int position) {
		int index = position % wm.length;
		if (index == 0) {
			if (position > 0) {
				wm[2].getWeb().loadUrl(prev);// 显示上一张
			} else {
				wm[2].getWeb().loadUrl("about:blank");
			}
			wm[1].getWeb().loadUrl(next);// 显示下一张
		} else if (index == 1) {
			wm[0].getWeb().loadUrl(prev);
			wm[2].getWeb().loadUrl(next);
		} else if (index == 2) {
			wm[1].getWeb().loadUrl(prev);
			wm[0].getWeb().loadUrl(next);
		}
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;// 返回界面的总量
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		Log.e("tagg", "destroy item " + position);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// container是viewpager本身
		Web_Mouse child = wm[position % wm.length];
		try {
			ViewGroup parent = (ViewGroup) child.getParent();
			if (parent != null) {
				parent.removeView(child);
			}
			((ViewPager) container).addView(child, 0);// 将界面添加
		} catch (Exception e) {
			e.printStackTrace();
		}
		return child;
	}

}
