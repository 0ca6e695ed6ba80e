/*
 * Shows scores for the course held by the application. With no course it finishes at once;
 * otherwise it places a ScoreFragment built from the course's online id and name. Back presses go
 * to that fragment instead of closing the activity, and resume and pause are reported to Umeng
 * analytics as a pair.
 */
package com.jalnorio.jpushdemo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.fragment.ScoreFragment;
import com.jalnorio.jpushdemo.util.Course;

public class ScoreActivity extends FragmentActivity{
	private ScoreFragment frag;
	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_score_phone);
		Course course=((CrashApplication)getApplication()).getCourse();
		if(course==null) finish();
		else{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

	    frag = ScoreFragment.newInstance(false,course.onlineid,course.coursename);
		ft.replace(R.id.frame_content, frag);
		ft.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) is consumed; all other keys return false
		// without calling super.
		boolean hasConsumed =false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			frag.onBack();
			hasConsumed =true;
		}
		return hasConsumed;
	}
	
}
