/*
 * Shows an upload menu and opens a picker screen for the chosen kind, passing on the "path" extra
 * it received. DocListActivity serves video, music, documents and apk with type codes 3, 2, 0 and
 * 1, while photo and file open their own screens.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.jalnorio.jpushdemo.R;

public class UploadMenu extends Activity implements View.OnClickListener{
	private String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getIntent().getExtras();
		// Requires the launching intent to carry extras; path is null if the "path" key is absent.
		path=bundle.getString("path");
		setContentView(R.layout.activity_upload_menu);
		findViewById(R.id.text).setOnClickListener(this);
		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.video).setOnClickListener(this);
		findViewById(R.id.music).setOnClickListener(this);
		findViewById(R.id.doc).setOnClickListener(this);
		findViewById(R.id.apk).setOnClickListener(this);
		findViewById(R.id.file).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	private boolean getPreferenceBoolean(String key) {
		SharedPreferences settings = this.getSharedPreferences(
				"Settings", MODE_PRIVATE);
		boolean value = settings.getBoolean(key, false);
		return value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video:
			Intent video = new Intent(this, DocListActivity.class);
			video.putExtra("path", path);
			video.putExtra("type", 3);
			startActivity(video);
			break;
		case R.id.photo:
			Intent intent = new Intent(this, PhotoActivity.class);
			intent.putExtra("path", path);
			startActivity(intent);
			break;
		case R.id.music:
			Intent music = new Intent(this, DocListActivity.class);
			music.putExtra("path", path);
			music.putExtra("type", 2);
			startActivity(music);
			break;
		case R.id.doc:
			Intent doc = new Intent(this, DocListActivity.class);
			doc.putExtra("path", path);
			doc.putExtra("type", 0);
			startActivity(doc);
			break;
		case R.id.apk:
			Intent apk = new Intent(this, DocListActivity.class);
			apk.putExtra("path", path);
			apk.putExtra("type", 1);
			startActivity(apk);
			break;
		case R.id.file:
			Intent file = new Intent(this, BrowserActivity.class);
			file.putExtra("path", path);
			startActivity(file);
			break;
		}
		// Runs after every case, so the menu closes after starting a target and also on cancel or
		// any other view.
		finish();
	}
}
