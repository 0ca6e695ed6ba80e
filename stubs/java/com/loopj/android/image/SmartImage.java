// Stand-in for smart-image-view: something that can produce a bitmap (called off the UI thread).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	Bitmap getBitmap(Context context);
}
