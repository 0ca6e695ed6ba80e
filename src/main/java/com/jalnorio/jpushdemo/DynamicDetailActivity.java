/*
 * Shows one posted item (a "dynamic") with its author, text, @-mentions, up to three thumbnails
 * and its comment list, and lets the user comment, reply, or delete the item or a comment.
 * onCreate reads userId and dynamicId from the intent and starts a background fetch through
 * FindFriend, which is given the activity's handler. The returned JSON reaches the main thread as
 * message 1, is parsed into the dynamic field and rendered by setAdapter. Commenting and deleting
 * also run on worker threads and report back as MyHandler message codes, which edit the shared
 * dynamic.reviews list and refresh CommentAdapter.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.facedemo.FaceConversionUtil;
import com.loopj.android.image.SmartImageView;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.db.DynamicDao;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.domain.Review;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.FindFriend;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NoLineClickSpan;
import com.jalnorio.jpushdemo.util.NoLineClickSpanBlue;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.TextUtil;
import com.jalnorio.jpushdemo.view.CommentDialog;
import com.jalnorio.jpushdemo.view.MeasureListView;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the back button is routed through this class's own onClick; every other view gets an
 * anonymous listener.
 */
public class DynamicDetailActivity extends Activity implements
		android.view.View.OnClickListener {
	private static final String TAG = "DynamicDetailActivity";
	private MeasureListView lv_comment;
	private CommentAdapter mAdapter;
	private TextView tv_content;
	private TextView tv_nick;
	private SmartImageView iv_head;
	private SmartImageView iv_content1;
	private SmartImageView iv_content2;
	private SmartImageView iv_content3;
	private TextView tv_time;
	private LinearLayout ll_pic;
	private LinearLayout ll_review;
	private ProgressBar bar;
	/**
	 * Taken from the CommentDialog the first time showCommentDialog runs, so it is null before any
	 * comment dialog has been opened.
	 */
	private EditText et_comment;
	private LinearLayout ll_comments;
	/**
	 * Created once and reused for every comment or reply; only its click listener and hint change
	 * between uses.
	 */
	private CommentDialog dialog;
	private Button bt_sub;
	private RelativeLayout rl;
	private TextView tv_del;
	/**
	 * Null until message 1 is parsed; setAdapter, the click listeners and most handler cases read
	 * it.
	 */
	private Dynamic dynamic;
	private String userId;
	private String dynamicId;
	/**
	 * Created lazily by whichever of getDynamicDetail or delDynamic runs first, and then shared by
	 * both.
	 */
	private FindFriend fr;
	private Handler handler;
	/**
	 * Exists only when a user name is set; when it is null, a successful deletion skips removing
	 * the item locally.
	 */
	private DynamicDao dyDao;
	/**
	 * Holds the last comment-delete popup so onResume and handler cases 17 and 19 can dismiss it.
	 */
	private Dialog delDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_dynamic_detail);
		// Must exist before getDynamicDetail below, because FindFriend is constructed with this
		// handler.
		handler = new MyHandler(this);
		
		// A new DAO is built when a user name is set and there is no DAO yet or it belongs to
		// another name; on a fresh activity dyDao is null, so any non-blank name creates one.
		if (StringUtils.isNotBlank(GloableParameters.usrName)&&(dyDao == null || !GloableParameters.usrName
				.equals(dyDao.getName()))) {
			dyDao = new DynamicDao(this, GloableParameters.usrName);
		}
		// Views must be bound before the progress bar is used two lines below.
		initView();
		userId = getIntent().getStringExtra("userId");
		dynamicId = getIntent().getStringExtra("dynamicId");
		// The bar stays visible until handler case 1 or 4 hides it.
		bar.setVisibility(View.VISIBLE);
		getDynamicDetail();
	}
	/**
	 * Runs the fetch on a worker thread so the network call stays off the main thread; the result
	 * comes back only through the handler.
	 */
	private void getDynamicDetail() {
		if (fr == null) {
			fr = new FindFriend(this, handler);
		}
		new Thread() {
			public void run() {
				fr.getDynamicDetail(userId, dynamicId);
			}
		}.start();
	}
	/**
	 * Used both for the whole item (type "0") and for a single comment (type "1"). In the comment
	 * case the second argument carries the comment id.
	 */
	private void delDynamic(final String studentID,final String dynamicId,final String type){
		if (fr == null) {
			fr = new FindFriend(this, handler);
		}
		new Thread(){
			public void run() {
				fr.delDynamic(studentID, dynamicId,type);
			};
		}.start();
	}
	/**
	 * Deletion starts only from the positive button; the negative button has no listener and just
	 * closes the prompt.
	 */
	private void showDelDmDialog(final String studentID,final String dynamicId,final String type){
		final PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("删除动态");
		dialog.setMessage("您确定要删除当前这条动态吗？");
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				delDynamic(studentID, dynamicId,type);
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
	/**
	 * Builds a one-line popup whose whole content is a "删除" label; tapping the label sends a type
	 * "1" delete for the given comment id.
	 */
	private void showDelCommentDialog(final String studentID,final String comId,final String type){
		delDialog = new Dialog(this, R.style.dialog);
		TextView tv = new TextView(this);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setBackgroundColor(0xdd000000);
		tv.setText("删除");
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		delDialog.setContentView(tv);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delDynamic(studentID, comId, type);
			}
		});
		// Sizing runs after setContentView. The popup is 45 dp high and 80% of the screen width,
		// for example 864 px on a 1080 px wide display.
		Window win = delDialog.getWindow();
		win.setGravity(Gravity.CENTER); 
		WindowManager.LayoutParams lp = win.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.height = DensityUtil.dip2px(this, 45);
		lp.width = (int) (dm.widthPixels*0.8); 
		lp.alpha = 1.0F;
		win.setAttributes(lp);
		// Tapping outside the popup closes it without deleting.
		delDialog.setCanceledOnTouchOutside(true);
		delDialog.show();
	}
	/**
	 * Binds the views by id. When GloableParameters.dynamic_reply is off, the entry for commenting
	 * on the item itself is hidden, but tapping a comment can still open the reply dialog.
	 */
	private void initView() {
		iv_content1 = (SmartImageView) findViewById(R.id.iv_content1);
		iv_content2 = (SmartImageView) findViewById(R.id.iv_content2);
		iv_content3 = (SmartImageView) findViewById(R.id.iv_content3);

		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		iv_head = (SmartImageView) findViewById(R.id.iv_head);
		ll_review = (LinearLayout) findViewById(R.id.ll_review);
		if(!GloableParameters.dynamic_reply){
			ll_review.setVisibility(View.GONE);
		}
		ll_comments = (LinearLayout) findViewById(R.id.ll_comments);
		lv_comment = (MeasureListView) findViewById(R.id.lv_comment);

		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_nick = (TextView) findViewById(R.id.tv_nick);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_del = (TextView) findViewById(R.id.tv_del);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.bar);
		rl = (RelativeLayout) findViewById(R.id.rl_content);
	}

	/**
	 * Does nothing until et_comment has been obtained from the dialog.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (et_comment != null) {
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
		}
	}

	/**
	 * isItem is true when replying to a comment's author, which adds a toFriends entry to the
	 * request. The listener is replaced on every call, so the send button always targets the ids
	 * from the latest call.
	 */
	private void showCommentDialog(final String dynamicId, final String userId,
			final String userName,final boolean isItem) {
		if (dialog == null) {
			dialog = new CommentDialog(this, R.style.commentDialog);
		}
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setOnBtClickListener(new CommentDialog.onBtClickListener() {

			@Override
			public void onBtClick() {
				// A blank comment only shows a toast and leaves the dialog open.
				String comment = et_comment.getText().toString().trim();
				if (StringUtils.isBlank(comment)) {
					Toast.makeText(DynamicDetailActivity.this, "评论不能为空哦",
							Toast.LENGTH_SHORT).show();
				} else {
					// The text produced by FaceConversionUtil, not the raw input, is sent and
					// later stored in the new Review.
					comment = FaceConversionUtil.getInstace().getImgHtml(
							comment, DynamicDetailActivity.this);
					commentDy(dynamicId, comment,userId,userName,isItem);
					// 隐藏虚拟键盘
					hideSoftInput();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
		// The edit text is fetched only once, because the same dialog instance is reused.
		if (et_comment == null) {
			et_comment = dialog.getEditText();
		}
		if (et_comment != null) {
			et_comment.setHint("回复" + userName + ":");
			et_comment.requestFocus();
			// Message 11 toggles the keyboard. Posting it with a 100 ms delay makes it run after
			// dialog.show() below has returned.
			handler.sendEmptyMessageDelayed(11, 100);
		}
		dialog.updateBtnFace(true);
		dialog.show();
	}

	/**
	 * Moves the upload off the main thread; the result comes back as message 7 or 8.
	 */
	private void commentDy(final String dynamicId, final String commentContent,final String userId,final String userName,final boolean isItem) {
		new Thread() {
			public void run() {
				commentDynamic(dynamicId, commentContent,userId,userName,isItem);
			};
		}.start();
	}

	/**
	 * Builds the form fields. The comment text and the reply target's name are URL-encoded as
	 * UTF-8, and toFriends is included only for replies. Any exception, including a response
	 * without commId, is reported as message 8.
	 */
	private void commentDynamic(String dynamicId, String commentContent,String userId,String userName,boolean isItem) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			params.add(new BasicNameValuePair("studentID", GloableParameters.login.id));
			params.add(new BasicNameValuePair("dynamicId", dynamicId));
			params.add(new BasicNameValuePair("commentContent", URLEncoder
					.encode(commentContent, "UTF-8")));
			JSONArray arr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("userId", userId);
			obj.put("userName", URLEncoder.encode(userName,"UTF-8"));
			arr.put(obj);
			if(isItem){
				params.add(new BasicNameValuePair("toFriends", arr.toString()));
			}
			params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
			String str = SendData.upload(GlobalUrl.COMMENT_DYNAMIC_URL,
					params, null, this);
			if (StringUtils.isNotBlank(str)) {
				JSONObject jo = new JSONObject(str);
				MyLog.i(TAG, "评论结果:" + str);
				boolean success = jo.getBoolean("success");
				// commId is read before success is checked, so a response without it throws and
				// ends up as failure message 8.
				String comId = jo.getString("commId");
				if (success) {
					Review review = new Review();
					review.comId = comId;
					review.comContent = commentContent;
					review.comUserName = GloableParameters.login.nick;
					review.comUserId = GloableParameters.login.id;
					review.comUserPic = GloableParameters.login.headphotoURL;
					// Marked "1" so that tapping the user's own new comment offers deletion, not a
					// reply.
					review.isCanDel = "1";
					Friend f = new Friend();
					f.id = userId;
					f.userName = userName;
					// A reply target is shown only for item replies to someone else. Replying to
					// your own comment renders as "name:content" with no "回复" part.
					if(!f.id.equals(GloableParameters.login.id)&&isItem){
						review.atFriend = f;
					}
					// The new Review is handed to the main thread, because dynamic.reviews and the
					// adapter must be changed there.
					Message msg = new Message();
					msg.what = 7;
					msg.obj = review;
					handler.sendMessage(msg);
				} else {
					// 评论失败
					handler.sendEmptyMessage(8);
				}
			} else {
				// 评论失败
				handler.sendEmptyMessage(8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 评论失败
			handler.sendEmptyMessage(8);
		}
	}

	/**
	 * Renders the parsed dynamic into the views and attaches every click listener. Nothing happens
	 * while dynamic is null.
	 */
	private void setAdapter() {
		if(dynamic != null){
		if (StringUtils.isBlank(dynamic.userPic)) {
			iv_head.setImageResource(R.drawable.image1);
		} else {
			iv_head.setImageUrl(dynamic.userPic, R.drawable.image1,
					R.drawable.image1);
		}
		if (dynamic.isCanDel) {
			tv_del.setVisibility(View.VISIBLE);
		}else{
			tv_del.setVisibility(View.GONE);
		}
		tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type "0" deletes the whole item, using its author id and item id.
				showDelDmDialog(dynamic.userId, dynamic.id, "0");
			}
		});
		// The text is cleared first because the mentions and the content are appended below.
		tv_content.setText("");
		
		// Each mention becomes a clickable blue "@name" span placed before the content. For
		// mentions A and B, the text starts "@A@B" and then the content.
		ArrayList<Friend>atFriends = dynamic.atFriends;
		for (int i = 0; i < atFriends.size(); i++) {
			final String userName = atFriends.get(i).userName;
			final String userId = atFriends.get(i).id;
			MyLog.i(TAG,"userId"+ userId + "username" +userName );
			SpannableString name = new SpannableString("@"+userName);
			name.setSpan(new NoLineClickSpanBlue() {
				
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(DynamicDetailActivity.this, HomePageActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("nick", userName);
					startActivity(intent);
				}
			}, 0, name.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_content.append(name);
		}
		tv_content
				.append(TextUtil.getHtml(dynamic.content, DynamicDetailActivity.this));
		// Without LinkMovementMethod the ClickableSpans would not receive taps.
		tv_content.setMovementMethod(LinkMovementMethod.getInstance());
		tv_nick.setText(dynamic.nick);
		ll_review.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCommentDialog(dynamic.id,dynamic.userId,dynamic.nick,false);
			}
		});
		String time = dynamic.time;
		// publishDate is parsed with DateUtil.FORMAT_LONG and then shown as a relative time.
		Date date = DateUtil.parse(time, DateUtil.FORMAT_LONG);
		String format = RelativeDateFormat.format(date);
		tv_time.setText(format);
		// One image is shown at wrap-content size from smallScaleUrls. Two or more images use 70
		// dp squares from smallSquareUrls, and at most the first three are shown.
		if (dynamic.images != null && dynamic.images.size() > 0) {
			ll_pic.setVisibility(View.VISIBLE);
			if (dynamic.images.size() == 1) {
				LinearLayout.LayoutParams params;
				params = (LinearLayout.LayoutParams) iv_content1
						.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				iv_content1.setLayoutParams(params);
				iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				MyLog.i(TAG, dynamic.smallScaleUrls[0]);
				iv_content1.setImageUrl(dynamic.smallScaleUrls[0]);
				iv_content2.setVisibility(View.GONE);
				iv_content3.setVisibility(View.GONE);
			} else if (dynamic.images.size() == 2) {
				LinearLayout.LayoutParams params3;
				// Replaces the XML layout params of iv_content1 with a 70 dp square of weight 0;
				// iv_content2 and iv_content3 keep their XML params.
				params3 = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this,
								70.0f), 0);
				iv_content1.setLayoutParams(params3);
				iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv_content2.setVisibility(View.VISIBLE);
				iv_content1.setImageUrl(dynamic.smallSquareUrls[0]);
				iv_content2.setImageUrl(dynamic.smallSquareUrls[1]);
				iv_content3.setVisibility(View.GONE);
			} else {
				LinearLayout.LayoutParams params2;
				params2 = new LinearLayout.LayoutParams(DensityUtil.dip2px(this,
						70), DensityUtil.dip2px(this, 70.0f), 0);
				iv_content2.setVisibility(View.VISIBLE);
				iv_content3.setVisibility(View.VISIBLE);
				iv_content1.setLayoutParams(params2);
				iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv_content1.setImageUrl(dynamic.smallSquareUrls[0]);
				iv_content2.setImageUrl(dynamic.smallSquareUrls[1]);
				iv_content3.setImageUrl(dynamic.smallSquareUrls[2]);
			}
		} else {
			ll_pic.setVisibility(View.GONE);
		}
		// Opens the pager at index 0. It passes the scale thumbnails when there is one image and
		// the square ones otherwise, matching what was displayed.
		iv_content1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DynamicDetailActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("isLocal", dynamic.isLocal);
				intent.putExtra("images", dynamic.originalUrls);
				if (dynamic.images != null) {
					if (dynamic.images.size() == 1) {
						intent.putExtra("scaleImages", dynamic.smallScaleUrls);
					} else {
						intent.putExtra("scaleImages", dynamic.smallSquareUrls);
					}
				}
				intent.putExtra("image_index", 0);
				startActivity(intent);
			}
		});
		// Index 1 is only reachable when two or more images are shown, so the square thumbnails
		// always apply here.
		iv_content2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DynamicDetailActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("isLocal", dynamic.isLocal);
				intent.putExtra("images", dynamic.originalUrls);
				intent.putExtra("scaleImages", dynamic.smallSquareUrls);
				intent.putExtra("image_index", 1);
				startActivity(intent);
			}
		});
		iv_content3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DynamicDetailActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("isLocal", dynamic.isLocal);
				intent.putExtra("images", dynamic.originalUrls);
				intent.putExtra("scaleImages", dynamic.smallSquareUrls);
				intent.putExtra("image_index", 2);
				startActivity(intent);
			}
		});
		// The comment block is shown only when there is at least one review.
		if (dynamic.reviews != null && dynamic.reviews.size() > 0) {
			ll_comments.setVisibility(View.VISIBLE);
			setCommentAapter();
		} else {
			ll_comments.setVisibility(View.GONE);
		}
		// The same rule as a tap on a comment's text: if isCanDel is "1" or the comment is the
		// user's own, deletion is offered; otherwise isCanDel "0" opens a reply. Any other value
		// does nothing.
		lv_comment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyLog.i(TAG, "条目被点击了");
				Review review = dynamic.reviews.get(position);
				if("1".equals(review.isCanDel)||GloableParameters.login.id.equals(review.comUserId)){
					showDelCommentDialog(review.comUserId, review.comId, "1");
				}else if("0".equals(review.isCanDel)){
				showCommentDialog(dynamicId,review.comUserId,review.comUserName,true);
				}
			}
		});
		}
	}

	/**
	 * Closes any comment or delete popup left open when the activity comes back to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(delDialog != null && delDialog.isShowing()){
			delDialog.dismiss();
		}
	}
	/**
	 * The adapter is created once around the dynamic.reviews list itself, so later add or remove
	 * calls on that list only need notifyDataSetChanged. Afterwards the list scrolls to the last
	 * comment.
	 */
	private void setCommentAapter() {
		if (dynamic.reviews != null && dynamic.reviews.size() > 0) {
			ll_comments.setVisibility(View.VISIBLE);
		} else {
			ll_comments.setVisibility(View.GONE);
		}
		if (mAdapter == null) {
			mAdapter = new CommentAdapter(this, dynamic.reviews, dynamic.id);
			lv_comment.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		if(dynamic.reviews != null&&dynamic.reviews.size()>0){
		lv_comment.setSelection(dynamic.reviews.size() - 1);
		}
	}
	/**
	 * 打开或者关闭软键盘
	 */
	private void toggleSoftInput() {
		// Runs from handler case 11. HIDE_NOT_ALWAYS applies when the toggle hides the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (et_comment != null) {
			imm.toggleSoftInputFromWindow(et_comment.getWindowToken(), 0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Expects a JSON array. Each element writes into the same Dynamic, so with several elements
	 * the last one wins. imgArray and toFriends are optional, but a missing comments array throws
	 * and the caller reports failure.
	 */
	private void parseDynamic(String dy) throws Exception {
		JSONArray array = new JSONArray(dy);
		int len = array.length();
		dynamic = new Dynamic();
		for (int i = 0; i < len; i++) {
			JSONObject obj = array.getJSONObject(i);
			String id = obj.getString("id");
			dynamic.id = id;
			dynamic.userPic = obj.getString("userPic");
			dynamic.nick = obj.getString("userName");
			dynamic.userId = obj.getString("userId");
			dynamic.content = obj.getString("content");
			dynamic.time = obj.getString("publishDate");
			String isCanDel = obj.getString("isCanDel");
			// An isCanDel value other than "0" or "1" leaves the field at its default.
			if ("0".equals(isCanDel)) {
				dynamic.isCanDel = false;
			} else if ("1".equals(isCanDel)) {
				dynamic.isCanDel = true;
			}
			if (obj.has("imgArray")) {
				JSONArray imageArray = obj.getJSONArray("imgArray");
				dynamic.imgArray = imageArray.toString();
				dynamic.initImageArray(imageArray);
			}
			if(obj.has("toFriends")){
				JSONArray atArr = obj.getJSONArray("toFriends");
				dynamic.toFriends = atArr.toString();
				dynamic.initAtFriend(atArr);
			}
			JSONArray commentArray = obj.getJSONArray("comments");
			dynamic.initComments(commentArray);
			dynamic.comments = commentArray.toString();
		}
	}
	/**
	 * Back calls super.onBackPressed, which normally finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			super.onBackPressed();
			break;

		default:
			break;
		}
	}
	/**
	 * A non-static inner class, so its spans and listeners can start activities and open dialogs
	 * on the outer activity. The tv_content field is overwritten on every getView call.
	 */
	public class CommentAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Review> reviews;
		private String dynamicId;
		private TextView tv_content;

		public CommentAdapter(Context context, ArrayList<Review> reviews,String dynamicId) {
			this.context = context;
			this.reviews = reviews;
			this.dynamicId = dynamicId;
		}

		@Override
		public int getCount() {
			return reviews.size();
		}

		@Override
		public Object getItem(int position) {
			return reviews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, but the child views are looked up again on every call.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_comment, null);
			}
			final Review review = reviews.get(position);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll);
			tv_content.setText(review.comUserName);
			SpannableString name = new SpannableString(review.comUserName);
			name.setSpan(new NoLineClickSpan() {
				
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(DynamicDetailActivity.this, HomePageActivity.class);
					intent.putExtra("userId", review.comUserId);
					intent.putExtra("nick", review.comUserName);
					intent.putExtra("pic", review.comUserPic);
					startActivity(intent);
				}
			}, 0, name.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_content.setText(name);
			// A row reads "name回复target:content" when there is a reply target and "name:content"
			// otherwise. Both names are clickable and open that user's home page.
			if (review.atFriend != null) {
				tv_content.append("回复");
				SpannableString name2 = new SpannableString(review.atFriend.userName+":");
				name2.setSpan(new NoLineClickSpan() {
					
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(DynamicDetailActivity.this, HomePageActivity.class);
						intent.putExtra("userId", review.atFriend.id);
						intent.putExtra("nick", review.atFriend.userName);
						startActivity(intent);
					}
				}, 0, name2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_content.append(name2);
			}else{
				tv_content.append(":");
			}
			tv_content
					.append(TextUtil.getHtml(review.comContent, DynamicDetailActivity.this));
			tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			// A tap on the row text applies the same delete-or-reply rule as the list item click.
			tv_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if("1".equals(review.isCanDel)||GloableParameters.login.id.equals(review.comUserId)){
						showDelCommentDialog(review.comUserId, review.comId, "1");
					}else if("0".equals(review.isCanDel)){
					showCommentDialog(dynamicId,review.comUserId,review.comUserName,true);
					}
				}
			});
			return convertView;
		}
	}
	 /**
	  * Holds the activity weakly, so a message still in the queue does not keep a finished
	  * activity reachable.
	  */
	 private static class MyHandler extends Handler {
	        private WeakReference<DynamicDetailActivity> mActivity;

	        MyHandler(DynamicDetailActivity mActivity) {
	            this.mActivity = new WeakReference<DynamicDetailActivity>(mActivity);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	        	// If the activity has already been collected, the message is dropped.
	        	DynamicDetailActivity service = mActivity.get();
	            if (service != null) {
	                super.handleMessage(msg);
	            // An exception in any case is only logged; for code 1 it also shows the
	            // fetch-failure toast, which covers bad JSON in parseDynamic.
	            try {
	                switch (msg.what) {
	                case 11:
	                	service.toggleSoftInput();
	                	break;
	                case 1:
	                	service.bar.setVisibility(View.GONE);
	                	// 获取动态成功
	                	String str = (String) msg.obj;
	                	MyLog.i(TAG, "动态详情:" + str);
	                	// A blank response or an empty array "[]" counts as a failed fetch.
	                	if (StringUtils.isNotBlank(str)
	                			&& !"[]".equals(str)) {
	                		service.parseDynamic(str);
	                		service.setAdapter();
	                		service.rl.setVisibility(View.VISIBLE);
	                	} else {
	                		Toast.makeText(service, "获取动态详情失败",
	                				Toast.LENGTH_SHORT).show();
	                	}
	                	break;
	                // Clears the input, appends the new Review to the shared list and refreshes
	                // the adapter. This class sends codes 7, 8 and 11 itself.
	                case 7:
	                	// 评论成功
	                	Toast.makeText(service, "评论成功", 0).show();
	                	service.et_comment.setText("");
	                	Review r = (Review) msg.obj;
	                	service.dynamic.reviews.add(r);
	                	service.setCommentAapter();
	                	break;
	                case 8:
	                	// 评论失败
	                	Toast.makeText(service, "评论失败，请您重新提交..",
	                			Toast.LENGTH_SHORT).show();
	                	break;
	                case 24:
	                	// 获取动态详情 失败
	                	Toast.makeText(service, "获取动态详情失败",
	                			Toast.LENGTH_SHORT).show();
	                	break;
	                // Signals HomePageActivity's static handler with code 20 when it exists,
	                // removes the item from the local store, and closes this screen.
	                case 18:
	                	String obj = (String) msg.obj;
	                	if(HomePageActivity.handler != null)
	                	HomePageActivity.handler.sendEmptyMessage(20);
	                	Toast.makeText(service, "删除动态成功",
	                			Toast.LENGTH_SHORT).show();
	                	if(service.dyDao != null){
	                		service.dyDao.delDynamic(service.dynamic.id);
	                	}
	                	service.finish();
	                	break;
	                // Removes the first review whose comId matches. Breaking right after the
	                // removal stops the for-each before its iterator advances again, which would
	                // otherwise throw ConcurrentModificationException.
	                case 19:
	                	if(service.delDialog != null&&service.delDialog.isShowing()){
	                		service.delDialog.dismiss();
	                	}
	                	String _comId = (String) msg.obj;
	                	Toast.makeText(service, "删除评论成功",
	                			Toast.LENGTH_SHORT).show();
	                	for (Review rv : service.dynamic.reviews) {
							if(rv.comId.equals(_comId)){
								service.dynamic.reviews.remove(rv);
								break;
							}
						}
	                	service.setCommentAapter();
	                	break;
	                // Hides the progress bar and shows the string carried in msg.obj as a toast.
	                case 4:
	                	service.bar.setVisibility(View.GONE);
	                	String obj2 = (String) msg.obj;
	                	Toast.makeText(service, obj2,
	                			Toast.LENGTH_SHORT).show();
	                	break;
	                // Closes the comment-delete popup if it is showing, then shows the
	                // deletion-failure toast.
	                case 17:
	                	if(service.delDialog != null&&service.delDialog.isShowing()){
	                		service.delDialog.dismiss();
	                	}
	                	Toast.makeText(service, "删除动态失败",
	                			Toast.LENGTH_SHORT).show();
	                	break;
	                }
	            } catch (Exception e) {
					Log.e("tag", e.toString());
					if (msg.what == 1) {
						Toast.makeText(service, "获取动态详情失败",
								Toast.LENGTH_SHORT).show();
					}
				}
	        }
	        }
	 }
}
