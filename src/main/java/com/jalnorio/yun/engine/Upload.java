/*
 * Keeps static upload state: upload holds pending records loaded from the database, keyed by path,
 * and uploading maps the same keys to the futures of submitted tasks. startUpload walks upload on
 * a background thread and submits an UploadTask through ThreadPool for each existing regular file
 * that is not marked uploaded and not already in uploading.
 */
package com.jalnorio.yun.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.UploadFileDBUtil;
import com.jalnorio.jpushdemo.domain.LocalFileItem;
import com.jalnorio.jpushdemo.domain.MyJob;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class Upload {
	protected static final String TAG = "Upload";
	public static HashMap<String,LocalFileItem> upload = new HashMap<String,LocalFileItem>();
	public static ConcurrentHashMap<String,Future<UploadTask>> uploading = new ConcurrentHashMap<String,Future<UploadTask>>();
	public static HashSet<String> stop = new HashSet<String>();		
	public static void getUploadList(Context context) {
		// Cleared first so the map holds only the records for the current login id and site.
		upload.clear();	
		UploadFileDBUtil db = UploadFileDBUtil.getIntence(context);
		db.getFileList(upload,GloableParameters.login.id,GloableParameters.login.site[0].JGID);
	}
	
	private static boolean checkNet(){
		return true;
	}
	/**
	 * Scans on a new thread. Message 4 goes to the handler right after start, before the scan
	 * ends, and a failure arrives later as message 5 carrying e.toString().
	 */
	public static void startUpload(final Context context,final Handler handler) {
		Thread thread = new Thread() {
			public void run() {
				// Holding the class lock makes overlapping scans run one after another, so a later
				// scan sees the earlier one's entries in uploading.
				synchronized (Upload.class) {
				try {
					UploadFileDBUtil db = UploadFileDBUtil.getIntence(context);
					db.record(upload,GloableParameters.login.id,GloableParameters.login.site[0].JGID);					
					Iterator<Entry<String, LocalFileItem>> itr = upload.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<String,LocalFileItem> entry = itr.next();	
						String path1 = entry.getKey();
						String tmp1 = path1;
						// the key may carry a suffix after the separator; strip it to get the file path
						if(tmp1.contains("#$%"))
							tmp1 = tmp1.substring(0,tmp1.indexOf("#$%"));						
						File f = new File(tmp1);
						if(!f.exists()) {
							continue;
						}
						LocalFileItem tmp = entry.getValue();
						if(tmp.upload) {
							continue;
						}
						// Checked with the full key, suffix included, so one file stored under two
						// keys can be submitted twice.
						if(uploading.containsKey(path1))
							continue;
						if(f.isFile() && checkNet()) {
							Log.e(TAG, "upload file "+f.getAbsolutePath());
							UploadTask thread = new UploadTask(tmp,path1,context);
							MyJob j = new MyJob(thread);
							ThreadPool pool = ThreadPool.getInstance();
							Log.d(TAG, "size"+uploading.size());
							uploading.put(path1,pool.submit(j));
						}
					}		
				} catch (Exception e) {
					// Any exception ends the scan, and tasks already submitted keep running.
					if(handler!= null) {
						Message msg = handler.obtainMessage(5, e.toString());
						msg.sendToTarget();
					}
				}
				}
			}
		};
		thread.start();
		if(handler!= null) {
			handler.sendEmptyMessage(4);
		}
	}	
}
