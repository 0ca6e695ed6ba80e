/*
 * Lets the user pick photo folders to back up and returns the chosen folder paths to the caller.
 * onCreate loads the already backed-up paths into pset and starts a background thread running
 * getList. That thread either reloads the cached folder list from LocaldbUtil and rechecks each
 * entry, or scans DCIM and then the rest of external storage, adding each folder that holds images
 * to listAll. MyHandler works on the main thread: message 1 copies listAll into list for the
 * adapter, message 2 shows the folder being scanned, and message 0 hides the progress views. The
 * button writes added and removed folders to BackupDBUtil and finishes with the selected paths.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.BackupDBUtil;
import com.jalnorio.jpushdemo.db.LocaldbUtil;
import com.jalnorio.jpushdemo.domain.PhotoDirItem;
import com.jalnorio.yun.adapter.PhotoListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class PhotoListActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private Button btn;
	private PhotoListAdapter adapter;
	/**
	 * The scan thread adds to listAll and the main thread copies it, both under a lock on it; once
	 * the scan is done and saved it is set to null.
	 */
	private LinkedList<PhotoDirItem> listAll = new LinkedList<PhotoDirItem>();
	/**
	 * Snapshot shown by the adapter; item click positions index into it, and dealBack reads it.
	 */
	private LinkedList<PhotoDirItem> list = new LinkedList<PhotoDirItem>();
	private HashSet<String> pset = new HashSet<String>();// 已经备份的文件
	/**
	 * Parent folder paths already added during a scan, so a folder with many images is listed
	 * once.
	 */
	private HashSet<String> set = new HashSet<String>();
	private Handler handler;
	private String defpath;
	private ProgressBar bar;
	private TextView path;
	private LocaldbUtil db;
	private BackupDBUtil back_db;
	/**
	 * Set when the user leaves; the scan checks it to stop early, and refresh then skips saving
	 * the cache.
	 */
	private boolean cancel = false;
	private boolean pause = false;
	private int count = 0;// 选中的个数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_list);
		lv = (ListView) findViewById(R.id.list);
		btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(this);
		findViewById(R.id.bottom).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText("选择要备份的相册");
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggling only works once the scan has finished and the progress bar is hidden.
				if (bar.getVisibility() != View.VISIBLE) {
					PhotoDirItem item = list.get(position);
					item.selected = !item.selected;
					ImageView image = (ImageView) view.findViewById(R.id.choose);
					if (item.selected) {
						count++;
						image.setImageResource(R.drawable.checkbox_on);
					} else {
						count--;
						image.setImageResource(R.drawable.checkbox_off);
					}
					setButton();
				}

			}
		});
		bar = (ProgressBar) findViewById(R.id.bar);
		path = (TextView) findViewById(R.id.path);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel = true;
				PhotoListActivity.this.finish();
			}
		});
		defpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";// 默认开始搜寻的路径
		db = LocaldbUtil.getIntence(this);
		back_db = BackupDBUtil.getIntence(this);
		handler = new MyHandler(this);// 定时刷新数据
		// Filled before the thread starts because getList reads pset to preselect backed-up
		// folders.
		back_db.getFileList(pset);
		// Starts at zero; getList marks the backed-up folders it finds selected and counts them,
		// so the button label matches them.
		count=0;
		new Thread() {
			public void run() {
				getList();
			};
		}.start();
		// First refresh after one second; refresh keeps rescheduling itself until the scan ends.
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	private void setButton() {
		if (count == 0)
			btn.setText("选择相册");
		else
			btn.setText("选择("+count+")个相册");
	}

	private void getList() {
		synchronized (listAll) {
			db.getAll(listAll, "0");
		}
		// Nothing cached under "0", so the disk is scanned. deep=false does not stop recursion
		// into DCIM's subfolders; it only skips the defpath check.
		if (listAll.isEmpty()) {// 重新扫描
			File root = new File(defpath);
			getAllFiles(root, false);// 只扫描默认文件夹
			root = Environment.getExternalStorageDirectory();
			getAllFiles(root, true);// 继续遍历整个sd卡的其余文件夹
		} else {// 先删除被修改或被删除的相册
			int tmp = listAll.size();
			// Walks backwards so removing index i does not shift the entries still to be checked.
			for (int i = tmp - 1; i >= 0; i--) {
				// A cached folder stays only while it still holds at least one image, and its
				// count is updated.
				int num = isValid(listAll.get(i).f);
				if (num > 0)
					listAll.get(i).num = num;
				else
					synchronized (listAll) {
						listAll.remove(i);
					}
			}
		}
		for (int i = 0; i < listAll.size(); i++) {
			PhotoDirItem item = listAll.get(i);
			String p = item.f.getAbsolutePath();
			if (pset.contains(p)) {// 如果此相册已经备份过了
				item.selected = true;
				count++;
			}
		}
		// Hides the bar, so the next message-1 refresh copies the final list, saves it and drops
		// listAll.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Counts image-named entries directly inside dir, not in subfolders; returns 0 for a path that
	 * is missing, unreadable or not a directory.
	 */
	private int isValid(File dir) {// 判断文件夹是否符合条件
		int num = 0;
		if (dir.isDirectory() && dir.canRead() && dir.listFiles() != null) {
			for (File file : dir.listFiles()) {// 获取文件夹内图片数量
				if (isPhoto(file)) {
					num++;
				}
			}
		}
		return num;
	}

	/**
	 * Walks root recursively. For each image found, its parent folder is added once to listAll
	 * with its image count, and each directory entered is posted as message 2 for display.
	 */
	private void getAllFiles(File root, boolean deep) {
		if (cancel)
			return;
		while (pause) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
		File[] files = root.listFiles();
		if (files != null)
			for (File file : files) {
				if (cancel)
					return;
				if (deep) {
					// Skips defpath so the DCIM tree, already walked in the first pass, is not
					// scanned twice.
					if (file.isDirectory() && !file.getAbsolutePath().equals(defpath)) {
						Message msg = handler.obtainMessage(2, file.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(file, deep);
					} else if (isPhoto(file)) {
						File tmp = file.getParentFile();// 获取父目录
						if (!set.contains(tmp.getAbsolutePath())) {// 如果此目录还没有添加进集合
							set.add(tmp.getAbsolutePath());
							PhotoDirItem item = new PhotoDirItem();
							item.f = tmp;
							item.num = getNum(tmp);
							synchronized (listAll) {
								listAll.add(item);
							}
						}
					}
				} else {
					if (file.isDirectory()) {
						Message msg = handler.obtainMessage(2, file.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(file, deep);
					} else if (isPhoto(file)) {
						File tmp = file.getParentFile();// 获取父目录
						if (!set.contains(tmp.getAbsolutePath())) {// 如果此目录还没有添加进集合
							set.add(tmp.getAbsolutePath());
							PhotoDirItem item = new PhotoDirItem();
							item.f = tmp;
							item.num = getNum(tmp);
							synchronized (listAll) {
								listAll.add(item);
							}
						}
					}
				}
			}
	}

	private void refresh() {
		synchronized (listAll) {
			list.clear();
			list.addAll(listAll);
		}
		setAdapter();
		// Still scanning: refresh again in five seconds. Otherwise this is the last refresh.
		if (bar.getVisibility() == View.VISIBLE) {// 如果还没扫描完，接着刷新
			handler.sendEmptyMessageDelayed(1, 5000);
		} else {
			// Scan finished: unless the screen was left, the folder list is saved under "0", so the
			// next start loads it from the database and only rechecks it instead of rescanning.
			if (!cancel)
				db.record(listAll, "0");
			// list still holds the items, so the display and dealBack keep working after listAll
			// is dropped.
			listAll.clear();
			listAll = null;
		}
		setButton();
	}

	/**
	 * Like isValid but also requires isFile, so a directory with an image-like name is not
	 * counted.
	 */
	private int getNum(File root) {
		int num = 0;
		File[] files = root.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isFile() && isPhoto(file)) {
					num++;
				}
			}
		return num;
	}

	private boolean isPhoto(File file) {
		String fileName = file.getName();
		// Lower-cased so ".JPG" matches; a fixed locale keeps the case mapping from depending on
		// the device language.
		fileName = fileName.toLowerCase(Locale.CHINA);
		if (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif")) {
			return true;
		}
		return false;
	}

	private void setAdapter() {
		// The adapter is created once over list; later calls only notify it, since list is changed
		// in place.
		if (adapter == null) {
			adapter = new PhotoListAdapter(this, list, 1);
			lv.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}

	private static class MyHandler extends Handler {
		private final WeakReference<PhotoListActivity> mActivity;

		MyHandler(PhotoListActivity activity) {
			mActivity = new WeakReference<PhotoListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has been collected are dropped.
			PhotoListActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 0:
						activity.bar.setVisibility(View.GONE);
						activity.path.setVisibility(View.GONE);
						break;
					case 1:
						activity.refresh();
						break;
					case 2:
						activity.path.setText(msg.obj.toString());
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Setting cancel stops the scan thread and keeps a partial list from being saved.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			cancel = true;
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Compares each shown folder with pset. A backed-up folder that is now unselected is deleted,
	 * a newly selected one is inserted, and every selected path is returned under "path". Example:
	 * pset {A,B}, selected {B,C} gives delete [A], insert [C], result [B,C].
	 */
	private void dealBack() {
		Intent intent = new Intent();
		ArrayList<String> todelete = new ArrayList<String>();
		ArrayList<String> back = new ArrayList<String>();
		ArrayList<String> toInsert = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			PhotoDirItem item = list.get(i);
			String p = item.f.getAbsolutePath();
			if (pset.contains(p) && !item.selected) {// 从备份列表中删除
				todelete.add(p);
			}
			if (item.selected) {// 加入待备份列表
				if (!pset.contains(p)) {
					toInsert.add(p);
				}
				back.add(item.f.getAbsolutePath());
			}
		}
		if (!todelete.isEmpty()) { 
			back_db.delete(todelete);
		}
		if (!toInsert.isEmpty()) {
			back_db.insert(toInsert);
		}
		intent.putStringArrayListExtra("path", back);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn:
			// With nothing selected the button does nothing.
			if (count != 0)
				dealBack();
			break;
		default:
			break;
		}
	}
}
