/*
 * Helpers that load a photo at reduced size, shrink a bitmap by JPEG size or by longest side, and
 * read and apply EXIF rotation.
 */
package com.jalnorio.jpushdemo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;

public class PictureUtils {

	/** 按 2 的幂采样，使长边不超过 limitSide */
	public static Bitmap compressImage(String path, int limitSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only width and height, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Example: a 4000x3000 photo with limit 1000 doubles sample through 1, 2 and 4, stopping
		// at 4 because 4000/4 is not above 1000.
		while (side / sample > limitSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** jpg 体积超过 maxSize(KB) 时按比例缩小 */
	public static Bitmap imageZoom(Bitmap bitmap, double maxSize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		double size = baos.toByteArray().length / 1024.0;
		if (size <= maxSize) {
			return bitmap;
		}
		// Dividing each side by the square root cuts the pixel count by size/maxSize: 400 KB
		// against 100 KB gives ratio 2 and halves both sides.
		double ratio = Math.sqrt(size / maxSize);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() / ratio)),
				Math.max(1, (int) (bitmap.getHeight() / ratio)), true);
	}

	/** 照片的旋转角度 */
	public static int getImageOrientation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 缩成长边不超过 300 像素的小图 */
	public static Bitmap small(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side <= 300) {
			return bitmap;
		}
		// Example: 1200x900 gives scale 0.25 and a 300x225 result.
		float scale = 300f / side;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}
}
