/*
 * Loads the emoji table once into a shared singleton and converts between text codes, image spans
 * and HTML img tags. getFileText fills two structures from the same lines: an ordered list of
 * ChatEmoji for the picker, and a map from code to image name for HTML. getEmojis and getImgHtml
 * call getFileText first, so whichever runs first with a Context triggers the read, and later
 * calls reuse the data. addFace does not use the table and needs only a drawable id.
 */
package com.example.facedemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.TextUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情表（assets/emoji，每行 "ee_1.png,[微笑]"）的读取，以及文字代码与图片、img 标签之间的转换
 */
public class FaceConversionUtil {

	private static final String EMOJI_FILE = "emoji";
	private static FaceConversionUtil mFaceConversionUtil;
	/**
	 * Order follows the lines of the file, and only rows whose resource id resolved are kept.
	 */
	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
	/**
	 * Maps a code to the image name without its extension; getImgHtml builds img paths from it.
	 */
	private HashMap<String, String> emojiNames = new HashMap<String, String>();

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 读取表情表，只读一次
	 */
	public synchronized void getFileText(Context context) {
		// A non-empty list means an earlier read kept at least one entry, so the file is not read
		// again; if no row resolved, every call reads the file again.
		if (!emojis.isEmpty()) {
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getAssets().open(EMOJI_FILE), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines without exactly two comma-separated parts are skipped, blank lines
				// included, so a code containing a comma is dropped.
				String[] tmp = line.trim().split(",");
				if (tmp.length != 2) {
					continue;
				}
				// Strips the extension, so ee_1.png gives ee_1; a first column with no dot makes
				// substring throw, and the catch below then ends the read at that line.
				String name = tmp[0].substring(0, tmp[0].lastIndexOf("."));
				int id = TextUtil.getResourceId(name);
				// An id of 0 counts as no matching drawable, so that row goes into neither the
				// list nor the map.
				if (id != 0) {
					emojis.add(new ChatEmoji(id, tmp[1]));
					emojiNames.put(tmp[1], name);
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<ChatEmoji> getEmojis(Context context) {
		getFileText(context);
		return emojis;
	}

	/**
	 * 整段文字显示为一个表情图片
	 */
	public SpannableString addFace(Context context, int imgId, String spannableString) {
		// Whatever the source size, the emoji is drawn as a 24 dp square.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgId);
		int size = DensityUtil.dip2px(context, 24);
		bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
		SpannableString ss = new SpannableString(spannableString);
		// The span covers the whole string, so the code is shown as one image while the text
		// itself stays the code, which the panel's delete key looks for.
		ss.setSpan(new ImageSpan(context, bitmap), 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * 把文字中的表情代码换成 img 标签，如 [微笑] 换成 &lt;img src="face/ee_1.gif"/&gt;
	 */
	public String getImgHtml(String content, Context context) {
		getFileText(context);
		// Matches a bracketed run with no brackets inside it, so in [a[b] only [b] matches.
		Matcher m = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = emojiNames.get(m.group());
			// Unknown codes are written back unchanged; known ones become face/<name>.gif, built
			// from the name without its extension.
			String rep = name == null ? m.group() : "<img src=\"face/" + name + ".gif\"/>";
			// quoteReplacement stops a $ or backslash in the text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
