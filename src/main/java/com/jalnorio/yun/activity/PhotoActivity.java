/*
 * Lists folders on external storage that hold image files and opens ChoosePhotoActivity for the
 * one tapped. A background thread loads the cached folder list from LocaldbUtil under key "0" and
 * recounts it. When the cache is empty, it walks DCIM and then the rest of storage and records the
 * result. While the thread fills listAll, MyHandler copies it into the displayed list, first after
 * one second and then every five seconds while the bar shows. It also displays the folder being
 * scanned. The cancel flag stops the scan, and pause holds it.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.LocaldbUtil;
import com.jalnorio.jpushdemo.domain.PhotoDirItem;
import com.jalnorio.yun.adapter.PhotoListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class PhotoActivity extends Activity {
	private ListView lv;
	private PhotoListAdapter adapter;
	private String currentPath;
	private ProgressBar bar;
	private String defpath;
	private Handler handler;
	/**
	 * Filled by the scan thread and read by refresh on the UI thread. list is the adapter's copy.
	 */
	private LinkedList<PhotoDirItem> listAll=new LinkedList<PhotoDirItem>();
	private LinkedList<PhotoDirItem> list=new LinkedList<PhotoDirItem>();
	/**
	 * Absolute paths of folders already recorded, so each folder appears once and is not walked
	 * again in the second pass.
	 */
	private HashSet<String> set=new HashSet<String>();
	private TextView path;
	private LocaldbUtil db;
	/**
	 * Set on the UI thread and polled by the scan thread.
	 */
	private boolean cancel=false,pause=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPath=getIntent().getExtras().getString("path");
		setContentView(R.layout.activity_photo_list);
		lv=(ListView)findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pause=true;
				Intent intent=new Intent(PhotoActivity.this,ChoosePhotoActivity.class);
				intent.putExtra("path",list.get(position).f.getAbsolutePath());
				intent.putExtra("currentPath", currentPath);
				startActivityForResult(intent, 0);
			}
		});
		bar=(ProgressBar)findViewById(R.id.bar);
		path=(TextView)findViewById(R.id.path);
		path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dealBack();
			}
		});
		defpath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM";
		db=LocaldbUtil.getIntence(this);
		handler=new MyHandler(this);
		new Thread() {
			public void run() {
				getList();
			}
		}.start();
		handler.sendEmptyMessageDelayed(1,1000);
	}
	
	private static class MyHandler extends Handler {
	    private final WeakReference<PhotoActivity> mActivity; 
	    MyHandler(PhotoActivity activity) {
	    	mActivity=new WeakReference<PhotoActivity>(activity);
	    }
	    @Override
		public void handleMessage(Message msg) {
	    	PhotoActivity service=mActivity.get();
	    	if(service!=null) {
	    		super.handleMessage(msg);
	    		try {
	    			switch(msg.what) {
		    			case 0: 
		    				service.bar.setVisibility(View.GONE);
		    				// Sent when getList ends. Hiding the bar stops refresh from
		    				// rescheduling, and the folder count is shown.
		    				service.path.setText("共"+service.listAll.size()+"项");
		    				break;
		    			case 1:
		    				service.refresh();
		    				break;
		    			case 2:
		    				service.path.setText(msg.obj.toString());
		    				break;
	    			}
	        	}catch(Exception e) {
	        		Log.e("tag",e.toString());
	        		// If a refresh fails while the scan runs, it is tried again in five seconds.
	        		if(msg.what==1 && service.bar.getVisibility()==View.VISIBLE)
	        			sendEmptyMessageDelayed(1,5000);
	        	}
	    	}
	    }
	}
	
	private void getList() {
		db.getAll(listAll,"0");
		// With an empty cache, DCIM is scanned first and then all of storage with sec set, so the
		// DCIM tree is not walked twice.
		if(listAll.isEmpty()) {
			File root=new File(defpath);
			getAllFiles(root,false);
			root=Environment.getExternalStorageDirectory();
			getAllFiles(root,true);
			// A cancelled scan is incomplete, so it is not cached.
			if(!cancel)
				db.record(listAll,"0");
		}
		else {
			int tmp=listAll.size();
			// Walking backwards means a removal does not shift entries not yet checked. Folders
			// now holding no images are dropped, and the rest get fresh counts.
			for(int i=tmp-1;i>=0;i--) {
				int num=isValid(listAll.get(i).f);
				if(num>0) 
					listAll.get(i).num=num;
				else
					listAll.remove(i);
			}
		}
		handler.sendEmptyMessage(0);
	}
	
	private int isValid(File f) {
		int num=0;
		// Counts entries with an image extension. A folder that is unreadable or cannot be listed
		// counts 0.
		if(f.isDirectory() && f.canRead() && f.listFiles()!=null) {
			for(File file:f.listFiles()) {
				if(isPhoto(file))
					num++;
			}
			return num;
		}
		return num;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==0) {
			pause=false;
			if(resultCode==Activity.RESULT_OK) {
				// Setting cancel also stops a scan still in progress.
				cancel=true;
				finish();
			}
		}
	}
	
	private void getAllFiles(File root,boolean sec) {
		if(cancel) return;
		// Blocks the scan while ChoosePhotoActivity is open. It is checked once per directory
		// entered.
		while(pause) {
			try {
				Thread.sleep(1000);
			}catch(Exception e) {}
		}
		File[] files=root.listFiles();
		if(files!=null) {
			for(File f:files) {
				if(cancel) return;
				if(sec) {
					// Second pass: it recurses into every directory except DCIM and folders
					// already recorded, posting each path for display. Other entries with an image
					// name record their parent folder once, with its image count.
					if(f.isDirectory() && !f.getAbsolutePath().equals(defpath) && !set.contains(f.getAbsolutePath())) {
						Message msg=handler.obtainMessage(2,f.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(f,sec);
					}
					else {
						if(isPhoto(f)) {
							File tmp=f.getParentFile();
							if(!set.contains(tmp.getAbsolutePath())) {
								set.add(tmp.getAbsolutePath());
								PhotoDirItem item=new PhotoDirItem();
								item.f=tmp;
								item.num=getNum(tmp);
								listAll.add(item);
							}
						}
					}
				}
				else {
					if(f.isDirectory() && !set.contains(f.getAbsolutePath())) {
						Message msg=handler.obtainMessage(2,f.getAbsolutePath());
						handler.sendMessage(msg);
						getAllFiles(f,sec);
					}
					else {
						if(isPhoto(f)) {
							File tmp=f.getParentFile();
							if(!set.contains(tmp.getAbsolutePath())) {
								set.add(tmp.getAbsolutePath());
								PhotoDirItem item=new PhotoDirItem();
								item.f=tmp;
								item.num=getNum(tmp);
								listAll.add(item);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies listAll again whenever its size differs from the shown list, so that entries removed
	 * during revalidation are dropped too.
	 */
	private void refresh() {
		boolean update=false;
		if(list.size()!=listAll.size()) update=true;
		if(update) {
			list.clear();
			list.addAll(listAll);
		}
		if(update || adapter==null) { 
			setAdapter();
		}
		// Once the bar is hidden the scan is over, so listAll is released.
		if(bar.getVisibility()==View.VISIBLE)
			handler.sendEmptyMessageDelayed(1, 5000);
		else {
			listAll.clear();
			listAll=null;
		}
	}
	
	private int getNum(File root) {
		int num=0;
		File[] files=root.listFiles();
		if(files!=null) {
			for(File f:files) {
				// Only plain files with an image name are counted.
				if(f.isFile() && isPhoto(f))
					num++;
			}
			return num;
		}
		return num;
	}
	
	private boolean isPhoto(File f) {
		// Case-insensitive extension check: "IMG_1.JPG" becomes "img_1.jpg" and matches.
		String str=f.getName().toLowerCase(Locale.CHINA);
		return str.endsWith(".jpg") || str.endsWith(".png") || str.endsWith(".jpeg") || str.endsWith(".gif");
	}
	
	private void setAdapter() {
		if(adapter==null) { 
			adapter=new PhotoListAdapter(this,list,0);
			lv.setAdapter(adapter);
		}
		else adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		// Back cancels the scan as well as closing the screen.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			dealBack();
			result=true;
		}
		return result;
	}
	
	private void dealBack() {
		cancel=true;
		finish();
	}
}
