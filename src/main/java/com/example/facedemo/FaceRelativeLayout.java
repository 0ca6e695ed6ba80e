/*
 * Wires an emoji picker into a chat input bar once the layout is inflated. onFinishInflate looks
 * up the child views by id, so those ids must exist in the layout. It then builds a seven-column
 * grid from the shared emoji table plus a trailing delete cell. A tap in the grid goes through
 * onFaceClick, which edits the input field when it is visible and then notifies the listener. The
 * face button switches between the panel and the soft keyboard, while updateBtnFace and
 * setFaceVisible keep the panel's visibility and the button icon in step.
 */
package com.example.facedemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 布局中包含表情按钮 btn_face、输入框 et_sendmessage、发送按钮 btn_send 和表情面板 ll_facechoose；
 * 面板里放表情网格，点中的表情插入输入框并交给 OnCorpusSelectedListener，最后一格为删除键
 */
public class FaceRelativeLayout extends RelativeLayout {

	/**
	 * Called after each tap in the grid; a tap on the delete cell fires onCorpusSelected with the
	 * delete entry and then onCorpusDeleted.
	 */
	public interface OnCorpusSelectedListener {
		void onCorpusSelected(ChatEmoji emoji);

		void onCorpusDeleted();
	}

	private OnCorpusSelectedListener mListener;
	private View llFacechoose, btnSend;
	private ImageView btnFace;
	private EditText etSendmessage;
	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
	/**
	 * Marks the last grid cell and is matched by reference, so its empty code is never inserted.
	 */
	private ChatEmoji delEmoji = new ChatEmoji(R.drawable.face_del_icon, "");

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		llFacechoose = findViewById(R.id.ll_facechoose);
		etSendmessage = (EditText) findViewById(R.id.et_sendmessage);
		btnSend = findViewById(R.id.btn_send);
		btnFace = (ImageView) findViewById(R.id.btn_face);
		// Icon for the closed panel; setFaceVisible swaps in the icon for the open panel.
		btnFace.setImageResource(R.drawable.tongue_out);
		btnFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Panel open: close it and show the keyboard. Panel closed: hide the keyboard
				// first, then open the panel.
				if (llFacechoose.getVisibility() == View.VISIBLE) {
					updateBtnFace(true);
					imm.showSoftInput(etSendmessage, 0);
				} else {
					imm.hideSoftInputFromWindow(etSendmessage.getWindowToken(), 0);
					setFaceVisible();
				}
			}
		});
		// Loads the table if it is not loaded yet, then appends delEmoji so it always takes the
		// last cell; grid positions index straight into this list.
		emojis.addAll(FaceConversionUtil.getInstace().getEmojis(getContext()));
		emojis.add(delEmoji);
		GridView gv = new GridView(getContext());
		gv.setNumColumns(7);
		gv.setAdapter(new FaceAdapter());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter reads this same list, so the position maps directly to an entry.
				onFaceClick(emojis.get(position));
			}
		});
		((ViewGroup) llFacechoose).addView(gv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void onFaceClick(ChatEmoji emoji) {
		// After setEtBtGone hides the field, the text is left alone and only the listener hears of
		// the tap.
		if (etSendmessage.getVisibility() == View.VISIBLE) {
			if (emoji == delEmoji) {
				// Removes the character before the cursor, or the whole code if that character is
				// ']' and an '[' comes earlier; e.g. hi[smile] with the cursor at 9 gives start 8,
				// finds '[' at 2 and deletes 2 to 9, while a]b with the cursor at 2 removes only
				// ']'.
				int selection = etSendmessage.getSelectionStart();
				String text = etSendmessage.getText().toString();
				if (selection > 0) {
					int start = selection - 1;
					if (text.charAt(start) == ']' && text.lastIndexOf("[", start) >= 0) {
						start = text.lastIndexOf("[", start);
					}
					etSendmessage.getText().delete(start, selection);
				}
			} else {
				// Inserts at the cursor a span whose text is the code, which keeps the code form
				// that the delete branch above searches.
				etSendmessage.getText().insert(etSendmessage.getSelectionStart(),
						FaceConversionUtil.getInstace().addFace(getContext(),
								emoji.getId(), emoji.getCharacter()));
			}
		}
		// The listener hears of every tap, the delete cell included, after the field has been
		// edited.
		if (mListener != null) {
			mListener.onCorpusSelected(emoji);
			if (emoji == delEmoji) {
				mListener.onCorpusDeleted();
			}
		}
	}

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * 只用表情面板时隐藏输入栏
	 */
	public void setEtBtGone() {
		// Only the three views of the bar are hidden; the panel keeps its current visibility.
		btnFace.setVisibility(View.GONE);
		etSendmessage.setVisibility(View.GONE);
		btnSend.setVisibility(View.GONE);
	}

	public void setFaceVisible() {
		llFacechoose.setVisibility(View.VISIBLE);
		btnFace.setImageResource(R.drawable.tongue20);
	}

	public void setFaceButtonVisible(boolean isVisible) {
		btnFace.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * isShow 为 true：按钮显示为"打开表情"并收起面板
	 */
	public void updateBtnFace(boolean isShow) {
		if (isShow) {
			llFacechoose.setVisibility(View.GONE);
			btnFace.setImageResource(R.drawable.tongue_out);
		} else {
			// false opens the panel through setFaceVisible, which also swaps the icon.
			setFaceVisible();
		}
	}

	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps the size and padding it was given when created; each call only
			// changes its image.
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(getContext());
				// Cells are 36 dp tall with one-sixth padding on each side, i.e. 6 dp, which
				// leaves an image area 24 dp high.
				int size = DensityUtil.dip2px(getContext(), 36);
				iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				iv.setPadding(size / 6, size / 6, size / 6, size / 6);
			}
			iv.setImageResource(emojis.get(position).getId());
			return iv;
		}
	}
}
