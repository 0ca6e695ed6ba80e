/*
 * Bottom-anchored, full-width comment input dialog built from comment_input around a
 * FaceRelativeLayout that holds the text field, a send button and a face chooser panel. Callers
 * read the typed text through getEditText and react to the send button through the listener, which
 * does not close the dialog. Dismissing hides the soft keyboard and the face panel before closing.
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
import android.widget.Button;
import android.widget.EditText;

import com.example.facedemo.FaceRelativeLayout;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.MyLog;

public class CommentDialog extends Dialog {
	private static final String TAG = "CommentDialog";

	public CommentDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	public CommentDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public CommentDialog(Context context) {
		super(context);
		initView(context);
	}

	public void setFaceVisible(boolean isVisible) {
		if (rlchat != null) {
			rlchat.setFaceButtonVisible(isVisible);
		}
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
		// Multiplying by 1 gives the full screen width; the cast needs the context to be an
		// Activity.
		lp.width = dm.widthPixels * 1;
		lp.alpha = 1f;
		win.setAttributes(lp);

		rlchat = (FaceRelativeLayout) v.findViewById(R.id.rlchat);
		view = rlchat.findViewById(R.id.ll_facechoose);
		et_comment = (EditText) rlchat.findViewById(R.id.et_sendmessage);
		Button btn = (Button) rlchat.findViewById(R.id.btn_send);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only notifies; clearing the text or dismissing is left to the listener.
				if (mListener != null) {
					mListener.onBtClick();
				}
			}
		});
		setCanceledOnTouchOutside(true);
		// The face button follows the global dynamic_emoji flag, read once here; setFaceVisible
		// can change it later.
		setFaceVisible(GloableParameters.dynamic_emoji);
	}

	public void updateBtnFace(boolean isShow) {
		rlchat.updateBtnFace(isShow);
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
		// Hides the keyboard using the window token of the currently focused view.
		mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		if (view != null) {
			// Collapses the face panel so it is not still open the next time the dialog is shown.
			view.setVisibility(View.GONE);
		}
		super.dismiss();
	}

	public interface onBtClickListener {
		public void onBtClick();
	}

}
