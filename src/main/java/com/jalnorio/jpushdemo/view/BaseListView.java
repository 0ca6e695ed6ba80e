/*
 * ListView that, when inflated from XML, disables over-scroll on API level 9 and up; the code-only
 * constructor keeps the default over-scroll mode.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class BaseListView extends ListView{

	public BaseListView(Context context) {
		super(context);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Integer.valueOf(Build.VERSION.SDK) >= 9){
			this.setOverScrollMode(View.OVER_SCROLL_NEVER); 
		}
	}
	
}
