/*
 * Lets the user browse storage from the external storage root and pick readable files to queue for
 * upload to a remote path. The path comes from the "path" extra or from NetFolderActivity. dir_ent
 * and the selection set are both handed to FileListAdapter, so browse and setAll change them in
 * place and then refresh the list. Pressing upload puts one LocalFileItem per chosen file into
 * Upload.upload, records history and starts Upload with the handler. Once message 4 arrives, the
 * timer sends message 2 every 200 ms until Upload.uploading is empty, and then the activity closes
 * with RESULT_OK.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.HistoryDBUtil;
import com.jalnorio.jpushdemo.domain.LocalFileItem;
import com.jalnorio.yun.adapter.FileListAdapter;
import com.jalnorio.yun.engine.Upload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "FileBrowser";
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled, never reassigned.
	 */
	private List<File> dir_ent = new ArrayList<File>();// 目录内容
	private String start_path = Environment.getExternalStorageDirectory()
			.getAbsolutePath();// 最初始的目录
	private File cur_dir = new File(start_path);
	private ListView lv;// 目录内容显示
	private Button allBtn;// 全选
	private Button uploadBtn;// 全部上传
	private TextView title;// 显示当前路径
	private TextView full_path, upath;// 上传路径
	private FileListAdapter adapter;
	private ProgressDialog pd;
	/**
	 * Holds absolute paths, and is cleared whenever the shown directory changes.
	 */
	private HashSet<String> set = new HashSet<String>();// 存储选取的文件
	/**
	 * Entering a directory while this is true calls performClick, which toggles it back to false
	 * and resets both button labels.
	 */
	private boolean all = false;
	private Handler handler;
	private Timer timer;
	private MyTimerTask task;
	/**
	 * Holds the full remote path at first, then only its last segment for display.
	 */
	private String currentPath;

	/**
	 * Directories are each inserted at index 0, so they come before files and in reverse of their
	 * listFiles order. For example, listing [a(dir), b.txt, c(dir)] gives [c, a, b.txt], then ".."
	 * makes it ["..", c, a, b.txt]. A null array leaves only "..". The adapter is created on the
	 * first call and only notified afterwards.
	 */
	private void addFilesToList(File[] files) {
		dir_ent.clear();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					dir_ent.add(0, f);
				} else {
					dir_ent.add(f);
				}
			}
		}
		if (cur_dir.getParent() != null) {
			dir_ent.add(0, new File(".."));
		}
		if (adapter == null) {
			adapter = new FileListAdapter(this, dir_ent, set);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * cur_dir must be updated before addFilesToList, because the ".." row depends on cur_dir
	 * having a parent.
	 */
	private void browse(File f) {
		Log.d("tag", "browse:" + f.getPath());
		if (f.isDirectory()) {
			cur_dir = f;
		}
		addFilesToList(f.listFiles());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry a "path" string extra, since currentPath is used below
		// without a null check.
		currentPath = bundle.getString("path");
		setContentView(R.layout.activity_doc_list);
		timer = new Timer();
		task = new MyTimerTask();
		// The weak reference lets a pending message arrive after the activity is gone without
		// keeping it in memory.
		handler = new MyHandler(BrowserActivity.this);
		title = (TextView) this.findViewById(R.id.title);
		title.setText(start_path);

		findViewById(R.id.bar).setVisibility(View.GONE);
		findViewById(R.id.path).setVisibility(View.GONE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.upload_dir).setOnClickListener(this);

		allBtn = (Button) findViewById(R.id.all);
		allBtn.setOnClickListener(this);
		uploadBtn = (Button) findViewById(R.id.upload);
		uploadBtn.setOnClickListener(this);
		full_path = (TextView) findViewById(R.id.full_path);
		upath = (TextView) findViewById(R.id.dir);

		// The upload click later strips this prefix to recover the full remote path. For example,
		// "docs/work" shows "work" in upath.
		full_path.setText("上传至：" + currentPath);
		if (currentPath.contains("/"))
			currentPath = currentPath.substring(currentPath.lastIndexOf("/") + 1);
		upath.setText(currentPath);

		lv = (ListView) findViewById(R.id.list);
		// 列表点击事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = dir_ent.get((int) id).getName();
				// The ".." row moves to cur_dir's parent rather than opening a file named "..".
				if (name.equals("..")) {
					File f = cur_dir.getParentFile();
					if (f != null) {
						title.setText(f.getAbsolutePath());
						browse(f);
					}
					return;
				}
				File f = new File(cur_dir.getAbsolutePath(), name);
				if (f.isDirectory()) {
					if (f.canRead()) {
						set.clear();
						title.setText(f.getAbsolutePath());
						browse(f);
						if (all)
							allBtn.performClick();
						else
							uploadBtn.setText("上传");
					} else {
						Toast.makeText(BrowserActivity.this, "系统保护目录，没有读权限",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// A file row toggles its membership in set, and this row's checkbox image is
					// updated directly.
					ImageView image = (ImageView) view.findViewById(R.id.arrow);
					if (set.contains(f.getAbsolutePath())) {
						set.remove(f.getAbsolutePath());
						image.setImageResource(R.drawable.checkbox_off);
						if (set.isEmpty())
							uploadBtn.setText("上传");
					} else {
						// Unreadable files cannot be selected.
						if (f.canRead()) {
							set.add(f.getAbsolutePath());
							image.setImageResource(R.drawable.checkbox_on);
							uploadBtn.setText("上传(" + set.size() + ")");
						} else {
							Toast.makeText(BrowserActivity.this, "系统保护文件，没有读权限",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		// 浏览当前文件夹
		File f = new File(start_path);
		browse(f);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first press is handled; auto-repeats fall through to the default handling.
			if (event.getRepeatCount() == 0) {// 判断是否第一次按返回健防止数据错误
				dealBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理返回事件
	 */
	private void dealBack() {
		// Navigation is not limited to start_path: back keeps climbing until the filesystem root,
		// where getParentFile returns null and the activity finishes.
		File f = cur_dir.getParentFile();
		if (f == null)
			finish();
		else {
			title.setText(f.getAbsolutePath());
			set.clear();
			uploadBtn.setText("上传");
			browse(f);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode 0 matches the upload_dir launch. Any exception, such as a missing path, is
		// swallowed and the previous target stays.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			try {
				String path = data.getStringExtra("path");

				full_path.setText("上传至：" + path);
				if (path.contains("/"))
					path = path.substring(path.lastIndexOf("/") + 1);
				upath.setText(" " + path);
			} catch (Exception e) {
			}
		}
	}

	/** 获取preference中的值 */
	private boolean getPreferenceBoolean(String preferenceKey) {
		SharedPreferences setGet = getSharedPreferences("Settings", MODE_PRIVATE);
		boolean set = setGet.getBoolean(preferenceKey, false);
		return set;
	}

	/** 全选 */
	private void setAll() {
		if (adapter != null && !dir_ent.isEmpty()) {
			int start = -1;// 记录选中的第一个item index
			all = !all;
			set.clear();
			if (all) {
				for (int i = 0; i < dir_ent.size(); ++i) {
					File f = dir_ent.get(i);
					if (!f.isFile())
						continue;
					if (f.canRead()) {
						set.add(f.getAbsolutePath());
						if (start == -1)
							start = i;
					}
				}
				allBtn.setText("全不选");
				if (!set.isEmpty())
					uploadBtn.setText("上传(" + set.size() + ")");
			} else {
				allBtn.setText("全选");
				uploadBtn.setText("上传");
			}
			adapter.notifyDataSetChanged();
			if (start != -1)
				lv.setSelection(start);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all:
			setAll();
			break;
		case R.id.back:
			dealBack();
			break;
		case R.id.upload:
			if (set.isEmpty())
				break;
			// full_path always starts with the prefix set by this class. For example, "上传至：docs"
			// becomes "docs/", so a.txt targets "docs/a.txt", while an empty path falls back to
			// "file/".
			String tmp = full_path.getText().toString();
			if (!tmp.isEmpty())
				tmp = tmp.substring("上传至：".length());
			if (tmp.isEmpty())
				tmp = "file/";
			else
				tmp += "/";
			for (Iterator<String> itr = set.iterator(); itr.hasNext();) {
				String str = itr.next();
				File f = new File(str);
				String p = tmp + f.getName();
				LocalFileItem item = new LocalFileItem();
				item.upload = false;
				item.time = f.lastModified();
				item.diskPath = p;
				// The key joins the local absolute path and the remote path with "#$%"; each item
				// starts with upload false and the file's lastModified time.
				Upload.upload.put(str + "#$%" + p, item);
			}
			// 记录上传历史
			HistoryDBUtil.getIntence(this).add(set, 0, tmp);

			// The dialog cannot be cancelled. Its "隐藏" button calls exitActivity(false), which
			// finishes without the completion toast.
			Upload.startUpload(this, handler);
			pd = new ProgressDialog(BrowserActivity.this);
			pd.setIconAttribute(android.R.attr.alertDialogIcon);
			pd.setTitle("上传");
			pd.setMessage("文件正在上传中,请稍等...");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "隐藏",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							exitActivity(false);
						}
					});
			pd.show();
			break;
		case R.id.upload_dir:
			Intent intent = new Intent(BrowserActivity.this,
					NetFolderActivity.class);
			startActivityForResult(intent, 0);
			break;

		}

	}

	/**
	 * Message 4 schedules the timer task after 1500 ms and then every 200 ms. Message 2 exits once
	 * Upload.uploading is empty, and the isFinishing check stops ticks that are already queued
	 * from exiting twice. Message 5 is only logged.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<BrowserActivity> mActivity;

		MyHandler(BrowserActivity activity) {
			mActivity = new WeakReference<BrowserActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BrowserActivity instance = mActivity.get();
			if (instance != null) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 4:// 开始定时检查上传进度
					instance.timer.schedule(instance.task, 1500, 200);
					break;
				case 2:// 检查上传是否完成
					if (Upload.uploading.size() <= 0 && !instance.isFinishing()) {// 上传完成退出
						instance.exitActivity(true);
					}
					break;

				case 5:// 发生异常了
					Log.d(TAG, "发生异常了" + msg.obj);
					break;
				}
			}
		}
	}

	/**
	 * pd is only created by the upload click, so this runs only after an upload has started.
	 * RESULT_OK is set whatever flag is, and cancelling the timer stops further message 2 ticks.
	 */
	private void exitActivity(boolean flag) {
		timer.cancel();
		Upload.upload.clear();
		pd.dismiss();
		if (flag)
			Toast.makeText(this, "上传完成", Toast.LENGTH_SHORT).show();
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Covers leaving by the back key; cancelling a Timer more than once has no further effect.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the Timer's own thread and only posts message 2, so the completion check runs on the
	 * handler's thread.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	}
}
