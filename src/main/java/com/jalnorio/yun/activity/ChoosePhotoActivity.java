/*
 * Lets the user pick image files from one local folder and queue them for upload to a remote
 * folder. onCreate wires the grid and buttons, then posts a delayed message so MyHandler starts a
 * background scan; when the scan finishes, the handler hides the progress bar and binds the
 * adapter. Tapping Upload puts entries into the shared Upload.upload map, records them through
 * HistoryDBUtil and starts Upload with this activity's handler. A timer then polls
 * Upload.uploading through the handler and closes the activity once it is empty.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.HistoryDBUtil;
import com.jalnorio.jpushdemo.domain.LocalFileItem;
import com.jalnorio.yun.adapter.PhotoGridAdapter;
import com.jalnorio.yun.engine.Upload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ChoosePhotoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ChoosePhotoActivity";
	private LinkedList<File> list = new LinkedList<File>();
	private String path;
	private ProgressBar bar;
	private GridView grid;
	private PhotoGridAdapter adapter;
	private Handler handler;
	private TextView full_path;
	private TextView upath;
	private String currentPath;
	private Button allBtn;
	private Button uploadBtn;
	private boolean all = false;
	/**
	 * Absolute paths of the checked files, shared with PhotoGridAdapter so the grid can draw check
	 * marks from the same set.
	 */
	private HashSet<String> select = new HashSet<String>();
	private Timer timer = new Timer();
	private MyTimerTask task = new MyTimerTask();
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, GloableParameters.login.site[0].JGID);
		// 1 setting setupView
		setContentView(R.layout.activity_photo_grid);

		// 2 setting path FlieOnClickListener
		currentPath = this.getIntent().getExtras().getString("currentPath");
		path = this.getIntent().getExtras().getString("path");
		bar = (ProgressBar) this.findViewById(R.id.bar);
		grid = (GridView) this.findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped view's check image is switched directly rather than by refreshing the
				// whole adapter.
				File f = list.get(position);
				ImageView image = (ImageView) view.findViewById(R.id.select);
				if (select.contains(f.getAbsolutePath())) {
					select.remove(f.getAbsolutePath());
					image.setImageResource(R.drawable.grid_check_off);
				} else {
					select.add(f.getAbsolutePath());
					image.setImageResource(R.drawable.grid_check_on);
				}
				if (select.isEmpty()) {
					uploadBtn.setText("上传");
				} else {
					uploadBtn.setText("上传(" + select.size() + ")");
				}
			}
		});
		full_path = (TextView) this.findViewById(R.id.full_path);
		// The label keeps the full remote path so the upload click can read it back later; the
		// short label below shows only the last segment, e.g. "相册/旅行" becomes "旅行".
		full_path.setText("上传至：" + currentPath);
		if (currentPath.contains("/")) {
			currentPath = currentPath.substring(currentPath.lastIndexOf("/") + 1);
		}
		upath = (TextView) this.findViewById(R.id.path);
		upath.setText(currentPath);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.upload_path).setOnClickListener(this);
		allBtn = (Button) this.findViewById(R.id.all);
		allBtn.setOnClickListener(this);
		uploadBtn = (Button) this.findViewById(R.id.upload);
		uploadBtn.setOnClickListener(this);
		handler = new MyHandler(this);
		// 4 setting handler,5)getList
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	private void init() {
		new Thread() {
			@Override
			public void run() {
				// The scan fills list off the UI thread, and message 0 binds it only after the
				// scan is done, so the adapter never sees a list that is still growing.
				getList(new File(path));
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Looks only at the direct children of root, with no recursion; a missing or unreadable folder
	 * gives a null array and leaves list empty.
	 */
	private void getList(File root) {
		File[] files = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					if (isPhoto(f)) {
						list.add(f);
					}
				}
			}
		}
	}

	private boolean isPhoto(File f) {
		// Case is dropped before the suffix check, so "IMG.JPG" counts as a photo.
		String name = f.getName().toLowerCase(Locale.CHINA);
		return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".gif") ? true
				: false;
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Holds the activity weakly so a pending message or timer tick does not keep a finished
	 * activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ChoosePhotoActivity> mActivity;

		MyHandler(ChoosePhotoActivity mActivity) {
			this.mActivity = new WeakReference<ChoosePhotoActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChoosePhotoActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				// Any exception in a case is logged here instead of leaving handleMessage.
				try {
					switch (msg.what) {
					case 0:
						service.bar.setVisibility(View.GONE);
						service.setAdapter();
						break;
					case 1:
						service.init();
						break;
					case 4:
						// Polls every 200 ms after a 1.5 s delay, with message 2 doing the check;
						// this class only ever posts 0, 1 and 2 itself.
						service.timer.schedule(service.task, 1500, 200);
						break;
					case 2:
						// Closes with the success toast once the shared uploading collection is
						// empty, unless the activity is already finishing.
						if (Upload.uploading.size() <= 0 && !service.isFinishing()) {
							service.exitActivity(true);
						}
						break;
					case 5:
						Log.d(ChoosePhotoActivity.TAG, "发生异常了" + msg.obj);
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	};

	private void setAdapter() {
		if (adapter == null) {
			adapter = new PhotoGridAdapter(this, list, select);
			grid.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void dealBack() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	private void setAll() {
		// Does nothing until the scan has bound an adapter and found at least one file.
		if (adapter == null || list.isEmpty())
			return;
		select.clear();
		all = !all;
		if (all) {
			for (int i = 0; i < list.size(); i++) {
				select.add(list.get(i).getAbsolutePath());
			}
			allBtn.setText("全不选");
			uploadBtn.setText("上传(" + select.size() + ")");
		} else {
			allBtn.setText("全选");
			uploadBtn.setText("上传");
		}
		adapter.setAll();
	}

	private boolean getPreferenceBoolean(String key) {
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean value = settings.getBoolean(key, false);
		return value;
	}


	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			dealBack();
			break;
		case R.id.all:
			setAll();
			break;
		case R.id.upload:
			if (!select.isEmpty()) {
				// The label prefix is stripped to recover the remote folder, e.g. "上传至：相册/旅行"
				// gives "相册/旅行/"; an empty path falls back to the default image folder.
				String tmp = full_path.getText().toString();
				if (!tmp.isEmpty()) {
					tmp = tmp.substring("上传至：".length());
				}
				if (tmp.isEmpty()) {
					tmp = "图片/";
				} else {
					tmp += "/";
				}
				Iterator<String> itr = select.iterator();
				while (itr.hasNext()) {
					String entry = itr.next();
					File f = new File(entry);
					String p = tmp + f.getName();
					LocalFileItem item = new LocalFileItem();
					item.upload = false;
					item.time = f.lastModified();
					item.diskPath = p;
					// The key joins the local path and the remote path with "#$%", e.g.
					// "/sdcard/a.jpg#$%相册/旅行/a.jpg".
					Upload.upload.put(entry + "#$%" + p, item);
				}
				// 记录到数据库
				HistoryDBUtil db = HistoryDBUtil.getIntence(this);
				db.add(select, 0, tmp);
				Upload.startUpload(this, handler);
				pd = new ProgressDialog(this);
				pd.setIconAttribute(android.R.attr.alertDialogIcon);
				pd.setTitle("上传");
				pd.setMessage("文件正在上传中,请稍等...");
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setCancelable(false);
				// Hiding the dialog leaves the activity without the completion toast, while the
				// queued uploads are cleared in exitActivity.
				pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "隐藏", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exitActivity(false);
					}
				});
				pd.show();
			}
			break;
		case R.id.upload_path:
			Intent intent = new Intent(this, NetFolderActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			try {
				String path = data.getStringExtra("path");
				full_path.setText("上传至：" + path);
				if (path.contains("/")) {
					path = path.substring(path.lastIndexOf("/") + 1);
				}
				// data is read without a null check, so the empty catch also swallows a result
				// that has no extras.
				upath.setText(" " + path);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Needs pd, which is created only by the upload click, so it should be reached only after an
	 * upload has started.
	 */
	private void exitActivity(boolean result) {
		timer.cancel();
		Upload.upload.clear();
		pd.dismiss();
		if (result) {
			Toast.makeText(this, "上传完成", Toast.LENGTH_SHORT).show();
		}
		setResult(RESULT_OK);
		this.finish();
	}
}
