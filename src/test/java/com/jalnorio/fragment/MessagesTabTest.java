/*
 * Robolectric tests that drive the messages tab of the main screen against the local site server.
 * Each test logs in through PushMessageTest and opens tab 3 and one of its entries. It waits with
 * app.until for the fragment's list to fill, then checks row texts, row badges, the detail screens
 * and the site's table of read messages. The site's "reads" table is saved before each test and
 * put back after it, so read marks made by one test do not carry into the next. System, course and
 * dynamic messages are fed in with PushMessageTest.push and checked through a MessageDao bound to
 * the logged-in user.
 */
package com.jalnorio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.DynamicDetailActivity;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.MessageActivity;
import com.jalnorio.jpushdemo.PushMessageTest;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.MessageDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import site.AppStart;
import site.SiteServer;

/** The messages tab (job 14): notices, system and course messages, dynamic messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
	/**
	 * Every helper that waits or looks at the top screen goes through this instance's until and
	 * top.
	 */
	AppStart app = new AppStart();
	SiteServer site;
	MainFragmentActivity main;
	/**
	 * Built in logIn right after main exists, for the user name held in GloableParameters at that
	 * moment, so it sees the same local store as the screens.
	 */
	MessageDao dao;
	/**
	 * Snapshot of the site's reads table, taken before any test can mark a message read.
	 */
	List<Map<String, String>> reads;

	@Before
	public void saveReads() throws Exception {
		site = AppStart.site();
		reads = PushMessageTest.saveReads(site);
	}

	@After
	public void restoreReads() {
		// The down flag is cleared first, so a test that left the site down does not hand that
		// state to the next test.
		site.down = false;
		site.restore("reads", reads);
	}

	void logIn(String user, String password) throws Exception {
		// Sets main before the dao is built, because the dao needs the activity as its context.
		main = PushMessageTest.logIn(app, user, password);
		dao = new MessageDao(main, GloableParameters.usrName);
	}

	/** Opens tab 3 and one of its entries; answers the list view of the page it adds. */
	ListView open(int entry, Class<?> page) throws Exception {
		// Tab 3 holds the message entries; the short settle lets the tab switch finish before an
		// entry inside it is clicked.
		main.findViewById(R.id.tag3).performClick();
		AppStart.settle(300);
		main.findViewById(entry).performClick();
		// Both checks are needed: the content frame can already hold the new fragment before its
		// view exists, and getView would then be null.
		app.until("the page", () -> page.isInstance(content()) && ((android.support.v4.app.Fragment) content()).getView() != null, 10000);
		// Returns the first ListView found under the page's view, which the tests then poll for
		// rows.
		return CoursePage.find(((android.support.v4.app.Fragment) content()).getView(), ListView.class);
	}

	Object content() {
		// Whatever fragment currently fills the content frame, so open can tell when the entry's
		// page has replaced the tab.
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	boolean read(String user, String msgId) {
		// Matches on the site's user ids such as "10001", not on login names, and holds if any
		// stored row has both values.
		return site.all("reads").stream().anyMatch(r -> r.get("userID").equals(user) && r.get("msgId").equals(msgId));
	}

	/** The shown rows' texts, header rows left out. */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		// Only laid-out children are read, so rows scrolled off screen are not counted.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getFirstVisiblePosition() + i >= lv.getHeaderViewsCount())
				out.add(String.join(" ", AppStart.texts(lv.getChildAt(i), new ArrayList<String>())));
		return out;
	}

	static void tap(ListView lv, int position) {
		// Passes the view shown at that position and the adapter's id for it, so the list's click
		// listener gets what a real tap would give; positions count header rows.
		lv.performItemClick(CoursePage.shown(lv, position), position, lv.getItemIdAtPosition(position));
	}

	@Test
	public void noticeOpensAndIsMarkedReadOnTheSite() throws Exception {
		logIn("student1", "123456");
		// Taken before the list opens, so that opening one notice can later be checked as a drop
		// of exactly one.
		int unread = dao.getUnReadNum();
		ListView lv = open(R.id.ll_notice, NoticeListFragment.class);
		app.until("the notices", () -> rows(lv).size() == 3, 10000);
		assertEquals(Arrays.asList("关于2025年春季学期开学安排的通知 2025-02-20 09:00:00", "图书馆电子资源开放使用 2025-03-10 14:00:00",
				"课程考试报名开始 2025-03-05 10:30:00"), rows(lv));
		// n3 was read on the site, the pinned n1 first
		assertEquals(View.VISIBLE, CoursePage.shown(lv, 1).findViewById(R.id.iv_new).getVisibility());
		assertEquals(View.VISIBLE, CoursePage.shown(lv, 1).findViewById(R.id.tv_zhiding).getVisibility());
		// The second row has neither mark: the badge is INVISIBLE and keeps its space, while the
		// pin label is GONE and takes none.
		assertEquals(View.INVISIBLE, CoursePage.shown(lv, 2).findViewById(R.id.iv_new).getVisibility());
		assertEquals(View.GONE, CoursePage.shown(lv, 2).findViewById(R.id.tv_zhiding).getVisibility());

		tap(lv, 3);
		app.until("the notice", () -> app.top() instanceof MessageActivity
				&& "课程考试报名开始".equals(((TextView) app.top().findViewById(R.id.title)).getText().toString()), 10000);
		assertEquals("2025-03-05 10:30:00", ((TextView) app.top().findViewById(R.id.date)).getText().toString());
		app.until("n2 read on the site", () -> read("10001", "n2"), 10000);
		// Polled because the local unread count changes only after the notice screen has handled
		// the open.
		app.until("the unread count to drop", () -> dao.getUnReadNum() == unread - 1, 10000);
		// Checked back on the list without reopening it, so the row's badge must follow the stored
		// read state.
		assertEquals(View.INVISIBLE, CoursePage.shown(lv, 3).findViewById(R.id.iv_new).getVisibility());
	}

	@Test
	public void noticeFileLinkDownloadsAndOpens() throws Exception {
		logIn("student4", "abc123");
		ListView lv = open(R.id.ll_notice, NoticeListFragment.class);
		app.until("the notices", () -> rows(lv).size() == 3, 10000);
		tap(lv, 3);
		app.until("the notice", () -> app.top() instanceof MessageActivity
				&& ((TextView) app.top().findViewById(R.id.title)).getText().length() > 0, 10000);
		MessageActivity notice = (MessageActivity) app.top();
		WebView web = (WebView) notice.findViewById(R.id.wb_article);
		// The notice body is loaded as HTML data, not as a URL, so its text is checked in the last
		// loadDataWithBaseURL call.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("考试报名指南"));
		// Calls the notice's WebViewClient directly with a file link, as a tap on that link in the
		// body would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://site.example/mobile/files/exam-guide.txt");
		AppStart.settle(300);
		// The dialog shown for the link offers a choice of where to save; its second button is the
		// default path.
		View choose = ShadowDialog.getLatestDialog().findViewById(R.id.tv_bt2);
		assertEquals("默认路径", ((TextView) choose).getText().toString());
		choose.performClick();
		// The default path puts the file under external storage in the app's file folder, keeping
		// the link's file name.
		File file = new File(Environment.getExternalStorageDirectory(), "jalnorio/jalnorioFile/exam-guide.txt");
		Intent view = null;
		// The download runs in the background, so this polls for the started activity for up to
		// ten seconds, settling between tries.
		for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end;) {
			AppStart.settle(200);
			view = shadowOf(notice).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
		assertTrue(file.length() > 0);
	}

	@Test
	public void storedNoticesShowWhenTheSiteIsDown() throws Exception {
		logIn("student3", "abc123");
		// The site is down before the list opens, so any rows can only come from what the app
		// already stored.
		site.down = true;
		ListView lv = open(R.id.ll_notice, NoticeListFragment.class);
		app.until("the stored notices", () -> rows(lv).size() == 3, 10000);
		// The stored list leads with the exam notice, unlike the site's order, where the spring
		// term notice comes first.
		assertTrue(rows(lv).get(0).contains("课程考试报名开始"));
	}

	@Test
	public void aFailedRefreshShowsTheStoredNoticesAndATapOpensTheOneShown() throws Exception {
		logIn("student3", "abc123");
		ListView lv = open(R.id.ll_notice, NoticeListFragment.class);
		// Waits for the site's order first, so the later change of order shows that the stored
		// list replaced it.
		app.until("the notices", () -> rows(lv).size() == 3 && rows(lv).get(0).startsWith("关于2025年春季学期开学安排的通知"), 10000);
		site.down = true;
		// The list view lives inside the PullToRefreshListView, whose refresh is started as a pull
		// would start it.
		CoursePage.pull((PullToRefreshListView) lv.getParent());
		app.until("the stored notices", () -> rows(lv).size() == 3 && rows(lv).get(0).contains("课程考试报名开始"), 10000);
		site.down = false;
		// the site fails to mark it read: the list asks once, the notice screen once and once more only
		String mark = GlobalUrl.MARK_READ_URL;
		// A static URL is changed here, so the finally block must put it back or later tests would
		// mark through the failing action.
		GlobalUrl.MARK_READ_URL = mark.replace("peBulletin_markReaded", "peBulletin_markFails");
		try {
			// Position 1 now shows the stored exam notice, so the title check proves the tap opens
			// the notice shown and not the one held there before the refresh.
			tap(lv, 1);
			app.until("the notice", () -> app.top() instanceof MessageActivity
					&& ((TextView) app.top().findViewById(R.id.title)).getText().length() > 0, 10000);
			assertEquals("课程考试报名开始", ((TextView) app.top().findViewById(R.id.title)).getText().toString());
			app.until("the second try", () -> marks() >= 3, 10000);
			// The extra second gives any further retry time to reach the site before the exact
			// count of three is checked.
			AppStart.settle(1000);
			assertEquals(3, marks());
		} finally {
			GlobalUrl.MARK_READ_URL = mark;
		}
	}

	long marks() {
		// Counts under the list's own monitor, so the stream does not run while code that locks
		// the same list is changing it.
		synchronized (site.requests) {
			return site.requests.stream().filter(r -> r.endsWith("peBulletin_markFails.action")).count();
		}
	}

	@Test
	public void systemMessageDetailIsFetchedAndEditModeDeletes() throws Exception {
		logIn("student3", "abc123");
		PushMessageTest.push(main, "1", "s1", "系统管理员", "系统维护通知", "系统维护通知");
		PushMessageTest.push(main, "1", "s2", "系统管理员", "账号安全提醒", "账号安全提醒");
		assertEquals("notify", dao.getMsgContent("s1"));
		ListView lv = open(R.id.ll_sysmsg, SysMsgFragment.class);
		// The rows show the detail texts fetched from the site in place of the pushed titles, with
		// the later message first.
		app.until("the details", () -> rows(lv).equals(Arrays.asList("请定期修改登录密码，勿将账号借给他人使用。 2025-03-14 10:00:00",
				"平台将于本周六22:00至24:00进行系统维护，届时暂停服务。 2025-03-12 20:00:00")), 10000);
		// Showing the details also marks both messages read on the site for user id 10003.
		app.until("marked read on the site", () -> read("10003", "s1") && read("10003", "s2"), 10000);

		View page = ((SysMsgFragment) content()).getView();
		// In edit mode a tap selects a row for deletion instead of opening it.
		page.findViewById(R.id.ib_edit).performClick();
		AppStart.settle(300);
		// Position 1 is the maintenance message, s1; the delete must remove it from the screen and
		// from the store, and leave s2 in both.
		tap(lv, 1);
		AppStart.settle(300);
		page.findViewById(R.id.ib_delete).performClick();
		AppStart.settle(300);
		assertEquals(1, rows(lv).size());
		assertTrue(rows(lv).get(0).startsWith("请定期修改"));
		assertFalse(dao.isMessageExist("s1"));
		assertTrue(dao.isMessageExist("s2"));
	}

	@Test
	public void courseMessagesListAndAreMarkedReadOnTheSite() throws Exception {
		logIn("student4", "abc123");
		// Type "2" is a course message, shown by the same SysMsgFragment as system messages.
		PushMessageTest.push(main, "2", "l1", "陈老师", "《大学计算机基础》作业提醒", "第一次作业将于3月25日截止，请按时提交。");
		ListView lv = open(R.id.ll_lessonmsg, SysMsgFragment.class);
		app.until("the course message", () -> rows(lv).size() == 1, 10000);
		assertTrue(rows(lv).get(0).startsWith("第一次作业将于3月25日截止"));
		// The title bar tells the course list apart from the system list, since both use one
		// fragment class.
		assertEquals("课程消息", ((TextView) ((SysMsgFragment) content()).getView().findViewById(R.id.tv_title)).getText().toString());
		app.until("l1 read on the site", () -> read("10004", "l1"), 10000);
	}

	@Test
	public void dynamicMessageShowsItsAuthorAndOpensTheDynamic() throws Exception {
		logIn("student1", "123456");
		// Type "3" is a dynamic message; its sender field carries the site user id 10002 in place
		// of a name.
		PushMessageTest.push(main, "3", "d2", "10002", "李华评论了你的动态", "李华评论了你的动态");
		ListView lv = open(R.id.ll_dynamics, DynamicFragment.class);
		app.until("the author's name", () -> rows(lv).equals(Arrays.asList("李华评论了你的动态")) && "李华".equals(dao.getAllMessageByType("3").get(0).date), 10000);
		MessageInfo stored = dao.getAllMessageByType("3").get(0);
		assertEquals("http://site.example/workspace/photo/avatar2.png", stored.content);
		assertFalse(stored.isRead);
		tap(lv, 0);
		app.until("the dynamic", () -> app.top() instanceof DynamicDetailActivity
				&& AppStart.texts(app.top().getWindow().getDecorView(), new ArrayList<String>()).contains("@芳芳周末一起复习高数吧，有没有小伙伴？"), 10000);
		assertTrue(dao.isMessageRead(stored.id));
	}
}
