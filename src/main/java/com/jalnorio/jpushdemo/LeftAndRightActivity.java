/*
 * Runs a sliding-menu screen whose left menu holds SlidFragment and whose content frame is filled
 * from a channel tree fetched off the main thread. refreshArticle starts a worker thread that
 * fetches the tree through getTreeContent. For the first channel it then either shows a web page
 * or fetches the first article page through getArticleList. Results and failures reach the main
 * thread as messages to MyHandler: what 0 shows a NewTrendsFragment, what 2 a WebFragment, and
 * what 4 rebuilds the article list from the TreeDao and ArticleListDao caches. The open flag, kept
 * by the menu listeners, decides whether Back closes the menu or leaves the activity.
 */
package com.jalnorio.jpushdemo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.NewTrendsFragment;
import com.jalnorio.fragment.WebFragment;
import com.jalnorio.jpushdemo.db.ArticleListDao;
import com.jalnorio.jpushdemo.db.TreeDao;
import com.jalnorio.jpushdemo.domain.Arricles;
import com.jalnorio.jpushdemo.domain.SlidInfo;
import com.jalnorio.jpushdemo.domain.SlidInfos;
import com.jalnorio.jpushdemo.engine.ArticleListEngine;
import com.jalnorio.jpushdemo.engine.SlidingEngine;
import com.jalnorio.jpushdemo.util.SendData;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds a left sliding menu filled by SlidFragment; the content frame shows
 * either an article list or a web page, chosen by the first item of the fetched tree.
 */
public class LeftAndRightActivity extends BaseActivity {
	/**
	 * Created in onCreate on the main thread, so the messages that worker threads send are handled
	 * on the main thread.
	 */
	private Handler handler;
	private TreeDao treeDao;
	private ArticleListDao articleDao;
	private static final String TAG = "LeftAndRightActivity";
	static boolean run;
	/**
	 * True while the sliding menu is open; set by the opened and closed listeners and read by
	 * onBackPressed.
	 */
	private boolean open = false;
	private SlidFragment slide;
	private ProgressBar bar;
	
	/**
	 * Written by the worker thread in refreshArticle before it sends what 0, then read by
	 * MyHandler; it is null when the article fetch failed.
	 */
	private Arricles arricles;
	private SlidInfos slidInfos;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the Behind View
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		// The handler, the progress bar and both DAOs must exist before refreshArticle starts its
		// thread, because that thread and MyHandler's cache fallback use them.
		handler = new MyHandler(this);
		run = true;
		setContentView(R.layout.content_frame);
		bar = (ProgressBar)findViewById(R.id.bar);
		articleDao = new ArticleListDao(this);
		treeDao = new TreeDao(this);
		slide = new SlidFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, slide).commit();
		refreshArticle();
		// customize the SlidingMenu
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				open = false;
			}
		});

		getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				open = true;
			}
		});
	}
	
	/**
	 * 刷新侧滑菜单
	 */
	public void refreshSlide(){
		if(slide!=null)
			slide.refresh();
	}
	
	
	/**
	 * 刷新文章列表
	 */
	public void refreshArticle(){
		bar.setVisibility(View.VISIBLE);
		new Thread(){
			// Used only by the what 0 branch below; the "single" branch obtains its own message.
			Message msg = Message.obtain();
			public void run() {
				// When this is null, getTreeContent has already posted what 4, so nothing more is
				// sent here.
				slidInfos = getTreeContent();
				if(slidInfos!=null){
					SlidInfo slidInfo = slidInfos.getItems().get(0);
					String type = slidInfo.getType();
					// Only the first tree item is used. Type "single" shows it as a web page; any
					// other type, including null, loads that channel's first page of 10 articles,
					// page number "0".
					if(type!=null&&type.equals("single")){
						Message msg = Message.obtain();
						msg.what = 2;
						msg.obj = slidInfo;
						handler.sendMessage(msg);
					}else{
						// If this fetch fails, getArticleList posts what 4 before the what 0 below
						// and arricles stays null. The handler then falls back to the cache first
						// and afterwards skips its what 0 replacement.
						arricles = getArticleList(slidInfo.getId()+"","0","10",GlobalUrl.ARTICLE_LIST_URL,LeftAndRightActivity.this);
						msg.what = 0;
						msg.obj = slidInfos;
						handler.sendMessage(msg);
					}
				}
			};
		}.start();
	
		
	}

	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// The 50 ms delay lets the fragment replacement be queued before the menu slides back to
		// the content.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}
	
	public void clickMenu(){
		toggle();
	}
	

	/**
	 * Returns null on a blank response or any error. Both also post what 4 so the handler falls
	 * back to the cache.
	 */
	private SlidInfos getTreeContent(){
		try {
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String sendData = SendData.sendData(GlobalUrl.TREE_CONTENT_URL, params, this, true);
			if(StringUtils.isNotBlank(sendData)){
				SlidInfos slidingInfo = SlidingEngine.getSlidingInfo(sendData, this);
				Log.i(TAG, slidingInfo.toString());
				return slidingInfo;
			}
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "获取数据失败，请稍后重试, ";
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "获取数据失败，请稍后重试, ";
			handler.sendMessage(msg);
		}
		return null;
	}
	
	/**
	 * Sends chnlId, pNo and pageSize to url and parses the reply into Arricles. On a timeout or
	 * any other error it posts what 4 and returns null.
	 */
	private Arricles getArticleList(String chnlId,String pNo,String pageSize,String url,Context ctx){
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("chnlId", chnlId));
		params.add(new BasicNameValuePair("pNo", pNo));
		params.add(new BasicNameValuePair("pageSize", pageSize));
		String sendData = null;
		try {
			sendData = SendData.sendData(url, params, ctx, true);
			Log.i(TAG, sendData);
			return ArticleListEngine.getArticleList(sendData);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "网络超时，请稍后重试";
			handler.sendMessage(msg);
		}
		 catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "获取数据失败，请稍后重试, ";
			handler.sendMessage(msg);
			Log.i(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep a finished activity alive;
	 * messages that arrive after the activity is collected are dropped.
	 */
	private static  class MyHandler extends Handler{
		private final WeakReference<LeftAndRightActivity> mActivity;
		
		MyHandler(LeftAndRightActivity activity){
			mActivity =new WeakReference<LeftAndRightActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final LeftAndRightActivity activity =mActivity.get();
			if(activity!=null){
				// Every message, whether success or failure, ends the loading state.
				activity.bar.setVisibility(View.GONE);
				super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 0:
					SlidInfos slidInfos =  (SlidInfos) msg.obj;
					List<SlidInfo> infos = slidInfos.getItems();
					if (activity.arricles != null) {
						// commitAllowingStateLoss lets the replacement go through when the message
						// arrives after the activity saved its state, where commit would throw.
						activity.getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.content_frame,
									NewTrendsFragment.newInstance(
											infos.get(0).getTitle(),
											GlobalUrl.ARTICLE_LIST_URL,
											String.valueOf(infos.get(0).getId()),
											infos.get(0).getImgUrl(),
											activity.arricles.getItems()))
							.commitAllowingStateLoss();
					}
					break;
				case 2:
					SlidInfo slid = (SlidInfo) msg.obj;
					WebFragment frag = WebFragment.newInstance(slid.getTitle(), slid.getUrl());
					activity.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_frame, frag)
								.commitAllowingStateLoss();
					break;
				case 4:
					// 网络失败时使用本地缓存
					if(activity.treeDao!=null&&activity.articleDao!=null){
						String lastTree = activity.treeDao.queryLastTree();
						if(StringUtils.isNotBlank(lastTree)){
							SlidInfos slidingInfo = SlidingEngine.getSlidingInfo(lastTree, activity);
							SlidInfo slidInfo = slidingInfo.getItems().get(0);
							int chnlid = slidInfo.getId();
							String result = activity.articleDao.getData(String.valueOf(chnlid));
							if(StringUtils.isNotBlank(result)){
								Arricles articleList = ArticleListEngine.getArticleList(result);
								if(articleList!=null){
									activity.getSupportFragmentManager()
										.beginTransaction()
										.replace(
												R.id.content_frame,
												NewTrendsFragment.newInstance(
														slidInfo.getTitle(),
														GlobalUrl.ARTICLE_LIST_URL,
														String.valueOf(slidInfo.getId()),
														slidInfo.getImgUrl(),
														articleList.getItems()))
										.commitAllowingStateLoss();
								}
							}
						}
					}
					break;
					
				default:
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}}
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only when the menu is closed does it leave the activity.
		if (this.open) {
			toggle();
		} else {
				super.onBackPressed();
		}
	}
}
