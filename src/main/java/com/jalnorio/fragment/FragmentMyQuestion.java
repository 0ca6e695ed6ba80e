/*
 * Shows the signed-in user's own questions for one course in a pull-to-refresh list, first from
 * questions stored locally by QuestionDao and then from server pages. When type is 1, only the
 * empty-state images are set up: no list listener and no adapter are attached. Otherwise
 * onCreateView fills the list from the cache and calls setAdapter, which posts message 10 once so
 * the list starts a pull-down refresh. refresh and nextPage call QuestionUtil.getMyQuestion on a
 * new thread, and results come back through the static handler, where MyHandler changes the shared
 * questions list and the adapter on the main thread.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.ImagePagerActivity;
import com.jalnorio.jpushdemo.QuestionDetailActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SendQuestionActivity;
import com.jalnorio.jpushdemo.adapter.QuestionAdapter;
import com.jalnorio.jpushdemo.db.QuestionDao;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;
import com.jalnorio.weblog.JalnorioLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMyQuestion extends Fragment {
	private int type;
	private String courseId;
	private View view;
	private PullToRefreshListView pullLv;
	/**
	 * One-based page counter: pull-down resets it to 1, pull-up raises it before fetching, and
	 * handler case 4 lowers it again after a failure if it is above 1.
	 */
	private int curPage = 1;
	private int pageSize = 10;
	private ProgressBar bar;
	private LinearLayout ll_none;
	private ListView lvQus;
	/**
	 * The same list object is handed to the adapter and to getMyQuestion, so the handler clears
	 * and refills it in place rather than replacing it.
	 */
	private ArrayList<Question> questions = new ArrayList<Question>();
	private QuestionDao qDao;
	private QuestionAdapter adapter;
	/**
	 * Cleared by the first setAdapter call, so the automatic refresh happens only once for each
	 * fragment instance.
	 */
	private boolean needUpdate = true;
	private static final String TAG = "FragmentMyQuestion";
	/**
	 * Static and reassigned in every onCreateView; QuestionUtil is given this handler to post its
	 * results, and the background threads read it when they start.
	 */
	public static Handler handler;

	@Override
	public void onResume() {
		super.onResume();
		// refresh and nextPage dereference GloableParameters.login, so it is loaded here if it is
		// absent.
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(getActivity());
		}
		MobclickAgent.onPageStart("FragmentMyQuestion");
		JalnorioLog.LoadAnalyze(getActivity(), "FragmentMyQuestion");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FragmentMyQuestion");
		JalnorioLog.EndAnalyze(getActivity(), "FragmentMyQuestion");
	}

	/**
	 * Arguments go in the Bundle because the framework restores a fragment's arguments when it
	 * recreates the fragment.
	 */
	public static FragmentMyQuestion newInstance(int type, String courseId) {
		FragmentMyQuestion df = new FragmentMyQuestion();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("courseId", courseId);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		// getArguments is null if the fragment was built without newInstance, which would throw
		// here.
		type = getArguments().getInt("type");
		courseId = getArguments().getString("courseId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new handler is made for each view creation, holding this fragment only weakly.
		handler = new MyHandler(FragmentMyQuestion.this);
		// The DAO is rebuilt when the user name changes; with a blank name qDao stays as it was,
		// possibly null, and cache reads are skipped.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (qDao == null
					|| !GloableParameters.usrName.equals(qDao.getName())) {
				qDao = new QuestionDao(getActivity(),
						GloableParameters.usrName);
			}
		}
		// The inflated view is kept across onCreateView calls; when reused, it is first removed
		// from its old parent, because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_myquesiton, container,
					false);
			pullLv = (PullToRefreshListView) view.findViewById(R.id.list);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			ll_none = (LinearLayout) view.findViewById(R.id.ll_none);
			ImageView iv_none1 = (ImageView) view.findViewById(R.id.iv_none1);
			ImageView iv_none = (ImageView) view.findViewById(R.id.iv_none);
			TextView tv_write = (TextView) view.findViewById(R.id.tv_write);
			tv_write.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SendQuestionActivity.class);
					intent.putExtra("courseId", courseId);
					startActivity(intent);
				}
			});
			// Answer mode shows only the empty state; lvQus stays null here, and setAdapter is not
			// called.
			if (type == 1) {
				iv_none1.setImageResource(R.drawable.empty_answer);
				iv_none.setImageResource(R.drawable.empty_wenzi1);
				tv_write.setVisibility(View.GONE);
				ll_none.setVisibility(View.VISIBLE);
			} else {
				iv_none1.setImageResource(R.drawable.empty_question);
				iv_none.setImageResource(R.drawable.empty_wenzi2);
				tv_write.setVisibility(View.VISIBLE);
				pullLv.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down always reloads from page 1, and refresh requests page "1"
						// whatever curPage holds.
						curPage = 1;
						refresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						curPage++;
						nextPage();
					}

				});
				lvQus = pullLv.getRefreshableView();
				lvQus.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the list has a header row, so positions are shifted by one
						Question question = questions.get(position - 1);
						Intent intent = new Intent(getActivity(),
								QuestionDetailActivity.class);
						intent.putExtra("question", question);
						intent.putExtra("courseId", courseId);
						startActivity(intent);
					}
				});
				// The bar stays visible until the handler handles case 4, 3 or 1, or catches an
				// error.
				bar.setVisibility(View.VISIBLE);
				if (qDao != null) {
					// Cached questions are filtered by the "myquestion" kind and this course.
					questions = qDao.getAllQuestions("myquestion", courseId);
				}
				setAdapter();

			}

		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	private QuestionUtil qusUti;

	/**
	 * Runs the fetch off the main thread; handler case 3 treats arg1 == 1 as a first page and
	 * clears the list before parsing into it.
	 */
	private void refresh() {
		if (qusUti == null) {
			qusUti = new QuestionUtil(getActivity(),handler);
		}
		new Thread() {
			@Override
			public void run() {
				qusUti.getMyQuestion("1", String.valueOf(pageSize),
						"myquestion", GloableParameters.login.site[0].JGID,
						courseId, "", GloableParameters.login.id, questions);
			}
		}.start();
	}

	/**
	 * curPage is read when the thread runs, after onPullUpToRefresh has raised it: for example,
	 * after one pull-up from 1, page "2" is requested.
	 */
	private void nextPage() {
		if (qusUti == null) {
			qusUti = new QuestionUtil(getActivity(),handler);
		}
		new Thread() {
			@Override
			public void run() {
				qusUti.getMyQuestion(String.valueOf(curPage),
						String.valueOf(pageSize), "myquestion",
						GloableParameters.login.site[0].JGID, courseId, "",
						GloableParameters.login.id, questions);
			}
		}.start();

	}

	/**
	 * Shows the empty-state layout when the list is null or empty, creates the adapter on the
	 * first call and only notifies it after that.
	 */
	public void setAdapter() {
		if (questions != null && questions.size() > 0) {
			ll_none.setVisibility(View.GONE);
		} else {
			ll_none.setVisibility(View.VISIBLE);
		}
		if (adapter == null) {
			adapter = new QuestionAdapter(getActivity(), questions);
			lvQus.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (needUpdate) {
			// trigger one automatic pull-down refresh after the first fill
			handler.sendEmptyMessageDelayed(10, 350);
			needUpdate = false;
		}
	}

	/**
	 * Binds each question to an item_question row and reuses rows through ViewHolder; it reads the
	 * fragment's questions list directly.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_question,
						null);
				holder.iv_content1 = (SmartImageView) convertView
						.findViewById(R.id.iv_content1);
				holder.iv_content2 = (SmartImageView) convertView
						.findViewById(R.id.iv_content2);
				holder.iv_content3 = (SmartImageView) convertView
						.findViewById(R.id.iv_content3);
				holder.iv_head = (SmartImageView) convertView
						.findViewById(R.id.iv_head);
				holder.ll_pic = (LinearLayout) convertView
						.findViewById(R.id.ll_pic);
				holder.tv_nick = (TextView) convertView
						.findViewById(R.id.tv_nick);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_answer_count = (TextView) convertView
						.findViewById(R.id.tv_answer_count);
				holder.tv_desc = (TextView) convertView
						.findViewById(R.id.tv_desc);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_question);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// final so the click listeners below capture this row's question.
			final Question question = questions.get(position);
			try {
				// Name, title and body are stored URL-encoded and are decoded as UTF-8 here; a
				// blank body hides the description line.
				holder.tv_nick.setText(URLDecoder.decode(
						question.submituserName, "UTF-8"));
				holder.tv_title.setText(URLDecoder.decode(question.title,
						"UTF-8"));
				if (StringUtils.isNotBlank(question.body)) {
					holder.tv_desc.setVisibility(View.VISIBLE);
					holder.tv_desc.setText(URLDecoder.decode(question.body,
							"UTF-8"));
				} else {
					holder.tv_desc.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String time = question.publishDate;
			holder.iv_head.setImageUrl(question.userPic);
			// publishDate is parsed with DateUtil.FORMAT_LONG and shown as relative text by
			// RelativeDateFormat.
			Date date = DateUtil.parse(time, DateUtil.FORMAT_LONG);
			String format = RelativeDateFormat.format(date);
			holder.tv_time.setText(format);
			// A blank reply count is shown as zero replies.
			if (StringUtils.isNotBlank(question.replyCount)) {
				holder.tv_answer_count
						.setText(question.replyCount + "回复");
			} else {
				holder.tv_answer_count
						.setText("0回复");
			}
			// One image uses the scaled URL at wrap-content size; two images use square URLs in
			// 70dp boxes with the third view hidden; three or more show the first three square
			// URLs, so five images show indices 0 to 2.
			if (question.images != null && question.images.size() > 0) {
				holder.ll_pic.setVisibility(View.VISIBLE);
				if (question.images.size() == 1) {
					// The row may be recycled from a multi-image row whose first view was fixed at
					// 70dp, so its size is set back to wrap-content.
					LayoutParams params = (LayoutParams) holder.iv_content1
							.getLayoutParams();
					params.width = LayoutParams.WRAP_CONTENT;
					params.height = LayoutParams.WRAP_CONTENT;
					holder.iv_content1.setLayoutParams(params);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					holder.iv_content1
							.setImageUrl(question.smallScaleUrls[0]);
					holder.iv_content2.setVisibility(View.GONE);
					holder.iv_content3.setVisibility(View.GONE);
				} else if (question.images.size() == 2) {
					// Weight 0 keeps the fixed 70dp size instead of stretching within ll_pic.
					LayoutParams params3 = new LayoutParams(DensityUtil.dip2px(
							getActivity(), 70), DensityUtil.dip2px(
							getActivity(), 70), 0f);
					holder.iv_content1.setLayoutParams(params3);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					holder.iv_content2.setVisibility(View.VISIBLE);
					holder.iv_content1
							.setImageUrl(question.smallSquareUrls[0]);
					holder.iv_content2
							.setImageUrl(question.smallSquareUrls[1]);
					holder.iv_content3.setVisibility(View.GONE);
				} else {
					LayoutParams params2 = new LayoutParams(DensityUtil.dip2px(
							getActivity(), 70), DensityUtil.dip2px(
							getActivity(), 70), 0f);
					holder.iv_content2.setVisibility(View.VISIBLE);
					holder.iv_content3.setVisibility(View.VISIBLE);
					holder.iv_content1.setLayoutParams(params2);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					holder.iv_content1
							.setImageUrl(question.smallSquareUrls[0]);
					holder.iv_content2
							.setImageUrl(question.smallSquareUrls[1]);
					holder.iv_content3
							.setImageUrl(question.smallSquareUrls[2]);
				}
			} else {
				holder.ll_pic.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind, because a recycled row must open the images
			// of its current question.
			holder.iv_content1
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									ImagePagerActivity.class);
							intent.putExtra("isLocal", false);
							intent.putExtra("images", question.originalUrls);
							if (question.images != null) {
								// The preview array passed matches the one this row shows: scaled
								// for one image, square otherwise.
								if (question.images.size() == 1) {
									intent.putExtra("scaleImages",
											question.smallScaleUrls);
								} else {
									intent.putExtra("scaleImages",
											question.smallSquareUrls);
								}
							}

							intent.putExtra("image_index", 0);
							startActivity(intent);

						}
					});

			holder.iv_content2
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									ImagePagerActivity.class);
							intent.putExtra("isLocal", false);
							intent.putExtra("images", question.originalUrls);
							intent.putExtra("scaleImages",
									question.smallSquareUrls);
							// image_index tells ImagePagerActivity which picture to open first;
							// the three views pass 0, 1 and 2.
							intent.putExtra("image_index", 1);
							startActivity(intent);
						}
					});
			holder.iv_content3
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									ImagePagerActivity.class);
							intent.putExtra("isLocal", false);
							intent.putExtra("images", question.originalUrls);
							intent.putExtra("scaleImages",
									question.smallSquareUrls);
							intent.putExtra("image_index", 2);
							startActivity(intent);

						}
					});
			return convertView;
		}

		/**
		 * Holds the row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			SmartImageView iv_head, iv_content1, iv_content2, iv_content3;
			TextView tv_title, tv_time, tv_answer_count, tv_nick, tv_desc;
			LinearLayout ll_pic;

		}
	}

	/**
	 * The weak reference lets the fragment be collected while messages are still queued; messages
	 * that arrive after that are ignored.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<FragmentMyQuestion> mActivity;

		MyHandler(FragmentMyQuestion activity) {
			mActivity = new WeakReference<FragmentMyQuestion>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final FragmentMyQuestion service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					// Failure path: the page counter is rolled back and the list is rebuilt from
					// the local cache.
					case 4:
						if (service.curPage > 1) {
							service.curPage = service.curPage - 1;
						}
						service.bar.setVisibility(View.GONE);
						if (service.qDao != null) {
							service.questions.clear();
							service.questions.addAll(service.qDao.getAllQuestions(
									"myquestion", service.courseId));
							service.setAdapter();
						}
						service.pullLv.onRefreshComplete();
						break;
					// Success path: the server JSON carries its rows under page.items.
					case 3:
						String str = (String) msg.obj;
						JSONObject jo = new JSONObject(str);
						jo = jo.getJSONObject("page");
						JSONArray array = jo.getJSONArray("items");
						// qusUti may not exist yet, so it is built with this handler to use its
						// parser.
						if (service.qusUti == null) {
							service.qusUti = new QuestionUtil(
									service.getActivity(),this);
						}
						int p = msg.arg1;
						// On page 1 the list is cleared and the adapter is notified before new
						// rows are parsed in, so pull-down replaces the list rather than appending
						// to it.
						if (p == 1) {
							service.questions.clear();
							service.setAdapter();
						}
						service.qusUti.parseQuestion(array, service.questions,
								"myquestion");
						service.bar.setVisibility(View.GONE);
						service.pullLv.onRefreshComplete();
						// Called again after parsing so the empty state and the rows reflect the
						// appended items.
						service.setAdapter();
						break;
					// Only ends the refresh and rebinds the list, with no data change.
					case 1:
						service.bar.setVisibility(View.GONE);
						service.pullLv.onRefreshComplete();
						service.setAdapter();
						break;
					// No more data; the toast appears only after a pull-up, since curPage is above
					// 1 only then.
					case 77:
						if (service.curPage > 1) {
							Toast.makeText(service.getActivity(), "已经到底啦:)", 0)
									.show();
						}
						break;
					case 10:
						// Both views are null in answer mode or before inflation, and the message
						// is then ignored.
						if (service.pullLv != null && service.lvQus != null) {
							service.lvQus.setSelection(0);
							service.pullLv
									.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
							service.pullLv.setRefreshing(true);
						}
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
					service.bar.setVisibility(View.GONE);
					service.pullLv.onRefreshComplete();
					Toast.makeText(service.getActivity(), "获取数据失败", 0)
							.show();
				}

			}
		}

	}
}
