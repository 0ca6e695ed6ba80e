/*
 * Shows a sliding menu as an expandable tree of up to three levels. The tree's content is fetched
 * from the server on a background thread, and the raw response is cached in a local database.
 * onCreateView inflates the view once, creates the tree manager, builder and handler, then either
 * starts refresh or rebuilds from data already loaded. The worker thread runs getTreeContent,
 * which posts to MyHandler: message 0 carries parsed data to getTree on the main thread, and
 * message 4 shows a toast and rebuilds from the last cached response. getTree appends nodes to the
 * shared manager through treeBuilder and then attaches a new InfoAdapter.
 */
package com.jalnorio.jpushdemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.adapter.InfoAdapter;
import com.jalnorio.jpushdemo.adapter.InfoItem;
import com.jalnorio.jpushdemo.db.TreeDao;
import com.jalnorio.jpushdemo.domain.SlidInfo;
import com.jalnorio.jpushdemo.domain.SlidInfos;
import com.jalnorio.jpushdemo.engine.SlidingEngine;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.tree.treeview.InMemoryTreeStateManager;
import com.jalnorio.tree.treeview.TreeBuilder;
import com.jalnorio.tree.treeview.TreeStateManager;
import com.jalnorio.tree.treeview.TreeViewList;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;

public class SlidFragment extends Fragment {

	private View view;
	private TreeViewList lv_slid;
	private TreeStateManager<InfoItem> manager;
	private TreeBuilder<InfoItem> treeBuilder;
	private static final String TAG = "SlidFragment";
	private TreeDao dao;
	/**
	 * Created in onCreateView before refresh starts the thread, because getTreeContent sends its
	 * results through it.
	 */
	private Handler handler;
	/**
	 * Non-null while a fetch is running, so refresh does not start a second one; the thread clears
	 * it when it finishes.
	 */
	private Thread thread = null;
	/**
	 * Set by the worker thread after a fetch; when the view is inflated again with this set,
	 * onCreateView rebuilds the tree from it instead of requesting again.
	 */
	private SlidInfos slidingInfos;

	public SlidFragment() {
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SlidFragment");
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("SlidFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onCreateView does the same check, so whichever runs first with an attached activity
		// creates the single dao.
		if (getActivity() != null && dao == null) {
			dao = new TreeDao(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across calls; on reuse it is only detached from its old parent, since a
		// view can have one parent at a time, and the tree is not rebuilt.
		if (view == null) {
			view = inflater.inflate(R.layout.sliding_layout, null);
			lv_slid = (TreeViewList) view.findViewById(R.id.lv_slid);
			LinearLayout ll_back = (LinearLayout) view.findViewById(R.id.ll_back);

			if (getActivity() != null && dao == null) {
				dao = new TreeDao(getActivity());
			}

			ll_back.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					// Return to the main screen when logged in, otherwise just close
					if (GloableParameters.isLogin
							&& StringUtils.isNotBlank(GloableParameters.login.type)
							&& StringUtils.isNotBlank(GloableParameters.login.id)
							&& StringUtils.isNotBlank(GloableParameters.pass)
							&& StringUtils.isNotBlank(GloableParameters.login.token)) {
						// Relaunches the main activity with the stored login values as extras,
						// then closes this one.
						Intent intent = new Intent(getActivity(),
								MainFragmentActivity.class);
						intent.putExtra("type", GloableParameters.login.type);
						intent.putExtra("id", GloableParameters.login.id);
						intent.putExtra("pass", GloableParameters.pass);
						intent.putExtra("token", GloableParameters.login.token);
						startActivity(intent);
						getActivity().finish();
					} else {
						getActivity().finish();
					}

				}
			});
			// Created only on first inflation; getTree appends every node to this manager through
			// treeBuilder.
			manager = new InMemoryTreeStateManager<InfoItem>();
			treeBuilder = new TreeBuilder<InfoItem>(manager);
			handler = new MyHandler(this);
			if (slidingInfos == null) {
				refresh();
			} else {
				getTree(slidingInfos);
			}

		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	public void refresh() {
		// After a successful fetch slidingInfos is non-null and later calls do nothing; a failed
		// fetch returns null, so a later call can retry.
		if (thread == null && slidingInfos == null) {
			thread = new Thread() {

				@Override
				public void run() {
					// Runs off the main thread; the UI is updated through the handler message, not
					// through this assignment.
					slidingInfos = getTreeContent();
					thread = null;
				}
			};
			thread.start();
		}

	}

	/**
	 * Nodes are added in depth-first order at levels 0, 1 and 2, so each node is placed under the
	 * node most recently added one level up. For example, A with children B and C gives A at level
	 * 0, then B and C at level 1 under A. Nodes with children get arrow drawables, and margins 88
	 * and 138 indent the deeper levels.
	 */
	private void getTree(SlidInfos slidInfos) {
		if (slidInfos != null) {
			List<SlidInfo> slidInfoItems = slidInfos.getItems();
			if (slidInfoItems != null && slidInfoItems.size() > 0) {
				for (SlidInfo slidInfo : slidInfoItems) {
					String title = slidInfo.getTitle();
					InfoItem secondItem = new InfoItem(0);
					secondItem.setTitle(title);
					secondItem.setType(slidInfo.getType());
					secondItem.setChnlId(slidInfo.getId());
					secondItem.url = slidInfo.getUrl();
					secondItem.imgUrl = slidInfo.getImgUrl();
					treeBuilder.sequentiallyAddNextNode(secondItem, 0);

					List<SlidInfo> slidInfoItems2 = slidInfo.getItems();
					if (slidInfoItems2 != null && slidInfoItems2.size() > 0) {
						secondItem
								.setImgArrow(R.drawable.greyarr_88_88);
						secondItem
								.setImgArrowClick(R.drawable.whitearr_88_88);
						for (SlidInfo slidInfo2 : slidInfoItems2) {
							InfoItem thirdItem = new InfoItem(1);
							thirdItem.setTitle(slidInfo2.getTitle());
							thirdItem.setType(slidInfo2.getType());
							thirdItem.setChnlId(slidInfo2.getId());
							thirdItem.margin = 88;
							thirdItem.url = slidInfo2.getUrl();
							thirdItem.imgUrl = slidInfo2.getImgUrl();
							treeBuilder.sequentiallyAddNextNode(thirdItem, 1);

							List<SlidInfo> slidInfoItems3 = slidInfo2
									.getItems();
							if (slidInfoItems3 != null
									&& slidInfoItems3.size() > 0) {
								thirdItem
										.setImgArrow(R.drawable.greyarr_88_88);
								thirdItem
										.setImgArrowClick(R.drawable.whitearr_88_88);
								for (SlidInfo slidInfo3 : slidInfoItems3) {
									InfoItem fourthItem = new InfoItem(2);
									fourthItem.setTitle(slidInfo3.getTitle());
									fourthItem.setType(slidInfo3.getType());
									fourthItem.setChnlId(slidInfo3.getId());
									fourthItem.url = slidInfo3.getUrl();
									fourthItem.imgUrl = slidInfo3.getImgUrl();
									fourthItem.margin = 138;
									treeBuilder.sequentiallyAddNextNode(
											fourthItem, 2);
								}
							}
						}
					}

				}
			}
		}
		// Runs even when slidInfos is null, giving an empty list.
		FragmentActivity activity = getActivity();
		InfoAdapter adapter = new InfoAdapter(activity, manager, 2);

		lv_slid.setAdapter(adapter);

		// Collapses every node so only the top level shows at first.
		manager.collapseChildren(null);
	}

	private SlidInfos getTreeContent() {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sends an empty parameter list. A blank response skips the block below and returns
			// null without posting any message, so neither the tree nor the cache fallback runs.
			String url2 = SendData.sendData(GlobalUrl.TREE_CONTENT_URL, params,
					getActivity(), true);
			SlidInfos tress = null;
			if (StringUtils.isNotBlank(url2)) {
				tress = SlidingEngine.getSlidingInfo(url2, getActivity());

				// Cache the fetched tree so it can be shown when offline
				if (dao != null && tress != null) {
					// Stores the raw response string keyed by the tree id, updating an existing
					// row or inserting a new one. MyHandler parses this string again when it falls
					// back to the cache.
					if (dao.isTreeExist(tress.getId())) {
						int k = dao.updateTreeContent(tress.getId(), url2);
						MyLog.i(TAG, "update:" + k);
					} else {
						dao.insert(tress.getId(), url2);
					}
				}

				if (tress != null) {
					// what 0 means success, with the parsed tree in obj; what 4 means failure,
					// with an error string.
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = tress;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = ("网络超时，请稍后重试");
					handler.sendMessage(msg);
				}
				return tress;
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = ("网络超时，请稍后重试");
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = ("网络超时，请稍后重试");
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = ("获取数据失败，请稍后重试, " + e.toString());
			handler.sendMessage(msg);
		}

		return null;
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<SlidFragment> mActivity;

		MyHandler(SlidFragment activity) {
			mActivity = new WeakReference<SlidFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SlidFragment service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 0: {
						SlidInfos slidInfos = (SlidInfos) msg.obj;
						service.getTree(slidInfos);

						break;
					}

					case 4: {
						String err = (String) msg.obj;
						Toast.makeText(service.getActivity(), "当前网络不给力哦",
								Toast.LENGTH_SHORT).show();
						// Fall back to the last cached tree
						String treeContent = service.dao.queryLastTree();
						// Rebuilds from the cache only when queryLastTree returns non-blank
						// content; otherwise the toast is the only feedback.
						if (StringUtils.isNotBlank(treeContent)) {
							SlidInfos infos = SlidingEngine.getSlidingInfo(treeContent,
									service.getActivity());
							Log.i(TAG, "infos:-----" + infos.toString());
							service.getTree(infos);
						}
						break;
					}
					}
				} catch (Exception e) {
				}
			}
		}

	}
}
