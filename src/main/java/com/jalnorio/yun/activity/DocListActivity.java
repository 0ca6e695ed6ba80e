/*
 * Lists local files of one category (documents, install packages, audio or video), chosen by the
 * "type" extra, and lets the user queue them for upload. A background thread first tries the
 * cached list from LocaldbUtil; if that is empty it walks the storage tree and fills listAll while
 * MyHandler shows the folder being scanned. Every five seconds refresh copies new entries from
 * listAll into the displayed list; the lock keeps those copies apart from the scanner's appends.
 * Once the scan ends and the bar is hidden, upload works as in the photo chooser, with a timer
 * closing the activity when Upload.uploading empties.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.HistoryDBUtil;
import com.jalnorio.jpushdemo.db.LocaldbUtil;
import com.jalnorio.jpushdemo.domain.LocalFileItem;
import com.jalnorio.yun.adapter.DocListAdapter;
import com.jalnorio.yun.engine.Upload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class DocListActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DocListActivity";
	/**
	 * Values of the "type" extra; type + 1 is the category key passed to LocaldbUtil, e.g. AUDIO
	 * uses "3".
	 */
	private static final int ALL = 0;
	private static final int APK = 1;
	private static final int AUDIO = 2;
	private static final int VIDEO = 3;
	private ListView lv;
	private DocListAdapter adapter;
	private Handler handler;
	/**
	 * Written by the scanning thread and read by refresh on the UI thread, so access goes through
	 * lock; list is the copy the adapter shows.
	 */
	private LinkedList<File> listAll = new LinkedList<File>();
	private LinkedList<File> list = new LinkedList<File>();
	private ProgressBar bar;
	/**
	 * Set by dealBack so an ongoing scan stops and the partial result is not cached.
	 */
	private boolean cancel = false;
	private TextView path;
	private String defpath;
	private boolean all = false;
	/**
	 * Allowed lower-case extensions for the current type, filled by init() before the scan thread
	 * starts.
	 */
	private HashSet<String> set = new HashSet<String>();
	private HashSet<String> select = new HashSet<String>();
	private Button uploadBtn;
	private Button allBtn;
	private Timer timer = new Timer();
	private MyTimerTask task = new MyTimerTask();
	private ProgressDialog pd;
	private TextView title;
	private TextView full_path;
	private TextView upath;
	private String currentPath;
	private int type;
	private LocaldbUtil db;
	private final ReentrantLock lock = new ReentrantLock();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 1 setting setupView
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_list);

		// 2 setting lv FlieOnClickListener
		lv = (ListView) this.findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filePath = list.get(position).getAbsolutePath();
				if (select.contains(filePath)) {
					select.remove(filePath);
				} else {
					select.add(filePath);
				}
				adapter.notifyDataSetChanged();
				if (select.isEmpty()) {
					uploadBtn.setText("上传");
				} else {
					uploadBtn.setText("上传(" + select.size() + ")");
				}
			}
		});
		uploadBtn = (Button) this.findViewById(R.id.upload);
		uploadBtn.setOnClickListener(this);
		allBtn = (Button) this.findViewById(R.id.all);
		allBtn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		// 3 setting TextView,ProgressBar
		title = (TextView) this.findViewById(R.id.title);
		type = this.getIntent().getIntExtra("type", ALL);
		currentPath = this.getIntent().getExtras().getString("path");
		String tmp = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Each type starts scanning from the same Download folder under external storage.
		if (type == ALL) {
			defpath = tmp + "/Download";
		} else if (type == APK) {
			title.setText("安装包");
			defpath = tmp + "/Download";
		} else if (type == AUDIO) {
			title.setText("音乐");
			defpath = tmp + "/Download";
		} else if (type == VIDEO) {
			title.setText("视频");
			defpath = tmp + "/Download";
		}
		
		full_path = (TextView) this.findViewById(R.id.full_path);
		full_path.setText("上传至：" + currentPath);
		if (currentPath.contains("/")) {
			currentPath = currentPath.substring(currentPath.lastIndexOf("/") + 1);
		}
		upath = (TextView) this.findViewById(R.id.dir);
		upath.setText(currentPath);
		
		bar = (ProgressBar) this.findViewById(R.id.bar);
		path = (TextView) this.findViewById(R.id.path);
		path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		findViewById(R.id.upload_dir).setOnClickListener(this);
		
		db = LocaldbUtil.getIntence(this);
		handler = new MyHandler(this);
		// init must run before the thread starts, because isDoc reads set during the scan and
		// while pruning.
		init();
		new Thread() {
			public void run() {
				getList();
			};
		}.start();
		// periodically refresh the list while scanning
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	private void getList() {
		lock.lock();
		// Loads the cached list for this category into listAll while holding the lock.
		db.getAll2(listAll, (type + 1) + "");
		if (listAll.isEmpty()) {
			lock.unlock();
			File root = new File(defpath);
			// Download is scanned first, then the whole storage tree with sec true, which skips
			// the Download folder so its files are not listed twice.
			getAllFiles(root, false);
			root = Environment.getExternalStorageDirectory();
			getAllFiles(root, true);
			// A cancelled scan is incomplete, so it is not saved as the category's cache.
			if (!cancel) {
				db.record2(listAll, (type + 1) + "");
			}
		} else {
			int count = listAll.size();
			// Walks from the end so removing an entry does not shift the indices still to be
			// visited; stale entries are missing files or ones whose extension is no longer in
			// set.
			for (int i = count - 1; i >= 0; i--) {
				File f = listAll.get(i);
				if (!f.exists() || !isDoc(f)) {
					listAll.remove(i);
				}
			}
			lock.unlock();
		}
		// Message 0 hides the bar and shows the total count; refresh then sees the hidden bar,
		// copies any last entries and stops polling.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		if (type == ALL) {
			set.add("txt");
			set.add("ppt");
			set.add("doc");
			set.add("xls");
			set.add("pdf");
			set.add("pptx");
			set.add("docx");
			set.add("xlsx");
			set.add("epub");
			set.add("rtf");
		} else if (type == APK) {
			set.add("apk");
		} else if (type == AUDIO) {
			set.add("mp3");
			set.add("ac3");
			set.add("aiff");
			set.add("amr");
			set.add("ape");
			set.add("au");
			set.add("dat");
			set.add("aac");
			set.add("flac");
			set.add("mmf");
			set.add("mp2");
		} else if (type == VIDEO) {
			set.add("asf");
			set.add("swf");
			set.add("avi");
			set.add("dcr");
			set.add("dvd");
			set.add("flv");
			set.add("3gp");
			set.add("ifo");
			set.add("mp4");
			set.add("m4a");
			set.add("mkv");
			set.add("mmm");
			set.add("mov");
			set.add("mp2v");
			set.add("mpeg");
			set.add("mpg");
			set.add("rm");
			set.add("rmvb");
			set.add("vob");
			set.add("wma");
			set.add("wmv");
			set.add("wpl");
		}
	}

	private void getAllFiles(File root, boolean sec) {
		if (cancel)
			return;
		File[] files = root.listFiles();
		if (files != null) {
			Message msg;
			for (File f : files) {
				if (cancel)
					return;
				if (sec) {
					if (f.isDirectory() && !f.getAbsolutePath().equals(defpath)) {
						// Message 3 shows the directory being entered in the path label, which is
						// ellipsized in the middle for long paths.
						msg = handler.obtainMessage(3, f.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(f, sec);
					} else if (isDoc(f)) {
						// The lock is taken per added file, so refresh can get it between appends
						// while the walk goes on.
						lock.lock();
						listAll.add(f);
						lock.unlock();
					}
				} else {
					if (f.isDirectory()) {
						msg = handler.obtainMessage(3, f.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(f, sec);
					} else if (isDoc(f)) {
						lock.lock();
						listAll.add(f);
						lock.unlock();
					}
				}
			}
		}
	}

	private boolean isDoc(File f) {
		String name = f.getName().toLowerCase(Locale.CHINA);
		// Only the text after the last dot counts, e.g. "Report.PDF" gives "pdf"; a name with no
		// dot is never matched.
		if (name.contains(".")) {
			name = name.substring(name.lastIndexOf(".") + 1);
			if (set.contains(name)) {
				return true;
			}
		}
		return false;
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<DocListActivity> mActivity;

		MyHandler(DocListActivity mActivity) {
			this.mActivity = new WeakReference<DocListActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			DocListActivity service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 0:
						service.bar.setVisibility(View.GONE);
						// Shows the total, e.g. "共42项" for 42 files found.
						service.path.setText("共" + service.listAll.size() + "项");
						break;
					case 1:
						service.refresh();
						break;
					case 3:
						service.path.setText(msg.obj.toString());
						break;
					case 4:
						service.timer.schedule(service.task, 1500, 200);
						break;
					case 2:
						if (Upload.uploading.size() <= 0 && !service.isFinishing()) {
							service.exitActivity(true);
						}
						break;
					case 5:
						Log.d(TAG, "发生异常了" + msg.obj);
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	};
	
	private void refresh() {
		boolean update = false;
		// tryLock keeps the UI thread from waiting on the scanner; if the lock is busy, this round
		// copies nothing and the next one catches up.
		if (lock.tryLock()) {
			try {
				if (list.size() != listAll.size()) {
					update = true;
				}
				if (update) {
					// Copies only the tail beyond what is shown, e.g. list size 10 and listAll
					// size 25 appends entries 10 to 24; this relies on listAll only growing once
					// refresh has started.
					for (int i = list.size(); i < listAll.size(); i++) {
						list.add(listAll.get(i));
					}
				}
			} finally {
				lock.unlock();
			}
		}
		if (update || adapter == null) {
			setAdapter();
		}
		// Keeps polling every 5 s while scanning; after the bar is hidden, listAll is dropped and
		// no further refresh is scheduled.
		if (bar.getVisibility() == View.VISIBLE) {
			handler.sendEmptyMessageDelayed(1, 5000);
		} else {
			listAll.clear();
			listAll = null;
		}
	}

	private void setAdapter() {
		if (adapter == null) {
			adapter = new DocListAdapter(this, list, select, type);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back without key repeat cancels the scan and finishes; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dealBack();
			handled = true;
		}
		return handled;
	}

	private void dealBack() {
		cancel = true;
		this.finish();
	}

	private void setAll() {
		if (adapter == null || list.isEmpty())
			return;
		all = !all;
		select.clear();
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
		// Every button is ignored while the scan is still running, including back and the folder
		// picker.
		if (bar.getVisibility() == View.VISIBLE) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.back:
			dealBack();
			break;
		case R.id.all:
			setAll();
			break;
		case R.id.upload:
			if (!select.isEmpty()) {
				String tmp = full_path.getText().toString();
				if (!tmp.isEmpty()) {
					tmp = tmp.substring("上传至：".length());
				}
				// With no chosen remote folder, the type picks a default one, e.g. AUDIO uploads
				// to "audio/".
				if (tmp.isEmpty()) {
					if (type == ALL) {
						tmp = "document/";
					} else if (type == APK) {
						tmp = "apk/";
					} else if (type == AUDIO) {
						tmp = "audio/";
					} else if (type == VIDEO) {
						tmp = "video/";
					}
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
					// Same key format as the photo chooser: local path, "#$%", then the remote
					// path.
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
				pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "隐藏", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exitActivity(false);
					}
				});
				pd.show();
			}
			break;
		case R.id.upload_dir:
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
				upath.setText(" " + path);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Needs pd, which only the upload click creates; cancelling the timer also stops further
	 * message-2 polls.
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

	@Override
	protected void onDestroy() {
		// Stops the polling timer so it cannot post to the handler after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}
}
