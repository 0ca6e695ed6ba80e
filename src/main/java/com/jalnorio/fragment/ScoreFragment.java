/*
 * Shows the ratings and comments for one course, given by the id and name arguments, and lets the
 * user submit a rating with text and reply to listed comments. ScorePj does the work
 * asynchronously and reports back as numbered messages to MyHandler, which owns all updates to the
 * comment list, the id-to-floor map, the progress bar and the visible panels. ScoreAdapter gets
 * the same handler, so a tap on a row also arrives as a message. The first onCreateView builds and
 * caches the view and starts setup with addProject; a later call reuses that view and lets refresh
 * resume whichever step is still pending.
 */
package com.jalnorio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.ScoreAdapter;
import com.jalnorio.jpushdemo.util.ScoreItem;
import com.jalnorio.jpushdemo.util.ScorePj;
import com.jalnorio.jpushdemo.view.BaseDialog;
import com.jalnorio.jpushdemo.view.BaseDialog.OnBtClickListner;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ScoreFragment extends Fragment {

	private static final String TAG = "ScoreFragment";
	private View view;
	private LinearLayout llNone;
	private TextView tip;
	private ListView lv;
	private ProgressBar bar;
	private EditText sr, rr;
	private ImageButton scancel, sok;
	private TextView sbtn, rt, ra, rc, rto, sn, rn;
	private RatingBar sb, rb;
	private View v1;
	private Button rcancel, rok;
	private Dialog reply;
	private ScorePj util;
	private ScoreAdapter adapter;
	private TextView text;
	private String id, name;
	private Handler handler;
	private boolean isPad;
	/**
	 * Set to true only when MyHandler receives code 0; until then, refresh and score rerun
	 * addProject instead of loading or submitting.
	 */
	private boolean inited = false;
	/**
	 * Comments in display order, shared with ScoreAdapter; items are only ever appended.
	 */
	private List<ScoreItem> list = new LinkedList<>();
	/**
	 * Maps a comment id to its 1-based floor number, taken as the list size right after the
	 * append, so the third item added is stored as 3.
	 */
	private HashMap<String, Integer> map = new HashMap<>();
	/**
	 * Id of the comment shown in the reply dialog, read by the dialog's confirm button when it
	 * sends the reply.
	 */
	private String rid;

	/**
	 * Packs the values into the argument bundle, which onCreate reads back.
	 */
	public static ScoreFragment newInstance(boolean isPad, String id, String name) {
		final ScoreFragment df = new ScoreFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		args.putString("id", id);
		args.putString("name", name);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		// Falls back to true when the bundle has no isPad entry.
		isPad = getArguments().getBoolean("isPad", true);
		id = getArguments().getString("id");
		name = getArguments().getString("name");
	}

	/**
	 * 提交评价对话框
	 */
	private void tipDialog() {
		// Confirming only opens the rating form through showScore; nothing is sent until the user
		// presses a submit button there.
		final BaseDialog dialog = new BaseDialog(getActivity(), R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("课程评价提交后，将不能更改或再次提交，请认真填写");
		dialog.setPositiveButton("确定", new OnBtClickListner() {

			@Override
			public void onClick() {
				showScore();

			}
		});
		dialog.setNegativeButton("取消", new OnBtClickListner() {

			@Override
			public void onClick() {

			}
		});
		dialog.show();
	}

	/**
	 * Called when the cached view is reused: it restarts setup if setup never succeeded, or
	 * reloads comments if setup succeeded but the list was never shown; otherwise it does nothing.
	 */
	private void refresh() {
		if (!inited) {
			bar.setVisibility(View.VISIBLE);
			util.addProject();
		} else if (adapter == null) {
			bar.setVisibility(View.VISIBLE);
			util.queryAllComments(list,map);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.score_fragment_phone, container, false);
			text = (TextView) view.findViewById(R.id.text);

			sbtn = (TextView) view.findViewById(R.id.bottom);
			sbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tipDialog();
				}
			});
			sok = (ImageButton) view.findViewById(R.id.submit);
			sok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInput();
					// The rating bar's float value is cut to an int, so 4.5 stars is sent as 4.
					score(sr.getText().toString().trim(), (int) sb.getRating());
				}
			});
			scancel = (ImageButton) view.findViewById(R.id.returnbtn);
			scancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBack();
				}
			});

			llNone = (LinearLayout) view.findViewById(R.id.ll_none);
			tip = (TextView) view.findViewById(R.id.tip);
			tip.setText(name);
			lv = (ListView) view.findViewById(R.id.list);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			sb = (RatingBar) view.findViewById(R.id.ratingBar1);
			sr = (EditText) view.findViewById(R.id.edit);
			sr.addTextChangedListener(watcher);
			sn = (TextView) view.findViewById(R.id.num);

			v1 = view.findViewById(R.id.score_layout);
			TextView tv_pjname = (TextView) view.findViewById(R.id.tv_pjname);
			tv_pjname.setText("您对课程" + name + "的整体打分为：");

			Button bt_submit = (Button) view.findViewById(R.id.bt_submit);
			bt_submit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInput();
					score(sr.getText().toString().trim(), (int) sb.getRating());
				}
			});
			// The handler has to exist before ScorePj is built because ScorePj receives it in its
			// constructor.
			handler = new MyHandler(this);
			util = new ScorePj(id, name, handler, getActivity());

			// Starts setup; the reply comes back as message code 0 for success or 1 for failure.
			util.addProject();
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				// Detaches the cached view from its old parent before it is returned again.
				p.removeView(view);
			}
			refresh();
		}
		return view;
	}

	public void onBack() {
		// A visible rating form is closed without submitting and the entry button stays available;
		// otherwise, Back leaves the activity.
		if (v1.getVisibility() == View.VISIBLE) {
			hideScore(false);
		} else {
			getActivity().finish();
		}
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Text past 200 characters is cut back to 200. setText fires this watcher again with
			// the shorter text, and that second pass sets the counter, so pasting 205 characters
			// ends with "200/200" and one toast.
			int len = s.toString().length();
			if (len > 200) {
				String str = s.toString().substring(0, 200);
				sr.setText(str);
				Toast.makeText(getActivity(), "最多可填写200个字!", Toast.LENGTH_SHORT).show();
			} else {
				sn.setText(len + "/200");
			}
		}
	};
	private TextWatcher rwatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Does for the reply box what the first watcher does for the rating text, with the
			// same 200-character limit.
			int len = s.toString().length();
			if (len > 200) {
				String str = s.toString().substring(0, 200);
				rr.setText(str);
				Toast.makeText(getActivity(), "最多可填写200个字!", Toast.LENGTH_SHORT).show();
			} else {
				rn.setText(len + "/200");
			}
		}
	};

	/**
	 * Holds the fragment only weakly, so a queued message does not keep a closed screen alive; if
	 * the fragment is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<ScoreFragment> mActivity;

		MyHandler(ScoreFragment mActivity) {
			this.mActivity = new WeakReference<>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ScoreFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				// Any exception while handling a message is logged and swallowed, so one failed
				// update does not stop later messages.
				try {
					if (msg.what == 0) {
						// Code 0 means setup succeeded; the comment list loads next, and its
						// result comes back as code 4 or 5.
						service.inited = true;
						service.util.queryAllComments(service.list, service.map);
					} else if (msg.what == 1) {
						service.bar.setVisibility(View.INVISIBLE);
						Toast.makeText(service.getActivity(), "初始化失败，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 2) {
						// Code 2 means the rating was accepted, so the form is closed and the
						// entry button is hidden for good.
						service.hideScore(true);
						Toast.makeText(service.getActivity(), "提交评价成功", Toast.LENGTH_SHORT).show();
						if (msg.arg1 == 1) {
							ScoreItem item = (ScoreItem) msg.obj;
							service.list.add(item);
							// The new item's floor number is the list size after the append, for
							// example 5 when it is the fifth comment.
							service.map.put(item.id, service.list.size());
							Message mesg = new Message();
							mesg.what = 4;
							// arg1 1 tells code 4 to hide the rating entry button and show the
							// text view, because the user has now rated.
							mesg.arg1 = 1;
							service.handler.sendMessage(mesg);
						}
					} else if (msg.what == 3) {
						Toast.makeText(service.getActivity(), "提交评价失败", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 4) {
						service.bar.setVisibility(View.INVISIBLE);
						if (msg.arg1 == 1) {
							service.sbtn.setVisibility(View.INVISIBLE);
							service.text.setVisibility(View.VISIBLE);
						} else {
							service.sbtn.setVisibility(View.VISIBLE);
							service.text.setVisibility(View.INVISIBLE);
						}
						// The adapter is created once, on the first list result; later results
						// only notify it, because it shares the same list and map.
						if (service.adapter == null) {
							service.adapter = new ScoreAdapter(service.getActivity(), service.list, service.map,
									service.handler,service.isPad);
							service.lv.setAdapter(service.adapter);
						} else {
							service.adapter.notifyDataSetChanged();
						}
						if (service.list.isEmpty()) {
							service.llNone.setVisibility(View.VISIBLE);
						} else {
							service.llNone.setVisibility(View.GONE);
						}
					} else if (msg.what == 5) {
						service.bar.setVisibility(View.INVISIBLE);
						Toast.makeText(service.getActivity(), "获取课程评价失败，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 6) {
						service.bar.setVisibility(View.INVISIBLE);
						if (msg.arg1 == 1) {
							ScoreItem item = (ScoreItem) msg.obj;
							service.list.add(item);
							service.map.put(item.id, service.list.size());
							Message mesg = new Message();
							mesg.what = 4;
							// Keeps the current rated or not-rated state when the list is redrawn
							// after a reply.
							mesg.arg1 = service.text.getVisibility() == View.VISIBLE ? 1 : 0;
							service.handler.sendMessage(mesg);
						}
						Toast.makeText(service.getActivity(), "回复成功！", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 7) {
						service.bar.setVisibility(View.INVISIBLE);
						Toast.makeText(service.getActivity(), "回复失败，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 10) {
						// Code 10 carries the tapped row's position in arg1 and opens the reply
						// dialog for that comment.
						int position = msg.arg1;
						service.ReplyDialog(position);
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	}

	/**
	 * Returns true only when a request was sent; the dialog uses this to stay open when the text
	 * is empty.
	 */
	private boolean addReply(String content, String id) {
		boolean flag = false;
		if (content.isEmpty()) {
			Toast.makeText(getActivity(), "回复内容为空", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
			bar.setVisibility(View.VISIBLE);
			util.addReply(content, id);
		}
		return flag;
	}

	private void hideInput() {
		try {
			// getCurrentFocus can return null when nothing has focus; the resulting exception is
			// caught and only logged.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive())
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Before setup succeeds, a submit only retries addProject and still returns true. An empty
	 * text shows a toast and returns false. Otherwise, the comment is sent and the result arrives
	 * as code 2 or 3.
	 */
	private boolean score(String str, int score) {
		boolean flag = true;
		if (!inited) {
			util.addProject();
		} else if (str.isEmpty()) {
			Toast.makeText(getActivity(), "请填写评价内容", Toast.LENGTH_SHORT).show();
			flag = false;
		} else {
			bar.setVisibility(View.VISIBLE);
			util.addComment(score, str);
		}
		return flag;
	}

	/**
	 * 隐藏提交评价窗口
	 * 
	 * @param b
	 *            是否已提交评价
	 */
	private void hideScore(boolean b) {
		// b is true after a successful submit and false when the user cancels with Back.
		lv.setVisibility(View.VISIBLE);
		v1.setVisibility(View.GONE);
		sok.setVisibility(View.GONE);
		if (isPad) {
			scancel.setVisibility(View.GONE);
		}
		sr.setText("");
		// Resets the form to three stars and empty text for the next time it opens.
		sb.setRating(3f);
		if (b) {	
			sbtn.setVisibility(View.GONE);
		} else {
			sbtn.setVisibility(View.VISIBLE);
		}
		// Shows the empty-list panel again, which showScore hid.
		if (list.isEmpty()) {
			llNone.setVisibility(View.VISIBLE);
		}
		hideInput();
	}

	/**
	 * 显示提交评价窗口
	 */
	private void showScore() {
		// Replaces the comment list with the rating form and hides the entry button while the form
		// is open.
		lv.setVisibility(View.GONE);
		v1.setVisibility(View.VISIBLE);
		sok.setVisibility(View.GONE);
		scancel.setVisibility(View.VISIBLE);
		llNone.setVisibility(View.GONE);
		sbtn.setVisibility(View.GONE);
	}

	private void ReplyDialog(int position) {
		// The dialog and its listeners are built on the first call only; every later call reuses
		// them and just refills the fields for the chosen comment.
		if (reply == null) {
			reply = new Dialog(getActivity(), R.style.dialog);

			final View diaView = View.inflate(getActivity(), R.layout.reply_dialog, null);
			reply.setContentView(diaView);

			rr = (EditText) diaView.findViewById(R.id.edit);
			rn = (TextView) diaView.findViewById(R.id.num);
			rr.addTextChangedListener(rwatcher);
			ra = (TextView) diaView.findViewById(R.id.author);
			rt = (TextView) diaView.findViewById(R.id.time);
			rc = (TextView) diaView.findViewById(R.id.content);
			rto = (TextView) diaView.findViewById(R.id.replyto);
			rb = (RatingBar) diaView.findViewById(R.id.ratingBar1);
			rok = (Button) diaView.findViewById(R.id.btn1);
			rcancel = (Button) diaView.findViewById(R.id.btn2);

			rcancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInput();
					reply.dismiss();
				}
			});
			rok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInput();
					boolean b = addReply(rr.getText().toString().trim(), rid);
					if (b) {
						reply.dismiss();
					}
				}
			});
		}
		// position is the row index from ScoreAdapter and indexes the same shared list.
		ScoreItem item = list.get(position);
		rr.setText("");
		ra.setText(item.author);
		rt.setText(item.date);
		rc.setText(item.content);
		rb.setRating(item.rate);
		// Stored here because the confirm listener was created once and must send the reply to the
		// comment opened most recently.
		rid = item.id;
		// A replyTo of "0" marks a top-level comment, which shows its star rating. A reply shows
		// the floor number of its target instead, for example "对2楼说：".
		if (item.replyTo.equals("0")) {
			rb.setVisibility(View.VISIBLE);
			rto.setVisibility(View.GONE);
		} else {
			rb.setVisibility(View.GONE);
			rto.setVisibility(View.VISIBLE);
			rto.setText("对" + map.get(item.replyTo) + "楼说：");
		}
		Window dialogWindow = reply.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The dialog takes 90 percent of the screen width, so a 1080-pixel-wide display gives 972
		// pixels.
		p.width = (int) (dm.widthPixels * 0.9);
		p.alpha = 1.0f;
		dialogWindow.setAttributes(p);
		reply.show();
	}
}
