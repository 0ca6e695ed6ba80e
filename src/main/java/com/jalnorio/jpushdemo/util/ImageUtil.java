/*
 * Crops and scales a bitmap to an exact size without stretching it.
 */
package com.jalnorio.jpushdemo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {

	public enum ScalingLogic {
		CROP
	}

	/** CROP：取原图中间与目标同比例的部分，缩放到 dstWidth x dstHeight */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int w = src.getWidth(), h = src.getHeight();
		Rect srcRect;
		// A source wider than the target has its sides trimmed: a 400x300 image going to 100x100
		// keeps columns 50 to 350. Otherwise the top and bottom are trimmed.
		if ((float) w / h > (float) dstWidth / dstHeight) {
			int cw = (int) (h * (float) dstWidth / dstHeight);
			srcRect = new Rect((w - cw) / 2, 0, (w + cw) / 2, h);
		} else {
			int ch = (int) (w * (float) dstHeight / dstWidth);
			srcRect = new Rect(0, (h - ch) / 2, w, (h + ch) / 2);
		}
		Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, srcRect, new Rect(0, 0, dstWidth, dstHeight),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
