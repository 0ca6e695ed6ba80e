/*
 * Exercises the public news portal opened from the login screen without logging in: the first
 * channel's list, paging by pull, the channel tree, a single-page channel shown as a web page, and
 * the fallback to stored data. @Before waits until the first channel's list has rows. The helpers
 * read titles by rendering each adapter row and taking its first text. The three GlobalUrl
 * addresses are captured at field initialisation and restored in @After, because the offline test
 * points them at a dead port.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.NewTrendsFragment;
import com.jalnorio.fragment.WebFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;

/** The public news portal from the login screen's toWeb button. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	AppStart app = new AppStart();
	LeftAndRightActivity portal;
	String treeUrl = GlobalUrl.TREE_CONTENT_URL, listUrl = GlobalUrl.ARTICLE_LIST_URL, detailUrl = GlobalUrl.ARTICLE_DETAIL_URL;

	@Before
	public void toPortal() throws Exception {
		AppStart.site();
		app.toLogin();
		app.top().findViewById(R.id.toWeb).performClick();
		app.until("the portal", () -> app.top() instanceof LeftAndRightActivity, 10000);
		portal = (LeftAndRightActivity) app.top();
		app.until("the first channel's articles", () -> rows().size() > 0, 10000);
	}

	@After
	public void online() {
		GlobalUrl.TREE_CONTENT_URL = treeUrl;
		GlobalUrl.ARTICLE_LIST_URL = listUrl;
		GlobalUrl.ARTICLE_DETAIL_URL = detailUrl;
	}

	Fragment content() {
		return portal.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	ListView articles() {
		// During fragment changes the content fragment or its view can be null. articles then
		// returns null, and rows returns an empty list.
		View v = content() == null ? null : content().getView();
		return v == null ? null : ((PullToRefreshListView) v.findViewById(R.id.lv_article)).getRefreshableView();
	}

	/** The article titles the list shows, in order. */
	List<String> rows() {
		List<String> out = new ArrayList<>();
		ListView lv = articles();
		if (lv != null && lv.getAdapter() != null)
			for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
				out.add(AppStart.texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()).get(0));
		return out;
	}

	ListView tree() {
		return (ListView) portal.findViewById(R.id.lv_slid);
	}

	List<String> menu() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < tree().getAdapter().getCount(); i++)
			out.add(AppStart.texts(tree().getAdapter().getView(i, null, tree()), new ArrayList<String>()).get(0));
		return out;
	}

	void tapMenu(String title) throws Exception {
		int i = menu().indexOf(title);
		assertTrue(title + " in " + menu(), i >= 0);
		// A click on tree position i. The view argument is left null because the handler under
		// test is expected to work from the position alone.
		tree().performItemClick(null, i, 0);
		AppStart.settle(300);
	}

	void openMenu() throws Exception {
		app.until("the channel tree", () -> tree() != null && tree().getAdapter() != null, 10000);
		// A web page channel opens the menu through its back view, while an article list uses btn.
		View btn = content().getView().findViewById(content() instanceof WebFragment ? R.id.back : R.id.btn);
		btn.performClick();
		AppStart.settle(300);
		assertTrue("the filled menu shows", tree().isShown());
	}

	/** Taps an article row and waits for its page. */
	ArticleDetailActivity open(int row) throws Exception {
		// Row 0 is the first article; header views are skipped by adding their count.
		articles().performItemClick(null, articles().getHeaderViewsCount() + row, 0);
		app.until("the article", () -> app.top() instanceof ArticleDetailActivity, 10000);
		return (ArticleDetailActivity) app.top();
	}

	static String page(ArticleDetailActivity a) {
		// Reads the HTML last passed to loadDataWithBaseURL, which is how the article body is
		// shown.
		return shadowOf((WebView) a.findViewById(R.id.wb_article)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void portalListsTheFirstChannelAndOpensAnArticle() throws Exception {
		assertEquals("学院新闻第12期：新年晚会精彩纷呈", rows().get(0));
		// The first page holds 10 articles, newest issue first.
		assertEquals(10, rows().size());
		openMenu();
		assertEquals(List.of("新闻动态", "招生信息", "关于我们"), menu());
		ArticleDetailActivity a = open(1);
		assertEquals("学院新闻第11期：春季运动会举办", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("2025-03-11 10:00", ((TextView) a.findViewById(R.id.date)).getText().toString());
		assertTrue(page(a), page(a).contains("<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\"><p>第11期学院新闻正文。</p>"));
	}

	@Test
	public void pullingAddsTheNextPage() throws Exception {
		((PullToRefreshListView) content().getView().findViewById(R.id.lv_article)).setRefreshing(true);
		// The pull brings the total from 10 to 12. The check below expects the two new rows ahead
		// of the first ten.
		app.until("the second page", () -> rows().size() == 12, 10000);
		assertEquals(List.of("学院新闻第2期：优秀学员表彰大会召开", "学院新闻第1期：新学期开学典礼举行", "学院新闻第12期：新年晚会精彩纷呈"),
				rows().subList(0, 3));
	}

	@Test
	public void singleChannelShowsItsWebPage() throws Exception {
		openMenu();
		tapMenu("关于我们");
		app.until("the web page", () -> content() instanceof WebFragment, 5000);
		WebView web = (WebView) content().getView().findViewById(R.id.web);
		assertEquals("http://site.example/cms/pages/about.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals("关于我们", ((TextView) content().getView().findViewById(R.id.title)).getText().toString());
		assertFalse("the menu closed", tree().isShown());
	}

	@Test
	public void thirdTreeLevelOpensItsChannel() throws Exception {
		openMenu();
		tapMenu("新闻动态");
		// Tapping a parent channel expands its children in place below it, so the menu grows from
		// three entries to five, then to six.
		assertEquals(List.of("新闻动态", "学院新闻", "通知公告", "招生信息", "关于我们"), menu());
		tapMenu("学院新闻");
		assertEquals(List.of("新闻动态", "学院新闻", "校园活动", "通知公告", "招生信息", "关于我们"), menu());
		tapMenu("校园活动");
		app.until("the third level's articles", () -> rows().size() == 4, 10000);
		assertEquals(List.of("学院新闻第12期：新年晚会精彩纷呈", "学院新闻第9期：图书馆讲座开讲", "学院新闻第6期：毕业典礼圆满举行",
				"学院新闻第3期：校园读书节开幕"), rows());
		assertEquals("校园活动", ((TextView) content().getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void offlineShowsTheStoredTreeListAndArticle() throws Exception {
		open(1).findViewById(R.id.back).performClick();
		// The closed article screen is dropped from app.screens so app.top() returns the portal
		// again.
		app.screens.remove(app.top());
		openMenu();
		portal.findViewById(R.id.ll_back).performClick();
		assertTrue("not logged in: the back row closes the portal", portal.isFinishing());
		app.screens.remove(portal);
		// Nothing listens on port 9, so all three requests fail. The portal then falls back to the
		// tree, list and article it stored during the earlier online load in this test.
		GlobalUrl.TREE_CONTENT_URL = GlobalUrl.ARTICLE_LIST_URL = GlobalUrl.ARTICLE_DETAIL_URL = "http://127.0.0.1:9/offline";
		app.top().findViewById(R.id.toWeb).performClick();
		app.until("the portal again", () -> app.top() instanceof LeftAndRightActivity, 10000);
		portal = (LeftAndRightActivity) app.top();
		app.until("the stored articles", () -> rows().size() == 10, 10000);
		assertEquals("当前网络不给力哦", ShadowToast.getTextOfLatestToast());
		openMenu();
		assertEquals(List.of("新闻动态", "招生信息", "关于我们"), menu());
		ArticleDetailActivity a = open(1);
		assertTrue(page(a), page(a).contains("<p>第11期学院新闻正文。</p>"));
	}
}
