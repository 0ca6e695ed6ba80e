/*
 * Feeds a list view with one row per ListItem, showing its title, its time as hh:mm:ss and a
 * picture read from external storage and scaled to a width of 120 dp. getView formats the time
 * with formatTime. It then reads the picture's bounds to pick a sample size and sets the
 * ImageView's size through setSize, and only then decodes the pixels in RGB_565. Tapping a row
 * sends the handler a message with what = 2 and the item's time in arg1, so the handler's owner
 * decides what a tap does.
 */
package com.jalnorio.ims.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnorio.ims.item.ListItem;
import com.jalnorio.jpushdemo.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {

	/**
	 * External storage root, read once at construction; every picture path is resolved against it.
	 */
	private String path;
	private List<ListItem> list;
	private Context context;
	private Handler handler;
	/**
	 * When true, every row gets the transparent click background.
	 */
	private boolean isPad;

	public ImageListAdapter(Context c, List<ListItem> l, Handler handler,
			boolean isPad) {
		this.context = c;
		this.path = Environment.getExternalStorageDirectory().toString();
		this.list = l;
		this.handler = handler;
		this.isPad = isPad;
	}

	/**
	 * Turns milliseconds into a zero-padded hh:mm:ss string whose hour wraps every 24 hours;
	 * 90061000 ms (1 day, 1 h, 1 min, 1 s) gives 01:01:01.
	 */
	private String formatTime(long time) {
		String time1 = null;

		long h = time % 86400000 / 3600000;
		long m = time % 3600000 / 60000;
		long s = time % 60000 / 1000;

		time1 = h >= 10 ? (h + "") : "0" + h;
		time1 += ":";
		time1 += m >= 10 ? (m + "") : "0" + m;
		time1 += ":";
		time1 += s >= 10 ? (s + "") : "0" + s;

		return time1;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Converts dp to pixels with the screen density, adding 0.5 before truncating so the result
	 * rounds to nearest; at density 2.0, 120 dp gives 240 px.
	 */
	private int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (position < 0) {
			return null;
		}

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.imagelist, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.image_title);
		title.setText(list.get(position).title);

		TextView time = (TextView) convertView.findViewById(R.id.image_time);
		// Item time is in seconds, so it is scaled to milliseconds before formatting.
		time.setText(formatTime(list.get(position).time * 1000));

		// Pictures live under ".wt/pics" in the external storage root. If the file is absent, the
		// ImageView is cleared.
		File file = new File(path + "/.wt/pics/" + list.get(position).image);

		if (file.exists()) {
			ImageView image = (ImageView) convertView.findViewById(R.id.image);

			// 计算并改变图片宽度
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the picture's dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;

			try {
				FileInputStream in = new FileInputStream(file);
				try {
					BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}

				// Sample size is the integer ratio of picture width to target width, at least 1; a
				// 1000 px wide picture against a 240 px target gives 4, so the decoded bitmap is
				// 250 px wide.
				int i = 1;
				int width = dip2px(120);
				if (options.outWidth > width) {
					i = (int) (options.outWidth / width);
				}
				// The height/width ratio keeps the picture's proportions when it is shown at the
				// target width.
				double d = (options.outHeight * 1.0 / (options.outWidth * 1.0));
				setSize(image, width, d);

				BitmapFactory.Options options1 = new BitmapFactory.Options();
				options1.inSampleSize = i;
				options1.inPreferredConfig = Bitmap.Config.RGB_565;
				// The second pass opens a new stream because the first one is already closed.
				FileInputStream in1 = new FileInputStream(file);
				Bitmap bm;
				try {
					bm = BitmapFactory.decodeStream(in1, null, options1);
				} finally {
					in1.close();
				}
				// decodeStream returns null when the file cannot be decoded, and the ImageView is
				// then left as it was.
				if (bm != null) {
					image.setImageBitmap(bm);
				}
			} catch (Exception e) {
				// Any read or decode failure is only logged, and the row is still returned.
				Log.e("tag", e.toString());
			}
		} else {
			((ImageView) convertView.findViewById(R.id.image))
					.setImageDrawable(null);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				notifyDataSetChanged();
				Message msg = new Message();
				msg.what = 2;
				// The handler receives the time in seconds, narrowed to int, not the milliseconds
				// shown in the row.
				msg.arg1 = (int) list.get(position).time;
				handler.sendMessage(msg);
			}
		});

		if (isPad) {
			convertView.setBackgroundResource(R.drawable.setting_click_trans);
		}

		return convertView;
	}

	/**
	 * Sizes the ImageView to the given width and a height of width × ratio, with 5 dp above and
	 * below; width 240 and ratio 0.75 give 240×180. The parameters are LinearLayout ones, so the
	 * image must sit in a LinearLayout.
	 */
	private void setSize(ImageView image, int width, double d) {
		int height = (int) (width * d);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(width,
				height);
		l.setMargins(0, dip2px(5), 0, dip2px(5));
		image.setLayoutParams(l);
	}
}
