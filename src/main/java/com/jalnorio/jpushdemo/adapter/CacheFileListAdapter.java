/*
 * Shows directory entries (FileItem) as rows with a name and a checkbox image, and tracks the
 * chosen row's position in temp. The constructor casts the context to SettingCacheActivity and
 * records every row whose absolute path equals its start_path as the initial choice. Tapping a
 * checkbox flips that item's select flag, clears the flag of the single previously tracked row,
 * and reports the chosen path, or an empty string when unticking, to the OnDirChangeListener. That
 * listener must be set before the first tap.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SettingCacheActivity;
import com.jalnorio.jpushdemo.domain.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheFileListAdapter extends BaseAdapter
{
	private List<FileItem> list;
	private Context context;
	private OnDirChangeListener listener;
	/**
	 * Holds the positions of the current choice; a tap clears the old row only when exactly one
	 * position is held.
	 */
	private List<Integer> temp = new ArrayList<Integer>();//use to check is single select
	protected static final String TAG = "FileListAdapter";
	private boolean first = true;
	
	public CacheFileListAdapter(Context context, List<FileItem> list,int level)
	{
		
		this.context = context;
		this.list = list;
		// Throws ClassCastException when the context is not a SettingCacheActivity.
		SettingCacheActivity activity = (SettingCacheActivity) this.context;
		
		for (int i = 0; i < list.size(); i++)//判断总的是否存在默认的
		{
			boolean equ = list.get(i).getFile().getAbsolutePath().equals(activity.start_path);
			if (equ)
			{
					// Only records the position and does not set the item's select flag, so that
					// row is drawn unticked until it is tapped.
					initFirstSelect(i);
					Log.d(TAG,i+"  equals");
			}
		}
	}
	
	public List<FileItem> getList()
	{
		return list;
	}

	public void initSelect()//Clear array content
	{
		for (FileItem item : list)
		{
			item.setSelect(false);
		}
		temp.clear();
	}
	
	/**
	 * Sets the flag to the inverse of b, so b=true leaves the item unselected; temp is not
	 * changed.
	 */
	public void nullfileSelect(int item,boolean b)
	{
		FileItem mFileitem = list.get(item);
		mFileitem.setSelect(!b);
		notifyDataSetChanged();
	}

	public void initFirstSelect(int positon)//初始化适配器加载默认列表
	{
		temp.add(positon);
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int positon, View convertView, ViewGroup parent)
	{
		View view = null;
		// A fresh row is inflated on every call, and convertView is never reused.
		if (positon >= 0)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.cache_file_item, null);
			final FileItem item = list.get(positon);
			final File f = item.getFile();
			TextView tv = (TextView) view.findViewById(R.id.cache_name);
			tv.setText(f.getName());
			ImageView view1 = (ImageView) view.findViewById(R.id.cache_icon);
			final ImageView cache_cb = (ImageView) view.findViewById(R.id.cache_cb);
			
			if (item.isSelect())
			{
				cache_cb.setBackgroundResource(R.drawable.choose_11);
			} else
			{
				cache_cb.setBackgroundResource(R.drawable.choose1_11);
			}
		
			
			cache_cb.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					int imageResource;
					if (item.isSelect())
					{
						imageResource = R.drawable.choose1_11;
						item.setSelect(false);
						// The empty string tells the listener that no directory is chosen; temp
						// still holds this position.
						listener.onThisCurrentDir("");
						
					} else					
					{	
						// For example, with temp=[2], tapping row 5 clears row 2's flag and temp
						// becomes [5].
						if (temp.size() == 1)
						{
							Log.d(TAG, "get:" + temp.get(0));
							CacheFileListAdapter.this.list.get(temp.get(0)).setSelect(false);
							temp.clear();
						}
						temp.add(positon);
						Log.d(TAG, "put:" + positon);
						item.setSelect(true);
						imageResource = R.drawable.choose_11;
						listener.onThisCurrentDir(f.getAbsolutePath());
					}
					cache_cb.setBackgroundResource(imageResource);
						// Redraws all rows so that the previously ticked row shows its unticked
						// image.
						notifyDataSetChanged();
						
						Log.e("cbclick", "ONCLICK");
				}
			});
		}
		return view;
	}
	public void setOnDirChangeListener(OnDirChangeListener listener)
	{
		this.listener = listener;
	}
	
	public interface OnDirChangeListener
	{
		public void onThisCurrentDir(String path);

		public void onPermissionsFailCallback();

	}

}
