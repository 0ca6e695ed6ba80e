/*
 * Robolectric tests of the service tab, run as student1. @Before logs in, opens tab 1 and waits
 * for the service list. Teaching plan and score query each put a fragment in the content frame
 * holding a ViewPager of two pull-to-refresh lists, required courses on page 0 and electives on
 * page 1. Tests read rows through the adapters, tap rows to open a details dialog, and refresh,
 * counting the matching requests that the site server logs. The two query URLs on GlobalUrl are
 * saved before each test and put back after it, because the offline test points them at an
 * unreachable address. Sort and filter choices are checked in the user's SharedPreferences.
 */
package com.jalnorio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.ServiceWebviewActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** The service tab: teaching plan, score query, the site's extra services. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTabTest {
	AppStart app = new AppStart();
	MainFragmentActivity main;
	String planUrl, scoreUrl;
	SiteServer site;

	@Before
	public void toServiceTab() throws Exception {
		site = AppStart.site();
		app.logIn("student1", "123456");
		main = (MainFragmentActivity) app.top();
		// Both URLs are static fields that one test changes, so their values are kept here for the
		// @After method.
		planUrl = GlobalUrl.TEACH_PLAN_URL;
		scoreUrl = GlobalUrl.SCORE_SELECT_URL;
		main.findViewById(R.id.tag1).performClick();
		// More than two entries means the list has gone past its first two; the full list checked
		// later has four.
		app.until("the service list", () -> services().size() > 2, 10000);
	}

	@After
	public void online() {
		GlobalUrl.TEACH_PLAN_URL = planUrl;
		GlobalUrl.SCORE_SELECT_URL = scoreUrl;
	}

	AbsListView serviceList() {
		return (AbsListView) main.findViewById(R.id.lv);
	}

	static List<List<String>> rows(ListView lv) {
		List<List<String>> out = new ArrayList<>();
		// The list may have no adapter before its data arrives, and an empty result lets until
		// keep polling.
		if (lv.getAdapter() != null)
			for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
				out.add(AppStart.texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()));
		return out;
	}

	List<String> services() {
		List<String> out = new ArrayList<>();
		AbsListView lv = serviceList();
		if (lv != null && lv.getAdapter() != null)
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.add(AppStart.texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()).get(0));
		return out;
	}

	/** Taps a service and returns the overlay it adds over the tab. */
	Fragment open(String service) throws Exception {
		// The list's click handler gets no view, only the position of the named service.
		serviceList().performItemClick(null, services().indexOf(service), 0);
		AppStart.settle(300);
		// The overlay is read back from the content frame, and reopening a service returns the
		// same fragment instance.
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The list of page 0 (required) or 1 (elective) of the overlay's pager. */
	static ListView page(Fragment f, int vpId, int page) {
		// The pager's children are not kept in page order, so they are sorted by left edge: page 0
		// is the leftmost child and page 1 the one beside it.
		ViewPager vp = (ViewPager) f.getView().findViewById(vpId);
		List<View> pages = new ArrayList<>();
		for (int i = 0; i < vp.getChildCount(); i++)
			pages.add(vp.getChildAt(i));
		pages.sort(Comparator.comparingInt(View::getLeft));
		// Each page is a PullToRefreshListView, and the tests work on the ListView inside it.
		return ((PullToRefreshListView) pages.get(page)).getRefreshableView();
	}

	static List<String> column(ListView lv, int i) {
		// Picks one text from each row, such as index 0 for the course name or index 2 for a
		// score.
		return rows(lv).stream().map(r -> r.get(i)).collect(Collectors.toList());
	}

	static void tapRow(ListView lv, int row) {
		// Offsets by the header count, so row 0 is the first course row.
		lv.performItemClick(null, lv.getHeaderViewsCount() + row, 0);
	}

	/** The title and lines of the details dialog shown last. */
	static List<String> details() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails at once if the latest dialog was already closed, since a dialog left over from
		// before would give stale lines.
		assertTrue(d.isShowing());
		List<String> out = new ArrayList<>();
		// The course name comes first, then every text of every line in the dialog's list, in
		// order.
		out.add(((TextView) d.findViewById(R.id.tv_cname)).getText().toString());
		ListView lv = (ListView) d.findViewById(R.id.lv_plan);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.addAll(AppStart.texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()));
		return out;
	}

	void pull(ListView lv) {
		((PullToRefreshListView) lv.getParent()).setRefreshing(true);
	}

	@Test
	public void teachingPlanShowsTwoPagesAndDetails() throws Exception {
		// The exact service names in order, two query services followed by two of the site's extra
		// services.
		assertEquals(List.of("教学计划查询", "成绩查询", "电子图书馆", "考试安排"), services());
		Fragment f = open("教学计划查询");
		assertTrue(f instanceof TeachSelectFragment);
		ListView must = page(f, R.id.vp_teach, 0), check = page(f, R.id.vp_teach, 1);
		app.until("the plan", () -> rows(must).size() > 0, 10000);
		assertEquals(List.of(List.of("大学计算机基础", "2学分"), List.of("高等数学（一）", "4学分"), List.of("数据结构", "3学分"),
				List.of("大学英语", "3学分")), rows(must));
		assertEquals(List.of(List.of("职业生涯规划", "1学分"), List.of("管理学原理", "2学分")), rows(check));
		tapRow(must, 2);
		// Row 2 is the third required course; its dialog gives term, hours and how it is assessed.
		assertEquals(List.of("数据结构", "开课学期：第二学期", "学时：48", "考核方式：考试"), details());
		// Counted before the pull so that exactly one new elective request is expected.
		int before = requests("mobileElective");
		pull(check);
		app.until("the refresh", () -> requests("mobileElective") == before + 1, 10000);
	}

	int requests(String path) {
		synchronized (site.requests) {
			// Matches any logged request whose path contains the given part, such as
			// "mobileElective".
			return (int) site.requests.stream().filter(r -> r.contains(path)).count();
		}
	}

	@Test
	public void offlineShowsTheStoredPlanAndScores() throws Exception {
		// Both queries are first loaded online, so the app has something stored before the URLs
		// break.
		Fragment plan = open("教学计划查询");
		ListView must = page(plan, R.id.vp_teach, 0);
		app.until("the plan", () -> rows(must).size() == 4, 10000);
		// The back button closes the overlay, so the next open starts from the service list.
		plan.getView().findViewById(R.id.back).performClick();
		AppStart.settle(300);
		Fragment score = open("成绩查询");
		ListView scores = page(score, R.id.vp_score, 0);
		app.until("the scores", () -> rows(scores).size() == 4, 10000);
		score.getView().findViewById(R.id.back).performClick();
		AppStart.settle(300);

		// Both URLs now point at a port that does not answer, so every fetch fails.
		GlobalUrl.TEACH_PLAN_URL = GlobalUrl.SCORE_SELECT_URL = "http://127.0.0.1:9/offline";
		// The same fragment comes back, so the failed refresh is tested on a page that already
		// holds data.
		assertEquals(plan, open("教学计划查询"));
		ShadowToast.reset();
		pull(must);
		// The failed refresh is marked by this toast; the toast log was cleared first so an
		// earlier toast cannot satisfy the wait.
		app.until("the stored plan", () -> "当前网络不给力哦".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(List.of("大学计算机基础", "高等数学（一）", "数据结构", "大学英语"), column(must, 0));
		// The empty-list message stays hidden, because the stored plan is shown.
		assertFalse(plan.getView().findViewById(R.id.tv_none).isShown());
		tapRow(must, 3);
		assertEquals(List.of("大学英语", "开课学期：第一学期", "学时：48", "考核方式：考试"), details());
		plan.getView().findViewById(R.id.back).performClick();
		AppStart.settle(300);

		assertEquals(score, open("成绩查询"));
		ShadowToast.reset();
		pull(scores);
		app.until("the stored scores", () -> "当前网络不给力哦".equals(ShadowToast.getTextOfLatestToast()), 10000);
		AppStart.settle(300);
		// The stored scores come back in descending order in the score column, index 2.
		assertEquals(List.of("86", "74", "52", "45"), column(scores, 2));
		tapRow(scores, 1);
		// Row 1 is English: its usual score 25 plus exam score 49 gives the total 74 shown in the
		// list.
		assertEquals(List.of("大学英语", "平时成绩：25", "考试成绩：49", "学期：2025春"), details());
	}

	@Test
	public void scoresShowFailedInRedAndDetails() throws Exception {
		Fragment f = open("成绩查询");
		assertTrue(f instanceof ScoreSelectFragment);
		ListView must = page(f, R.id.vp_score, 0), check = page(f, R.id.vp_score, 1);
		app.until("the scores", () -> rows(must).size() > 0, 10000);
		assertEquals(List.of(List.of("大学计算机基础", "2", "86"), List.of("大学英语", "3", "74"), List.of("高等数学（一）", "4", "52"),
				List.of("数据结构", "3", "45")), rows(must));
		assertEquals(List.of(List.of("管理学原理", "2", "68"), List.of("职业生涯规划", "1", "良好")), rows(check));
		List<Integer> colours = new ArrayList<>();
		// getView at i + 1 skips the list's one header, reading the four required courses' score
		// views.
		for (int i = 0; i < 4; i++)
			colours.add(((TextView) must.getAdapter().getView(i + 1, null, must).findViewById(R.id.tv_score)).getCurrentTextColor());
		// The two scores under 60, 52 and 45, get the red colour; 86 and 74 keep the dark one.
		assertEquals(List.of(0xFF252525, 0xFF252525, 0xFFD80001, 0xFFD80001), colours);
		tapRow(check, 1);
		// An elective with a word grade has its course type in the dialog in place of score lines.
		assertEquals(List.of("职业生涯规划", "考查课", "学期：2025春"), details());
	}

	@Test
	public void eachSortOrderIsAppliedAndStored() throws Exception {
		Fragment f = open("成绩查询");
		ListView must = page(f, R.id.vp_score, 0), check = page(f, R.id.vp_score, 1);
		app.until("the scores", () -> rows(must).size() > 0, 10000);
		// Order 1 is score low to high; the word grade 良好 counts as lower than 68 in both
		// directions.
		sort(f, 1);
		assertEquals(List.of("45", "52", "74", "86"), column(must, 2));
		assertEquals(List.of("良好", "68"), column(check, 2));
		sort(f, 0);
		assertEquals(List.of("86", "74", "52", "45"), column(must, 2));
		assertEquals(List.of("68", "良好"), column(check, 2));
		sort(f, 2);
		// Order 2 is credits high to low; the two 3-credit courses sit together between 4 and 2.
		assertEquals(List.of("4", "3", "3", "2"), column(must, 1));
		assertEquals(List.of("2", "1"), column(check, 1));
		sort(f, 3);
		assertEquals(List.of("2", "3", "3", "4"), column(must, 1));
		assertEquals(List.of("1", "2"), column(check, 1));
		// The chosen order index is written to the user's preferences as soon as it is picked.
		assertEquals(3, prefs().getInt("sortType", -1));
		sort(f, 4);
		// Order 4 sorts by course name on both pages.
		assertEquals(List.of("大学计算机基础", "大学英语", "高等数学（一）", "数据结构"), column(must, 0));
		assertEquals(List.of("管理学原理", "职业生涯规划"), column(check, 0));
	}

	void sort(Fragment f, int order) throws Exception {
		// Each call reopens the sort dialog and checks the five choices in order, so an index maps
		// to a fixed order: 0 score down, 1 score up, 2 credits down, 3 credits up, 4 name.
		f.getView().findViewById(R.id.tv_sort).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(List.of("成绩由高到低", "成绩由低到高", "学分由高到低", "学分由低到高", "按课程名排序"), column(lv, 0));
		lv.performItemClick(null, order, 0);
		AppStart.settle(200);
	}

	SharedPreferences prefs() {
		// The preferences file is named after the login name, and mode 0 makes it private to the
		// app.
		return main.getSharedPreferences("student1", 0);
	}

	@Test
	public void filtersCombineAndAreStoredForTheUser() throws Exception {
		Fragment f = open("成绩查询");
		ListView must = page(f, R.id.vp_score, 0), check = page(f, R.id.vp_score, 1);
		app.until("the scores", () -> rows(must).size() > 0, 10000);
		f.getView().findViewById(R.id.tv_sx).performClick();
		// The filter panel is shown with a delay, so a full second passes before its checkbox is
		// checked as shown.
		AppStart.settle(1000);
		assertTrue(f.getView().findViewById(R.id.cb_session).isShown());
		// The term filter keeps English and Data Structures among the required courses and both
		// electives.
		f.getView().findViewById(R.id.cb_session).performClick();
		assertEquals(List.of("大学英语", "数据结构"), column(must, 0));
		assertEquals(List.of("管理学原理", "职业生涯规划"), column(check, 0));
		// The fail filter combines with the term filter: only Data Structures is both in the term
		// and under 60, and no elective is left.
		f.getView().findViewById(R.id.cb_fail).performClick();
		assertEquals(List.of("数据结构"), column(must, 0));
		assertEquals(0, rows(check).size());
		// Turning the term filter off leaves only the fail filter, which keeps the two scores
		// under 60, 52 and 45.
		f.getView().findViewById(R.id.cb_session).performClick();
		assertEquals(List.of("高等数学（一）", "数据结构"), column(must, 0));
		// Each checkbox writes its state for this user; the defaults passed to the getters are the
		// opposite of the expected values, so a missing key fails.
		assertFalse(prefs().getBoolean("semester", true));
		assertTrue(prefs().getBoolean("fail", false));
		int before = requests("mobileCourseScore");
		pull(must);
		// Waits for exactly one more score request, then settles so the new rows are built before
		// the filter is checked.
		app.until("the reload", () -> requests("mobileCourseScore") == before + 1, 10000);
		AppStart.settle(500);
		assertEquals("the stored filter applies to new data", List.of("高等数学（一）", "数据结构"), column(must, 0));
	}

	@Test
	public void extraServicesOpenTheirPagesWithCookiesWhereAsked() throws Exception {
		// Extra services open in ServiceWebviewActivity rather than in the content frame.
		serviceList().performItemClick(null, services().indexOf("电子图书馆"), 0);
		app.until("the library page", () -> app.top() instanceof ServiceWebviewActivity, 10000);
		WebView web = (WebView) app.top().findViewById(R.id.web);
		assertEquals("http://site.example/projects/app/library.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals("电子图书馆", ((TextView) app.top().findViewById(R.id.title)).getText().toString());
		// The library page is opened without a session cookie.
		assertNull(CookieManager.getInstance().getCookie("http://site.example/projects/app/library.htm"));
		app.top().findViewById(R.id.back).performClick();
		// After back, the closed screen is taken off the harness's screen list by hand so that top
		// points at the main screen again.
		app.screens.remove(app.top());
		serviceList().performItemClick(null, services().indexOf("考试安排"), 0);
		app.until("the exam page", () -> app.top() instanceof ServiceWebviewActivity, 10000);
		web = (WebView) app.top().findViewById(R.id.web);
		assertEquals("http://site.example/projects/app/exam.htm", shadowOf(web).getLastLoadedUrl());
		String cookie = CookieManager.getInstance().getCookie("http://site.example/projects/app/exam.htm");
		// The exam page gets the session cookie set for its address before it loads.
		assertTrue(cookie, cookie.contains("JSESSIONID"));
	}
}
