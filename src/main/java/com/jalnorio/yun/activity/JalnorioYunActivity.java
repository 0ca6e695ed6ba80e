/*
 * Shows the files of a network disk as a list the user can browse. Login runs on a worker thread,
 * and then the listing of the directory at the head of `root` is fetched into `clist` on another
 * thread. Results go back to the main thread through `MyHandler` as message codes: 0 for a token,
 * 1 for a listing, 2 for usage JSON and 5 for a toast. Opening a directory pushes its path onto
 * `root` and the parent listing onto `listAll`; back pops both. A visible `bar` serves as the busy
 * flag that blocks overlapping loads and taps.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LoadHtmlActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.NetFileItem;
import com.jalnorio.yun.adapter.NetFileListAdapter;
import com.jalnorio.yun.engine.NetFile;
import com.jalnorio.yun.engine.JalnorioYunApi;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class JalnorioYunActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "JalnorioYunActivity";
	private TextView about;
	private NetFileListAdapter adapter;
	private TextView tv_mkdir;
	private String currentPath;
	private NetFile util;
	private onPathChangeListener onPathChangeListener;
	private ImageButton ib_back;
	private TextView tv_left;
	private TextView tv_use;
	private TextView tv_upload;
	private String usr;
	private String pas;
	private String sitecode;
	private JalnorioYunApi api;

	private PullToRefreshListView listview;
	/**
	 * Depth below the top level: `clickItem` raises it and `dealBack` lowers it, and `dealBack`
	 * only pops while it is positive.
	 */
	private int current = 0;
	public String url = "https://netdisk.example/api";
	private ProgressBar bar;
	private View empty;
	private View empty_net;
	private ProgressBar yun_pb;
	private View empty_timeout;
	private TextView yun_dir;
	private boolean init;
	private ListView lv;
	/**
	 * Stack of directory paths, with the current one at index 0; `initView` seeds it with "" and
	 * `isRoot` treats that as the top level.
	 */
	private ArrayList<String> root = new ArrayList<String>();
	private HashMap<String, NetFileItem> map = new HashMap<String, NetFileItem>();
	/**
	 * Backing list handed to the adapter; `setAdapter` copies `clist` into it, so the worker
	 * thread never writes to the list on screen.
	 */
	private ArrayList<NetFileItem> list = new ArrayList<NetFileItem>();
	private ArrayList<NetFileItem> clist = new ArrayList<NetFileItem>();
	/**
	 * Listings of the parent levels, newest at index 0, restored one at a time by `dealBack`.
	 */
	private ArrayList<ArrayList<NetFileItem>> listAll = new ArrayList<ArrayList<NetFileItem>>();
	private Handler handler;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun);
		Intent intent = getIntent();
		usr = intent.getStringExtra("usr");
		pas = intent.getStringExtra("pas");
		// Reads the first site entry, so the global login data must be filled in before this
		// activity starts.
		sitecode = GloableParameters.login.site[0].JGID;
		// The handler must exist before `authorizeAndInitInfo`, because that method's thread posts
		// to it; `initView` must also come first, because the method reads `bar`.
		handler = new MyHandler(this);
		initView();
		authorizeAndInitInfo(usr, pas);
	}

	private void temp() {
		GloableParameters.login.site[0].JGID = "demosite";
		GloableParameters.login.studentId = "demo_user";
		usr = "demo_user";
		pas = "PASSWORD_PLACEHOLDER";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume `bar` is already visible from login, so `getFileList` returns at
		// once and the listing arrives later through message 0.
		if (list.isEmpty()) {
			getFileList();
		} else {
			reload();
		}
	}

	private void initView() {
		yun_pb = ((ProgressBar) this.findViewById(R.id.yun_progressbar));
		about = (TextView) findViewById(R.id.about);
		about.setOnClickListener(this);
		ib_back = (ImageButton) findViewById(R.id.back);
		tv_upload = (TextView) findViewById(R.id.upload);
		tv_upload.setVisibility(View.VISIBLE);
		tv_mkdir = (TextView) findViewById(R.id.mkdir);
		tv_mkdir.setOnClickListener(this);
		tv_use = (TextView) findViewById(R.id.use);
		tv_left = (TextView) findViewById(R.id.total);
		yun_dir = (TextView) findViewById(R.id.yun_dir);
		empty = findViewById(R.id.empty);
		empty_net = findViewById(R.id.empty_net);
		empty_timeout = findViewById(R.id.empty_timeout);
		bar = (ProgressBar) findViewById(R.id.bar);
		listview = (PullToRefreshListView) findViewById(R.id.yun_list);
		listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		root.add(0, "");
		lv = listview.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (bar.getVisibility() != View.VISIBLE) {
					// The pull-to-refresh header takes position 0, so subtracting one gives the
					// index into `list`.
					clickItem(position - 1, view);
				}
			}
		});
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (bar.getVisibility() != View.VISIBLE) {
					String label = DateUtils.formatDateTime(
							JalnorioYunActivity.this, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					if (list.isEmpty()) {
						getFileList();
					} else {
						reload();
					}
				}
			}
		});
		ib_back.setOnClickListener(this);
		tv_upload.setOnClickListener(this);
	}

	private void authorizeAndInitInfo(final String usrname,
			final String password) {
		// A visible `bar` means a request is running, so a second call does nothing.
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
			if (api == null) {
				api = new JalnorioYunApi(url, sitecode, usr, password);
			} else {
				api.updateInfo(usr, password);
			}
			if (util == null) {
				util = new NetFile(api, this);
			}
			new Thread() {
				@Override
				public void run() {
					try {
						// Usage info is still requested when the token fails, so the quota bar can
						// update even after a login error toast.
						if (util.getToken()) {
							CrashApplication.util = util;
							handler.sendEmptyMessage(0);
						} else {
							Message msg = handler.obtainMessage(5, "错误的用户名或密码");
							handler.sendMessage(msg);
						}
						String usrInfo = util.getUsrInfo();
						if (!StringUtils.isEmpty(usrInfo)) {
							Message msg = handler.obtainMessage(2, usrInfo);
							handler.sendMessage(msg);
						}
					} catch (ConnectTimeoutException e) {
						Message msg = handler.obtainMessage(5, "网络超时，请稍后重试");
						handler.sendMessage(msg);
					} catch (SocketTimeoutException e) {
						Message msg = handler.obtainMessage(5, "网络超时，请稍后重试");
						handler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = handler.obtainMessage(4, e.toString());
						handler.sendMessage(msg);
					}

				}
			}.start();
		}
	}

	/**
	 * Clears both lists and notifies first, so the old entries vanish while the fresh listing
	 * loads; `adapter` exists here because `list` was non-empty.
	 */
	private void reload() {
		clist.clear();
		list.clear();
		adapter.notifyDataSetChanged();
		getFileList();
	}

	/**
	 * For example, usage 524288000 with quota 2147483648 shows "500.0MB" used and "1.5GB" left,
	 * and the progress becomes (int) 24.41 = 24.
	 */
	private void setLimit(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		long use = obj.getLong("usage");
		long total = obj.getLong("quota");
		long left = total - use;
		String usedSize = getSize(use);
		String leftSize = getSize(left);
		tv_use.setText(usedSize);
		tv_left.setText(leftSize);
		// Multiplying by 100 before the division keeps the fraction; a quota of 0 makes the float
		// infinite or NaN, which the int cast turns into the maximum int or 0.
		long percentp = use * 100;
		float percent = (float) (percentp / (total * 1.0));
		yun_pb.setProgress((int) percent);
		yun_pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Works in binary units with one decimal: 524288 gives "0.5MB", and 1572864000 is 1500 MB, at
	 * least 1024, so it gives "1.5GB".
	 */
	private String getSize(long value) {
		DecimalFormat df = new DecimalFormat("######0.0");
		float M = value / 1048576.0f;
		String totalSize;
		if (M < 1024.0f) {
			totalSize = df.format(M) + "MB";
		} else {
			M = M / 1024.0f;
			totalSize = df.format(M) + "GB";
		}
		return totalSize;
	}

	private void clickItem(int index, View view) {
		NetFileItem item = list.get(index);
		if (item.deleted) {
			showToast("该文件已删除");
		} else {
			if (item.isDir) {
				if (onPathChangeListener != null) {
					onPathChangeListener.onPathChange(item.path);
				}
				// Saves the level now shown before `clist` is replaced, so `dealBack` can restore
				// it without a network call.
				listAll.add(0, clist);
				list.clear();
				adapter.notifyDataSetChanged();
				root.add(0, item.path);
				clist = new ArrayList<NetFileItem>();
				current++;
				getFileList();
			} else {
				Intent intent = new Intent(this, JalnorioYunFileActiviy.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("item", item);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		// Runs for every tap, files included, so the label always shows the head of `root`.
		updateUI(root.get(0));
	}

	private void updateUI(String info) {
		yun_dir.setText(info);
	}

	private void getFileList() {
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					try {
						// Adds into `clist` without clearing it; callers clear or replace `clist`
						// beforehand.
						util.getFileList(clist, root.get(0));
						handler.sendEmptyMessage(1);

					} catch (Exception e) {
						Message msg = handler.obtainMessage(5, String.valueOf(e.getMessage()));
						handler.sendMessage(msg);
					}

				}
			}.start();
		}
	}

	private boolean isRoot() {
		return root.get(0).equals("");
	}

	private String MD5(String md5) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to a byte, which keeps only its low 8 bits, so the hash matches the
		// UTF-8 form only for ASCII input.
		char[] charArray = md5.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			// Pads to two hex digits, so the result is always 32 characters; it is "" only when
			// the algorithm is unavailable.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	private void setAdapter() {
		list.clear();
		// Runs on the main thread, after the worker thread has finished filling `clist`.
		list.addAll(clist);
		if (adapter == null) {
			adapter = new NetFileListAdapter(this, list, map);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// The empty view shows only when the directory has no entries, not while a load is
		// running.
		if (list.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<JalnorioYunActivity> mActivity;

		MyHandler(JalnorioYunActivity activity) {
			mActivity = new WeakReference<JalnorioYunActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			JalnorioYunActivity activity = mActivity.get();
			// Through the weak reference, messages that arrive after the activity is collected are
			// dropped.
			if (activity != null) {
				super.handleMessage(msg);
				try {
					// Every message except usage info (2) clears the busy state first, since that
					// one can arrive while a list load is running.
					if (msg.what != 2) {
						activity.bar.setVisibility(View.GONE);
						activity.listview.onRefreshComplete();
					}
					// Any exception here, such as bad usage JSON, is swallowed, so one bad message
					// doesn't crash the activity.
					switch (msg.what) {
					case 0:
						activity.getFileList();
						break;
					case 1:
						activity.setAdapter();
						break;
					case 2:
						activity.setLimit(msg.obj.toString());
						break;
					case 3:
						activity.empty_net.setVisibility(View.VISIBLE);
						break;
					case 5:
						activity.showToast(msg.obj.toString());
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Matches the hardware back key: at the top level it closes the activity, and
			// elsewhere it goes up one directory.
			if (isRoot()) {
				finish();
			} else {
				dealBack();
			}
			break;
		case R.id.upload:
			Intent intent = new Intent(this, UploadMenu.class);
			intent.putExtra("path", root.get(0));
			startActivity(intent);
			break;
		case R.id.about:
			Intent it = new Intent(this, LoadHtmlActivity.class);
			it.putExtra("url", "file:///android_asset/aboud/aboud_yun.html");
			it.putExtra("title", "云盘使用说明");
			startActivity(it);
			break;
		case R.id.mkdir:
			mkdir();
			break;

		default:
			break;
		}
	}

	private void mkdir() {
		showDirDialog();
	}

	private void showDirDialog() {

	}

	public interface onPathChangeListener {
		public void onPathChange(String currentPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so this activity consumes all key-down events, not only
		// back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRoot()) {
				finish();
			} else {
				dealBack();
			}
		}
		return true;
	}

	/**
	 * For example, with `root` ["b","a",""], `listAll` [A, R] and `current` 2, one call shows A
	 * with `root` ["a",""] and `current` 1. It returns false only at the top level, and it returns
	 * true without change while a load runs.
	 */
	public boolean dealBack() {
		if (current <= 0 || listAll.isEmpty()) {
			tv_upload.setVisibility(View.VISIBLE);
			tv_mkdir.setVisibility(View.GONE);
			return false;
		} else {
			if (bar.getVisibility() == View.VISIBLE) {
				return true;
			} else {
				current--;
				clist = listAll.get(0);
				listAll.remove(0);
				root.remove(0);
				if (onPathChangeListener != null) {
					// `root` keeps `current` + 1 entries, so after a pop at least the "" entry is
					// left.
					if (root.isEmpty()) {
						onPathChangeListener.onPathChange("");
					} else {
						onPathChangeListener.onPathChange(root.get(0));
					}
				}
				// Restores the saved listing directly, without a network request.
				setAdapter();
				updateUI(root.get(0));
				return true;
			}
		}

	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
