/*
 * Lists local files as rows with an icon picked by extension, a check mark, the file name, and a
 * size followed by the absolute path. The constructor fills one of four extension-to-drawable
 * tables, chosen by its type argument. getView looks each file's extension up in that table and
 * tests the file's absolute path against the caller's selection set. The set is held by reference,
 * so the caller changes selections in it and then calls setAll to redraw.
 */
package com.jalnorio.yun.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/***
 * 本地文档文件列表
 *
 */
public class DocListAdapter extends BaseAdapter {

	private Context context;
	private List<File> list;
	/**
	 * Maps a lower-case extension to a drawable id. It stays empty for a type other than 0 to 3,
	 * and then every file gets the default icon.
	 */
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	private HashSet<String> set = new HashSet<String>();

	/**
	 * The set passed in replaces the empty one created at the field. Selections the caller adds or
	 * removes afterwards show on the next redraw.
	 */
	public DocListAdapter(Context context, List<File> list,
			HashSet<String> set, int type) {
		this.context = context;
		this.list = list;
		this.set = set;
		if (type == 0) { // 文档
			int[] id = { R.drawable.pdf, R.drawable.txt, R.drawable.doc,
					R.drawable.docx, R.drawable.ppt, R.drawable.pptx,
					R.drawable.xls, R.drawable.xlsx, R.drawable.rtf,
					R.drawable.epub };
			map.put("pdf", id[0]);
			map.put("txt", id[1]);
			map.put("doc", id[2]);
			map.put("docx", id[3]);
			map.put("ppt", id[4]);
			map.put("pptx", id[5]);
			map.put("xls", id[6]);
			map.put("xlsx", id[7]);
			map.put("rtf", id[8]);
			map.put("epub", id[9]);
		} else if (type == 1) { // 应用

			map.put("apk", R.drawable.apk);

		} else if (type == 2) { // 音乐

			map.put("mp3", R.drawable.mp3);
			map.put("ac3", R.drawable.ac3);
			map.put("aiff", R.drawable.aiff);
			map.put("amr", R.drawable.amr);
			map.put("ape", R.drawable.ape);
			map.put("au", R.drawable.au);
			map.put("dat", R.drawable.dat);
			map.put("aac", R.drawable.amr);
			map.put("flac", R.drawable.flac);
			map.put("mmf", R.drawable.mmf);
			map.put("mp2", R.drawable.mp2);

		} else if (type == 3) { // 视频

			map.put("asf", R.drawable.asf);
			map.put("swf", R.drawable.asf);
			map.put("avi", R.drawable.avi);
			map.put("dcr", R.drawable.dcr);
			map.put("dvd", R.drawable.dvd);
			map.put("flv", R.drawable.flv);
			map.put("3gp", R.drawable.gp);
			map.put("ifo", R.drawable.ifo);
			map.put("mp4", R.drawable.mp4);
			map.put("m4a", R.drawable.m4a);
			map.put("mkv", R.drawable.mkv);
			map.put("mmm", R.drawable.mmm);
			map.put("mov", R.drawable.mov);
			map.put("mp2v", R.drawable.mp2v);
			map.put("mpeg", R.drawable.mpeg);
			map.put("mpg", R.drawable.mpg);
			map.put("rm", R.drawable.rm);
			map.put("rmvb", R.drawable.rmvb);
			map.put("vob", R.drawable.vob);
			map.put("wma", R.drawable.wma);
			map.put("wmv", R.drawable.wmv);
			map.put("wpl", R.drawable.wpl);

		}
	}

	/**
	 * Only triggers a redraw, because the list and the set are read live in getView; callers
	 * change them first and then call this.
	 */
	public void setAll() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView reuses rows, so every call below resets the icon, check mark and texts; a
		// recycled row therefore keeps no stale state.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.doc_list_item, null);
		}

		File f = list.get(position);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setImageResource(type(f));

		ImageView check = (ImageView) convertView.findViewById(R.id.check);

		// Selection is keyed by absolute path, so entries in the set must be stored in that same
		// form to match.
		if (set.contains(f.getAbsolutePath())) {
			check.setImageResource(R.drawable.grid_check_on);
		} else {
			check.setImageResource(R.drawable.grid_check_off);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.title);
		tv.setText(f.getName());

		TextView tv1 = (TextView) convertView.findViewById(R.id.path);
		// The second line joins the formatted size and the absolute path with a single space, e.g.
		// "4.8MB /sdcard/a.pdf".
		tv1.setText(getSize(f.length()) + " " +f.getAbsolutePath());

		return convertView;
	}

	/**
	 * Uses the text after the last dot of the path, lower-cased, so "/sdcard/A.PDF" gives "pdf".
	 * With no dot, lastIndexOf returns -1 and the whole path becomes the key, which normally
	 * misses the table and leaves the default icon.
	 */
	private int type(File f) {

		int res = R.drawable.default_fileicon;

		String path = f.getPath();
		int i = path.lastIndexOf(".");
		String type = path.substring(i + 1).toLowerCase(Locale.CHINA);

		if (map.containsKey(type)) {
			res = map.get(type);
		} else {
			// Extensions not in the table are logged, and the row keeps the default icon.
			Log.e("tagg", "error type " + f.getAbsolutePath());
		}

		return res;

	}
	
	/**
	 * Formats a byte count. Below 100 the bytes are shown as is; below 100 KB (102400) the value
	 * is shown in KB; otherwise in MB, switching to GB from 1024 MB. For example, 2048 gives
	 * "2.0KB" and 5000000 / 1048576 ≈ 4.77 gives "4.8MB".
	 */
	private String getSize(long t) {
		String s = "";
		// The pattern shows one decimal place and at least one integer digit.
		DecimalFormat df = new DecimalFormat("######0.0");
		if (t < 100) {
			s = t + "B";
		} else if (t < 100 * 1024) {
			s = df.format(t / 1024f) + "KB";
		} else {
			float r = t / 1024f / 1024f;
			if (r < 1024) {
				s = df.format(r) + "MB";
			} else {
				r = r / 1024f;
				s = df.format(r) + "GB";
			}
		}
		return s;
	}
}
