/*
 * Shows a submitted test's graded result, passed in as a Parcelable "result", as a ViewPager whose
 * pages are all built up front in fillView and kept in views. The first page lists each
 * knowledge-point detail with a grid of its questions coloured by correctness, and the second page
 * is a grid of every question. After that there is one page per item with the question, its
 * correct option, the solution and the options with the correct ones marked.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.adapter.MyBaseAdatper;
import com.jalnorio.jpushdemo.domain.AnsDetails;
import com.jalnorio.jpushdemo.domain.AnsItem;
import com.jalnorio.jpushdemo.domain.AnsQuestion;
import com.jalnorio.jpushdemo.domain.AnsResult;
import com.jalnorio.jpushdemo.util.Utility;
import com.jalnorio.jpushdemo.view.BaseListView;
import com.jalnorio.jpushdemo.view.NoScrollGridView;

import java.util.ArrayList;

public class AnswerDetailActivity extends Activity {
	public static final String TAG = "AnswerDetailActivity";
	private LayoutInflater inflater;
	private AnsResult result;
	private TextView title;
	private ArrayList<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// result must be present, since fillView reads result.items and result.details with no
		// null check.
		result = getIntent().getParcelableExtra("result");
		fillView();
	}

	private void fillView() {
		setContentView(R.layout.activity_ans_detail);
		title =(TextView) findViewById(R.id.tv_title);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("答案详情");
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Page order is fixed: knowledge-point list, all-question grid, then the items, so item i
		// sits at pager position i + 2.
		views.add(inflaterFirstView());
		views.add(inflaterSecondView());
		for (int i = 0; i < result.items.size(); i++) {
			views.add(inflaterView(i));
		}
		ViewPager vp = (ViewPager) findViewById(R.id.vp);
		vp.setAdapter(new MyPageAdapter());
	}

	private View inflaterFirstView() {
		ListView lv = (ListView) inflater.inflate(R.layout.item_ans_zl, null);
		lv.setAdapter(new FirstListAdapter());
		return lv;
	}

	private View inflaterSecondView() {
		View view = inflater.inflate(R.layout.item_ans_zl2, null);
		NoScrollGridView gv2 = (NoScrollGridView) view.findViewById(R.id.rl_gv_2);
		gv2.setAdapter(new MyBaseAdatper() {
			@Override
			public int getCount() {
				return result.items.size();
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AnsItem item = result.items.get(position);
				View view = inflater
						.inflate(R.layout.item_ans_bt, null);
				Button bt = (Button) view.findViewById(R.id.bt);
				// A correctness of 0 gives red, any other value green.
				if (item.correctness == 0) {
					bt.setBackgroundColor(Color.parseColor("#F66F6F"));
				} else {
					bt.setBackgroundColor(Color.parseColor("#80BC54"));
				}
				// The label is the question's number, one more than its position in result.items.
				bt.setText(String.valueOf(position + 1));
				return view;
			}
		});
		return view;
	}

	private View inflaterView(final int pos) {
		AnsItem item = result.items.get(pos);
		View view = inflater.inflate(R.layout.item_ans_vp_show, null);
		TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
		TextView tv_ans = (TextView) view.findViewById(R.id.tv_ans);

		tv_num.setText(String.valueOf(pos + 1));
		tv_ans.setText(item.title);

		View ll = view.findViewById(R.id.rl_ll);
		ll.setVisibility(View.VISIBLE);
		TextView tv_co = (TextView) ll.findViewById(R.id.correctOption);
		// Appends, so any text already set in the layout stays as a prefix.
		tv_co.append(item.correctOption);
		TextView tv_solu = (TextView) ll.findViewById(R.id.solution);
		String str = "答案解析 : " + item.solution;
		SpannableString ss = new SpannableString(str);
		// The first six characters, the label up to and including the colon, are red and the rest
		// is black, e.g. a solution "x" gives a 8-character string split at index 6.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#DF3F3F")), 0, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 6, str.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_solu.setText(ss);

		BaseListView listView = (BaseListView) view.findViewById(R.id.lv);
		listView.setAdapter(new AnsAdapter(item));
		Utility.setListViewHeight(listView, 350);
		return view;
	}

	private class AnsAdapter extends MyBaseAdatper {
		AnsItem item;

		public AnsAdapter(AnsItem item) {
			this.item = item;
		}

		@Override
		public int getCount() {
			return item.options.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "-------- ans listview 3 --------");
			LinearLayout ll;
			ViewHolder holder;
			if (convertView != null) {
				ll = (LinearLayout) convertView;
				holder = (ViewHolder) ll.getTag();
			} else {
				ll = (LinearLayout) inflater.inflate(
						R.layout.item_ans_show, null);
				holder = new ViewHolder();
				holder.tv_content = (TextView) ll.findViewById(R.id.tv_content);
				holder.ib_seletct = (ImageButton) ll
						.findViewById(R.id.ib_seletct);
				holder.line = ll.findViewById(R.id.line);
				ll.setTag(holder);
			}
			holder.tv_content.setText(item.options.get(position).id + ".  "
					+ item.options.get(position).content);
			String correctOptionn = item.correctOption;
			String id = item.options.get(position).id;
			// A substring test on the correct-option string, so "AC" marks both option A and
			// option C.
			if (correctOptionn.contains(id)) {
				holder.ib_seletct.setBackgroundResource(R.drawable.ans_show_select);
			} else {
				holder.ib_seletct.setBackgroundResource(R.drawable.ans_show_unselect);
			}
			// The divider is hidden only under the last option.
			if (item.options.size() - 1 == position) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			return ll;
		}

		class ViewHolder {
			TextView tv_content;
			ImageButton ib_seletct;
			View line;
		}
	}

	private class FirstListAdapter extends MyBaseAdatper {
		@Override
		public int getCount() {
			// One extra row for the header at position 0, so 3 details give 4 rows and row p shows
			// detail p - 1.
			return result.details.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "---------listview 1--------->");
			View view;
			if (position == 0) {
				view = inflater.inflate(R.layout.item_ans_zltitle, null);
				TextView tv_zsd = (TextView) view.findViewById(R.id.tv_zsd);
				SpannableString span = new SpannableString("|涉及到的知识点");
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#EB1E1E")), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Index 0 is the leading bar, coloured red; indices 1 to 8 cover the 7 remaining
				// characters in black.
				span.setSpan(new ForegroundColorSpan(Color.BLACK), 1, 8,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_zsd.setText(span);
			} else {
				view = inflater.inflate(R.layout.item_ans_zl_child, null);
				AnsDetails detail = result.details.get(position - 1);
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				tv_title.setText(detail.loreTitle);
				GridView gridView = (GridView) view.findViewById(R.id.rl_gv);
				gridView.setAdapter(new GridAdapter(detail.questions));
			}
			return view;
		}
	}

	private class GridAdapter extends MyBaseAdatper {
		ArrayList<AnsQuestion> questions;

		public GridAdapter(ArrayList<AnsQuestion> q) {
			this.questions = q;
		}

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "----------gridView 2--------->");
			AnsQuestion question = questions.get(position);
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_ans_bt, null);
			}
			Button bt = (Button) convertView.findViewById(R.id.bt);
			if (question.correctness == 0) {
				bt.setBackgroundColor(Color.parseColor("#F66F6F"));
			} else {
				bt.setBackgroundColor(Color.parseColor("#80BC54"));
			}
			// Labels use the question's own questionIndex, unlike the all-question grid, which
			// numbers by position.
			bt.setText(String.valueOf(question.questionIndex));
			return convertView;
		}
	}
	
	private class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the stored view for this position, which is the same object instantiateItem
			// returned for it.
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

	}

}
