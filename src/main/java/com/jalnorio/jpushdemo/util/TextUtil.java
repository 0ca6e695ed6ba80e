/*
 * Turns text containing <img .../> tags into styled text whose images come from the app's drawable
 * resources. getHtml and getSpan both reduce an image path to a bare file name and look it up
 * through getResourceId, which reads R.drawable by reflection and yields 0 when no field matches.
 * Tags that resolve to 0 get no image. getImageUrl uses the same tag pattern to collect the raw
 * tags.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.jalnorio.jpushdemo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * Non-greedy, so each self-closing img tag matches on its own instead of one match running
	 * from the first tag to the last />.
	 */
	private static final String IMGURL_REG2 = "<img(.*?)/>";
	protected static final String TAG = "TextUtil";

	public static CharSequence getHtml(String txt, final Context context) {
		MyLog.i(TAG, txt);
		CharSequence cs = Html.fromHtml(txt, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				MyLog.i(TAG, "SOURCE：" + source);
				// the file name without extension is the drawable's field name
				String namee = source.substring(source.lastIndexOf("/") + 1,
						source.lastIndexOf("."));
				int id = getResourceId(namee);
				Drawable drawable = null;
				if (id != 0) {
					drawable = context.getResources().getDrawable(id);
					// Draws at half the intrinsic size; for example, a 48x48 drawable gets bounds
					// 0,0,24,24.
					drawable.setBounds(0, 0,
							drawable.getIntrinsicWidth() / 2,
							drawable.getIntrinsicHeight() / 2);
				}
				return drawable;
			}
		}, null);

		return cs;
	}

	public static SpannableString getSpan(String txt, Context context) {
		SpannableString ss = new SpannableString(txt);
		Pattern pte = Pattern.compile(IMGURL_REG2);
		Matcher m = pte.matcher(ss);
		while (m.find()) {
			// This equals m.end(), so the span set below covers the whole tag text and the bitmap
			// is shown in its place.
			int end = m.start() + m.group().length();
			String namee = m.group();
			// Tags of the form src="...name.gif" are drawn; others are skipped. The last src=" and
			// the last .gif inside the tag delimit the path.
			int gif = namee.lastIndexOf(".gif");
			if (gif < 0) continue;
			String name = namee.substring(namee.lastIndexOf("src=\"") + 5,
					gif);
			// For example, src="img/face/smile.gif" gives name img/face/smile, and the lookup key
			// is smile.
			int resource = getResourceId(name.substring(
					name.lastIndexOf("/") + 1, name.length()));
			if (resource != 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), resource);
				// Every match is scaled to a 55dp square, whatever the size of the source image.
				bitmap = Bitmap.createScaledBitmap(bitmap,
						DensityUtil.dip2px(context, 55),
						DensityUtil.dip2px(context, 55), true);
				ImageSpan is = new ImageSpan(bitmap);
				ss.setSpan(is, m.start(), end,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		return ss;
	}

	public static List<String> getImageUrl(String txt) {
		Pattern pte = Pattern.compile(IMGURL_REG2);
		Matcher m = pte.matcher(txt);
		List<String> listImgUrl = new ArrayList<String>();
		while (m.find()) {
			// Group 0 is the whole match, so the list holds full <img .../> strings, not just the
			// src values.
			listImgUrl.add(m.group(0));
		}
		return listImgUrl;
	}

	public static int getResourceId(String name) {
		int sysid = 0;
		try {
			// Reads the static int of the field with this name. Any failure, such as there being
			// no such field, leaves 0, which callers treat as no image.
			sysid = Integer.parseInt(R.drawable.class.getField(name).get(null)
					.toString());
		} catch (Exception ex) {

		}
		return sysid;
	}

}
