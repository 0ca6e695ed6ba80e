/*
 * Pages a list of ListItem files in a ViewPager, one Web_Mouse per page loading prefix + "/" + the
 * item's file. destroyItem blanks and detaches a page and puts it in webviewcache; instantiateItem
 * takes from that cache or builds a new view, and ConfigureChange forwards configuration changes
 * to the attached views in allweb.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalnorio.ims.SizeItem;
import com.jalnorio.ims.item.ListItem;
import com.jalnorio.ims.view.Web_Mouse;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Each page is a Web_Mouse. webviewcache holds detached views waiting for reuse, and allweb holds
 * every view built in the non-reuse branch and, in flash mode, the latest view for each page position.
 */
public class MyPagerAdapter extends PagerAdapter {
	private Context context;
	private SizeItem[] size;
	private List<ListItem> list;
	private String p = Environment.getExternalStorageDirectory().toString();
	private String prefix;
	private LinkedList<Web_Mouse> webviewcache = new LinkedList<Web_Mouse>();
	private LinkedList<Web_Mouse> allweb = new LinkedList<Web_Mouse>();

	private boolean isFlash = false;
	private String picPath = "";

	public MyPagerAdapter(Context ctx, SizeItem[] sizes, List<ListItem> items,
			String prefix) {
		context = ctx;
		size = sizes;
		list = items;
		this.prefix = prefix;
	}
	
	public MyPagerAdapter(Context ctx, SizeItem[] sizes, List<ListItem> items,
			String prefix, boolean isFlash, String picPath) {
		context = ctx;
		size = sizes;
		list = items;
		this.prefix = prefix;
		this.isFlash = isFlash;
		this.picPath = picPath;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		Log.d("tagg", "destroyItem" + position);
		Web_Mouse wb = (Web_Mouse) object;
		// Loading about:blank clears the page before the view waits in the cache.
		wb.loadWebUrl("about:blank");
		((ViewGroup) container).removeView(wb);
		webviewcache.add(wb);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void ConfigureChange() {
		// Only views still attached to a parent are told about the change.
		for (Web_Mouse wb : allweb) {
			if (wb.getParent() != null) {
				wb.ConfigurationChanged();
			}
		}
	}
	
	public void ConfigureChange(boolean isPad) {
		for (Web_Mouse wb : allweb) {
			if (wb.getParent() != null) {
				wb.ConfigurationChanged(isPad);
			}
		}
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Log.d("kk", "instantiateItem" + position);
		Web_Mouse wb;
		if (webviewcache.size() > 0) {
			// In flash mode a cached view is never reused: a new one is built with the page's
			// image and one cached view is dropped. allweb is indexed by position only while it is
			// long enough; with 3 views and position 5 the new view goes to index 3.
			if(isFlash){
				wb = new Web_Mouse(context, size, isFlash, getImageUrl(list.get(position).image)); 
				webviewcache.pop();
				if (position < allweb.size()) allweb.set(position, wb); else allweb.add(wb);
			}else{
				wb = webviewcache.pop();
			}
			Log.e("tagg", "reuse");
		} else {
			wb = new Web_Mouse(context, size, isFlash, getImageUrl(list.get(position).image));
			allweb.add(wb);
		}
		// A view taken from the cache may still have a parent, so it is detached before being
		// added.
		if (wb.getParent() != null)
			((ViewGroup) wb.getParent()).removeView(wb);
		wb.loadWebUrl(prefix + "/" + list.get(position).getFile());
		Log.e("tagg", "重新调用加载方法");
		// The tag records the page position the view now shows.
		wb.setTag(position);
		((ViewGroup) container).addView(wb, 0);

		return wb;
	}

	public LinkedList<Web_Mouse> getAllweb() {
		return allweb;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the view itself, so identity is the test.
		return view == object;
	}
	
	private String getImageUrl(String image) {
		// Creates the .wt/pics folder under external storage if it is missing; the returned path
		// is picPath + "/" + image regardless of that folder.
		File file = new File(p + "/.wt/pics/");
		if (!file.exists() || !file.isDirectory())
			file.mkdirs();
		return picPath + "/" + image;
	}

}
