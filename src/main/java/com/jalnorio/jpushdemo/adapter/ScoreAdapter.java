/*
 * Renders ScoreItem entries as numbered rating and comment rows and forwards reply taps to the
 * owner's Handler. getView inflates score_item_phone only when no row is recycled, but it looks up
 * each child on every call. A top-level item shows a rating bar, while a reply hides it and shows
 * a prefix naming the entry it answers, taken from the map by replyTo. In pad mode the reply
 * control also swaps its icon and text color while pressed. In both modes a tap sends a Message
 * with what 10 and arg1 set to the row position, so the Handler reads the item from the same list.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.ScoreItem;

import java.util.HashMap;
import java.util.List;

public class ScoreAdapter extends BaseAdapter {

	private Context context;
	private List<ScoreItem> list;
	private Handler handler;
	/**
	 * Looked up by an item's replyTo value; the number it returns is put into the reply prefix.
	 */
	private HashMap<String, Integer> map;
	private boolean isPad;

	public ScoreAdapter(Context context, List<ScoreItem> list,
			HashMap<String, Integer> map, Handler handler, boolean isPad) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		this.map = map;
		this.isPad = isPad;
	}


	/**
	 * With a single view type, any recycled row can be rebound to any position.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem yields null and getItemId yields 0, so consumers have to index the list
		// themselves, as the Handler does with arg1.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.score_item_phone, null);
			}
			ScoreItem item = null;
			item = list.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.num);
			// Numbering starts at 1, so position 0 shows "1.".
			tv.setText((position+1)+".");
			TextView tv1 =  (TextView) convertView.findViewById(R.id.author);
			tv1.setText(item.author+"");
			TextView tv2 = (TextView) convertView.findViewById(R.id.date);
			tv2.setText(item.date);
			TextView tv3 = (TextView) convertView.findViewById(R.id.content);
			tv3.setText(item.content);
			RatingBar bar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
			bar.setRating(item.rate);
			TextView tv4 = (TextView) convertView.findViewById(R.id.replyto);
			// A replyTo of "0" marks a top-level entry. replyTo must not be null, because equals
			// is called on it.
			if(item.replyTo.equals("0")){
				tv4.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
			}else{
				tv4.setVisibility(View.VISIBLE);
				// A replyTo value missing from the map yields a null Integer, which String.valueOf
				// prints as "null".
				tv4.setText("对"+String.valueOf(map.get(item.replyTo))+"楼说：");
				bar.setVisibility(View.GONE);
			}
			if(isPad){
				final TextView btn = (TextView) convertView.findViewById(R.id.reply);
				btn.setOnTouchListener(new View.OnTouchListener() {
					// Set per listener on ACTION_DOWN, so a move only keeps the pressed look if it
					// follows a press on this control.
					boolean isTouch = false;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							isTouch = true;
							Drawable checkImg = context.getApplicationContext()
									.getResources()
									.getDrawable(R.drawable.reply_ico2_32_24);
							btn.setCompoundDrawablesWithIntrinsicBounds(
									checkImg, null, null, null);
							btn.setTextColor(0XFF037FC2);
						}else if(isTouch && event.getAction() == MotionEvent.ACTION_MOVE){
						}else{
							isTouch = false;
							Drawable checkImg = context.getApplicationContext()
									.getResources()
									.getDrawable(R.drawable.reply_ico1_32_24);
							btn.setCompoundDrawablesWithIntrinsicBounds(
									checkImg, null, null, null);
							btn.setTextColor(0XFF8F8F8F);
						}
						// Returning false leaves the event unconsumed, so the click listener below
						// still fires.
						return false;
					}
				});
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.what = 10;
						// position is the final parameter captured by the listener, so the message
						// carries the row's current position for this bind.
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				});
			}else{
				ImageButton btn = (ImageButton) convertView.findViewById(R.id.reply);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.what = 10;
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				});
			}
		return convertView;
		}
	}
