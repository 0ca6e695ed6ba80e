/*
 * Lets the user pick the folder used as the cache location, then moves the app's cache there. A
 * list shows only the subfolders of `cur_dir`; tapping a row either opens that folder or ticks it,
 * and the adapter reports the ticked path back through `onThisCurrentDir`, which stores it in
 * `currentPath`. On confirm, free space and write access are checked and the user is warned. The
 * old `.JalnorioCommon` tree is then deleted on a background thread, whose progress reaches the UI
 * as `MyHandler` messages. The new path is saved to preferences and the activity finishes with
 * result code 103.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.adapter.CacheFileListAdapter;
import com.jalnorio.jpushdemo.domain.FileItem;
import com.jalnorio.jpushdemo.util.FileUtils1;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NginxUtil;
import com.jalnorio.jpushdemo.util.PreferenceUtils;
import com.jalnorio.jpushdemo.view.BaseDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingCacheActivity extends Activity implements View.OnClickListener,
		CacheFileListAdapter.OnDirChangeListener{

	/**
	 * Bound to this activity in `onCreate`; the deletion thread and the keyboard delay post to it,
	 * and it is also given to `NginxUtil`.
	 */
	private Handler handler;
	private String path;
	private List<FileItem> dir_ent;
	public String start_path;
	/**
	 * The folder the user has chosen; null or empty means nothing is chosen and confirm only shows
	 * a toast.
	 */
	private String currentPath;
	private CacheFileListAdapter adapter;
	private TextView tv_back;
	private ListView cache_lv;
	private ProgressDialog progressD;
	private ImageButton ib_back;
	private File cur_dir;
	private ImageView ib_dir;
	private String tag = SettingCacheActivity.class.getSimpleName();
	private boolean firstFlag = true;
	private View rltitle1;
	private TextView tv_back1;
	private TextView tv_back2;
	/**
	 * Passed to the adapter when it is created; set only while the first listing finds
	 * `start_path`, and then to the number of entries in that listing.
	 */
	public int selectItem;
	private ProgressDialog cp_pb;
	private AlertDialog deldialog;
	private Button cache_seleok;
	/**
	 * Free space limit of 500 MiB, which is 524,288,000 bytes.
	 */
	private final long ave = 1024 * 1024 * 500l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// `firstFlag` is still true from the constructor, so the first `browse` below keeps
		// `currentPath` equal to `start_path`.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_cache);
		handler = new MyHandler(this);
		initView();

		// A saved cache path takes priority over the storage root set in the constructor.
		start_path = PreferenceUtils.getPreference(PreferenceUtils.settings,
				PreferenceUtils.cache, this);
		Log.e(tag, "start_path:" + start_path);
		if (TextUtils.isEmpty(path)) {
			path = "";
		}

		if (TextUtils.isEmpty(start_path)
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			start_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		currentPath = start_path;
		Log.e(tag, "currentPath：" + currentPath);
		// The parent folder is listed rather than `start_path` itself, so the saved folder appears
		// as a row and can be shown ticked.
		browse(new File(start_path).getParentFile());
		firstFlag = false;
	}

	/**
	 * Runs before `onCreate` and gives defaults that `onCreate` may replace from preferences.
	 */
	public SettingCacheActivity() {
		dir_ent = new ArrayList<FileItem>();
		start_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		cur_dir = new File(start_path);
		firstFlag = true;
	}

	private void initView() {
		ib_dir = (ImageView) findViewById(R.id.ib_dir);
		ib_dir.setOnClickListener(this);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		tv_back1 = (TextView) findViewById(R.id.tv_back1);
		tv_back1.setOnClickListener(this);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setText(path);
		rltitle1 = findViewById(R.id.rl_title1);
		rltitle1.setOnClickListener(this);
		// Both `tv_back` and `tv_back2` refer to the same `R.id.tv_back` view; the title is
		// written through `tv_back2`.
		tv_back2 = (TextView) findViewById(R.id.tv_back);
		cache_seleok = (Button) findViewById(R.id.cache_seleok);
		cache_seleok.setOnClickListener(this);
		cache_lv = (ListView) findViewById(R.id.cache_lv);
		cache_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// Selection is reset before every tap, so at most the tapped row can end up
				// ticked.
				adapter.initSelect();
				setOnItemListClick(id, v);
			}
		});
	}

	private void setOnItemListClick(long id, View v) {

		// The row id is used directly as an index into `dir_ent`, in the same order the adapter
		// shows.
		String name = dir_ent.get((int) id).getFile().getName();

		if (name.equals("..")) {
			File f = cur_dir.getParentFile();
			if (f != null) {
				browse(f);
			}
		} else {
			File localFile = new File(cur_dir.getAbsolutePath(), name);
			FileUtils1 u2 = new FileUtils1();
			// A folder is opened only when it has entries and can be read; otherwise the tap is
			// turned into a click on the row's checkbox, so selection goes through the adapter's
			// own handling.
			if (u2.getDirTotal(localFile) > 0) {
				if ((localFile.isDirectory()) && (localFile.canRead())) {
					browse(localFile);
				}
			}else{
				 v.findViewById(R.id.cache_cb).performClick();
			}
		}
	}

	private void browse(File dir) {
		if (dir.isDirectory()) {
			cur_dir = dir;
			// After the first listing, any move to another folder clears the selection; a new
			// choice must then come from `onThisCurrentDir`.
			if (!firstFlag) {
				currentPath = null;
			}
		}
		// A null result from `listFiles` (not a folder, or not readable) leaves the list empty.
		addFilesToList(dir.listFiles());
	}

	private void addFilesToList(File[] files) {
		dir_ent.clear();

		if (files != null) {
			// Only the first listing marks the entry matching `start_path` as selected; later
			// listings add every folder unselected.
			if (first) {
				for (int i = 0; i < files.length; i++) {
					Log.d(tag, files[i].getName() + " INDEX:" + i + start_path);
					if (files[i].isDirectory()) {
						// 默认路径

						if (files[i].getAbsolutePath().equals(start_path)) {
							// Each entry is inserted at index 0, so the rows appear in the reverse
							// of the `listFiles` order.
							dir_ent.add(0, new FileItem(files[i], true));
							selectItem = files.length;
						} else {
							dir_ent.add(0, new FileItem(files[i], false));
						}
					}
				}
				first = false;
			} else {
				for (File file : files) {
					if (file.isDirectory()) {
						dir_ent.add(0, new FileItem(file, false));
					}
				}
			}
		}

		// The adapter holds the same `dir_ent` list object, so later calls only need to notify it
		// of changes.
		if (adapter == null) {
			adapter = new CacheFileListAdapter(this, dir_ent, selectItem);
			cache_lv.setAdapter(adapter);
			adapter.setOnDirChangeListener(this);
		} else {
			adapter.notifyDataSetChanged();
		}

		updataTvTitle();

	}

	// 检测目录剩余容量是否不足500M
	private boolean checkMemorry(String path) {
		StatFs stat = new StatFs(path);
		// The product is taken as a long to avoid int overflow. Example: 4096-byte blocks ×
		// 100,000 free blocks = 409,600,000 bytes, which is under the limit, so the method returns
		// true, meaning space is short.
		long size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		return size < ave;
	}

	private void updataTvTitle() {
		tv_back2.setText(cur_dir.getAbsolutePath());
	}

	// 创建新目录
	private boolean mkdir(String pt) {
		File f = new File(pt);
		if (!f.exists()) {
			return f.mkdirs();
		}
		return false;
	}

	// 测试目录是否可读写
	private boolean CheckDirPermissions(String cacheStr) {
		// True only if a probe file could be created here and was then removed; if the probe name
		// already exists, the result is false.
		boolean result = false;
		File f = new File(cacheStr + File.separator + "283947598375837.log");

		// Gives true only when the folder did not already exist and `mkdirs` succeeded.
		if (!f.exists()) {
			try {
				result = f.createNewFile();
				if (result) {
					f.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == ib_dir) {
			showDirDialog();
		} else if (v == cache_seleok) {
			// Ignores further presses while the delete confirmation is already open.
			if (deldialog != null && deldialog.isShowing()) {
				return;
			}
			String cache_p = PreferenceUtils.getPreference(
					PreferenceUtils.settings, PreferenceUtils.cache, this);
			Log.e(tag, "start_path:" + start_path + "\n cache_p：" + cache_p
					+ "\n currentPath:" + currentPath);
			// Choosing the path that is already saved ends the activity without deleting anything.
			if (cache_p.equals(currentPath)) {
				this.finish();
				return;
			}

			if (!TextUtils.isEmpty(currentPath)) {
				if (!checkMemorry(currentPath)) {// 当前目录满足500M
					// Enough space: a writable folder goes to the delete confirmation, while an
					// unwritable one ends with result 103 and no extra.
					if (CheckDirPermissions(currentPath)) {
						showDelFileDialog();
					} else {
						Intent i = new Intent();
						setResult(103, i);
						finish();
					}
				} else {
					// CheckPermissions不可读写的情况 我们就不能删除源文件
					if (!CheckDirPermissions(currentPath)) {
						Intent i = new Intent();
						setResult(103, i);
						finish();
					} else {
						// Short of space but writable: warn first, and go on to the delete
						// confirmation only if the user chooses to change.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("提示");
						builder.setMessage("容量不足500M , 建议不修改路径");
						builder.setPositiveButton("修改",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										showDelFileDialog();
									}
								});
						builder.setNegativeButton("取消", null);
						builder.show();
						return;
					}
				}
			} else {
				showToast("请选择路径", true);
				return;
			}

		} else if (v == rltitle1 || v == tv_back1) {
			adapter.initSelect();
			dealBack();
		} else if (v == ib_back) {
			finish();
		}
	}

	private void showToast(String s, boolean b) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	// 返回上一级目录
	private void dealBack() {

		File f = cur_dir.getParentFile();
		// Climbing stops at `Environment.getRootDirectory()` and at the file system top, where the
		// parent is null.
		if (!Environment.getRootDirectory().equals(f)) {
			if (f != null) {
				browse(f);
				updataTvTitle();
			}
		}
	}

	public void showDelFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("更改路径将删除以前已缓存的内容,是否继续!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming stops the web server and sends the `jalnorio.courselist.chang`
				// broadcast before the old cache is deleted.
				deldialog.dismiss();
				String stopServer = WebServerManager.stopServer();
				Log.d(tag, "stopServer " + stopServer); // 停掉nginx
				sendBroadcast(new Intent("jalnorio.courselist.chang"));
				showProgressDialog();
			}
		});
		builder.setNegativeButton("取消", null);
		deldialog = builder.create();
		if (!deldialog.isShowing()) {
			deldialog.show();
		}
	}

	// 新建一个目录弹出框
	public void showDirDialog() {
		final BaseDialog dirDialog = new BaseDialog(this, R.style.commentDialog);
		dirDialog.findViewById(R.id.mkdir_message).setVisibility(View.VISIBLE);
		final EditText et_msg = (EditText) dirDialog
				.findViewById(R.id.et_message);
		et_msg.requestFocus();
		dirDialog.setTitle("创建文件夹");
		dirDialog.setPositiveButton("确定", new BaseDialog.OnBtClickListner() {
			@Override
			public void onClick() {
				String temp = et_msg.getText().toString();
				// The typed name is joined to `cur_dir`; an existing name or an empty field makes
				// `mkdir` return false, which gives the failure toast.
				if (mkdir(cur_dir + File.separator + temp)) {
					dirDialog.dismiss();
					showToast("文件夹创建成功", true);
					browse(cur_dir);
				} else {
					dirDialog.dismiss();
					showToast("文件夹创建失败", true);
				}
			}
		});
		dirDialog.setNegativeButton("取消", new BaseDialog.OnBtClickListner() {
			@Override
			public void onClick() {
				dirDialog.dismiss();
			}
		});

		dirDialog.show();
		// 弹出输入法
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) SettingCacheActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);
	}

	public void showProgressDialog() {
		final String temp = PreferenceUtils.getPreference(
				PreferenceUtils.settings, PreferenceUtils.cache, this);
		File file1 = new File(temp);

		progressD = new ProgressDialog(this);

		progressD.setTitle("正在删除文件...");
		progressD.setCancelable(false);
		progressD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Deletion targets `.JalnorioCommon` under the "path" preference of "Settings", not the
		// cache preference read above.
		String preference = PreferenceUtils.getPreference(
				"Settings", "path", this);

		final File pfile = new File(preference + File.separator
				+ ".JalnorioCommon");

		if (!pfile.exists()) {
			pfile.mkdirs();
		}
		final FileUtils1 util = new FileUtils1();
		// The file count becomes the bar's maximum; the callback value is compared against this
		// count, so it counts files rather than percent.
		final int fileTotal = util.getFileTotal(pfile);

		Log.d(tag, "文件总计:" + fileTotal + "个");
		progressD.setMax(fileTotal);
		progressD.show();

		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// The folder is first renamed to its own path plus the current millisecond
						// count, so its original name is free while deletion runs.
						File to = new File(pfile.getAbsolutePath()
								+ System.currentTimeMillis());
						boolean pflag = pfile.renameTo(to);

						Log.d(tag, "--->" + to.getAbsolutePath());
						util.delFile(to, new FileUtils1.DelFileListener() {
							@Override
							public void delFileCallBack(int percent) {
								Log.d(tag, "删除进度" + percent + "%" + fileTotal);
								// When the count reaches the total, the handler gets 2000 so the
								// new path is saved, `GlobalUrl.SPATH` points at the new folder,
								// and `checkNginx2` is started. The 1000 update below is still
								// posted afterwards.
								if (percent == fileTotal) {
									progressD.dismiss();
									handler.obtainMessage(2000, percent, 0)
											.sendToTarget();
									Log.d(tag, fileTotal + "=" + percent
											+ "文件删除完成开始CP配置文件");
									GlobalUrl.SPATH = currentPath
											+ "/.JalnorioCommon";
									new NginxUtil(SettingCacheActivity.this,
											handler).checkNginx2(true);
								}
								handler.obtainMessage(1000, percent, 0)
										.sendToTarget();
							}

							@Override
							public void nolFileCallBack() {
								// With nothing to delete, message 3000 saves the path and finishes
								// at once.
								progressD.dismiss();
								handler.sendEmptyMessage(3000);
							}
						});
					}
				}).start();
	}

	private boolean getPreference(String key, boolean value) {
		SharedPreferences settings = getSharedPreferences(STORE_NAME,
				Activity.MODE_PRIVATE);
		return settings.getBoolean(key, value);
	}

	long firstClickTime = 0;
	public boolean first = true;
	private String STORE_NAME = "Settings";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A second key press within 500 ms of the first closes the activity. The helper thread
		// resets the timestamp after 500 ms, so a slower press starts a new pair. Example: presses
		// 300 ms apart call `finish`, while presses 700 ms apart do not.
		if (firstClickTime > 0) {
			long sencondClickTime = System.currentTimeMillis();
			if (sencondClickTime - firstClickTime < 500) {
				finish();
				firstClickTime = 0;
			}
		} else {
			firstClickTime = System.currentTimeMillis();
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					firstClickTime = 0;
				}
			}.start();
		}

		// Back is always consumed and moves up one folder, even when the same press has just
		// called `finish`.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dealBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void changePreference(String key, boolean value) {
		SharedPreferences settings = getSharedPreferences(STORE_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void updataProgress(int progress) {
		progressD.setProgress(progress);
	}

	private class MyHandler extends Handler {

		/**
		 * A weak reference, so a queued message does not keep a closed activity in memory; `get()`
		 * is not null-checked before use.
		 */
		private WeakReference<SettingCacheActivity> mActivity;

		public MyHandler(SettingCacheActivity mActivity) {
			this.mActivity = new WeakReference<SettingCacheActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(tag, "what == " + msg.what);
			SettingCacheActivity service = mActivity.get();
			switch (msg.what) {
			case 1000:// 更新删除进度
				service.updataProgress(msg.arg1);
				break;
			// Saves the new cache path and shows a spinner, which stays up until message 5000
			// dismisses it.
			case 2000:// 删除文件后 开始创建配置文件
				service.updataProgress(msg.arg1);
				cp_pb = new ProgressDialog(service);
				cp_pb.setTitle("提示");
				cp_pb.setMessage("加载配置文件,请稍等....");
				cp_pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				cp_pb.show();
				MyLog.d("SettingCacheActivity", "sp = " + currentPath);
				PreferenceUtils.putPreference(PreferenceUtils.settings,
						PreferenceUtils.cache, currentPath, service);
				break;
			case 3000:// 没有需要删除的文件
				PreferenceUtils.putPreference(PreferenceUtils.settings,
						PreferenceUtils.cache, currentPath, service);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("isChange", true);
				setResult(103, resultIntent);
				service.finish();
				break;
			// Messages 4000 and 5000 are not posted by code in this class; both end with result
			// 103 and `isChange` set to true.
			case 4000:
				Intent resultIntent2 = new Intent();
				resultIntent2.putExtra("isChange", true);
				setResult(103, resultIntent2);
				service.finish();
				break;
			case 5000:
				cp_pb.dismiss();
				Intent resultIntent1 = new Intent();
				resultIntent1.putExtra("isChange", true);
				setResult(103, resultIntent1);
				service.finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onThisCurrentDir(String path) {
		currentPath = path;
	}

	@Override
	public void onPermissionsFailCallback() {
		// Clearing the choice makes the next confirm show "请选择路径" instead of moving the cache.
		currentPath = "";
	}
}
