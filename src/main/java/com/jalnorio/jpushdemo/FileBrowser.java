/*
 * Lets the user pick a writable folder by walking directories, starting one level above the
 * external storage directory. browse makes a folder current, probes it with a test file to enable
 * or disable the OK button and show free space, then lists it through addFilesToList.
 * addFilesToList rebuilds dir_ent and refreshes the adapter, and item clicks call browse again.
 * cur_dir is shared by all of these, so browse must set it before the list is rebuilt. The OK
 * button acts only when the "from" extra is 0; a missing extra leaves from at its default of 0.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jalnorio.jpushdemo.adapter.FileListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker that lists only subdirectories. When opened with "from" 0, the OK button saves the
 * current folder plus "/jalnorioFile" under key "path" and returns result 10.
 */
public class FileBrowser extends Activity {

	private String STORE_NAME = "Settings";
	private ListView lv;
	/**
	 * Directory names shown in the list, in display order; a click uses this same index to find
	 * the chosen name.
	 */
	private List<String> dir_ent = new ArrayList<String>();
	private List<String> file_name = new ArrayList<String>();
	private FileListAdapter adapter;
	private File cur_dir;
	private Button exitBtn;
	private String newPath;
	private int from;
	private ProgressDialog m_pDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelistlayout);
		Bundle extras = FileBrowser.this.getIntent().getExtras();
		if (extras != null) {
			from = extras.getInt("from");
		}
		lv = (ListView) findViewById(R.id.list);
		lv.setCacheColorHint(0);
		ColorDrawable sage = new ColorDrawable(0xFF000000);
		lv.setDivider(sage);
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on the adapter's item id equalling the index into dir_ent.
				String filename = dir_ent.get((int) id);
				if (filename.equals("..")) {
					// At the filesystem root getParent() is null, so ".." is not listed there and
					// this guard stops a null folder being browsed.
					if (cur_dir.getParent() != null) {
						browse(cur_dir.getParentFile());
					}
				} else {
					// Non-directories never reach dir_ent, so the selection is normally a
					// subfolder of cur_dir.
					File selection = new File(cur_dir.getAbsolutePath(), filename);
					browse(selection);
				}
			}
		});

		// Built here and configured, but this code never shows it.
		m_pDialog = new ProgressDialog(FileBrowser.this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle("提示");
		m_pDialog.setMessage("更改存储目录...");
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(false);


		exitBtn = (Button) findViewById(R.id.okBtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (from == 0) {
					// The folder stored is always the current one, not the list row last touched.
					newPath = cur_dir.getAbsolutePath();
					// Saved in the "down" preferences, unlike getPreference, which reads
					// STORE_NAME ("Settings").
					changePreference("path", newPath + "/jalnorioFile");
					File myFile = new File(newPath + "/jalnorioFile");
					// Creates the folder and any missing parents; the result is not checked, so
					// the path is saved even if creation fails.
					myFile.mkdirs();


					setResult(10);
					finish();
				}
			}
		});
		// Runs after field initialisers, so start_path is already set here.
		cur_dir = new File(start_path);
		browse(new File(start_path));
	}

	/**
	 * Field initialisers run before onCreate, so this is ready when the first browse happens.
	 */
	private String start_path = Environment.getExternalStorageDirectory().getParent();

	private void combineFile(String path, String savePath) {
		try {
			File mfile = new File(path);
			if (mfile.exists() && mfile.isDirectory() && mfile.listFiles().length > 0) {
				String name1 = null, name = "";
				int i = 0;
				FileOutputStream fos = null;
				File[] files = mfile.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						if (!file.getName().equals("Save"))
							combineFile(file.getAbsolutePath(), savePath);
					} else {
						String fileName = file.getName();

						if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
							writeFile(file.getAbsolutePath(), savePath + "/" + fileName);
						} else {

							if (fileName.contains("_")) {
								if (name1 == null) {
									name1 = fileName.split("_")[0];
									name = new File(name1 + "_0").getParentFile().getName();
									fos = new FileOutputStream(new File(savePath + "/" + name + ".wat"));

								}
								i++;
							}
						}
					}
				}
				for (int j = 0; j < i; j++) {
					writeFile(new File(name1 + "_" + j), fos);
				}
				if (fos != null) {
					fos.close();
					file_name.add(name);
				}
			}
		} catch (Exception e) {

		}
	}

	private void writeFile(File inFile, FileOutputStream fos) {
		try {
			byte[] buffer = new byte[1024];

			FileInputStream fis = new FileInputStream(inFile);

			int byteCount;
			while ((byteCount = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, byteCount);
			}
			fis.close();

		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	private void writeFile(String path, String savePath) {
		try {
			// Creates the destination's parent folders first, because FileOutputStream fails if
			// they are missing.
			File parent = new File(savePath).getParentFile();
			if (!(parent.exists() && parent.isDirectory())) {
				parent.mkdirs();
			}
			byte[] buffer = new byte[512];

			FileInputStream fis = new FileInputStream(path);
			FileOutputStream fos = new FileOutputStream(savePath);

			int len;
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fis.close();
			fos.close();

		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Copies a tree: it recreates each subfolder under savePath and copies files byte for byte
	 * with writeFile. The source is left in place, and an empty or missing source does nothing.
	 */
	private void moveDir(String path, String savePath) {
		File file = new File(path);
		if (file.exists() && file.isDirectory() && (file.listFiles().length > 0)) {
			File[] list = file.listFiles();
			for (File f : list) {
				if (f.isDirectory()) {
					File f1 = new File(savePath + "/" + f.getName());
					if (!(f1.exists() && f1.isDirectory())) {
						f1.mkdirs();
					}
					moveDir(f.getAbsolutePath(), savePath + "/" + f.getName());
				} else {
					writeFile(f.getAbsolutePath(), savePath + "/" + f.getName());
				}
			}
		}
	}

	/**
	 * Deletes children depth first, because File.delete only removes empty directories; the folder
	 * itself is removed last.
	 */
	private void deleteFolder(File path) {
		if (path.exists() && path.isDirectory()) {
			if (path.listFiles().length > 0) {
				for (File file : path.listFiles()) {
					if (file.isDirectory()) {
						deleteFolder(file);
					}
					file.delete();
				}
			}
			path.delete();
		}
	}

	private void browse(final File f) {
		Log.d("tag", "browse:" + f.getPath());
		// If f is not a directory, cur_dir keeps its old value and listFiles returns null, so the
		// list shows only "..".
		if (f.isDirectory()) {
			cur_dir = f;
			if (testFolder(f.getAbsolutePath())) {
				exitBtn.setEnabled(true);
				exitBtn.setText("选择当前目录\n剩余容量：" + remainSpace(f));
			} else {
				exitBtn.setEnabled(false);
				exitBtn.setText("只读目录");
			}
		}
		// run() is called directly, so the listing happens on the calling (UI) thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				File[] children = f.listFiles();
				addFilesToList(children);
			}
		};
		r.run();
	}

	private void addFilesToList(final File[] files) {
		// Cleared in place, because the adapter keeps a reference to this same list.
		dir_ent.clear();
		if (cur_dir.getParent() != null) {
			dir_ent.add("..");
		}
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					String dirname = file.getName();
					dir_ent.add(dirname);
				}
			}
		}


		// The adapter is created once, on the first listing; later calls only notify it of
		// changes.
		if (adapter == null) {
			adapter = new FileListAdapter(this, dir_ent);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void changePreference(String key, String value) {
		SharedPreferences mPrefs = getSharedPreferences("down", 0);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	private String getPreference(String key) {
		SharedPreferences mPrefs = getSharedPreferences(STORE_NAME, 0);
		String silent = mPrefs.getString(key, "");
		return silent;
	}

	/**
	 * Free space is available blocks times block size. For example, 1,000,000 blocks of 4096 bytes
	 * is 3906.25 MB; that is over 1024, so it shows "3.81GB". Returns "" if StatFs throws.
	 */
	private String remainSpace(File file) {
		String space = "";
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			StatFs sf = new StatFs(file.getPath()+"");
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getAvailableBlocks();
			// The long product is computed before dividing by a double, so it is not truncated to
			// whole megabytes.
			double availCount = blockCount * blockSize/(1024.0*1024.0);
			if (availCount > 1024){
				space=df.format(availCount / 1024.0) + "GB";
			}else {
				space=df.format(availCount) + "MB";
			}
		} catch (Exception e) {
		}
		return space;
	}

	private void changePreferenceBoolean(String key, boolean flag) {
		SharedPreferences mPrefs = getSharedPreferences(STORE_NAME, 0);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(key, flag);
		edit.commit();
	}

	/**
	 * A folder counts as writable only if "test.a" can be created, written and closed; any
	 * exception makes it read-only. The probe file is deleted on success, and an existing file of
	 * that name is overwritten.
	 */
	private boolean testFolder(String path) {
		boolean flag = true;
		File f = new File(path + "/test.a");
		FileWriter fw = null;
		try {
			fw = new FileWriter(f);
			fw.write("test");
			fw.close();
			fw = null;
			f.delete();
		} catch (Exception e) {
			Log.e("tag", "test " + e.toString());
			flag = false;
		} finally {
			// Reached with fw non-null only when write or close threw, so the writer is not left
			// open.
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) {
				}
			}
		}
		return flag;
	}
}
