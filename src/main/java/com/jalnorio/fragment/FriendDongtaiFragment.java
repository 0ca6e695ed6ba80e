/*
 * Shows friends' posts with their comments in a pull-to-refresh list and caches them in a per-user
 * DynamicDao. Loading pages, posting comments, deleting and loading followed users run on plain
 * threads and report back through the static handler. MyHandler switches on message codes and
 * updates dynamics, the database and the adapter on the UI thread. The dynamics list is the shared
 * state: MyListAdapter renders it, setAdapter copies the last item's time into refTime as the
 * cursor for the next request, and comIndex ties a posted comment back to its item. On first view
 * cached rows are shown and message 12 later puts the list into its pull-down refreshing state;
 * with an empty cache a refresh request starts at once.
 */
package com.jalnorio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.facedemo.FaceConversionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.FindFriendActivity;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.HomePageActivity;
import com.jalnorio.jpushdemo.ImagePagerActivity;
import com.jalnorio.jpushdemo.MyAttentionActivity;
import com.jalnorio.jpushdemo.MyFansActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SendDynamicActivity;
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
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.TextUtil;
import com.jalnorio.jpushdemo.view.AnimationWindow;
import com.jalnorio.jpushdemo.view.CommentDialog;
import com.jalnorio.jpushdemo.view.MeasureTextView;
import com.jalnorio.jpushdemo.view.PopTextView;
import com.jalnorio.jpushdemo.view.PromptDialog;
import com.jalnorio.weblog.JalnorioLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendDongtaiFragment extends Fragment implements OnClickListener {

	/**
	 * Inflated once and kept, so later onCreateView calls reuse the same tree and its state.
	 */
	private View view;
	private RelativeLayout rl_title;
	private ImageButton back;
	private PullToRefreshListView lv_dt;
	private ListView lv;
	/**
	 * Read by the adapter, so it is only changed on the UI thread: in handler cases,
	 * commentSucess, onActivityResult and onCreateView.
	 */
	private ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	private ProgressBar bar;
	private int startIndex = 1;
	/**
	 * Index into dynamics of the item being commented on; -1 until the first comment dialog opens.
	 */
	private int comIndex = -1;
	/**
	 * Static and public; replaced in each onCreateView, so messages reach the newest fragment
	 * instance.
	 */
	public static Handler handler;
	private CommentDialog dialog;
	private EditText et_comment;
	private Button bt_sub;
	private MyListAdapter adapter;
	/**
	 * Publish time of the last listed item, sent as the paging cursor; empty until setAdapter
	 * first runs with items.
	 */
	private String refTime = "";
	private LinearLayout ll_none;
	private ImageView iv_none;
	private TextView tv_none;
	/**
	 * flagRefresh and height are shared with setLineHight and its layout listener.
	 */
	private boolean flagRefresh = true;
	private int height = 0;
	private FindFriend fr;
	private ImageView iv_none1;
	private TextView tv_find;
	private ImageView iv_menu, iv_edit;
	private LinearLayout ll_menu;
	private ScaleAnimation sa2;
	private ScaleAnimation sa1;
	private Dialog delDialog;
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private TextView tv_write;
	private static final String TAG = "FriendDongtaiFragment";
	/**
	 * Starts true; cleared when a refresh thread starts or when setAdapter schedules code 12, so
	 * at most one automatic refresh happens.
	 */
	private boolean needUpdate = true;
	private DynamicDao dao;
	/**
	 * Written by the request thread before it asks and read by the handler on an empty reply: true
	 * for pull-down, false for pull-up.
	 */
	private boolean isUp=true;
	/**
	 * Reset by getHtml and incremented by its image getter for each face image resolved.
	 */
	private int bqCount = 0;
	/**
	 * Static gate for comment-row clicks: a row opens a dialog only while it is true, and tapping
	 * a reply-target link sets it false.
	 */
	public static boolean canShow = true;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		if(delDialog!=null&&delDialog.isShowing()){
			delDialog.dismiss();
		}
		if(GloableParameters.login==null){
			GloableParameters.initLogin(getActivity());
		}
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// MyHandler keeps the fragment only weakly; creating it here means worker threads started
		// after this call post to the current instance.
		handler = new MyHandler(this);
		if(GloableParameters.login==null){
			GloableParameters.initLogin(getActivity());
		}
		// The DAO is rebuilt only when the logged-in name differs from the one it was opened with,
		// so switching accounts reads a different cache. With a blank name dao keeps its old
		// value, which may be null.
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			if(dao==null||!GloableParameters.usrName.equals(dao.getName())){
				dao = new DynamicDao(getActivity(), GloableParameters.usrName);
			}
		}
		// Later calls only detach the cached view from its old parent, because a View can have one
		// parent at a time and adding it again would throw.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_dongtai_friend, container,
					false);
			initView();
			initAnim();
			bar.setVisibility(View.VISIBLE);
			lv_dt.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// Both directions send refTime, the last item's time; refresh asks for the
					// larger page with type "1", nextPage for the smaller one with type "0".
					refresh(refTime);
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					nextPage(refTime);
				}
			});
			lv = lv_dt.getRefreshableView();
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					position = position - 1;
				}
			});
			lv.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
			// Cached rows are shown with no request; needUpdate is still true, so setAdapter
			// schedules code 12 after 350 ms. With an empty cache the request starts now, and
			// refresh clears needUpdate so its result schedules nothing more.
			if (dao.getDynamicCount() > 0) {
				dynamics = getDynamicFromDb();
				setAdapter();
				bar.setVisibility(View.GONE);
			} else {
				refresh(refTime);
			}
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}

		return view;
	}
	/**
	 * Any exception from the database read yields an empty list, so callers can always iterate the
	 * result.
	 */
	private ArrayList<Dynamic> getDynamicFromDb (){
		ArrayList<Dynamic> dynamics=new ArrayList<Dynamic>();
		try{
			dynamics=dao.getDynamics();
		}catch(Exception e){
			e.printStackTrace();
		}
		return dynamics;
	}

	/**
	 * Single-label dialog whose only view is the delete text; tapping it calls delDynamic with the
	 * given type, "1" for comments. Width is 80% of the screen, e.g. 864 px on a 1080 px display,
	 * and height is 45 dp. Handler codes 17 and 19 dismiss it.
	 */
	private void showDelCommentDialog(final String studentID,
			final String comId,final  String type) {
		delDialog = new Dialog(getActivity(), R.style.dialog);
		TextView tv = new TextView(getActivity());
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setBackgroundColor(0xdd000000);
		tv.setText("删除");
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		delDialog.setContentView(tv);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delDynamic(studentID,comId,type);
			}
		});
		Window win = delDialog.getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = win.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.height = DensityUtil.dip2px(getActivity(), 45);
		lp.width = (int) (dm.widthPixels * 0.8);
		lp.alpha = 1.0f;
		win.setAttributes(lp);
		delDialog.setCanceledOnTouchOutside(true);
		delDialog.show();
	}

	/**
	 * Opens the shared comment dialog for a dynamic, addressed to userName. isItem true marks a
	 * reply to a comment, and commentDynamic then adds userId in toFriends; false is a comment on
	 * the dynamic itself. Callers set comIndex first so commentSucess knows which item gets the
	 * new review.
	 */
	private void showCommentDialog(final String dynamicId, final String userId,
			final String userName, final int positon, boolean sclXy, int x,
			int y, final boolean isItem) {
		if (dialog == null) {
			dialog = new CommentDialog(getActivity(), R.style.commentDialog);
		}
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		// The send listener is replaced on every call so it carries this call's dynamicId, user
		// and isItem. A blank comment only shows a toast; otherwise face codes are turned into
		// image HTML before posting, and the keyboard is hidden before the dialog closes.
		dialog.setOnBtClickListener(new CommentDialog.onBtClickListener() {

			@Override
			public void onBtClick() {
				String comment = et_comment.getText().toString().trim();
				if (StringUtils.isBlank(comment)) {
					Toast.makeText(getActivity(), "评论不能为空哦", Toast.LENGTH_SHORT)
							.show();
				} else {
					comment = FaceConversionUtil.getInstace()
							.getImgHtml(comment, getActivity());
					commentDy(dynamicId, comment, userId, userName, isItem);
					hideSoftInput();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
		// Both the dialog and this EditText are fetched once, so later calls reuse the same input
		// field and only change its hint.
		if (et_comment == null) {
			et_comment = dialog.getEditText();
		}
		dialog.show();
		dialog.updateBtnFace(true );
		if (et_comment != null) {
			et_comment.setHint("回复" + userName + ":");
			et_comment.requestFocus();
			et_comment.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						hideSoftInput();
					}
				}
			});
			// The keyboard is toggled through handler code 11 after 100 ms instead of directly,
			// once the dialog just shown has had time to lay out; the anchor y and the isItem flag
			// travel in arg1 and arg2.
			Message msg = Message.obtain();
			msg.arg1 = y;
			msg.what = 11;
			if (isItem) {
				msg.arg2 = 1;
			} else {
				msg.arg2 = 0;
			}
			handler.sendMessageDelayed(msg, 100);
		}
		// The list index is the data position plus one, the same one-row offset the item-click
		// listener subtracts.
		if (lv != null) {
			lv.setSelection(positon + 1);
		}

	}

	/**
	 * Runs on the UI thread from handler code 7 and relies on comIndex still naming the item the
	 * dialog was opened for; only opening another comment dialog changes it.
	 */
	private void commentSucess(Review r) {
		Dynamic dynamic = dynamics.get(comIndex);
		dynamic.reviews.add(r);
		et_comment.setText("");
		adapter.notifyDataSetChanged();
	}

	/**
	 * sa1 grows the height from 0 to full and sa2 shrinks it back; with the pivot at the view's
	 * top edge the menu unrolls downward. Both last 300 ms and keep their end state.
	 */
	private void initAnim() {
		sa1 = new ScaleAnimation(1f, 1f, 0, 1f, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0);
		sa1.setDuration(300);
		sa1.setFillAfter(true);
		sa2 = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0);
		sa2.setDuration(300);
		sa2.setFillAfter(true);
	}

	/**
	 * Binds the title bar, menu entries, list, spinner and empty-state views; every clickable one
	 * routes to this fragment's onClick.
	 */
	private void initView() {
		rl_title = (RelativeLayout) view.findViewById(R.id.rl);
		back = (ImageButton) view.findViewById(R.id.back);
		back.setOnClickListener(this);
		iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(this);
		iv_edit = (ImageView) view.findViewById(R.id.iv_edit);
		iv_edit.setOnClickListener(this);
		ll_menu = (LinearLayout) view.findViewById(R.id.ll_menu);
		tv_find = (TextView) view.findViewById(R.id.tv_find);
		tv_find.setOnClickListener(this);
		// In the "com.jalnorio.bjzx" package the find-friend entry is hidden and the menu shrinks to
		// 95 dp.
		if (getActivity().getPackageName().equals("com.jalnorio.bjzx")) {
			tv_find.setVisibility(View.GONE);
			ll_menu.getLayoutParams().height=DensityUtil.dip2px(getActivity(), 95);
		}
		TextView tv_myatention = (TextView) view
				.findViewById(R.id.tv_myatention);
		tv_myatention.setOnClickListener(this);
		TextView tv_myfans = (TextView) view.findViewById(R.id.tv_myfans);
		tv_myfans.setOnClickListener(this);
		lv_dt = (PullToRefreshListView) view.findViewById(R.id.list);
		bar = (ProgressBar) view.findViewById(R.id.bar);
		tv_none = (TextView) view.findViewById(R.id.tv_none);
		tv_none.setText("暂无好友动态");
		ll_none = (LinearLayout) view.findViewById(R.id.ll_none);
		iv_none = (ImageView) view.findViewById(R.id.iv_none);
		iv_none1 = (ImageView) view.findViewById(R.id.iv_none1);
		tv_write = (TextView) view.findViewById(R.id.tv_write);
		tv_write.setOnClickListener(this);
	}

	/**
	 * isUp is set before the request so the handler, on an empty "[]" reply, knows this was a
	 * pull-down and skips the end-of-list toast. needUpdate is cleared so this result does not
	 * schedule another automatic refresh.
	 */
	private void refresh(final String time) {
		new Thread() {
			@Override
			public void run() {
				isUp=true;
				needUpdate = false;
				getDynamics(GloableParameters.login.id, startIndex,
						GlobalUrl.larMoreSize, time, "1", dynamics);
			}

		}.start();
	}

	/**
	 * isUp false lets an empty "[]" reply show the end-of-list toast and reload the list from the
	 * cache.
	 */
	private void nextPage(final String time) {
		new Thread() {
			@Override
			public void run() {
				isUp=false;
				getDynamics(GloableParameters.login.id, startIndex,
						GlobalUrl.smMoreSize, time, "0", dynamics);
			}
		}.start();

	}

	/**
	 * Confirmation for deleting a whole dynamic, opened from a row's delete label; it passes type
	 * "0". The local dialog hides the comment dialog field of the same name.
	 */
	private void showDelDmDialog(final String studentID, final String dynamicId, final String type) {
		PromptDialog dialog = new PromptDialog(getActivity(), R.style.dialog);
		dialog.setTitle("删除动态");
		dialog.setMessage("您确定要删除当前这条动态吗？");
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				delDynamic(studentID, dynamicId, type);
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * FindFriend is built once with the handler current at that moment and reused; it is not
	 * rebuilt when onCreateView makes a new handler. The call runs on its own thread.
	 */
	private void delDynamic(final String studentID, final String dynamicId,final  String type) {
		if (fr == null) {
			fr = new FindFriend(getActivity(), handler);
		}
		new Thread() {
			public void run() {
				fr.delDynamic(studentID, dynamicId, type);
			};
		}.start();

	}

	/**
	 * Loads up to 20 followed users from offset 0 into friends; the size of friends decides what
	 * tv_write does and which empty-state art setFrAdapter shows.
	 */
	private void getMyAttention() {
		if (fr == null) {
			fr = new FindFriend(getActivity(), handler);
		}
		new Thread() {
			public void run() {
				fr.getMyAttention(GloableParameters.login.id, 0, 20, friends);
			};
		}.start();

	}

	/**
	 * A weak reference lets a queued message outlive a destroyed fragment without keeping it
	 * alive; once collected, messages are dropped. Every case runs inside one try, so a JSON error
	 * or a null view is only logged and the rest of that message's work is skipped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<FriendDongtaiFragment> mActivity;

		MyHandler(FriendDongtaiFragment mActivity) {
			this.mActivity = new WeakReference<FriendDongtaiFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {

			final FriendDongtaiFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					final int what = msg.what;
					switch (what) {
					// Codes 20 and 24 both stop the spinner, show the empty state and pick its art
					// from friends.
					case 20:
						service.bar.setVisibility(View.GONE);
						service.ll_none.setVisibility(View.VISIBLE);
						service.setFrAdapter();
						break;
					case 24:
						service.bar.setVisibility(View.GONE);
						service.ll_none.setVisibility(View.VISIBLE);
						service.setFrAdapter();
						break;
					// Feed result. A blank body only ends the spinner and the refresh animation.
					// "[]" reloads the list from the cache, with a toast on pull-up. Otherwise the
					// list may be cleared, then parseDynamic appends and stores the new items.
					case 0:
						service.bar.setVisibility(View.GONE);
						service.lv_dt.onRefreshComplete();
						String dynamic = (String) msg.obj;
						if (StringUtils.isNotBlank(dynamic)) {
							if (!"[]".equals(dynamic)) {
								if (msg.arg1 == 1) {
									service.dynamics.clear();
								}
								service.parseDynamic(dynamic);
							}else{
								if(!service.isUp){
									Toast.makeText(service.getActivity(), "已经到底啦:)", Toast.LENGTH_SHORT)
									.show();
								}
								if(service.dao!=null){
									service.dynamics=service.getDynamicFromDb();
								}
							}
							service.setAdapter();
						}
						break;
					// Request failure: the toast shows the text chosen in getDynamics, and
					// setAdapter still runs so an empty list falls back to the empty state.
					case 4:
						service.bar.setVisibility(View.GONE);
						service.lv_dt.onRefreshComplete();
						Toast.makeText(service.getActivity(), msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
						service.setAdapter();
						break;
					// msg.obj is the Review built in commentDynamic.
					case 7:
						Toast.makeText(service.getActivity(), "评论成功",
								Toast.LENGTH_SHORT).show();
						Review r = (Review) msg.obj;
						service.commentSucess(r);
						break;
					case 8:
						Toast.makeText(service.getActivity(), "评论失败，请您重新提交..",
								Toast.LENGTH_SHORT).show();
						break;
					case 11:
						service.toggleSoftInput();
						break;
					case 12:
						// 实现下拉刷新
						if (service.lv != null) {
							service.lv.setSelection(0);
							service.lv_dt
									.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
							service.lv_dt.setRefreshing(true);
						}
						break;
					// Delete failed: delDialog is closed so the user can try again.
					case 17:
						if (service.delDialog != null
								&& service.delDialog.isShowing()) {
							service.delDialog.dismiss();
						}
						Toast.makeText(service.getActivity(), "删除失败",
								Toast.LENGTH_SHORT).show();
						break;
					// msg.obj is the deleted dynamic's id. The loop breaks right after the remove,
					// so the for-each iterator is never advanced over the changed list; the same
					// id is also removed from the cache.
					case 18:
						final String sx = (String) msg.obj;
						Toast.makeText(service.getActivity(), "删除动态成功",
								Toast.LENGTH_SHORT).show();
						for (Dynamic dy : service.dynamics) {
							if (dy.id.equals(sx)) {
								service.dynamics.remove(dy);
								if(service.dao!=null){
									service.dao.delDynamic(dy.id);
								}
								service.setAdapter();
								break;
							}
						}
						break;
					// msg.obj is the deleted comment's comId. The inner break stops at the first
					// match within one dynamic, and the outer loop goes on over the other
					// dynamics, which are not changed.
					case 19:
						if (service.delDialog != null
								&& service.delDialog.isShowing()) {
							service.delDialog.dismiss();
						}
						String comId1 = (String) msg.obj;
						Toast.makeText(service.getActivity(), "删除评论成功",
								Toast.LENGTH_SHORT).show();
						for (Dynamic dy : service.dynamics) {
							for (Review rv : dy.reviews) {
								if (comId1.equals(rv.comId)) {
									dy.reviews.remove(rv);
									if(service.dao!=null){
										service.dao.delComment(dy.id, comId1);
									}
									service.setAdapter();
									break;
								}
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}
	}

	/**
	 * The bundle goes under the "data" extra; the menu passes null.
	 */
	private void jumpActivity(Class clazz, Bundle b) {
		Intent target = new Intent(getActivity(), clazz);
		target.putExtra("data", b);
		startActivity(target);
	}

	// 获取动态
	private void getDynamics(String studentId, int startIndex, int moreSize,
			String time, String type,ArrayList<Dynamic> dynamics) {
		// Runs on a worker thread, so it only performs the request and posts a message; all list
		// changes happen in the handler on the UI thread.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", studentId));
		params.add(new BasicNameValuePair("moreSize", moreSize+""));
		params.add(new BasicNameValuePair("time", time));
		 params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("loginType",
				GloableParameters.login.type));
		try {
			MyLog.i("LogTag", GlobalUrl.GET_DYNAMIC_URL + "?studentID="
					+ studentId + "&moreSize=" + moreSize + "&time=" + time
					+ "&type=" + type + "&loginType="
					+ GloableParameters.login.type);
			String str = SendData.sendData(GlobalUrl.GET_DYNAMIC_URL, params,
					getActivity(), true);
			// The list is cleared only for a pull-down ("1") whose reply is non-blank and not
			// "[]", so a failed or empty refresh keeps the items already shown. A pull-up ("0")
			// always appends. The handler clears it (arg1 1): the adapter reads it on the UI thread.
			Message msg = Message.obtain();
			if(StringUtils.isNotBlank(str)){
				if(!"[]".equals(str)){
					if("1".equals(type)){
						msg.arg1 = 1;
					}
				}
			}
			msg.what = 0;
			msg.obj = str;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接超时，请您稍候重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "连接失败，请您稍候重试";
			handler.sendMessage(msg);
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_write:
			// With at least one followed user, the write prompt acts like the compose button; with
			// none, it opens friend search.
			if (friends.size() > 0) {
				iv_edit.performClick();
			} else {
				Intent intent = new Intent(getActivity(), FindFriendActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_menu:
			showMenu();
			break;
		case R.id.iv_edit:
			Intent sintent = new Intent(getActivity(), SendDynamicActivity.class);
			sintent.putExtra("requestCode", 11);
			// Request code 11 pairs with onActivityResult, which puts the returned dynamic at the
			// top.
			this.startActivityForResult(sintent, 11);
			break;
		// These fragment-layout entries act only while isShow is true; each clears it, hides
		// ll_menu with the shrink animation and then opens its screen.
		case R.id.tv_find:
			if (isShow) {
				isShow = false;
				ll_menu.startAnimation(sa2);
				ll_menu.setVisibility(View.GONE);
				Intent intent = new Intent(getActivity(), FindFriendActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_myatention:
			if (isShow) {
				isShow = false;
				ll_menu.startAnimation(sa2);
				ll_menu.setVisibility(View.GONE);
				Intent intent1 = new Intent(getActivity(),
						MyAttentionActivity.class);
				startActivity(intent1);
			}

			break;
		case R.id.tv_myfans:
			if (isShow) {
				isShow = false;
				ll_menu.startAnimation(sa2);
				ll_menu.setVisibility(View.GONE);
				Intent intent2 = new Intent(getActivity(), MyFansActivity.class);
				startActivity(intent2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new dynamic comes back under "dy" and is put first; it is shown but not written to
		// the cache here.
		if (requestCode == 11) {
			if (resultCode == getActivity().RESULT_OK) {
				Dynamic dy = (Dynamic) data.getExtras().getSerializable("dy");
				dynamics.add(0, dy);
				setAdapter();
			}
		}
	}

	// 通过反射按名称查找表情图片的资源id
	public int getResourceId(String name) {
		// Reads a public static field of R.drawable by name and returns its int value; any
		// failure, such as an unknown name, gives 0, which the image getters treat as no image.
		int i = 0;
		try {
			Field field = R.drawable.class.getField(name);
			i = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
		}
		return i;
	}

	private void hideSoftInput() {
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Before the comment dialog has been opened et_comment is null and nothing happens.
		if (et_comment != null) {
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
		}
	}

	private void showSoftInput() {
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (et_comment != null) {
			imm.showSoftInputFromInputMethod(et_comment.getWindowToken(), 0);
		}
	}

	private void toggleSoftInput() {
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (et_comment != null) {
			// Toggles instead of showing, with HIDE_NOT_ALWAYS as the hide flag, so a call while
			// the keyboard is up closes it.
			imm.toggleSoftInputFromWindow(et_comment.getWindowToken(), 0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Builds one comment row: the commenter's name as a link to their home page, then either "回复"
	 * with the reply target's linked name and a colon, or just a colon, then the content with face
	 * images from TextUtil. p is the parent item's position, used as comIndex when replying.
	 */
	private View getCommentView(final Review review,final int p,final String dynamicId) {
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_comment, null);
		final PopTextView tv_content = (PopTextView) layout
				.findViewById(R.id.tv_content);
		SpannableStringBuilder ssb=new SpannableStringBuilder();
		SpannableString name = new SpannableString(review.comUserName);
		name.setSpan(new NoLineClickSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(getActivity(), HomePageActivity.class);
				intent.putExtra("userId", review.comUserId);
				intent.putExtra("nick", review.comUserName);
				intent.putExtra("pic", review.comUserPic);
				startActivity(intent);
				// Open dialogs are closed so none is still over the list when the user comes back.
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(delDialog!=null&&delDialog.isShowing()){
					delDialog.dismiss();
				}
			}
		}, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(name);
		tv_content.setText(name);
		String ss = review.comUserName;
		if (review.atFriend != null) {
			ssb.append("回复");
			tv_content.append("回复");
			SpannableString name2 = new SpannableString(review.atFriend.userName
					+ ":");
			name2.setSpan(new NoLineClickSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(getActivity(),
							HomePageActivity.class);
					intent.putExtra("userId", review.atFriend.id);
					intent.putExtra("nick", review.atFriend.userName);
					startActivity(intent);
					// The row's click handler below opens no dialog while canShow is false.
					canShow=false;
					if(dialog!=null&&dialog.isShowing()){
						dialog.dismiss();
					}
					if(delDialog!=null&&delDialog.isShowing()){
						delDialog.dismiss();
					}
				}
			}, 0, name2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(name2);
			tv_content.append(name2);
			ss = ss + "回复" + review.atFriend.userName + ":";
		} else {
			ssb.append(":");
			tv_content.append(":");
			ss = ss + ":";
		}
		
		ssb.append(TextUtil.getSpan(review.comContent, getActivity()));
		tv_content.append(TextUtil.getSpan(review.comContent, getActivity()));
		// LinkMovementMethod is what makes the name spans respond to taps.
		tv_content.setMovementMethod(LinkMovementMethod.getInstance());
		tv_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "layout被点击");
				// A comment the user may delete, flagged "1" or written by the logged-in user,
				// opens the delete dialog with type "1"; one flagged "0" opens a reply to its
				// author, anchored 20 dp below the row's visible bottom. Any other flag does
				// nothing.
				if(canShow){
					if ("1".equals(review.isCanDel)||GloableParameters.login.id.equals(review.comUserId)) {
						showDelCommentDialog(review.comUserId, review.comId,"1");
					} else if ("0".equals(review.isCanDel)) {
						Rect viewRect = new Rect();
						tv_content.getGlobalVisibleRect(viewRect);
						int[] location = new int[2];
						tv_content.getLocationOnScreen(location);
						// Must be set before the dialog opens so commentSucess adds the reply to
						// this item.
						comIndex = p;
						showCommentDialog(dynamicId, review.comUserId,
								review.comUserName, p, true, 0, viewRect.bottom
										+ DensityUtil.dip2px(getActivity(), 20),
								true);
					}
				}
			}
		});
		return layout;
	}

	private void jump2Homepage(Dynamic dynamic) {
		Intent intent = new Intent(getActivity(), HomePageActivity.class);
		intent.putExtra("userId", dynamic.userId);
		intent.putExtra("nick", dynamic.nick);
		intent.putExtra("pic", dynamic.userPic);
		startActivity(intent);
	}

	/**
	 * A single image uses the scaled thumbnail list and several use the square one; when images is
	 * null no scaleImages extra is sent. imageIndex is 0 to 2, the tapped slot.
	 */
	private void jump2ImagePage(final Dynamic dynamic, int imageIndex) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("isLocal", dynamic.isLocal);
		intent.putExtra("images", dynamic.originalUrls);
		if (dynamic.images != null) {
			if (dynamic.images.size() == 1) {
				intent.putExtra("scaleImages", dynamic.smallScaleUrls);
			} else {
				intent.putExtra("scaleImages", dynamic.smallSquareUrls);
			}
		}
		intent.putExtra("image_index", imageIndex);
		startActivity(intent);
	}

	/**
	 * Converts HTML with face images and passes tv the number of face drawables resolved. bqCount
	 * is reset first because the image getter increments it during parsing.
	 */
	private CharSequence getHtml(String str,MeasureTextView tv) {
		bqCount=0;
		Spanned spanned=Html.fromHtml(
		str,	
		new ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// For a source like "a/b/smile.gif", end is the index of ".gif" and the name
				// starts after the last slash before it, so "smile" is looked up; with no slash
				// lastIndexOf gives -1 and the name starts at 0. A source without ".gif" gives 0.
				int end = source.lastIndexOf(".gif");
				int resId = end < 0 ? 0 : getResourceId(source.substring(
						source.lastIndexOf("/", end) + 1, end));
				if (resId == 0) {
					return null;
				}
				Drawable drawable = getResources().getDrawable(resId);
				// Drawn at one third of its intrinsic size, e.g. 90 x 90 becomes 30 x 30; integer
				// division drops remainders, so 80 becomes 26.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 3,
						drawable.getIntrinsicHeight() / 3);
				bqCount++;
				return drawable;
			}
		}, null);
		tv.setBqCount(bqCount);
		return spanned;
	}

	/**
	 * With followed users the empty state invites writing a dynamic, without any it invites
	 * finding friends; tv_write's click follows the same split.
	 */
	private void setFrAdapter() {
		if (friends.size() > 0) {
			iv_none1.setImageResource(R.drawable.write_ico);
			iv_none.setImageResource(R.drawable.write_wenzi2);
			tv_write.setText("写个动态去");
		} else {
			iv_none1.setImageResource(R.drawable.write_ico2);
			iv_none.setImageResource(R.drawable.write_wenzi3);
			tv_write.setText("帮我找到一起奋斗的小伙伴");
		}

	}

	/**
	 * With items, refTime becomes the last item's time for the next request; with none, the
	 * spinner shows and followed users are loaded for the empty state. The adapter is created
	 * once, then only notified.
	 */
	private void setAdapter() {
		if (dynamics.size() > 0) {
			refTime = dynamics.get(dynamics.size() - 1).time;
			ll_none.setVisibility(View.GONE);
		} else {
			bar.setVisibility(View.VISIBLE);
			getMyAttention();
		}
		if (adapter == null) {
			adapter = new MyListAdapter(getActivity());
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// 350 ms later code 12 scrolls to the top and sets the list refreshing from the start;
		// needUpdate is cleared so this happens at most once.
		if (needUpdate) {
			handler.sendEmptyMessageDelayed(12, 350);
			needUpdate = false;
		}
	}

	/**
	 * Appends each JSON object as a Dynamic and saves it, updating an existing cached row or
	 * inserting a new one. id, userPic, userName, userId, content, publishDate, isCanDel and
	 * comments must be present or a JSONException ends the loop; imgArray and toFriends are
	 * optional. The raw arrays are kept as strings beside the parsed data.
	 */
	private void parseDynamic(String dynamic) throws Exception {
		JSONArray array = new JSONArray(dynamic);
		int len = array.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = array.getJSONObject(i);
			String id = obj.getString("id");
			Dynamic dy = new Dynamic();
			dy.id = id;
			dy.userPic = obj.getString("userPic");
			dy.nick = obj.getString("userName");
			dy.userId = obj.getString("userId");
			dy.content = obj.getString("content");
			dy.time = obj.getString("publishDate");
			String isCanDel = obj.getString("isCanDel");
			// An isCanDel other than "0" or "1" leaves the field unchanged.
			if ("0".equals(isCanDel)) {
				dy.isCanDel = false;
			} else if ("1".equals(isCanDel)) {
				dy.isCanDel = true;
			}
			if (obj.has("imgArray")) {
				JSONArray imageArray = obj.getJSONArray("imgArray");
				dy.imgArray = imageArray.toString();
				dy.initImageArray(imageArray);
			}
			if (obj.has("toFriends")) {
				JSONArray atArr = obj.getJSONArray("toFriends");
				dy.toFriends = atArr.toString();
				dy.initAtFriend(atArr);
			}
			JSONArray commentArray = obj.getJSONArray("comments");
			dy.initComments(commentArray);
			dy.comments = commentArray.toString();
			dynamics.add(dy);
			if(dao.isDynamicExist(dy.id)){
				dao.updateDynamic(dy.id, dy);
			}else{
				dao.insertDynamic(dy);
			}
			// Runs after each item, so cached rows whose id is not in dynamics at that moment are
			// deleted each time.
			delUnUseDynamic();
		}
	}

	/**
	 * Removes from the cache every stored dynamic whose id is not in the in-memory list; the list
	 * itself is not changed. Each stored row is checked by a full scan of dynamics.
	 */
	private void delUnUseDynamic() {
		ArrayList<Dynamic> dys=getDynamicFromDb();
		for(Dynamic dynamic:dys){
			if(!isDynamicExist(dynamic.id)){
				if(dao!=null){
					dao.delDynamic(dynamic.id);
				}
			}
		}
	}

	private void commentDy(final String dynamicId, final String commentContent,
			final String userId, final String userName,final  boolean isItem) {
		// The post runs off the UI thread; its outcome comes back as code 7 or 8.
		new Thread() {
			@Override
			public void run() {
				commentDynamic(dynamicId, commentContent, userId, userName,isItem);
			}

		}.start();
	}

	/**
	 * The content and the target's name are URL-encoded as UTF-8; toFriends is sent only for
	 * replies. The reply must be JSON with success and commId. commId is read before success is
	 * checked, so a body without it goes through the catch and ends as code 8, the same as a blank
	 * body.
	 */
	private void commentDynamic(String dynamicId, String commentContent,
			String userId, String userName, boolean isItem) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			params.add(new BasicNameValuePair("studentID",
					GloableParameters.login.id));
			params.add(new BasicNameValuePair("dynamicId", dynamicId));
			params.add(new BasicNameValuePair("commentContent", URLEncoder
					.encode(commentContent, "UTF-8")));
			JSONArray arr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("userId", userId);
			obj.put("userName", URLEncoder.encode(userName, "UTF-8"));
			arr.put(obj);
			if (isItem) {
				params.add(new BasicNameValuePair("toFriends", arr.toString()));
			}
			params.add(new BasicNameValuePair("loginType",
					GloableParameters.login.type));
			String str = SendData.upload(GlobalUrl.COMMENT_DYNAMIC_URL, params,
					null, getActivity());
			if (StringUtils.isNotBlank(str)) {
				JSONObject jo = new JSONObject(str);
				boolean success = jo.getBoolean("success");
				String comId = jo.getString("commId");
				if (success) {
					// The local Review stands for the stored one: its author is the logged-in
					// user, and isCanDel "1" lets that author delete it at once. The content kept
					// is the face HTML before URL encoding.
					Review review = new Review();
					review.comId = comId;
					review.comContent = commentContent;
					review.comUserName = GloableParameters.login.nick;
					review.comUserId = GloableParameters.login.id;
					review.comUserPic = GloableParameters.login.headphotoURL;
					review.isCanDel="1";
					Friend f = new Friend();
					f.id = userId;
					f.userName = userName;
					// atFriend is set only for a reply to someone else, so replying to one's own
					// comment shows a plain "name:" row.
					if (!f.id.equals(GloableParameters.login.id) && isItem) {
						review.atFriend = f;
					}

					Message msg = new Message();
					msg.what = 7;
					msg.obj = review;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(8);
				}
			} else {
				handler.sendEmptyMessage(8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(8);
		}
	}

	/**
	 * Linear scan by id; with 50 listed items an unknown id costs 50 comparisons.
	 */
	private boolean isDynamicExist(String id) {
		boolean is = false;
		for (Dynamic dy : dynamics) {
			if (id.equals(dy.id)) {
				is = true;
				break;
			}
		}
		return is;
	}

	/**
	 * Renders dynamics directly, so any change to that list must be followed by
	 * notifyDataSetChanged on the UI thread, as setAdapter does.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context context;
		private DisplayImageOptions headerOption;
		private DisplayImageOptions phOption;

		public MyListAdapter(Context context) {
			super();
			this.context = context;
			// The two option sets differ only in placeholders: headerOption for avatars, phOption
			// for photos. Both decode with power-of-two sampling and cache in memory and on disk.
			headerOption = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.image1)
					.showImageOnLoading(R.drawable.image1)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.showImageOnFail(R.drawable.image1)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new SimpleBitmapDisplayer())
					.resetViewBeforeLoading(false).considerExifParams(false)
					.cacheInMemory(true).cacheOnDisk(true)
					.handler(new Handler()).build();
			phOption = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.head_image_bg)
					.showImageOnLoading(R.drawable.head_image_bg)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.showImageOnFail(R.drawable.head_image_bg)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new SimpleBitmapDisplayer())
					.resetViewBeforeLoading(false).considerExifParams(false)
					.cacheInMemory(true).cacheOnDisk(true)
					.handler(new Handler()).build();
		}

		@Override
		public int getCount() {
			return dynamics.size();
		}

		@Override
		public Object getItem(int position) {
			return dynamics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Falls back to the fragment's activity when the adapter was built with a null
				// context.
				if(context==null){
					context = getActivity();
					MyLog.e(TAG, "发现在这里会发生空指针异常,概率极低!");
				}
				convertView = View.inflate(context,
						R.layout.item_dongtai_friend, null);
				holder.iv_content1 = (ImageView) convertView
						.findViewById(R.id.iv_content1);
				holder.iv_content2 = (ImageView) convertView
						.findViewById(R.id.iv_content2);
				holder.iv_content3 = (ImageView) convertView
						.findViewById(R.id.iv_content3);
				holder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				holder.ll_pic = (LinearLayout) convertView
						.findViewById(R.id.ll_pic);
				holder.ll_review = (LinearLayout) convertView
						.findViewById(R.id.ll_review);
				holder.ll_comments = (LinearLayout) convertView
						.findViewById(R.id.ll_comments);
				holder.lv_comment = (LinearLayout) convertView.findViewById(R.id.lv_comment);
				holder.tv_content = (PopTextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_content.setReply(true);
				holder.tv_nick = (TextView) convertView
						.findViewById(R.id.tv_nick);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_del = (TextView) convertView.findViewById(R.id.tv_del);
				// Applied only when the row is first built; recycled rows keep the state they were
				// built with.
				if (!GloableParameters.dynamic_reply) {
					holder.ll_review.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dynamic dynamic = dynamics.get(position);
			if (StringUtils.isBlank(dynamic.userPic)) {
				holder.iv_head.setImageResource(R.drawable.image1);
			} else {
				ImageLoader.getInstance().displayImage(dynamic.userPic,
						holder.iv_head, headerOption, null);
			}
			if (dynamic.isCanDel) {
				holder.tv_del.setVisibility(View.VISIBLE);
			} else {
				holder.tv_del.setVisibility(View.GONE);
			}
			// Set on every bind so a recycled row deletes the item it now shows, with type "0".
			holder.tv_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDelDmDialog(dynamic.userId, dynamic.id,"0");
				}
			});
			// Cleared first because recycled rows would keep the previous item's text; then one
			// blue link per tagged friend is appended, followed by the HTML content.
			holder.tv_content.setText("");
			ArrayList<Friend> atFriends = dynamic.atFriends;
			for (int i = 0; i < atFriends.size(); i++) {
				final String userName = atFriends.get(i).userName;
				final String userId = atFriends.get(i).id;
				SpannableString name = new SpannableString("@" + userName);
				name.setSpan(new NoLineClickSpanBlue() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(getActivity(),
								HomePageActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("nick", userName);
						startActivity(intent);
					}
				}, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_content.append(name);
			}
			// Same face lookup as getHtml, without counting the images.
			CharSequence charSequence = Html.fromHtml(dynamic.content,
					new ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							int end = source.lastIndexOf(".gif");
							int resId = end < 0 ? 0 : getResourceId(source.substring(
									source.lastIndexOf("/", end) + 1, end));
							if (resId == 0) {
								return null;
							}
							Drawable drawable = getResources().getDrawable(resId);
							drawable.setBounds(0, 0,
									drawable.getIntrinsicWidth() / 3,
									drawable.getIntrinsicHeight() / 3);
							return drawable;
						}
					}, null);
			
			holder.tv_content.append(charSequence);
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());

			holder.iv_head.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jump2Homepage(dynamic);
				}
			});
			holder.tv_nick.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jump2Homepage(dynamic);
				}
			});
			// p is captured so the listener reads the item at tap time; the comIndex it sets is
			// what commentSucess later uses.
			final int p = position;
			holder.ll_review.setOnClickListener(new OnClickListener() {
				

				@Override
				public void onClick(View v) {
					comIndex = p;
					Dynamic dy = dynamics.get(comIndex);
					Rect viewRect = new Rect();
					holder.lv_comment.getGlobalVisibleRect(viewRect);
					// A comment on the dynamic itself: the author is the addressee, but isItem
					// false keeps toFriends out of the request.
					showCommentDialog(dy.id, dy.userId, dy.nick, p, false, 0,
							viewRect.bottom, false);
				}
			});

			String time = dynamic.time;
			// Shown relative to now; a time that does not parse as DateUtil.FORMAT_LONG is shown
			// as the raw string.
			try {
				String format = RelativeDateFormat.format((DateUtil.parse(time,
						DateUtil.FORMAT_LONG)));
				holder.tv_time.setText(format);
			} catch (Exception e) {
				e.printStackTrace();
				holder.tv_time.setText(dynamic.time);
			}
			// One image keeps its natural size via WRAP_CONTENT; two or more use 70 dp squares and
			// at most three are shown, with unused slots hidden. These resets matter because a
			// recycled row may have shown a different count.
			if (dynamic.images != null && dynamic.images.size() > 0) {
				holder.ll_pic.setVisibility(View.VISIBLE);
				if (dynamic.images.size() == 1) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iv_content1
							.getLayoutParams();
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.iv_content1.setLayoutParams(params);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					// Local images are decoded from their file paths on this thread through
					// getBitmap; a read failure leaves whatever bitmap the view already held.
					if (dynamic.isLocal) {
						try {
							holder.iv_content1.setImageBitmap(getBitmap(dynamic.smallScaleUrls[0]));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[0], holder.iv_content1,
								phOption, null);
					}
					holder.iv_content2.setVisibility(View.GONE);
					holder.iv_content3.setVisibility(View.GONE);

				} else if (dynamic.images.size() == 2) {
					// A fresh 70 x 70 dp params object replaces the one the single-image case
					// widened to WRAP_CONTENT.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							DensityUtil.dip2px(getActivity(), 70),
							DensityUtil.dip2px(getActivity(), 70), 0);
					holder.iv_content1.setLayoutParams(params);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					holder.iv_content2.setVisibility(View.VISIBLE);
					if (dynamic.isLocal) {
						try {
							holder.iv_content1.setImageBitmap(getBitmap(dynamic.smallScaleUrls[0]));
							holder.iv_content2.setImageBitmap(getBitmap(dynamic.smallScaleUrls[1]));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[0], holder.iv_content1,
								phOption, null);
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[1], holder.iv_content2,
								phOption, null);
					}

					holder.iv_content3.setVisibility(View.GONE);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							DensityUtil.dip2px(getActivity(), 70),
							DensityUtil.dip2px(getActivity(), 70), 0);
					holder.iv_content2.setVisibility(View.VISIBLE);
					holder.iv_content3.setVisibility(View.VISIBLE);
					holder.iv_content1.setLayoutParams(params);
					holder.iv_content1.setScaleType(ScaleType.CENTER_CROP);
					if (dynamic.isLocal) {
						try {
							holder.iv_content1.setImageBitmap(getBitmap(dynamic.smallScaleUrls[0]));
							holder.iv_content2.setImageBitmap(getBitmap(dynamic.smallScaleUrls[1]));
							holder.iv_content3.setImageBitmap(getBitmap(dynamic.smallScaleUrls[2]));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[0], holder.iv_content1,
								phOption, null);
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[1], holder.iv_content2,
								phOption, null);
						ImageLoader.getInstance().displayImage(
								dynamic.smallScaleUrls[2], holder.iv_content3,
								phOption, null);
					}
				}
			} else {
				holder.ll_pic.setVisibility(View.GONE);
			}
			// Listeners are set even when ll_pic is hidden; each opens the pager at its own slot.
			holder.iv_content1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jump2ImagePage(dynamic, 0);
				}
			});
			holder.iv_content2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jump2ImagePage(dynamic, 1);
				}
			});
			holder.iv_content3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jump2ImagePage(dynamic, 2);
				}
			});
			// Comment rows are removed and rebuilt on every bind, one inflated view per review.
			if ((dynamic.reviews != null) && (dynamic.reviews.size() > 0)) {
				holder.ll_comments.setVisibility(View.VISIBLE);
				if(holder.lv_comment.getChildCount()>0){
					holder.lv_comment.removeAllViews();
				}
				for(Review review:dynamic.reviews){
					holder.lv_comment.addView(getCommentView(review, position, dynamic.id));
				}
			} else {
				holder.ll_comments.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Sets the list height to the sum of its rows' unconstrained measured heights plus a
		 * divider between each pair, then selects the last row. For 3 rows of 40 px with a 2 px
		 * divider: 120 + 2 x 2 = 124 px. Expects a CommentAdapter and LinearLayout params; with no
		 * adapter it returns early.
		 */
		public void setListViewHeightBasedOnChildren(ListView listView) { 
			       // 获取ListView对应的Adapter 
				CommentAdapter listAdapter = (CommentAdapter) listView.getAdapter(); 
			       if (listAdapter == null) { 
			           return; 
			       } 
			  
			       int totalHeight = 0; 
			       for (int i =0; i < listAdapter.getCount(); i++) {
				    // listAdapter.getCount()返回数据项的数目 
				 View listItem = listAdapter.getView(i,null, listView); 
				          listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); 
				          // listItem.getMeasuredHeight() 获取子项View的高度 
				          totalHeight += listItem.getMeasuredHeight(); 
				    } 
			   
			      // listView.getDividerHeight()获取子项间分隔符的高度 
			      // params.height设置ListView完全显示需要的高度 
			     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams(); 
			     params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
			     listView.setLayoutParams(params);
			     listView.setSelection(listAdapter.getCount()-1);
		}
		/**
		 * Measures view unconstrained and adds a layout listener that copies its measured height
		 * into the shared height field on the first layout pass after flagRefresh is set; the
		 * value returned is what height held when called.
		 */
		private int setLineHight(final View view) {
			flagRefresh = true;
			view.measure(0, 0);

			OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (flagRefresh) {
						height = view.getMeasuredHeight();
						flagRefresh = false;
					}
				}
			};
			final ViewTreeObserver vto = view.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(listener);
			return height;
		}

		/**
		 * Kept in the row's tag so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			ImageView iv_content1, iv_content2, iv_content3, iv_head;
			LinearLayout ll_pic, ll_review, ll_comments,lv_comment;
			TextView tv_nick, tv_time, tv_del;
			PopTextView tv_content;

		}

		/**
		 * ListView adapter over one dynamic's reviews, building rows like getCommentView; p is the
		 * parent item's index, used as comIndex on reply.
		 */
		public class CommentAdapter extends BaseAdapter {
			private Context context;
			private ArrayList<Review> reviews;
			private String dynamicId;
			private int p;
			private PopTextView tv_content;

			public CommentAdapter(Context context, ArrayList<Review> reviews,
					String dynamicId, int position) {
				super();
				this.context = context;
				this.reviews = reviews;
				this.dynamicId = dynamicId;
				this.p = position;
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
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_comment,
							null);
				}
				final Review review = reviews.get(position);
				tv_content = (PopTextView) convertView
						.findViewById(R.id.tv_content);
				tv_content.setReply(false);
				SpannableString name = new SpannableString(review.comUserName);
				name.setSpan(new NoLineClickSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(getActivity(),
								HomePageActivity.class);
						intent.putExtra("userId", review.comUserId);
						intent.putExtra("nick", review.comUserName);
						intent.putExtra("pic", review.comUserPic);
						startActivity(intent);
						if(dialog!=null&&dialog.isShowing()){
							dialog.dismiss();
						}
						if(delDialog!=null&&delDialog.isShowing()){
							delDialog.dismiss();
						}
					}
				}, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_content.setText(name);
				String ss = review.comUserName;
				if (review.atFriend != null) {
					tv_content.append("回复");
					SpannableString name2 = new SpannableString(
							review.atFriend.userName + ":");
					name2.setSpan(new NoLineClickSpan() {
						@Override
						public void onClick(View widget) {
							Intent intent = new Intent(getActivity(),
									HomePageActivity.class);
							intent.putExtra("userId", review.atFriend.id);
							intent.putExtra("nick", review.atFriend.userName);
							startActivity(intent);
							canShow=false;
							if(dialog!=null&&dialog.isShowing()){
								dialog.dismiss();
							}
							if(delDialog!=null&&delDialog.isShowing()){
								delDialog.dismiss();
							}
							
						}
					}, 0, name2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_content.append(name2);
					ss = ss + "回复" + review.atFriend.userName + ":";
				} else {
					tv_content.append(":");
					ss = ss + ":";
				}
				
				tv_content.append(TextUtil.getSpan(review.comContent, context));
				tv_content.setMovementMethod(LinkMovementMethod.getInstance());
				tv_content.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(canShow){
							if ("1".equals(review.isCanDel)||GloableParameters.login.id.equals(review.comUserId)) {
								showDelCommentDialog(review.comUserId, review.comId,"1");
							} else if ("0".equals(review.isCanDel)) {
								Rect viewRect = new Rect();
								tv_content.getGlobalVisibleRect(viewRect);
								int[] location = new int[2];
								tv_content.getLocationOnScreen(location);
								comIndex = p;
								showCommentDialog(dynamicId, review.comUserId,
										review.comUserName, p, true, 0,
										viewRect.bottom
												+ DensityUtil.dip2px(
														getActivity(), 20),
										true);
							}
						}
					}
				});

				return convertView;
			}
		}
	}

	/**
	 * Downscales the file through compressImage, then rotates it by the orientation PictureUtils
	 * reads for the path. Runs on the calling thread, which from getView is the UI thread.
	 */
	private Bitmap getBitmap(String filePath) throws IOException {
		Bitmap bitmap3 = compressImage(filePath);
		int orientation = PictureUtils.getImageOrientation(filePath);
		Bitmap bitmap = PictureUtils.rotateBitmap(bitmap3, orientation);
		return bitmap;
	}

	private Bitmap compressImage(String path) throws IOException {
		Bitmap align = PictureUtils.compressImage(path, 800);
		Bitmap compress = PictureUtils.imageZoom(align, 200d);
		return compress;
	}

	/**
	 * Copies the trimmed text to the clipboard; with flag set only the part after the first colon
	 * is kept, e.g. "name:hi there" becomes "hi there". Without a colon indexOf gives -1, so the
	 * whole text is copied.
	 */
	public void copy(String content, Context context,boolean flag) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		String con = content.trim();
		if(flag){
			cmb.setText(con.subSequence(con.indexOf(":")+1, con.length()));
		}else{
			cmb.setText(con);
		}
		
	}

	/**
	 * True while a menu is open: showMenu sets it and the popup's dismiss listener clears it; the
	 * fragment-layout entries also check and clear it.
	 */
	boolean isShow = false;

	/**
	 * Builds a fresh popup from item_dt_menu on each call and anchors it below and to the right of
	 * the title bar; a tap while it is open does nothing. Each entry closes the popup before
	 * opening its screen without extras.
	 */
	private void showMenu() {
		if(!isShow){
			View contentV=View.inflate(getActivity(), R.layout.item_dt_menu, null);
			TextView tv_find=(TextView) contentV.findViewById(R.id.tv_find);
			tv_find.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menu_window.dismiss();
					jumpActivity(FindFriendActivity.class, null);
				}
			});
			TextView tv_myatention=(TextView) contentV.findViewById(R.id.tv_myatention);
			tv_myatention.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menu_window.dismiss();
					jumpActivity(MyAttentionActivity.class, null);
					
				}
			});
			TextView tv_myfans=(TextView) contentV.findViewById(R.id.tv_myfans);
			tv_myfans.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menu_window.dismiss();
					jumpActivity(MyFansActivity.class, null);
				}
			});
			menu_window=new AnimationWindow(contentV, getActivity());
			menu_window.showAsRightDown(rl_title);
			isShow=true;
			menu_window.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					isShow=false;
				}
			});
		}
	}
	/**
	 * The popup from the last showMenu call; the entry listeners read this field, and it is
	 * replaced only after that popup has been dismissed, so they close their own window.
	 */
	private AnimationWindow menu_window;
}
