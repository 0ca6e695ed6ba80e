/*
 * Shows the result of a finished self-test, received as a parcelable AnsResult under "result". The
 * score drives an animated round progress bar, and the position field is shown as a percentage.
 * The buttons open the answer details, retake the same test, or close the screen.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.domain.AnsResult;
import com.jalnorio.jpushdemo.util.SelfTest;
import com.jalnorio.jpushdemo.view.RoundProgressBar;

public class AnswerResultActivity extends Activity implements View.OnClickListener {

	private Button bt_lookans, bt_todo;
	private RoundProgressBar bar;
	private ImageButton ib_shared, ib_back;
	private TextView tv_title, tv_percentage;
	private int score;
	private AnsResult ans;
	private SelfTest test;
	private String position;

	private final static String TAG = "AnswerResultActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ans = getIntent().getParcelableExtra("result");
		score = ans.currentScore;
		position = ans.position;
		test = new SelfTest(this, null);
		setContentView(R.layout.activity_ans_reuslt);
		bar = (RoundProgressBar) findViewById(R.id.bar);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("课程自测");
		tv_percentage = (TextView) findViewById(R.id.tv_percentage);
		tv_percentage.setText(position + " %");
		bt_lookans = (Button) findViewById(R.id.bt_lookans);
		bt_lookans.setOnClickListener(this);
		bt_todo = (Button) findViewById(R.id.bt_todo);
		bt_todo.setOnClickListener(this);
		ib_shared = (ImageButton) findViewById(R.id.ib);
		ib_shared.setVisibility(View.VISIBLE);
		ib_shared.setOnClickListener(this);
		ib_back = (ImageButton) findViewById(R.id.back);
		ib_back.setOnClickListener(this);
		// Red styling is decided from the raw score, before the clamp below; for example, -5 still
		// turns red and then animates to 0.
		if (score < 60) {
			bar.setCricleProgressColor(Color.RED);
			bar.setTextColor(Color.RED);
		}
		// Any score outside 0..100 animates as 0.
		if (score < 0 || score > 100) {
			score = 0;
		}
		startProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bar.setVisibility(View.VISIBLE);
	}

	private void startProgress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One step per point with an 8 ms pause, so a score of 75 takes about 600 ms to
				// fill, and a score of 0 draws nothing.
				for (int i = 1; i <= score; i++) {
					bar.setProgress(i);
					SystemClock.sleep(8);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		if (v == bt_lookans) {
			bar.setVisibility(View.VISIBLE);
			// For "cannotdo" (in any letter case), saveTestCommitFlag("") runs on a worker thread,
			// and the details screen is started without waiting for it.
			if (ans.onanswerbuttonclick.equalsIgnoreCase("cannotdo")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						test.saveTestCommitFlag("");
					}
				}).start();
			}
			Intent i1 = new Intent(this, AnswerDetailActivity.class);
			i1.putExtra("result", ans);
			startActivity(i1);
			bar.setVisibility(View.GONE);
		} else if (v == bt_todo) {
			jumpActivity(AnswerActivity.class);
		} else if (v == ib_shared) {
			Toast.makeText(this, "Shared SDK !", Toast.LENGTH_SHORT).show();
		} else if (v == ib_back) {
			finish();
		}
	}

	private void jumpActivity(@SuppressWarnings("rawtypes") Class clazz) {
		// Finishing first means pressing back from the retaken test skips this result screen. The
		// course id, test id and button mode are passed on as AnswerActivity expects them.
		this.finish();
		Intent intent = new Intent(this, clazz);
		intent.putExtra("courseId", ans.courseId);
		intent.putExtra("testId", ans.testId);
		intent.putExtra("onanswerbuttonclick", ans.onanswerbuttonclick);
		startActivity(intent);
	}
}
