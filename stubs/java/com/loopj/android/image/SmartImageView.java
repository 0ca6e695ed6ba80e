// Stand-in for smart-image-view's SmartImageView: an ImageView that loads its image off the UI thread (URLs over HttpURLConnection, cached).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
	private static WebImageCache cache;
	/** 列表里视图会被复用：只有最后一次请求的结果会被显示 */
	private SmartImage current;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImage(new UrlImage(url), null, null);
	}

	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
		setImage(new UrlImage(url), fallbackResource, loadingResource);
	}

	public void setImage(SmartImage image) {
		setImage(image, null, null);
	}

	private void setImage(final SmartImage image, final Integer fallbackResource, Integer loadingResource) {
		current = image;
		if (loadingResource != null)
			setImageResource(loadingResource);
		final Context context = getContext().getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			public void run() {
				Bitmap b = null;
				try {
					b = image.getBitmap(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = b;
				main.post(new Runnable() {
					public void run() {
						if (current != image)
							return;
						if (bitmap != null)
							setImageBitmap(bitmap);
						else if (fallbackResource != null)
							setImageResource(fallbackResource);
					}
				});
			}
		});
	}

	private static class UrlImage implements SmartImage {
		private final String url;

		UrlImage(String url) {
			this.url = url;
		}

		public Bitmap getBitmap(Context context) {
			if (url == null)
				return null;
			synchronized (UrlImage.class) {
				if (cache == null)
					cache = new WebImageCache(context);
			}
			Bitmap bitmap = cache.get(url);
			if (bitmap != null)
				return bitmap;
			try {
				// The cast makes non-HTTP URLs such as file: throw and load nothing, whereas the
				// library decodes the getContent() stream of any URLConnection.
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				InputStream in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null)
				cache.put(url, bitmap);
			return bitmap;
		}
	}
}
