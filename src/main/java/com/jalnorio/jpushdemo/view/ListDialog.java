/*
 * Inflates a layout with a title, a message and a list into a Dialog. It sizes the window to 90%
 * of screen width and closes on a touch outside. Setters forward to the inflated views. The
 * adapter is kept so notifyDataSetChanged can reach it, and item clicks pass through to a caller's
 * listener.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

/**
 * 带标题、说明和列表的对话框，宽度为屏幕的 90%；点击列表项不关闭对话框
 */
public class ListDialog extends Dialog {

	private TextView tvTitle;
	private TextView tvMessage;
	private ListView lv;
	private BaseAdapter adapter;

	public interface OnItemClickListner {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * The context must be an Activity, because its window manager supplies the screen width; a
	 * 1080 px screen gives a 972 px dialog.
	 */
	public ListDialog(Context context, int theme) {
		super(context, theme);
		View view = View.inflate(context, R.layout.dialog_list, null);
		setContentView(view);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvMessage = (TextView) view.findViewById(R.id.tv_message);
		lv = (ListView) view.findViewById(R.id.list);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		p.width = (int) (dm.widthPixels * 0.9);
		getWindow().setAttributes(p);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Given a String, this overload wins over Dialog.setTitle(CharSequence) and fills the layout's
	 * title view instead of the window title.
	 */
	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public void setDivider(Drawable divider) {
		lv.setDivider(divider);
	}

	public void setDividerHeight(int height) {
		lv.setDividerHeight(height);
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		lv.setAdapter(adapter);
	}

	public void notifyDataSetChanged() {
		// Does nothing until setAdapter has been called.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setOnItemClickListener(final OnItemClickListner listener) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position, id);
			}
		});
	}
}
