/*
 * Shows the user's followed accounts as a multiple-choice list, pre-checks the ones chosen
 * earlier, and returns the checked ones. onCreate starts a worker thread in which FindFriend fills
 * loaded, and the results arrive through MyHandler. Message 20 copies loaded into friends and
 * builds the list, while message 24 hides the progress bar and shows the message text. friends and
 * the list rows share the same index order, which onClick relies on when it reads check states.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.util.FindFriend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 选择要@的好友：列出我的关注，勾选后以 atFriends 返回
 */
public class ContactsActivity extends Activity implements View.OnClickListener {

	private ListView lv;
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	/**
	 * The worker thread fills this list; it is copied into friends only on the main thread, when
	 * message 20 arrives.
	 */
	private ArrayList<Friend> loaded = new ArrayList<Friend>();
	private ArrayList<Friend> atFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		// Null when the caller passes no list; isAt then leaves every row unchecked.
		atFriends = (ArrayList<Friend>) getIntent().getSerializableExtra("atFriends");
		lv = (ListView) findViewById(R.id.list);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		final FindFriend find = new FindFriend(this, new MyHandler(this));
		new Thread() {
			public void run() {
				find.getMyAttention(GloableParameters.login.id, 0, 200, loaded);
			}
		}.start();
	}

	private void showFriends() {
		findViewById(R.id.bar).setVisibility(View.GONE);
		friends.clear();
		friends.addAll(loaded);
		ArrayList<String> names = new ArrayList<String>();
		for (Friend f : friends) {
			names.add(f.userName);
		}
		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < friends.size(); i++) {
			// Earlier choices are matched by id, not by object identity.
			lv.setItemChecked(i, isAt(friends.get(i).id));
		}
		findViewById(R.id.tv_none).setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private boolean isAt(String id) {
		if (atFriends != null) {
			for (Friend f : atFriends) {
				if (f.id.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Any other click, such as back, finishes without setting a result.
		if (v.getId() == R.id.ok) {
			ArrayList<Friend> selected = new ArrayList<Friend>();
			for (int i = 0; i < friends.size(); i++) {
				Friend f = friends.get(i);
				// Sets isAtSelect on every listed friend and returns only the checked ones; with
				// nothing checked, an empty list is still returned with RESULT_OK.
				f.isAtSelect = lv.isItemChecked(i);
				if (f.isAtSelect) {
					selected.add(f);
				}
			}
			Intent data = new Intent();
			data.putExtra("atFriends", selected);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/**
	 * Static and holding only a weak reference, so a pending message does not keep the activity
	 * alive; once the activity has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ContactsActivity> mActivity;

		MyHandler(ContactsActivity activity) {
			mActivity = new WeakReference<ContactsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ContactsActivity service = mActivity.get();
			if (service == null) {
				return;
			}
			if (msg.what == 20) {
				service.showFriends();
			} else if (msg.what == 24) {
				service.findViewById(R.id.bar).setVisibility(View.GONE);
				Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
