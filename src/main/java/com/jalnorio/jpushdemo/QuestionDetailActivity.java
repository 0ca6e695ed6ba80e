/*
 * Shows one question and its answers grouped by answering user, and lets the viewer add an answer
 * or bookmark the question. onCreate reads the question from the intent, initView binds the views
 * and updataUI fills the header. onResume then starts refresh, which fetches answers on a
 * background thread through QuestionUtil. QuestionUtil reports back to MyHandler, whose case 3
 * parses the JSON into groupAnswers, refreshes AnswerAdapter and rewrites the header through
 * initQuestion. groupAnswers is the shared list that the parser fills and that the adapter and the
 * item click handler read by position.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.image.SmartImageView;
import com.jalnorio.fragment.FragmentNewQuestion;
import com.jalnorio.jpushdemo.db.QuestionDao;
import com.jalnorio.jpushdemo.domain.Answer;
import com.jalnorio.jpushdemo.domain.GroupAnswer;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.view.MeasureListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题详情
 */
public class QuestionDetailActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "QuestionDetailActivity";
	private SmartImageView iv_content1, iv_content2, iv_content3;
	private Handler handler;
	private ImageButton back;
	private Question question; // 问题对象
	private TextView tvQuestion; // 问题标题
	private TextView tvUser; // 提问人
	private TextView tvTime; // 提问时间
	private TextView tvDesc; // 提问描述
	private LinearLayout ll_pic;
	private MeasureListView lvAnswer;
	private AnswerAdapter adapter;
	private ProgressBar bar;
	private LinearLayout ll_none;
	private PullToRefreshScrollView pullScl;
	/**
	 * Page number for nextPage; pull-down resets it to 1, and handler case 4 steps it back by one
	 * when it is above 1.
	 */
	private int curPage = 1;
	/**
	 * Page size sent with every answer request; at 1000, one request is expected to return the
	 * whole answer list.
	 */
	private int pageSize = 1000;
	/**
	 * Each GroupAnswer holds all answers from one userId, and groups keep the order in which each
	 * user first appears in the JSON.
	 */
	private ArrayList<GroupAnswer> groupAnswers = new ArrayList<GroupAnswer>();
	private QuestionUtil qusUtil;
	private String courseId;
	private QuestionDao qDao;
	private RelativeLayout rlBottom;
	private ProgressDialog pd; // 显示正在加载

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_question_detail);

		handler = new MyHandler(this);

		// The DAO that caches answer JSON exists only when a user name is set; otherwise qDao
		// stays null, so parserAnswer skips caching and handler case 4 has nothing to restore.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (qDao == null) {
				qDao = new QuestionDao(this, GloableParameters.usrName);
			} else if (!GloableParameters.usrName.equals(qDao.getName())) {
				qDao = new QuestionDao(this, GloableParameters.usrName);
			}
		} else {
			GloableParameters.initLogin(this);
		}

		if (getIntent() != null) {
			question = (Question) getIntent().getSerializableExtra("question");
			courseId = getIntent().getStringExtra("courseId");
			// Without a Question extra, a placeholder is built whose id is the course id; title,
			// asker and date arrive later through initQuestion.
			if (question == null) {
				question = new Question();
				question.id = courseId;
			}
		}
		// initView must run before updataUI, because updataUI writes to iv_collect, rlBottom and
		// the text and image views that initView looks up.
		initView();
		updataUI();
		tvQuestion.setFocusable(true);
		tvQuestion.setFocusableInTouchMode(true);

		lvAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				MyLog.i(TAG, "条目" + position + "被点击了");

				// The clicked row index maps straight onto groupAnswers, the same list
				// AnswerAdapter renders.
				GroupAnswer groupAnswer = groupAnswers.get(position);
				// Tapping the viewer's own group opens the answer screen with isSelf true; any
				// other user's group opens it with isSelf false.
				if (GloableParameters.login.id.equals(groupAnswer.userId)) {
					jumpToSendAnswer(true, groupAnswer);
				} else {
					jumpToSendAnswer(false, groupAnswer);
				}
			}
		});

		pullScl.setMode(PullToRefreshBase.Mode.BOTH);
		pullScl.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				curPage = 1;
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pulling up fetches nothing; message 99 only ends the refresh indicator after
				// 3000 ms.
				handler.sendEmptyMessageDelayed(99, 3000);
			}
		});

	}

	private void showDialog(String hint) {
		// A new dialog replaces pd on each call, so dismissDialog closes only the most recently
		// shown one and needs pd to be non-null.
		pd = new ProgressDialog(this);

		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(hint);
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.show();
	}

	private void dismissDialog() {
		pd.dismiss();
	}

	private void updataUI() {
		// Any exception in here, such as a null title passed to URLDecoder.decode, skips every
		// later step, including attaching the image click listeners.
		try {
			if (question.isCollect) {
				iv_collect.setImageResource(R.drawable.collect_ico);
			} else {
				iv_collect.setImageResource(R.drawable.uncollect_ico);
			}

			// Hides the bottom answer bar when the viewer is the one who asked the question.
			if (GloableParameters.login.id.equals(question.submituserId)) {
				rlBottom.setVisibility(View.GONE);
			} else {
				rlBottom.setVisibility(View.VISIBLE);
			}

			tvQuestion.setText(URLDecoder.decode(question.title, "UTF-8"));
			tvUser.setText(URLDecoder.decode(question.submituserName, "UTF-8"));
			// The raw publishDate is shown as-is when it does not parse with FORMAT_FULL;
			// otherwise it is reformatted to FORMAT_NOS.
			String time = question.publishDate;
			Date oDate = DateUtil.parse(question.publishDate, DateUtil.FORMAT_FULL);
			if (oDate != null) {
				time = DateUtil.format(oDate, DateUtil.FORMAT_NOS);
			}

			tvTime.setText(time);
			if (StringUtils.isNotBlank(question.body)) {
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText(URLDecoder.decode(question.body, "UTF-8"));
			} else {
				tvDesc.setVisibility(View.GONE);
			}

			// 图片处理
			if (question.images == null || question.images.size() <= 0) {
				ll_pic.setVisibility(View.GONE);
			} else {
				ll_pic.setVisibility(View.VISIBLE);

				// A single image uses the scaled thumbnail at its natural size. Two images use 70
				// dp squares. Three or more show only the first three squares; with five images,
				// for example, thumbnails 0 to 2 appear.
				if (question.images.size() == 1) {
					LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) iv_content1.getLayoutParams();
					parms.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					parms.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					iv_content1.setLayoutParams(parms);
					iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv_content1.setImageUrl(question.smallScaleUrls[0]);
					// 图一显示
					iv_content2.setVisibility(View.GONE);
					iv_content3.setVisibility(View.GONE);
				} else if (question.images.size() == 2) {
					// dip2px converts 70 dp to pixels for this screen's density, and the zero
					// weight keeps the square from stretching in the row.
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 70),
							DensityUtil.dip2px(this, 70), 0.0F);
					iv_content1.setLayoutParams(p);
					iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);

					iv_content2.setVisibility(View.VISIBLE);
					iv_content1.setImageUrl(question.smallSquareUrls[0]);
					iv_content2.setImageUrl(question.smallSquareUrls[1]);
					iv_content3.setVisibility(View.GONE);
				} else {
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 70),
							DensityUtil.dip2px(this, 70), 0.0F);
					iv_content2.setVisibility(View.VISIBLE);
					iv_content3.setVisibility(View.VISIBLE);
					iv_content1.setLayoutParams(p);
					iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv_content1.setImageUrl(question.smallSquareUrls[0]);
					iv_content2.setImageUrl(question.smallSquareUrls[1]);
					iv_content3.setImageUrl(question.smallSquareUrls[2]);
				}
			}

			// The pager receives the original URLs together with whichever thumbnail set matches
			// the current layout: scaled thumbnails for one image, squares otherwise.
			iv_content1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(QuestionDetailActivity.this, ImagePagerActivity.class);
					it.putExtra("isLocal", false);
					it.putExtra("images", question.originalUrls);
					if (question.images != null) {

						if (question.images.size() == 1) {
							it.putExtra("scaleImages", question.smallScaleUrls);
						} else {
							it.putExtra("scaleImages", question.smallSquareUrls);
						}
					}
					it.putExtra("image_index", 0);
					startActivity(it);
				}
			});

			iv_content2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(QuestionDetailActivity.this, ImagePagerActivity.class);
					it.putExtra("isLocal", false);
					it.putExtra("images", question.originalUrls);
					it.putExtra("scaleImages", question.smallSquareUrls);
					it.putExtra("image_index", 1);
					startActivity(it);
				}
			});

			iv_content3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(QuestionDetailActivity.this, ImagePagerActivity.class);
					it.putExtra("isLocal", false);
					it.putExtra("images", question.originalUrls);
					it.putExtra("scaleImages", question.smallSquareUrls);
					it.putExtra("image_index", 2);
					startActivity(it);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initView() {
		bar = (ProgressBar) findViewById(R.id.bar);
		pullScl = (PullToRefreshScrollView) findViewById(R.id.scl);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		// The collect icon is registered for clicks here, but whether it shows depends on the
		// settings checked below.
		iv_collect = (ImageView) findViewById(R.id.collection);
		iv_collect.setOnClickListener(this);
		tvQuestion = (TextView) findViewById(R.id.tv_question);
		tvUser = (TextView) findViewById(R.id.tv_user);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvDesc = (TextView) findViewById(R.id.tv_desc);
		iv_content1 = (SmartImageView) findViewById(R.id.iv_content1);
		iv_content2 = (SmartImageView) findViewById(R.id.iv_content2);
		iv_content3 = (SmartImageView) findViewById(R.id.iv_content3);
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		lvAnswer = (MeasureListView) findViewById(R.id.lv_answer);
		TextView tv_answer = (TextView) findViewById(R.id.tv_answer);
		tv_answer.setOnClickListener(this);
		ll_none = (LinearLayout) findViewById(R.id.ll_none);

		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom); // 提供解答按钮
		// Collection settings apply only when detail settings are enabled; otherwise the icon
		// keeps whatever visibility the layout gives it.
		if (GloableParameters.isDetailSetting) {
			if (GloableParameters.doubt_collect) {
				MyLog.d(TAG, GloableParameters.login.studentId + "-VS-" + question.submituserId);
				// This check compares the login's studentId with the asker's id, while updataUI
				// compares login.id; the icon shows only when the viewer did not ask the question.
				if (!GloableParameters.login.studentId.equals(question.submituserId)) {
					MyLog.d(TAG, "不是自己!");
					iv_collect.setVisibility(View.VISIBLE);
					if (question.isCollect) {
						iv_collect.setImageResource(R.drawable.collect_ico);
					} else {
						iv_collect.setImageResource(R.drawable.uncollect_ico);
					}
				}
			} else {
				iv_collect.setVisibility(View.GONE);
			}
		}
	}

	private void refresh() {
		// QuestionUtil is created lazily and bound to this activity's handler, so every network
		// result returns as a message to MyHandler.
		if (qusUtil == null) {
			qusUtil = new QuestionUtil(this, handler);
		}

		new Thread() {
			public void run() {
				// The page argument is fixed at "1", so each refresh reloads from the first page;
				// handler case 3 clears the list when arg1 is 1.
				qusUtil.getAnswers("1", String.valueOf(pageSize), question.id, GloableParameters.login.site[0].JGID,
						courseId, GloableParameters.login.id, groupAnswers);
			};
		}.start();
	}

	private void nextPage() {
		if (qusUtil == null) {
			qusUtil = new QuestionUtil(this, handler);
		}

		new Thread() {
			public void run() {
				// Requests the page held in curPage; the shared groupAnswers list is passed along
				// with the request.
				qusUtil.getAnswers(String.valueOf(curPage), String.valueOf(pageSize), question.id,
						GloableParameters.login.site[0].JGID, courseId, GloableParameters.login.id, groupAnswers);

			};
		}.start();
	}

	/**
	 * Parses an answer array and appends it into groupAnswers, grouped by reuserId; the caller
	 * clears the list first when a full reload is wanted.
	 */
	private void parserAnswer(String qusId, JSONArray jsonArray, ArrayList<GroupAnswer> groupAnswers) throws Exception {
		int len = jsonArray.length();

		if (qDao != null) {
			// The raw array is cached before parsing, keyed by question id, so handler case 4 can
			// rebuild the list from it later.
			qDao.updateAnswers(qusId, jsonArray.toString());
		}

		GroupAnswer mGroupAnswer = null;
		for (int i = 0; i < len; i++) {
			Answer answer = new Answer();
			JSONObject obj = jsonArray.getJSONObject(i);
			// id, body, reuserName, reuserId and reuserType are read with getString and throw
			// JSONException when missing; the other fields are read only when present and
			// non-null.
			answer.id = obj.getString("id");
			answer.body = obj.getString("body");
			answer.reuserName = obj.getString("reuserName");
			answer.reuserId = obj.getString("reuserId");
			if (!obj.isNull("imgUrlList")) {
				JSONArray array = obj.getJSONArray("imgUrlList");
				answer.initImageArray(array);
			}
			if (!obj.isNull("reAnswerId")) {
				answer.reAnswerId = obj.getString("reAnswerId");
			}
			if (!obj.isNull("avatarUrl")) {
				answer.userPic = obj.getString("avatarUrl");
			}
			answer.reuserType = obj.getString("reuserType");
			if (!obj.isNull("siteCode")) {
				answer.siteCode = obj.getString("siteCode");
			}
			if (!obj.isNull("isRecommend")) {
				answer.isRecommend = obj.getString("isRecommend");
			}
			if (!obj.isNull("answerReplyCount")) {
				answer.answerReplyCount = obj.getString("answerReplyCount");
			}
			if (!obj.isNull("publishDate")) {
				answer.publishDate = obj.getString("publishDate");
			}
			if (!obj.isNull("replyAnswerList")) {
				answer.initReplyAnswers(obj.getJSONArray("replyAnswerList"));
			}

			// Example: answers from users A, B, A produce two groups, A holding the first and
			// third answers and B holding the second.
			mGroupAnswer = isAnswerExist(answer.reuserId, groupAnswers);
			if (mGroupAnswer != null) {
				mGroupAnswer.answers.add(answer);
			} else {
				GroupAnswer groupAnswer = new GroupAnswer();
				groupAnswer.userId = answer.reuserId;
				groupAnswer.answers.add(answer);
				groupAnswers.add(groupAnswer);
			}
		}

	}

	/**
	 * Same parsing and grouping as the overload above, but with no caching and no images or nested
	 * replies read.
	 */
	private void parserAnswer(JSONArray jsonArray, ArrayList<GroupAnswer> groupAnswers) throws JSONException {
		int len = jsonArray.length();

		GroupAnswer mGroupAnswer = null;
		for (int i = 0; i < len; i++) {
			Answer answer = new Answer();
			JSONObject obj = jsonArray.getJSONObject(i);
			answer.id = obj.getString("id");
			answer.body = obj.getString("body");
			answer.reuserName = obj.getString("reuserName");
			answer.reuserId = obj.getString("reuserId");
			if (!obj.isNull("reAnswerId")) {
				answer.reAnswerId = obj.getString("reAnswerId");
			}
			if (!obj.isNull("avatarUrl")) {
				answer.userPic = obj.getString("avatarUrl");
			}
			answer.reuserType = obj.getString("reuserType");
			if (!obj.isNull("siteCode")) {
				answer.siteCode = obj.getString("siteCode");
			}
			if (!obj.isNull("isRecommend")) {
				answer.isRecommend = obj.getString("isRecommend");
			}
			if (!obj.isNull("answerReplyCount")) {
				answer.answerReplyCount = obj.getString("answerReplyCount");
			}
			if (!obj.isNull("publishDate")) {
				answer.publishDate = obj.getString("publishDate");
			}

			mGroupAnswer = isAnswerExist(answer.reuserId, groupAnswers);
			if (mGroupAnswer != null) {
				mGroupAnswer.answers.add(answer);
			} else {
				GroupAnswer groupAnswer = new GroupAnswer();
				groupAnswer.userId = answer.reuserId;
				groupAnswer.answers.add(answer);
				groupAnswers.add(groupAnswer);
			}
		}
	}

	/**
	 * Linear search that returns the first group whose userId equals id, or null when none
	 * matches.
	 */
	private GroupAnswer isAnswerExist(String id, ArrayList<GroupAnswer> groupAnswers) {
		for (GroupAnswer answer : groupAnswers) {
			if (answer.userId.equals(id)) {
				return answer;
			}
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Runs on first display and on every return from another screen, such as
		// SendAnswerActivity, so the answer list is reloaded each time.
		super.onResume();

		if (GloableParameters.login == null) {
			GloableParameters.initLogin(this);
		}

		// The progress bar stays visible until a handler message (2, 3, 4, 20 or 24) hides it.
		bar.setVisibility(View.VISIBLE);
		refresh();
	}

	private void setAdapter() {
		// Shows the empty-state layout when there are no answer groups.
		if (groupAnswers == null || groupAnswers.size() <= 0) {
			ll_none.setVisibility(View.VISIBLE);
		} else {
			ll_none.setVisibility(View.GONE);
		}

		// The adapter reads groupAnswers directly, so after the first bind, notifying it is enough
		// to show changes to that list.
		if (adapter == null) {
			adapter = new AnswerAdapter(this);
			lvAnswer.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 返回
		case R.id.back:
			// Calls the superclass back handling directly.
			super.onBackPressed();
			break;
		// 收藏
		case R.id.collection:
			// Toggles the bookmark: a collected question is removed and an uncollected one is
			// saved; the handler updates isCollect only after the server reports success.
			if (question.isCollect) {
				// 取消收藏
				removeCollection();
			} else {
				// 收藏
				saveCollection();
			}
			break;

		case R.id.tv_answer:
			// Opens the answer screen as the viewer, passing the viewer's own answer group when
			// one exists.
			jumpToSendAnswer(GloableParameters.login.id, true);
			break;

		}
	}

	/**
	 * 跳转至解答界面
	 * 
	 * @param userId
	 *            被解答人id
	 * @param isSelf
	 *            是否自己添加
	 */
	private void jumpToSendAnswer(String userId, boolean isSelf) {
		Intent it = new Intent(QuestionDetailActivity.this, SendAnswerActivity.class);
		it.putExtra("courseId", courseId);
		it.putExtra("question", question);
		it.putExtra("isSelf", isSelf);
		// When the user has no group yet, no answer extra is sent.
		GroupAnswer groupAnswer = getGroupAnswer(userId, groupAnswers);
		if (groupAnswer != null) {
			it.putExtra("answer", groupAnswer.answers);
		}
		startActivity(it);
	}

	private void jumpToSendAnswer(boolean isSelf, GroupAnswer groupAnswer) {
		Intent it = new Intent(QuestionDetailActivity.this, SendAnswerActivity.class);
		it.putExtra("courseId", courseId);
		it.putExtra("question", question);
		it.putExtra("isSelf", isSelf);
		if (groupAnswer != null) {
			it.putExtra("answer", groupAnswer.answers);
		}
		startActivity(it);
	}

	private void saveCollection() {
		if (qusUtil == null) {
			qusUtil = new QuestionUtil(this, handler);
		}

		showDialog("收藏ing......");
		new Thread() {
			public void run() {
				try {
					// Prefers the courseId from the intent and falls back to the question's own
					// courseId when that is blank.
					String courseId = StringUtils.isNotBlank(QuestionDetailActivity.this.courseId) ? QuestionDetailActivity.this.courseId : QuestionDetailActivity.this.question.courseId;
					// The result comes back as handler message 0, which dismisses the dialog shown
					// above.
					qusUtil.saveCollection(GloableParameters.login.id, GloableParameters.login.nick, "1", GloableParameters.login.site[0].JGID, question.id, courseId);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	private void removeCollection() {
		if (qusUtil == null) {
			qusUtil = new QuestionUtil(this, handler);
		}

		new Thread() {
			public void run() {
				// The result comes back as handler message 1; no progress dialog is shown for
				// removal.
				qusUtil.removeCollection(GloableParameters.login.id, question.id, GloableParameters.login.site[0].JGID);
				System.out.println("---");
			};
		}.start();

	}

	/**
	 * Same first-match lookup by userId as isAnswerExist.
	 */
	private GroupAnswer getGroupAnswer(String id, ArrayList<GroupAnswer> groupAnswers) {
		for (GroupAnswer answer : groupAnswers) {
			if (answer.userId.equals(id)) {
				return answer;
			}
		}
		return null;
	}

	// 更新提问人、标题、时间与收藏状态
	private void initQuestion(JSONObject ans) {

		try {
			question.submituserName = ans.getString("submituserName");
			// The date is read from the publishData key only when present; otherwise the earlier
			// publishDate is kept.
			if (!ans.isNull("publishData")) {
				question.publishDate = ans.getString("publishData");
			}
			question.title = ans.getString("title");
			// Any isCollect value other than "0" counts as collected; for example, "1" gives true.
			question.isCollect = !ans.getString("isCollect").equals("0");
			question.submituserId = ans.getString("submituserId");

			// Re-renders the whole header, including the icon and bottom bar, from the updated
			// fields.
			updataUI();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One row per answer group; the row shows only the group's first answer.
	 */
	private class AnswerAdapter extends BaseAdapter {
		private Context context;

		public AnswerAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return groupAnswers.size();
		}

		@Override
		public Object getItem(int position) {
			return groupAnswers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is supplied; otherwise the recycled
				// row is refilled.
				convertView = View.inflate(context, R.layout.item_answer, null);
			}

			GroupAnswer groupAnswer = groupAnswers.get(position);
			Answer answer = groupAnswer.answers.get(0);
			SmartImageView iv_head = (SmartImageView) convertView.findViewById(R.id.iv_head);
			if (StringUtils.isNotBlank(answer.userPic)) {
				// Absolute http or https avatars load as-is; a relative path such as "/img/a.png"
				// becomes the site's JGURL + "/workspace/img/a.png".
				if (answer.userPic.startsWith("http://") || answer.userPic.startsWith("https://")) {
					iv_head.setImageUrl(answer.userPic);
				} else {
					iv_head.setImageUrl(GloableParameters.login.site[0].JGURL + "/workspace" + answer.userPic);
				}
			}
			TextView tv_nick = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			TextView tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);

			String time = answer.publishDate;
			try {
				Date oDate = DateUtil.parse(answer.publishDate, DateUtil.FORMAT_FULL);
				if (oDate != null) {
					time = DateUtil.format(oDate, DateUtil.FORMAT_NOS);
				}
				tv_time.setText(time);
				tv_nick.setText(URLDecoder.decode(answer.reuserName, "UTF-8"));
				// An answer with images shows the "[图片]" placeholder instead of its decoded body.
				if (answer.images != null && answer.images.size() > 0) {
					tv_desc.setText("[图片]");
				} else {
					tv_desc.setText(URLDecoder.decode(answer.body, "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Each instance holds its own; initView sets it, and changeCollen draws on the view of the
	 * activity the message belongs to.
	 */
	private ImageView iv_collect; // 收藏按钮

	private static class MyHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding a closed activity; messages that
		 * arrive after it is collected are dropped.
		 */
		private WeakReference<QuestionDetailActivity> mActivity;

		MyHandler(QuestionDetailActivity mActivity) {
			this.mActivity = new WeakReference<QuestionDetailActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			QuestionDetailActivity activity = this.mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				try {

					switch (msg.what) {
					case 3:
						int cur = msg.arg1;
						String ret = (String) msg.obj;
						MyLog.f("通过问题id获取详情", ret);
						JSONObject out = new JSONObject(ret);
						JSONObject page = out.getJSONObject("page");
						// The response nests the question as the first entry of page.items, with
						// its answers under answerList.
						JSONObject ans = page.getJSONArray("items").getJSONObject(0);
						JSONArray jsonArray = ans.getJSONArray("answerList");

						// On page 1, old groups are cleared and the list is redrawn before new
						// answers are appended, so no stale rows stay.
						if (cur == 1) {
							activity.groupAnswers.clear();
							activity.setAdapter();
						}

						activity.parserAnswer(activity.question.id, jsonArray, activity.groupAnswers);
						activity.setAdapter();
						activity.bar.setVisibility(View.GONE);
						activity.pullScl.onRefreshComplete();

						// 更新提问信息
						activity.initQuestion(ans);
						break;

					case 0:
						// saveCollection is the only path that creates pd; removal shows no dialog.
						activity.dismissDialog();
						String collectOut = (String) msg.obj;
						changeCollen(activity, collectOut, "收藏成功", true);
						break;

					case 1:
						// 取消收藏
						collectOut = (String) msg.obj;
						changeCollen(activity, collectOut, "取消收藏", false);
						break;
					// Ends loading and redraws the list from its current contents without parsing
					// anything.
					case 2:
						activity.bar.setVisibility(View.GONE);
						activity.pullScl.onRefreshComplete();
						activity.setAdapter();
						break;

					// Resets the spinner, dialog and pull indicator, then rebuilds the list from
					// the answer JSON that parserAnswer cached through qDao.
					case 4:
						activity.bar.setVisibility(View.GONE);
						if (activity.pd != null)
							activity.dismissDialog();
						activity.pullScl.onRefreshComplete();
						if (activity.curPage > 1) {
							activity.curPage = activity.curPage - 1;
						}
						if (activity.qDao != null) {
							String answers = activity.qDao.getAnswers(activity.question.id);
							activity.groupAnswers.clear();
							activity.setAdapter();
							activity.parserAnswer(activity.question.id, new JSONArray(answers), activity.groupAnswers);
							activity.setAdapter();
						}
						break;

					case 20:

						activity.bar.setVisibility(View.GONE);
						break;

					case 24:

						activity.bar.setVisibility(View.GONE);
						break;

					// Sent by the pull-up listener 3000 ms after the gesture.
					case 99:
						activity.pullScl.onRefreshComplete();
						break;
					}

				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}

		}

		/**
		 * Treats only success == 1 as done; any other value shows the failure toast and leaves
		 * isCollect unchanged.
		 */
		private void changeCollen(QuestionDetailActivity activity, String collectOut, String hint, boolean isCollect) throws JSONException {
			if (new JSONObject(collectOut).getInt("success") == 1) {
				// Sends message 11 to FragmentNewQuestion's static handler, when one exists.
				if (FragmentNewQuestion.handler != null) {
					FragmentNewQuestion.handler.sendEmptyMessage(11);
				}
				activity.question.isCollect = isCollect;
				if (isCollect) {
					activity.iv_collect.setImageResource(R.drawable.collect_ico);
				} else {
					activity.iv_collect.setImageResource(R.drawable.uncollect_ico);
				}
				// Only a successful save shows a toast; a successful removal only swaps the icon.
				if ("收藏成功".equals(hint)) {
					Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

}
