// Stand-in for smart-image-view's WebImageCache: bitmaps by URL in memory and as files under the app's cache dir.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class WebImageCache {
	private final ConcurrentHashMap<String, SoftReference<Bitmap>> memory = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private final File dir;

	public WebImageCache(Context context) {
		dir = new File(context.getCacheDir(), "web_image_cache");
		dir.mkdirs();
	}

	private File file(String url) {
		// Unlike the library's cache key, every character other than letters, digits, _ . -
		// becomes its own '+'.
		return new File(dir, url.replaceAll("[^a-zA-Z0-9_.-]", "+"));
	}

	public Bitmap get(String url) {
		SoftReference<Bitmap> ref = memory.get(url);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null) {
			File f = file(url);
			if (f.exists() && (bitmap = BitmapFactory.decodeFile(f.getPath())) != null)
				memory.put(url, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	public void put(String url, Bitmap bitmap) {
		memory.put(url, new SoftReference<Bitmap>(bitmap));
		try {
			// The file is written synchronously here, while the library writes it on a background
			// executor.
			FileOutputStream out = new FileOutputStream(file(url));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			file(url).delete();
		}
	}

	public void remove(String url) {
		memory.remove(url);
		file(url).delete();
	}
}
