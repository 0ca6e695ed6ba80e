/*
 * Bottom-anchored, full-width dialog built from the same comment_input layout, exposing the
 * FaceRelativeLayout and its text field for callers to drive. It calls setEtBtGone on the layout
 * and wires no send click. Dismissing hides the soft keyboard and the face panel before closing.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.example.facedemo.FaceRelativeLayout;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.MyLog;

public class FaceDialog extends Dialog {
	private static final String TAG = "FaceDialog";

	public FaceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	public FaceDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public FaceDialog(Context context) {
		super(context);
		initView(context);
	}

	private View view;
	private EditText et_comment;
	private FaceRelativeLayout rlchat;

	private void initView(Context context) {
		View v = View.inflate(context, R.layout.comment_input, null);
		setContentView(v);

		Window win = getWindow();
		win.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = win.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.width = dm.widthPixels * 1;
		lp.alpha = 1f;
		win.setAttributes(lp);

		rlchat = (FaceRelativeLayout) v.findViewById(R.id.rlchat);
		view = rlchat.findViewById(R.id.ll_facechoose);
		et_comment = (EditText) rlchat.findViewById(R.id.et_sendmessage);
		rlchat.setEtBtGone();
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Gives callers the layout itself so they can control the face chooser directly.
	 */
	public FaceRelativeLayout getFaceRelativeLayout() {
		return rlchat;
	}

	public EditText getEditText() {
		return et_comment;
	}

	private onBtClickListener mListener;

	public void setOnBtClickListener(onBtClickListener listener) {
		mListener = listener;
	}

	private InputMethodManager mInputMethodManager;

	@Override
	public void dismiss() {
		MyLog.i(TAG, "Dismiss");
		mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Takes the window token from the dialog's decor view, so no focused view is needed to
		// hide the keyboard.
		mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		if (view != null) {
			// Collapses the face panel so the next show starts without it open.
			view.setVisibility(View.GONE);
		}
		super.dismiss();
	}

	public interface onBtClickListener {
		public void onBtClick();
	}

}
