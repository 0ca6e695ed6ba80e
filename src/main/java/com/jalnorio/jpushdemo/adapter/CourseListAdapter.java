/*
 * Renders course rows from a list of maps, each holding a Course under the key "course". Each row
 * shows a thumbnail loaded with Universal Image Loader, the name, the credit, a progress bar and a
 * "complete" label. The bar takes the larger of readpercent and certificateLearnPercent and turns
 * green at 100 or more. The label depends on the torrent state from
 * GloableParameters.myController. setList swaps in new data, but the caller must trigger the
 * redraw.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnorio.TorStat;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.MyLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CourseListAdapter extends BaseAdapter
{

	private static final String TAG = "CourseListAdapter";
	
	private Context context;
	/**
	 * Each map must hold a Course under "course", because getView casts that value without a
	 * check.
	 */
	private ArrayList<LinkedHashMap<String, Object>> list;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private Handler handler = new MyHandler(this);
	/**
	 * Holds the icon view of the most recently bound row; it is overwritten on every getView call.
	 */
	private ImageView image;
	
	public CourseListAdapter(Context context,ArrayList<LinkedHashMap<String, Object>> list)
	{
		this.context = context;
		this.list = list;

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

	public void switchDate(boolean b)
	{
	}
	
	/**
	 * 
	 * @param list 替代list内容
	 */
	public void setList(List list)
	{
		// The unchecked cast throws ClassCastException for anything other than an ArrayList;
		// notifyDataSetChanged is not called here.
		this.list = (ArrayList<LinkedHashMap<String, Object>>) list;
		MyLog.d(TAG, "切换数据");
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_course_list, null);
		}
		
		Course course  = (Course) list.get(position).get("course");
		// This is null when no controller exists, and that hides the complete label further down.
		final TorStat torStat = getTorrentState(course.torname);
		image = (ImageView) convertView.findViewById(R.id.iv_course);
		TextView tv_complete = (TextView)convertView.findViewById(R.id.tv_complete);//下载完成
		// When netPic is non-blank, course.pic is loaded asynchronously with the shared
		// CrashApplication.option settings; otherwise the fixed placeholder is shown.
		if (StringUtils.isNotBlank(course.netPic))
		{
			ImageLoader.getInstance().displayImage(course.pic,image, CrashApplication.option, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
			}
			});
		}else{
			image.setImageResource(R.drawable.image_default_195_130);
		}
		
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv_course_name);
		tv.setText(course.coursename);
		TextView tv_score = (TextView) convertView.findViewById(R.id.tv_score);
	
		if (StringUtils.isNotBlank(course.credit))
		{
			tv_score.setText(course.credit);
		}else
		{
			// A blank credit shows the text "暂无" instead.
			tv_score.setText("暂无");
		}
		
	
		ProgressBar progressBar= (ProgressBar) convertView.findViewById(R.id.progress);
		String certificateLearnPercent = course.certificateLearnPercent;
		String percent = course.readpercent;
		
		int progress = 0;
		try
		{
			// When only one value is present it is used; when both are present the larger one
			// wins. For example, readpercent "45.6" and certificateLearnPercent "80" give 45 and
			// 80, so the result is 80, and the casts drop fractions.
			if (StringUtils.isBlank(certificateLearnPercent) && StringUtils.isNotBlank(percent))
			{
				progress = (int) Float.parseFloat(percent);
			}else if (StringUtils.isBlank(percent) && StringUtils.isNotBlank(certificateLearnPercent))
			{
				progress = (int) Float.parseFloat(certificateLearnPercent);
			}else if (StringUtils.isBlank(percent) && StringUtils.isBlank(certificateLearnPercent))
			{
				progress = 0;
			}else
			{
				progress =(int) Float.parseFloat(percent) > (int) Float.parseFloat(certificateLearnPercent) ? (int) Float.parseFloat(percent):(int) Float.parseFloat(certificateLearnPercent);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
		
		// New drawables are created on each call and take the current bounds, so the swapped
		// drawable is drawn at the same size.
		Drawable green =context.getResources().getDrawable(R.drawable.seek_drawable_green);
		green.setBounds(progressBar.getProgressDrawable().getBounds());
 		Drawable lightBlue =context.getResources().getDrawable(R.drawable.seek_drawable);
 		lightBlue.setBounds(progressBar.getProgressDrawable().getBounds());
		if (progress >= 100)
		{
			progressBar.setProgressDrawable(green);
		}else
		{
			progressBar.setProgressDrawable(lightBlue);
		}
		progressBar.setProgress(progress);
		if (torStat != null)
		{
			// Course file names containing "_wats" use course.percent, where the label shows at
			// 100 or more and a blank value hides it.
			if (course.filename.contains("_wats"))
			{
				//更具上一步的下载进度来判断
				String p = course.percent;
				MyLog.i(TAG, "下载进度:"+p);
				if (StringUtils.isNotBlank(p))
				{
					if (Float.parseFloat(p) >= 100)
					{
						tv_complete.setVisibility(View.VISIBLE);
					}else
					{
						tv_complete.setVisibility(View.GONE);
					}
				}else
				{
					tv_complete.setVisibility(View.GONE);
				}
			}else
			{
				//下载完成显示完成
				if (GloableParameters.myController != null)
				{
					// Otherwise the label shows only when the controller lists the course's
					// onlineid and the course is either local or has percentDone of at least 1.0,
					// which is a fraction and not a percentage.
					if (GloableParameters.myController.CoursesContains(course.onlineid))
					{
						if (course.local || torStat.percentDone >= 1.0F)
						{
							tv_complete.setVisibility(View.VISIBLE);
						}else
						{
							tv_complete.setVisibility(View.GONE);
						}
					}else
					{
						tv_complete.setVisibility(View.GONE);
					}
				}else
				{
					tv_complete.setVisibility(View.GONE);
				}
			}
			
		}else
		{
			tv_complete.setVisibility(View.GONE);
		}
	
		return convertView;
	}

	
	private TorStat getTorrentState(String torname)
	{
		// Returns null when the global controller is absent.
		return GloableParameters.myController != null ? GloableParameters.myController.getTorrentState(torname) : null;
	}
	
	private String getImgUrl(String url)
	{
		return (GloableParameters.login != null) ? url  + "?showImg=1&loginId=" + GloableParameters.login.id  : url;
	
	}
	
	
	/**
	 * 图片加载第一次显示监听器
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every adapter and every loading thread; each
		 * URI is added once, on its first successful load.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Keeps only a weak reference to the adapter, so queued messages do not keep it alive.
	 */
	private static class MyHandler extends android.os.Handler {

		private final WeakReference<CourseListAdapter> mActivity;

		MyHandler(CourseListAdapter activity) {
			mActivity = new WeakReference<CourseListAdapter>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CourseListAdapter activity = mActivity.get();
			// Once the adapter has been collected, incoming messages are dropped.
			if (activity != null) {
				super.handleMessage(msg);

				try {
					switch (msg.what)
					{
					case 0x1009:
					{
						msg.getData().getInt("position");
					}
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}

		}
	}
	
	
}
