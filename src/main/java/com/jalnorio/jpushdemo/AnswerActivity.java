/*
 * Runs an objective-question test: the test is fetched off the main thread into result.items, one
 * ViewPager page is built per question, and the user picks options before submitting. MyHandler
 * receives the outcome codes on the main thread, and the progress bar's visibility doubles as the
 * busy flag. Answers live in each option's isCheck flag, which the list adapters toggle and
 * checkBlank and the submit code read. On a successful save, the returned per-topic details are
 * copied back onto the items in order and the result is passed to AnswerResultActivity.
 */
package com.jalnorio.jpushdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.adapter.MyBaseAdatper;
import com.jalnorio.jpushdemo.domain.AnsItem;
import com.jalnorio.jpushdemo.domain.AnsListItem;
import com.jalnorio.jpushdemo.domain.AnsOption;
import com.jalnorio.jpushdemo.domain.AnsQuestion;
import com.jalnorio.jpushdemo.domain.AnsResult;
import com.jalnorio.jpushdemo.util.SelfTest;
import com.jalnorio.jpushdemo.util.Utility;
import com.jalnorio.jpushdemo.view.BaseDialog;
import com.jalnorio.jpushdemo.view.BaseDialog.OnBtClickListner;
import com.jalnorio.jpushdemo.view.BaseListView;
import com.jalnorio.jpushdemo.view.MySeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class AnswerActivity extends Activity implements OnClickListener {

	private static final String TAG = "AnswerActivity";
	private MySeekBar seekbar;
	private ProgressBar bar;
	private ImageButton back;
	private TextView tv_title;
	private TextView tv_save;
	private ViewPager vp;
	private String courseId;
	private String testId;
	private ArrayList<View> pages = new ArrayList<View>();
	private SelfTest test;
	private Handler handler;
	private LayoutInflater inflater;
	private AnsResult result;
	private AnsListItem answers;
	private BaseDialog dialog;

	/**
	 * Position of the first unanswered question, set by checkBlank and used by the blank dialog's
	 * confirm button to jump there.
	 */
	int index = 0;
	private String onanswerbuttonclick;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_ans_vp);
		// The handler is created before SelfTest because SelfTest is given it, and it holds this
		// activity only weakly so pending messages do not keep the activity alive.
		handler = new MyHandler(this);
		test = new SelfTest(this, handler);
		result = new AnsResult();
		
		// getExtras is dereferenced directly, so the starting intent must carry extras; the three
		// values are also copied into result so they travel with it.
		Bundle bundle = getIntent().getExtras();
		courseId = bundle.getString("courseId");
		testId = bundle.getString("testId");
		onanswerbuttonclick = bundle.getString("onanswerbuttonclick");
		result.onanswerbuttonclick = onanswerbuttonclick;
		result.courseId = courseId;
		result.testId = testId;
		inflater = getLayoutInflater();
		// initView must run before getTest, which shows the progress bar found there.
		initView();
		getTest();
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("客观题");
		tv_save = (TextView) findViewById(R.id.mkdir);
		tv_save.setText("提交试卷");
		tv_save.setTextColor(Color.RED);
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(this);

		vp = (ViewPager) findViewById(R.id.vp);
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the seek bar in step when the user swipes pages.
				seekbar.setProgress(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// ===============seekbar============
		seekbar = (MySeekBar) findViewById(R.id.seekbar);
		bar = (ProgressBar) findViewById(R.id.bar);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a released drag moves the pager, so dragging the thumb updates the label
				// but not the page.
				int progress = seekBar.getProgress();
				vp.setCurrentItem(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Shows a 1-based position, e.g. progress 0 with 5 pages reads "1/5".
				seekbar.setSeekBarText(new StringBuilder()
						.append(progress + 1).append("/").append(pages.size())
						.toString());

			}
		});
	}

	private void setAdapter() {
		// Pages are appended, not replaced, so each call adds one page per item in result.items.
		for (int i = 0; i < result.items.size(); i++) {
			pages.add(inflaterView(i));
		}
		if (adapter == null) {
			// The seek bar max is the last page index, so progress values 0..n-1 map straight onto
			// pager positions; it is set only when the adapter is first created.
			seekbar.setMax(pages.size() - 1);
			adapter = new ViewPagerAdapter();
			vp.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private ViewPagerAdapter adapter;

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Pages are built up front, so this only attaches the stored view and returns it as the
		 * key that isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}
	}

	private void getTest() {
		bar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// result.items is handed to the background call; the pages are built from it
				// later, when the handler receives code 0.
				test.getTest(courseId, testId, result.items);
			}
		}).start();
	}

	private void saveTest(final String answer) {
		bar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				test.saveTest(testId, answer, result);
			}
		}).start();
	}

	private View inflaterView(int position) {
		View view_list = inflater.inflate(R.layout.item_ans_vp_do, null);
		TextView tv_num = (TextView) view_list.findViewById(R.id.tv_num);
		TextView tv_ans = (TextView) view_list.findViewById(R.id.tv_ans);
		AnsItem item = result.items.get(position);
		tv_num.setText(String.valueOf(position + 1));
		tv_ans.setText(item.title);

		BaseListView listView = (BaseListView) view_list.findViewById(R.id.lv);
		ListAdapter listAdapter = new ListAdapter(item, position);
		listView.setAdapter(listAdapter);
		Utility.setListViewHeight(listView, 500);
		return view_list;
	}

	private class ListAdapter extends MyBaseAdatper {
		AnsItem item;

		public ListAdapter(AnsItem item, int position) {
			this.item = item;
		}

		@Override
		public int getCount() {
			return item.options.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "getView");
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.item_ans_make, null);
			ll.findViewById(R.id.fl);
			TextView tv_content = (TextView) ll.findViewById(R.id.tv_content);
			final ImageButton ib_seletct = (ImageButton) ll.findViewById(R.id.ib_seletct);
			View line = ll.findViewById(R.id.line);

			tv_content.setText(item.options.get(position).id + ".  " + item.options.get(position).content);
			if (item.options.get(position).isCheck) {
				ib_seletct.setBackgroundResource(R.drawable.st_selected);
			} else {
				ib_seletct.setBackgroundResource(R.drawable.st_unselected);
			}
			if (position == item.options.size() - 1) {
				line.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
			}
			
			OnClickListener listener =new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = item.options.get(position).isCheck;
					// Single-choice type: the tapped option toggles and every other option is
					// cleared, then the list redraws from the flags.
					if (item.type.equalsIgnoreCase("danxuan")) {
						for (int i = 0; i < item.options.size(); i++) {
							if (i == position) {
								item.options.get(i).isCheck = !isChecked;
							}else {
								item.options.get(i).isCheck = false;
							}
							notifyDataSetChanged();
						}
					}else {
						// Any other type is multiple choice: only the tapped option flips, and its
						// icon is updated directly without a redraw.
						item.options.get(position).isCheck = isChecked?false:true;
						if (!isChecked) {
							ib_seletct.setBackgroundResource(R.drawable.st_selected);
						} else {
							ib_seletct.setBackgroundResource(R.drawable.st_unselected);
						}
					}
				}
			};
			
			ll.setOnClickListener(listener);
			ib_seletct.setOnClickListener(listener);
			
			return ll;
		}
	}

	static class ViewHolder {
		TextView tv_content;
		ImageButton ib_seletct;
		View fl;
		View line;
	}

	private class MyHandler extends Handler {

		WeakReference<AnswerActivity> weak;

		public MyHandler(AnswerActivity activity) {
			weak = new WeakReference<AnswerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AnswerActivity service = weak.get();
			switch (msg.what) {

			// Code 0: the test has loaded, so the pages are built.
			case 0:
				service.bar.setVisibility(View.GONE);
				service.setAdapter();
				break;

			// Code 1: the save failed; the dialog cannot be cancelled, so the user must either
			// retry or leave.
			case 1:
				service.bar.setVisibility(View.GONE);
				dialog = new BaseDialog(service, R.style.dialog);
				dialog.setCancelable(false);
				dialog.setMessage("    此次成绩未提交成功,请你选择对应的操作(放弃不减少答题次数)。");
				dialog.setPositiveButton("重试", new OnBtClickListner() {

					@Override
					public void onClick() {
						// Re-runs the submit path; the progress bar is already hidden, so the busy
						// check lets it through.
						tv_save.performClick();
					}
				});
				dialog.setNegativeButton("放弃", new OnBtClickListner() {

					@Override
					public void onClick() {
						finish();
					}
				});
				dialog.show();
				break;
			// Code 2: each detail's questions are walked in order and mapped onto consecutive
			// items, e.g. details with 2 and 3 questions fill items 0–1 and 2–4, so their total
			// must match result.items.size().
			case 2:
				int index = 0;
				for (int i = 0; i < result.details.size(); i++) {
					ArrayList<AnsQuestion> qus = result.details.get(i).questions;
					for (int j = 0; j < qus.size(); j++) {
						AnsItem item = result.items.get(index);
						AnsQuestion q = qus.get(j);
						item.correctOption = q.correctOption;
						item.solution = q.solution;
						item.correctness = q.correctness;
						index += 1;
					}
				}
				service.bar.setVisibility(View.GONE);
				Intent intent = new Intent(service, AnswerResultActivity.class);
				intent.putExtra("result", result);
				startActivity(intent);
				service.finish();
				break;
			// Code 3: the progress bar is hidden only once pages exist.
			case 3:
				if (service.adapter != null) {
					service.bar.setVisibility(View.GONE);
				}
				Toast.makeText(service, "服务器异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (back == v) {
			boolean checkBlank = checkBlank();
			if (checkBlank) {
				showBlankDialog();
			} else {
				finish();
			}
		} else if (tv_save == v) {
			// Submission is ignored while the progress bar is showing, during loading or an
			// earlier save, which prevents a double submit.
			if (bar.getVisibility() != View.VISIBLE) {
				boolean select = checkBlank();
				if (!select) {
					bar.setVisibility(View.VISIBLE);
					StringBuilder builder = new StringBuilder();

					// Builds "index:questionId:checkedIds" per item joined by "|", e.g. items 1/10
					// with A and C checked and 2/11 with B give "1:10:AC|2:11:B".
					for (int i = 0; i < result.items.size(); i++) {
						AnsItem item = result.items.get(i);
						ArrayList<AnsOption> opts = item.options;
						builder.append(item.index + ":");
						builder.append(item.questionId + ":");
						for (int j = 0; j < opts.size(); j++) {
							if (opts.get(j).isCheck) {
								builder.append(opts.get(j).id);
							}
						}
						builder.append("|");
					}
					// Drops the trailing separator added after the last item.
					builder.deleteCharAt(builder.length() - 1);
					saveTest(builder.toString());
				} else {
					showBlankDialog();
				}
			}
		}
	}

	/**
	 * Returns true at the first item with no checked option and records its position in index; the
	 * outer loop stops there, and an item with an empty options list is never flagged.
	 */
	private boolean checkBlank() {
		boolean select = false;
		for (int i = 0; i < result.items.size()&&!select; i++) {
			AnsItem item = result.items.get(i);
			ArrayList<AnsOption> opts = item.options;
			boolean b = false;
			for (int j = 0; j < opts.size(); j++) {
				if (opts.get(j).isCheck) {
					b = true;
				}
				if (j == opts.size() - 1 && b == false) {
					index = i;
					select = true;
				}
			}
		}
		return select;
	}

	private void showBlankDialog() {
		dialog = new BaseDialog(AnswerActivity.this, R.style.dialog);
		dialog.setMessage("您当前有未做题目,是否返回到未做题页!");
		dialog.setPositiveButton("确定", new OnBtClickListner() {
			@Override
			public void onClick() {
				// Moves the pager to the question found by the last checkBlank call.
				vp.setCurrentItem(index, true);
			}
		});
		dialog.setNegativeButton("取消", new OnBtClickListner() {
			@Override
			public void onClick() {
				// Cancel leaves the test without submitting it.
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean checkBlank = checkBlank();
			if (checkBlank) {
				showBlankDialog();
				// Returns true to consume the back key, so the activity stays open behind the
				// dialog; with every question answered, the default handling applies.
				return checkBlank;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
