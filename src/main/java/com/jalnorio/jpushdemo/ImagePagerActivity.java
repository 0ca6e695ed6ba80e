/*
 * Pages through full-size images, each page stacking a zoomable PhotoView over a thumbnail
 * placeholder. onCreate reads the image arrays and the start index from the extras; the page count
 * is images.length, so images must be present. On each page, a remote thumbnail from scaleImages
 * is shown first when one exists for that position, while ImageLoader fetches the full image into
 * the PhotoView. The spinner follows the load, and a finished load hides the thumbnail. The circle
 * indicator is bound to the same pager and moved to the start index as well.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.HackyViewPager;

import uk.co.senab.photoview.PhotoView;

/**
 * 大图浏览：images 为原图（isLocal 时为本地路径），scaleImages 为加载原图前先显示的缩略图，
 * 从 image_index 页开始
 */
public class ImagePagerActivity extends Activity {

	private String[] images;
	private String[] scaleImages;
	private boolean isLocal;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		Bundle extras = getIntent().getExtras();
		isLocal = extras.getBoolean("isLocal", false);
		images = extras.getStringArray("images");
		scaleImages = extras.getStringArray("scaleImages");
		int index = extras.getInt("image_index", 0);
		// A failed load shows ic_error; downloads are cached on disk and EXIF orientation is
		// applied; RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_error)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		HackyViewPager pager = (HackyViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(index);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Set on the indicator too, so its dots match the page chosen above.
		indicator.setCurrentItem(index);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is identified by the inflated layout itself, the object that
			// instantiateItem returns.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			PhotoView image = (PhotoView) layout.findViewById(R.id.image);
			final SmartImageView ivContent = (SmartImageView) layout.findViewById(R.id.iv_content);
			final ProgressBar spinner = (ProgressBar) layout.findViewById(R.id.loading);
			// Thumbnails are used only for remote images, and only where scaleImages has an entry
			// at this position; otherwise the placeholder is hidden at once.
			if (!isLocal && scaleImages != null && position < scaleImages.length) {
				ivContent.setImageUrl(scaleImages[position]);
			} else {
				ivContent.setVisibility(View.GONE);
			}
			String uri = isLocal ? "file://" + images[position] : images[position];
			ImageLoader.getInstance().displayImage(uri, image, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// On failure the thumbnail stays visible, and the error image goes
							// into the PhotoView.
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							ivContent.setVisibility(View.GONE);
						}
					});
			((ViewPager) container).addView(layout, 0);
			return layout;
		}
	}
}
