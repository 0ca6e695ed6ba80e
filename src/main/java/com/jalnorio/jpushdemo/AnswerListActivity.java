/*
 * Lists the self-tests for the course id passed in the launching intent, and decides for each
 * tapped item whether the user may start it. onCreate wires the views and calls request(), which
 * fills the shared items list on a worker thread. Results arrive as messages to MyHandler on the
 * main thread; what 0 parses the answer rule and then binds or refreshes the list adapter. Item
 * clicks read both items and rule, and open AnswerActivity through jumpActivity only after the
 * time-window and attempt checks pass.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.adapter.MyBaseAdatper;
import com.jalnorio.jpushdemo.domain.AnsListItem;
import com.jalnorio.jpushdemo.domain.AnsRule;
import com.jalnorio.jpushdemo.engine.TestsEngine;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.SelfTest;
import com.jalnorio.jpushdemo.view.BaseDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AnswerListActivity extends Activity {

	private ListView listview;
	/**
	 * SelfTest.getTestList fills this off the main thread, and the adapter and click handler read
	 * it. The field is never reassigned, so the adapter always sees the same list.
	 */
	private ArrayList<AnsListItem> items = new ArrayList<AnsListItem>();

	private SelfTest test;
	private Handler handler;
	private String opencourseId;
	private ListViewAdapter adapter;
	/**
	 * Set only in MyHandler case 0. Item clicks and jumpActivity dereference it; the list has no
	 * adapter and no items until setAdapter runs right after the parse, so no click can reach it
	 * earlier.
	 */
	private AnsRule rule;
	private ProgressBar bar;
	private final static String TAG = "SelfTestActivity";
	/**
	 * One dialog is reused across clicks, and each branch sets its message and both buttons before
	 * show().
	 */
	private BaseDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selftest);
		opencourseId = getIntent().getStringExtra("opencourseId");
		handler = new MyHandler(this);
		test = new SelfTest(this, handler);
		dialog = new BaseDialog(this, R.style.dialog);
		bar = (ProgressBar) findViewById(R.id.bar);
		findViewById(R.id.back).setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}));
		((TextView) findViewById(R.id.tv_title)).setText("课程自测");
		listview = (ListView) findViewById(R.id.ll_lv);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final AnsListItem item = items.get(position);
				int redo_num = item.redo_num;
				long start = DateUtil.getTime(item.startDate);
				long end = DateUtil.getTime(item.endDate);
				long current = System.currentTimeMillis();
				// Start and end are strict bounds, so a tap at exactly either instant gets the
				// out-of-window message. Then redo_num picks the dialog: 3 offers 3 remaining
				// attempts and continues; -1 warns that the run won't count toward the grade; 0 or
				// any other negative allows an ungraded run only when rule.localtest is true, and
				// otherwise refuses.
				if (current > start && current < end) {
					if (redo_num > 0) {
						dialog.setMessage("您当前还有" + redo_num + "次做题机会,是否继续!");
						dialog.setPositiveButton("确定",
								new BaseDialog.OnBtClickListner() {

									@Override
									public void onClick() {
										// Swaps in a fresh dialog before leaving, so later taps do
										// not reuse this one's button listeners.
										dialog = new BaseDialog(
												AnswerListActivity.this,
												R.style.dialog);
										jumpActivity(item.id);
									}
								});
						dialog.setNegativeButton("取消", null);
						dialog.show();
					} else if (redo_num == -1) {
						dialog.setMessage("继续测试不记入成绩,是否继续!");
						dialog.setPositiveButton("确定",
								new BaseDialog.OnBtClickListner() {

									@Override
									public void onClick() {
										dialog = new BaseDialog(
												AnswerListActivity.this,
												R.style.dialog);
										jumpActivity(item.id);
									}
								});
						dialog.setNegativeButton("取消", null);
						dialog.show();
					} else if (redo_num <= 0) {
						if (rule.localtest) {
							dialog.setMessage("继续测试不记入成绩,是否继续!");
							dialog.setPositiveButton("确定",
									new BaseDialog.OnBtClickListner() {

										@Override
										public void onClick() {
											jumpActivity(item.id);
										}
									});
							dialog.setNegativeButton("取消", null);
						} else {
							dialog.setMessage("已经超过做题次数,不能继续自测了!");
							dialog.setNegativeButton("取消", null);
							dialog.setPositiveButton("确定", null);
						}
						dialog.show();
					}
				} else {
					dialog.setMessage("不在做题时间范围");
					dialog.setNegativeButton("取消", null);
					dialog.setPositiveButton("确定", null);
					dialog.show();
				}
			}
		});
		// Loads in the background; the list stays empty until the handler receives what 0.
		request();
	}

	private void jumpActivity(String id) {
		Intent intent = new Intent(this, AnswerActivity.class);
		intent.putExtra("testId", id);
		intent.putExtra("courseId", opencourseId);
		intent.putExtra("onanswerbuttonclick", rule.onanswerbuttonclick);
		startActivity(intent);
	}

	private void request() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a plain worker thread and is handed the shared list. SelfTest was built
				// with this activity's handler in onCreate, and MyHandler's cases are where the UI
				// is updated afterwards.
				test.getTestList(items, opencourseId);
			}
		}).start();
	}

	private class ListViewAdapter extends MyBaseAdatper {
		ViewHolder holder;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AnsListItem item = items.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(AnswerListActivity.this,
						R.layout.item_ans_list, null);
				holder.title = (TextView) convertView.findViewById(R.id.ll_tv_title);
				holder.grade = (TextView) convertView.findViewById(R.id.grade);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(item.title);
			String score = item.finalScore;
			// The placeholder text is drawn in red and any real score in green.
			if ("暂无".equals(score)) {
				holder.grade.setTextColor(Color.parseColor("#c21322"));
			} else {
				holder.grade.setTextColor(Color.parseColor("#9ac252"));
			}
			holder.grade.setText(score);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView title, grade;
	}

	private class MyHandler extends Handler {
		WeakReference<AnswerListActivity> weak;

		public MyHandler(AnswerListActivity activity) {
			weak = new WeakReference<AnswerListActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A weak reference, so a pending message does not keep a finished activity alive.
			AnswerListActivity service = weak.get();
			switch (msg.what) {

			case 0:
				service.bar.setVisibility(View.GONE);
				// Reads the rule from courseTestXML.xml on the classpath before setAdapter, so the
				// list becomes tappable only after rule is set.
				rule = TestsEngine
						.parserRule(getClass().getClassLoader()
								.getResourceAsStream("courseTestXML.xml"),
								service.handler);
				service.setAdapter();
				break;
			case 1:
				service.bar.setVisibility(View.GONE);
				showToast("暂无课程自测");
				break;
			case 2:
				service.bar.setVisibility(View.GONE);
				showToast("服务器异常");
				break;
			case 4:
				Toast.makeText(service, "-_-·```", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private void setAdapter() {
		// The first load creates and attaches the adapter. Later loads only notify it, because it
		// reads items directly.
		if (adapter == null) {
			adapter = new ListViewAdapter();
			listview.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(AnswerListActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

}
