/*
 * Shows the offline study screen: after inflating the layout, a new StudyOffLineFragment replaces
 * whatever occupies the offline_content container in a single committed fragment transaction.
 */
package com.jalnorio.jpushdemo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalnorio.fragment.StudyOffLineFragment;

public class OffLineActivity extends FragmentActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.offline_content, new StudyOffLineFragment());
		ft.commit();
	}
}
