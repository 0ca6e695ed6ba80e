/*
 * Lets the user browse remote folders one level at a time and returns the chosen folder's path to
 * the caller as the "path" extra. Listings are fetched on background threads through the shared
 * NetFile instance. Results reach the UI thread as MyHandler messages. The root list is a stack of
 * paths whose head is the folder shown. listAll stacks the earlier levels' item lists, so going
 * back restores them without a new fetch. A visible progress bar marks a load in flight, and item
 * clicks, buttons and pull-to-refresh are ignored while it shows.
 */
package com.jalnorio.yun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.NetFileItem;
import com.jalnorio.yun.adapter.NetFolderListAdapter;
import com.jalnorio.yun.engine.NetFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NetFolderActivity extends Activity implements View.OnClickListener{
	private ListView lv;
	private String startpath,currentPath,sub2;
	private ProgressBar bar;
	private PullToRefreshListView listview;
	private Button btn;
	private NetFolderListAdapter adapter;
	/**
	 * Stack of folder paths, nearest first. It starts as "" for the top level, and its size stays
	 * current+1.
	 */
	private ArrayList<String> root=new ArrayList<String>();
	private int current=0;
	private Handler handler;
	/**
	 * list backs the adapter, clist collects the items loaded for the folder shown and is copied
	 * into list by setAdapter, and listAll stacks each parent level's clist.
	 */
	private ArrayList<NetFileItem> list=new ArrayList<NetFileItem>();
	private ArrayList<NetFileItem> clist=new ArrayList<NetFileItem>();
	private ArrayList<ArrayList<NetFileItem> > listAll=new ArrayList<ArrayList<NetFileItem> >();
	private NetFile util;
	private boolean init=true;
	private static final String TAG="NetFolderActivity";
	private View empty_display;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_list);
		handler=new MyHandler(this);
		listview=(PullToRefreshListView)findViewById(R.id.list);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(NetFolderActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// When items are shown, both lists are emptied first, so the reload starts from
				// nothing and the view is blank until it completes.
				if(bar.getVisibility()!=View.VISIBLE && init) {
					if(NetFolderActivity.this.list.isEmpty())
						getFileList();
					else {
						clist.clear();
						list.clear();
						adapter.notifyDataSetChanged();
						getFileList();
					}
				}
			}
		});
		lv=listview.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header row that the pull-to-refresh list adds, hence the
				// minus one.
				if(bar.getVisibility()!=View.VISIBLE) 
					clickItem(position-1);
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.new_folder).setOnClickListener(this);
		empty_display=findViewById(R.id.empty_display);
		btn=(Button)findViewById(R.id.choose);
		btn.setOnClickListener(this);
		if(getIntent().hasExtra("copy") || getIntent().hasExtra("copy_share")) 
			((TextView)findViewById(R.id.title)).setText("复制到目录");
		else if(getIntent().hasExtra("cut")) 
			((TextView)findViewById(R.id.title)).setText("移动至目录");
		root.add(0, "");
		bar=(ProgressBar)findViewById(R.id.bar);
		util=CrashApplication.util;
		// Message 1 is handled after onCreate returns, so the first fetch starts once every view
		// above is bound.
		if(init) handler.sendEmptyMessage(1);
	}
	
	/**
	 * Files only set currentPath. Folders push the current level and load the new one, which
	 * "choose" returns.
	 */
	private void clickItem(int index) {
		NetFileItem item=list.get(index);
		currentPath=item.path;
		// For "a/b/c", sub2 becomes "c". A path with no slash is used whole.
		if(currentPath.contains("/")) sub2=currentPath.substring(currentPath.lastIndexOf("/")+1);
		else sub2=currentPath;
		Log.d("NetFolderActivity",currentPath);
		if(item.isDir) {
			// This level's items and path are saved before the child loads, so dealBack can
			// restore them without a fetch.
			listAll.add(0,clist);
			list.clear();
			adapter.notifyDataSetChanged();
			root.add(0,item.path);
			clist=new ArrayList<NetFileItem>();
			current++;
			getFileList();
		}
	}
	
	private void dealBack() {
		// At the top level, back closes the screen. Deeper, it pops one level but does nothing
		// while a fetch runs.
		if(current>0 && !listAll.isEmpty()) {
			if(bar.getVisibility()!=View.VISIBLE) {
				current--;
				clist=listAll.get(0);
				listAll.remove(0);
				root.remove(0);
				setAdapter();
			}
		}
		else this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			dealBack();
			result=true;
		}
		else result=super.onKeyDown(keyCode, event);
		return result;
	}
	
	private void promptFolderPath() {
		final EditText input=new EditText(this);
		input.setSingleLine();
		input.setHint("输入文件夹名称");
		input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		new AlertDialog.Builder(this).setTitle("新建文件夹")
		.setView(input)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Blank names are ignored. The name is joined to the shown folder: at the top
				// level "docs" stays "docs", and under "a/b" or "a/b/" it becomes "a/b/docs".
				String tmp=input.getText().toString().trim();
				if(!tmp.isEmpty()) {
					String str1=root.get(0);
					String str=tmp;
					if(!str1.isEmpty()) {
						if(str1.endsWith("/")) str=str1+tmp;
						else str=str1+"/"+tmp;
					}
					createFolder(str);
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void createFolder(final String path) {
		bar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg=null;
				try {
					NetFileItem item=util.createFolder(path);
					// The new folder is appended to the shown level's items, and message 3 then
					// copies them into the view.
					clist.add(item);
					handler.sendEmptyMessage(3);
				}
				catch(Exception e) {
					msg=handler.obtainMessage(6,e.getMessage());
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void getFileList() {
		// The bar doubles as a busy flag. It is set on the UI thread before the thread starts, so
		// a second call in between returns early.
		if(bar.getVisibility()==View.VISIBLE) return;
		bar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg=null;
				try {
					// Fills clist for the folder at the head of root. Success posts 3, and failure
					// posts 4 with the error text.
					util.getDirList(clist,root.get(0));
					handler.sendEmptyMessage(3);
				}
				catch(Exception e) {
					msg=handler.obtainMessage(4,e.getMessage());
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void setAdapter() {
		list.clear();
		for(int i=0;i<clist.size();i++) { 
			list.add(clist.get(i));
		}
		// The empty-view toggle only runs on later updates, not when the adapter is first created.
		if(adapter==null) { 
			adapter=new NetFolderListAdapter(this,list);
			lv.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
			if(list.size()>0) 
				empty_display.setVisibility(View.GONE);
			else
				empty_display.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		if(bar.getVisibility()==View.VISIBLE) return;
		switch(view.getId()) {
		case R.id.back: 
			dealBack();
			break;
		case R.id.new_folder:
			promptFolderPath();
			break;
		case R.id.choose:
			Intent intent=new Intent();
			// This is the path of the folder shown, "" at the top level.
			intent.putExtra("path",root.get(0));
			setResult(Activity.RESULT_OK,intent);
			finish();
			break;
		}
	}
	
	private static class MyHandler extends Handler {
	    private final WeakReference<NetFolderActivity> mActivity; 
	    MyHandler(NetFolderActivity activity) {
	    	mActivity=new WeakReference<NetFolderActivity>(activity);
	    }
	    @Override
		public void handleMessage(Message msg) {
	    	// The weak reference lets a finished activity be collected, and messages that arrive
	    	// after that are dropped.
	    	NetFolderActivity service=mActivity.get();
	    	if(service!=null) {
	    		super.handleMessage(msg);
	    		try {
	    			// Every message ends a load, so the bar and the refresh indicator are reset
	    			// before the case runs. Exceptions from any case are swallowed.
	    			service.bar.setVisibility(View.GONE);
	    			service.listview.onRefreshComplete();
	    			switch(msg.what) {
	    			case 1:
	    				service.init=true;
	    				service.getFileList();
	    				break;
	    			case 2:
	    				Toast.makeText(service,"初始化失败\n"+msg.obj.toString(), Toast.LENGTH_SHORT).show();
	    				break;
	    			case 3:
	    				service.setAdapter();
	    				break;
	    			case 4: 
	    				Toast.makeText(service,"获取文件列表失败\n"+String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
	    				break;
	    			case 6:
	    				Toast.makeText(service,"新建文件夹失败\n"+String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
	    				break;
	    			}
	        	}catch(Exception e) {
	        		
	        	}
	    	}
	    }
	}
}
