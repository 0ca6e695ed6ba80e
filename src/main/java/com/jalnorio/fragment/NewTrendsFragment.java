/*
 * A fragment that shows one channel's article list, fetched page by page from a server on
 * background threads and cached in a local database per channel. Every worker thread reports back
 * through a single handler with a numeric message code, and the handler updates views on the main
 * thread. Codes 0 and 7 deliver list results. Code 1 opens a fetched article detail. Codes 4 and 6
 * report failures, for which the handler falls back to the cached list or cached detail. Pulling
 * down requests the next page number and prepends any articles not already shown, while tapping a
 * row fetches that article's detail and opens a detail screen.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.ArticleDetailActivity;
import com.jalnorio.jpushdemo.LeftAndRightActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.ArticleDetailDao;
import com.jalnorio.jpushdemo.db.ArticleListDao;
import com.jalnorio.jpushdemo.domain.Arricles;
import com.jalnorio.jpushdemo.domain.ArticleDesc;
import com.jalnorio.jpushdemo.domain.ArticleDetail;
import com.jalnorio.jpushdemo.engine.ArticleDetailEngine;
import com.jalnorio.jpushdemo.engine.ArticleListEngine;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.PromptManager;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.RollTextView;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class NewTrendsFragment extends Fragment {
	private static final String TAG = "NewTrendsFragment";
	private String title;
	private String url;
	private String chnlId;
	private String imgUrl;
	private View view;
	private PullToRefreshListView lv;
	private ListView lv_article;
	private MyArticleAdapter mAdapter;
	/**
	 * Backing list for the adapter. Handler codes 0 and 4 replace it wholesale, and add2Items
	 * inserts into it at the head, so the adapter must read this field rather than keep its own
	 * copy.
	 */
	private ArrayList<ArticleDesc> items = new ArrayList<ArticleDesc>();
	private Handler handler;
	/**
	 * Non-null only while a refresh fetch is running; refresh() uses it as a guard so at most one
	 * such fetch runs at a time.
	 */
	private Thread thread;
	private LinearLayout ll_none;
	private ProgressBar bar;
	/**
	 * Time string of the last tapped article, kept so the failure path (code 6) can still format a
	 * date for the detail screen.
	 */
	private String articleTime;
	private ArticleDetail articleDetail;
	private SmartImageView smartImg;
	private int diplayWidth;
	/**
	 * Written by worker threads and read by the handler when it receives code 0, so the assignment
	 * must happen before that message is sent.
	 */
	private Arricles articles;
	private int pNo = 0;// 当前刷新的页码
	private int pageSize = 10;// 每页的文章数目
	private ArticleListDao dao;
	private ArticleDetailDao articleDetailDao;

	/**
	 * Each factory stores its values in the arguments bundle so onCreate can read them back after
	 * the fragment is recreated; a missing "imgUrl" simply reads back as null and hides the header
	 * image.
	 */
	public static NewTrendsFragment newInstance(String title, String url, String chnlId) {
		NewTrendsFragment df = new NewTrendsFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putString("chnlId", chnlId);
		df.setArguments(args);
		return df;
	}

	public static NewTrendsFragment newInstance(String title, String url, String chnlId, String imgurl) {
		NewTrendsFragment df = new NewTrendsFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putString("chnlId", chnlId);
		args.putString("imgUrl", imgurl);
		df.setArguments(args);
		return df;
	}

	/**
	 * The list passed here is stored under "articles", but onCreate reads only title, url, chnlId
	 * and imgUrl.
	 */
	public static NewTrendsFragment newInstance(String title, String url, String chnlId, String imgurl, ArrayList<ArticleDesc> desc) {
		NewTrendsFragment df = new NewTrendsFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putString("chnlId", chnlId);
		args.putString("imgUrl", imgurl);
		args.putSerializable("articles", desc);
		df.setArguments(args);
		return df;
	}
	
	
	
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is non-null only for instances built through one of the newInstance
		// factories.
		title = getArguments().getString("title");
		url = getArguments().getString("url");
		chnlId = getArguments().getString("chnlId");
		imgUrl = getArguments().getString("imgUrl");
		Log.i(TAG, "imgUrl:" + imgUrl);
	}

	/**
	 * 若当前没有正在运行的获取线程，则启动线程获取当前页码的文章列表，返回是否已启动
	 */
	private boolean refresh() {
		// The worker sets thread back to null at the end of run(), so a later call can start a new
		// fetch; while it runs, this returns false and the caller just stops the pull indicator.
		if (thread == null) {
			bar.setVisibility(View.VISIBLE);
			thread = new Thread() {
				Message msg = Message.obtain();

				public void run() {
					articles = getArticleList(chnlId, String.valueOf(pNo), String.valueOf(pageSize), url,
							getActivity());
					// Code 0 is sent even when getArticleList returned null after a failure; the
					// handler then ends the refresh indicator and leaves the list untouched, while
					// the earlier code 4 has already tried the cache.
					msg.what = 0;
					handler.sendMessage(msg);
					thread = null;
				};
			};
			thread.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches page pno on its own thread without the refresh() guard and hands the result to the
	 * handler as code 7, which merges it into items through add2Items.
	 */
	private void pullRefresh(final int pno) {
		new Thread() {
			Message msg = Message.obtain();

			public void run() {
				Arricles mArticles = getArticleList(chnlId, String.valueOf(pno), String.valueOf(pageSize), url,
						getActivity());
				msg.what = 7;
				msg.obj = mArticles;
				handler.sendMessage(msg);
			};
		}.start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated root is kept in the view field and reused, so widgets, listeners and the
		// handler are set up only on the first call.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_main, null);
			if (dao == null && getActivity() != null) {
				dao = new ArticleListDao(getActivity());
			}
			if (articleDetailDao == null && getActivity() != null) {
				articleDetailDao = new ArticleDetailDao(getActivity());
			}
			ll_none = (LinearLayout) view.findViewById(R.id.ll_none);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			ImageView btn = (ImageView) view.findViewById(R.id.btn);
			TextView tv_title = (TextView) view.findViewById(R.id.title);
			smartImg = (SmartImageView) view.findViewById(R.id.smartimg);
			if (getActivity() != null) {
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				diplayWidth = dm.widthPixels;
			}
			if (StringUtils.isNotBlank(imgUrl)) {
				smartImg.setVisibility(View.VISIBLE);
				smartImg.setImageUrl(imgUrl);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smartImg.getLayoutParams();
				// The banner keeps a 320:125 ratio to screen width using integer division; for
				// example, a 720-pixel-wide screen gives 720 * 125 / 320 = 281 pixels.
				params.height = diplayWidth * 125 / 320;
				Log.i(TAG, "height+:" + params.height);
				smartImg.setLayoutParams(params);
			} else {
				smartImg.setVisibility(View.GONE);
			}

			tv_title.setText(title);
			// The handler must exist before refresh() or any worker thread runs, because each of
			// them posts to it.
			handler = new MyHandler(this);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					((LeftAndRightActivity) getActivity()).clickMenu();
				}
			});

			lv = (PullToRefreshListView) view.findViewById(R.id.lv_article);
			lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// 更新下拉刷新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Every pull asks for the next page number, starting from 1 after the initial
					// fetch of page 0; the number only grows.
					pNo++;
					pullRefresh(pNo);
					Log.i(TAG, "---------PNO-----" + pNo);
					FragmentActivity acti = getActivity();
					if (acti != null && acti instanceof LeftAndRightActivity) {
						((LeftAndRightActivity) acti).refreshSlide();
					}
					// If nothing is shown yet, a full refresh also runs. When a refresh is already
					// active, or the list is not empty, code 10 ends the pull indicator after one
					// second.
					if (items != null && items.isEmpty()) {
						if (!refresh()) {
							handler.sendEmptyMessageDelayed(10, 1000);
						}
					} else {
						handler.sendEmptyMessageDelayed(10, 1000);// 暂停一秒
					}
				}

			});

			lv_article = lv.getRefreshableView();
			lv_article.setDivider(new ColorDrawable(0xffb2b2b2));
			lv_article.setDividerHeight(0);
			lv_article.setCacheColorHint(0);
			lv_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The pull-to-refresh list places its header row at position 0, so a visible
					// row at position n maps to items index n - 1.
					final ArticleDesc articleDesc = items.get(position - 1);
					// 传递到详情界面的时间
					articleTime = articleDesc.getTime();
					bar.setVisibility(View.VISIBLE);
					// 获取文章详情
					new Thread() {
						Message msg = Message.obtain();

						public void run() {
							// If the fragment has detached, msg is sent with what still 0, so the
							// handler takes the list branch instead of opening a detail screen.
							if (getActivity() != null) {
								articleDetail = getArticleDetail(String.valueOf(articleDesc.getId()),
										GlobalUrl.ARTICLE_DETAIL_URL, getActivity());
								msg.what = 1;
								// The article's raw time travels in msg.obj so the handler can
								// format it when it receives code 1.
								msg.obj = articleDesc.getTime();
							}
							handler.sendMessage(msg);
						};
					}.start();
				}
			});

			// 如果当前的List没有数据，则尝试去网络或本地获取数据
			if (items == null || items.size() == 0) {
				refresh();
			} else {
				mAdapter = new MyArticleAdapter();
				lv_article.setAdapter(mAdapter);
			}
		} else {
			// 缓存的rootView需要判断是否已经被加过parent，
			// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup p = (ViewGroup) view.getParent();
			// A reused root may still be attached to its previous container, and adding a view
			// that already has a parent throws, so it is detached first.
			if (p != null) {
				p.removeView(view);
			}
		}

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		if (getActivity() != null) {
			// Recomputes diplayWidth and creates either DAO only if onCreateView did not, because
			// that method skips both when no activity is attached.
			WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
			diplayWidth = wm.getDefaultDisplay().getWidth();
			if (dao == null) {
				dao = new ArticleListDao(getActivity());
			}
			if (articleDetailDao == null) {
				articleDetailDao = new ArticleDetailDao(getActivity());
			}
		}

		new Thread() {
			Message msg = Message.obtain();

			public void run() {
				articles = getArticleList(chnlId, String.valueOf(pNo), String.valueOf(pageSize), url, getActivity());
				msg.what = 0;
				handler.sendMessage(msg);
			};
		};

		super.onActivityCreated(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		// Page start and end are paired under the same TAG in onResume and onPause, so the
		// analytics can time each visit to this fragment.
		MobclickAgent.onPageStart(TAG);
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	/**
	 * Runs on a worker thread. On success it stores the raw response in the channel cache and
	 * returns the parsed list. On any exception it posts code 4 with a message text and returns
	 * null, leaving the handler to fall back to cached data.
	 */
	private Arricles getArticleList(final String chnlId, final String pNo, final String pageSize, String url,
			Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("chnlId", chnlId));
		params.add(new BasicNameValuePair("pNo", pNo));
		params.add(new BasicNameValuePair("pageSize", pageSize));
		try {
			String result = SendData.sendData(url, params, context, true);
			Log.i(TAG, result);
			if (dao != null) {
				// A channel row with the same page number and page size is overwritten. Otherwise
				// a new row is inserted, for example when a pull asks for page 3 while the stored
				// row holds page 0.
				if (dao.isArticlesExist(chnlId)) {
					// The page values come from String.valueOf of ints, so parsing them back
					// cannot fail here.
					if (dao.isPnoSame(chnlId, Integer.parseInt(pNo), Integer.parseInt(pageSize))) {
						dao.updateArticleList(chnlId, result);
					} else {
						dao.insert(chnlId, Integer.parseInt(pNo), Integer.parseInt(pageSize), result);
					}
				} else {
					dao.insert(chnlId, Integer.parseInt(pNo), Integer.parseInt(pageSize), result);
				}
			}
			return ArticleListEngine.getArticleList(result);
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
			msg.obj = "获取数据失败，请稍后重试,";
			handler.sendMessage(msg);
		}

		return null;

	}

	/**
	 * Works like getArticleList but for one article: the response is cached under the article id,
	 * and failures post code 6.
	 */
	private ArticleDetail getArticleDetail(final String articleId, String url, Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("articleId", articleId));
		try {
			String result = SendData.sendData(url, params, context, true);
			if (articleDetailDao != null) {
				if (articleDetailDao.isArticleExist(articleId)) {
					articleDetailDao.updateArticle(articleId, result);
				} else {
					articleDetailDao.insert(articleId, result);
				}
			}
			Log.i(TAG, result);
			return ArticleDetailEngine.getArticleDetail(result);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 6;
			// The article id is appended after "&" so the handler can split it off and read the
			// cached copy; for example, "...&42" yields "42".
			msg.obj = "网络超时，请稍后重试&" + articleId;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 6;
			msg.obj = "网络超时，请稍后重试&" + articleId;
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 6;
			msg.obj = "获取数据失败，请稍后重试,&" + articleId;
			handler.sendMessage(msg);
		}
		return null;
	}

	/**
	 * Holds the fragment only through a WeakReference, so pending messages do not keep a discarded
	 * fragment alive; messages that arrive after it is gone are ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<NewTrendsFragment> mActivity;

		MyHandler(NewTrendsFragment mActivity) {
			this.mActivity = new WeakReference<NewTrendsFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewTrendsFragment service = mActivity.get();
			if (service != null) {
				// Every message, whatever its code, hides the progress bar first.
				service.bar.setVisibility(View.GONE);
				super.handleMessage(msg);
				try {
				// Any exception inside a case, such as a missing cache entry or a null adapter, is
				// caught below and only logged, so one bad message does not stop later ones.
				switch (msg.what) {
				case 0:
					service.lv.onRefreshComplete();
					// 从网络获取数据
					if (service.articles != null) {
						service.items = service.articles.getItems();
						// An empty page shows the ll_none layout instead of leaving the list
						// blank.
						if (service.items.size() == 0) {
							service.ll_none.setVisibility(View.VISIBLE);
						} else {
							service.ll_none.setVisibility(View.GONE);
						}
						service.mAdapter = service.new MyArticleAdapter();
						service.lv_article.setAdapter(service.mAdapter);
					}
					break;
				case 1:
					if (service.articleDetail != null) {
						// 将日期格式化，今年的时间为MM-dd HH:mm格式，否则为yyyy-MM-dd HH:mm格式
						String date = (String) msg.obj;
						String nDate = formatTime(date);
						Intent intent = new Intent(service.getActivity(), ArticleDetailActivity.class);
						intent.putExtra("title", service.articleDetail.getTitle());
						intent.putExtra("date", nDate);
						intent.putExtra("content", service.articleDetail.getContent());
						service.startActivity(intent);
					}
					break;

				case 4:
					String obj = (String) msg.obj;
					if (service.getActivity() != null) {
						Toast.makeText(service.getActivity(), "当前网络不给力哦", Toast.LENGTH_SHORT).show();
					}
					if (service.dao != null) {
						// Loads the last cached response for this channel. The cache holds one row
						// per channel and page, so this returns whatever getData picks for chnlId.
						String result = service.dao.getData(service.chnlId);
						service.articles = ArticleListEngine.getArticleList(result);
						if (service.articles != null) {
							service.items = service.articles.getItems();
							if (service.items.size() == 0) {
								service.ll_none.setVisibility(View.VISIBLE);
							} else {
								service.ll_none.setVisibility(View.GONE);
							}
							service.mAdapter = service.new MyArticleAdapter();
							service.lv_article.setAdapter(service.mAdapter);
						}
					}
					break;
				case 5:
					PromptManager.showNoNetWork(service.getActivity());
					break;
				case 6:
					String obj1 = (String) msg.obj;
					// Index 1 is the text after the first "&", which getArticleDetail appended as
					// the article id.
					String articleId = obj1.split("&")[1];
					if (service.getActivity() != null) {
						Toast.makeText(service.getActivity(), "当前网络不给力哦", Toast.LENGTH_SHORT).show();
					}
					if (service.articleDetailDao != null) {
						String result = service.articleDetailDao.getArticleDetail(articleId);
						ArticleDetail articleDetail = ArticleDetailEngine.getArticleDetail(result);
						// Uses the time saved at tap time, because the failure message carries
						// only the error text and id.
						String formatTime = formatTime(service.articleTime);

						Intent intent = new Intent(service.getActivity(), ArticleDetailActivity.class);
						intent.putExtra("title", articleDetail.getTitle());
						intent.putExtra("date", formatTime);
						intent.putExtra("content", articleDetail.getContent());
						service.startActivity(intent);
					}

					break;
				case 7:// 下拉刷新
					service.lv.onRefreshComplete();
					Arricles mArticles = (Arricles) msg.obj;
					// New articles go to the head of the list; add2Items needs mAdapter to be set
					// already, otherwise the exception is caught above.
					service.add2Items(mArticles);
					break;
				case 10:
					service.lv.onRefreshComplete();
					break;
				default:
					break;
				}
				}catch(Exception e) {
					Log.e("tag", e.toString());
				}
			}
		}

		/**
		 * Parses the long-format time and reformats it. If the raw text contains the current year,
		 * it is shortened to month-day hour:minute; otherwise it stays year-month-day hour:minute.
		 */
		private String formatTime(String date) {
			String nDate = DateUtil.format(DateUtil.parse(date, DateUtil.FORMAT_LONG), "yyyy-MM-dd HH:mm");
			if (date.contains(DateUtil.getYear(new Date()))) {
				nDate = DateUtil.format(DateUtil.parse(nDate, "yyyy-MM-dd HH:mm"), "MM-dd HH:mm");
			}
			return nDate;
		}

	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RollTextView tv_article_title;
		RollTextView tv_article_desc;
		TextView tv_article_time;
	}

	/**
	 * Reads the outer items field on every call, so after any change to items the adapter must be
	 * replaced or notified before the list is drawn again.
	 */
	private class MyArticleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {// 返回数据源的对象
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_article_list, null);
				holder = new ViewHolder();
				holder.tv_article_title = (RollTextView) convertView.findViewById(R.id.tv_article_title);
				holder.tv_article_time = (TextView) convertView.findViewById(R.id.tv_article_time);
				holder.tv_article_desc = (RollTextView) convertView.findViewById(R.id.tv_article_desc);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ArticleDesc articleDesc = items.get(position);
			holder.tv_article_title.setText(articleDesc.getTitle());
			String date = articleDesc.getTime();
			String nDate = DateUtil.format(DateUtil.parse(date, DateUtil.FORMAT_LONG), "yyyy-MM-dd HH:mm");
			// Unlike formatTime, older articles drop the time of day here: a row from the current
			// year shows month-day hour:minute, and an older one shows only year-month-day.
			if (date.contains(DateUtil.getYear(new Date()))) {
				String lDate = DateUtil.format(DateUtil.parse(nDate, "yyyy-MM-dd HH:mm"), "MM-dd HH:mm");
				holder.tv_article_time.setText(lDate);
			} else {
				String nnDate = DateUtil.format(DateUtil.parse(nDate, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd");
				holder.tv_article_time.setText(nnDate);
			}

			// A null or whitespace-only summary is replaced by a fixed placeholder text, so no row
			// appears blank.
			if (StringUtils.isBlank(articleDesc.getDesc())) {
				holder.tv_article_desc.setText("暂无摘要");
			} else {
				holder.tv_article_desc.setText(articleDesc.getDesc());
			}

			return convertView;
		}

	}

	/**
	 * 将新获取的、列表中尚不存在的文章插入到列表头部
	 */
	private void add2Items(Arricles articles) {
		if (articles != null) {
			ArrayList<ArticleDesc> items2 = articles.getItems();
			// The loop inserts unseen articles at indexes 0, 1, 2 and so on, keeping their
			// incoming order above the old ones; for incoming A, B, C where B is already listed, A
			// goes to 0 and C to 1.
			if (items2.size() > 0) {
				int pos = 0;
				for (ArticleDesc articleDesc : items2) {
					if (!isArticleExist(articleDesc)) {
						items.add(pos++, articleDesc);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A linear scan that matches on article id, so each merge costs the incoming count times the
	 * current list size.
	 */
	private boolean isArticleExist(ArticleDesc articleDesc) {
		for (ArticleDesc articeD : items) {
			if (articleDesc.getId() == articeD.getId()) {
				return true;
			}
		}
		return false;
	}

}
