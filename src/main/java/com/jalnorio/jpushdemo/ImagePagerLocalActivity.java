/*
 * Shows a list of local image file paths, received in the "imgs" extra, as swipeable zoomable
 * pages, starting at the "position" extra. Each page is decoded synchronously from disk,
 * downscaled and rotated to its stored orientation through PictureUtils. The delete button asks
 * for confirmation and then removes the current path from the shared list. Leaving by back, or by
 * deleting the last image, returns the edited list as the activity result. The current page and
 * the edited list survive recreation through the saved instance state.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.HackyViewPager;
import com.viewpagerindicator.PageIndicator;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerLocalActivity extends Activity {

	private static final String STATE_POSITION = "STATE_POSITION";
	private static final String IMAGES = "images";
	private static final String IMAGE_POSITION="image_index";
	
	protected static final String TAG = "ImagePagerLocalActivity";
	
	private ImagePagerAdapter pagerAdapter;
	HackyViewPager pager;
	PageIndicator mIndicator;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	/**
	 * The one list shared by the adapter, the delete dialog and exit; removals change it in place,
	 * and this list is what gets returned.
	 */
	private ArrayList<String> imgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager_local);
		initImageLoader(this);
		Bundle bundle = getIntent().getExtras();
		int pagerPosition = bundle.getInt("position",0);
		imgs=(ArrayList<String>)bundle.getSerializable("imgs");

		// The page index and the edited image list are restored from the saved state.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
			imgs = (ArrayList<String>) savedInstanceState.getSerializable(IMAGES);
		}

		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.resetViewBeforeLoading(true) 
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		
		TextView delete = (TextView) findViewById(R.id.delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The page is read at click time, so the dialog deletes the page being shown;
				// pager is assigned further down but is only dereferenced on click, after onCreate
				// has finished.
				final int p = pager.getCurrentItem();
				showDeleteDialog(p);
			}
		});
		pager = (HackyViewPager) findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(pagerPosition);
		
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setCurrentItem(pagerPosition);
        
	}

	private void showDeleteDialog(final int p) {
		PromptDialog promptDialog=new PromptDialog(ImagePagerLocalActivity.this, R.style.dialog);
        promptDialog.setTitle("提示");
        promptDialog.setMessage("您确定要要删除这张照片吗吗？");
        promptDialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {
			@Override
			public void onClick() {
				// With more than one image, the path is removed and both the pager and the
				// indicator are refreshed. For example, with 3 paths and p=1, two pages remain.
				// Removing the last path leaves the list empty, and exit returns that empty list.
				if(imgs.size()>1){
					MyLog.i(TAG, "删除的页码为:"+p);
					imgs.remove(p);
					// Together with getItemPosition returning POSITION_NONE, this makes the pager
					// rebuild every visible page from the updated list.
					pagerAdapter.notifyDataSetChanged();
					mIndicator.notifyDataSetChanged();
				}else{
					imgs.remove(p);
					exit();
				}
			}
		});
		promptDialog.setNegativeButton("取消", null);
		promptDialog.show();
	}

	private void exit() {
		Intent i=new Intent(this,SendDynamicActivity.class);
		Bundle bundle = new Bundle();
		// The result intent carries the current list under "imgs" for the activity that started
		// this one for a result.
		bundle.putSerializable("imgs",imgs);
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		MyLog.i(TAG, "调用了exit方法");
    	finish();
	}

	//初始化图片地址管理工具，参数依次为：
	//线程优先级：3，优先顺序：最后先得到，硬盘存储管理方式：Md5文件名生成器，做LOG
	public  void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private Context mContext;
		ImagePagerAdapter(Context context) {
			mContext=context;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Reads the live list size, so the count drops right after a deletion.
			return imgs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			PhotoView imageView = (PhotoView)imageLayout.findViewById(R.id.image);
			SmartImageView ivContent = (SmartImageView) imageLayout.findViewById(R.id.iv_content);
			// The remote-image view and the loading spinner are hidden, because the local file is
			// decoded before the page is added.
			ivContent.setVisibility(View.GONE);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			spinner.setVisibility(View.GONE);
			MyLog.i(TAG, "Viewpager更新了，页码为:"+position+"图片路径为:"+imgs.get(position));
			try {
				// Decoding runs on the main thread; an IOException is only printed, which leaves
				// that page without an image.
				imageView.setImageBitmap(getBitmap(imgs.get(position)));
			} catch (IOException e) {
				e.printStackTrace();
			}

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}
		
		// 每次刷新都重新创建页面，删除图片后才能更新显示
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own; the activity saves the position and the list
			// in onSaveInstanceState.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current page and the edited image list.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
		outState.putSerializable(IMAGES, imgs);
	}
	
	private Bitmap getBitmap(String filePath) throws IOException{
		Bitmap result = compressImage(filePath);
		// The downscaled bitmap is rotated by the orientation degree that PictureUtils reads from
		// the file, so photos display upright.
		int degree = PictureUtils.getImageOrientation(filePath);
		Bitmap bitmap = PictureUtils.rotateBitmap(result, degree);
		return bitmap;
	}

	// 根据路径压缩图片
	private Bitmap compressImage(String filePath) throws IOException {
		int limitSide= 800;
		// Decoding is first bounded by a side limit of 800, then imageZoom reduces the result
		// against 200.0; both limits are interpreted inside PictureUtils.
		Bitmap photoBitmap = PictureUtils.compressImage(filePath, limitSide);
		double maxSize = 200.0;
		return PictureUtils.imageZoom(photoBitmap, maxSize);

	}
	
	private String getImgUrl(String url){
		// Requires a restored login, because GloableParameters.login is dereferenced and is null
		// when no session exists.
		String u=url+"?showImg=1&loginId="+GloableParameters.login.id;
		return u;
	}
	
	@Override
	public void onBackPressed() {
		// Back returns the edited list through exit instead of finishing without a result.
		exit();
	}
}
