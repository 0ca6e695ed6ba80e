/*
 * A settings row that inflates a layout into this RelativeLayout and shows a title and an icon.
 * Only the two-argument constructor, used for XML inflation, reads the SettingView styled
 * attributes and applies them. The other constructors leave the row empty until setTitle and
 * setImageIcon are called.
 */
package com.jalnorio.jpushdemo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class SettingView extends RelativeLayout {

	private TextView tv_title;
	private ImageView iv_icon;
	private String title;
	private Drawable drawable;
	private String desc_on;
	private String desc_off;
	private int resource;

	public SettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SettingView);
		// index 1: icon, index 0: title
		drawable = a.getDrawable(1);
		title = a.getString(0);
		// The TypedArray is recycled only after both values have been read from it.
		a.recycle();
		setTitle(title);
		setImageIcon(drawable);

	}

	public SettingView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Attaches the inflated layout to this view, so the findViewById calls below search its
	 * children.
	 */
	public void initView(Context context) {
		View.inflate(context, R.layout.my_settingview, this);
		tv_title = (TextView) findViewById(R.id.title);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
	}



	public void setTitle(String text) {
		tv_title.setText(text);
	}

	public void setImageIcon(Drawable dr) {
		iv_icon.setImageDrawable(dr);
	}

}
