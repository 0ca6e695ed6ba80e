/*
 * End-to-end checks of the friend feed under Robolectric. Each test seeds rows on the test site,
 * logs in, opens tab 0 and waits for the list, then works it through clicks, dialogs and simulated
 * drags. It checks both the screen and the site's tables. Rows a test adds, either through add or
 * found through last, are recorded and removed afterwards, so the shared site data stays as
 * seeded. The static helpers skip header rows and build fresh row views, so assertions see current
 * adapter data rather than recycled views.
 */
package com.jalnorio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.DynamicDetailActivity;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.HomePageActivity;
import com.jalnorio.jpushdemo.ImagePagerActivity;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.util.FindFriend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** The friend feed of tab 0 (job 15): site rows, comments and replies, deleting, paging, the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class FriendFeedTest {
	AppStart app = new AppStart();
	SiteServer site;
	/** Rows this test added to the site, removed again afterwards. */
	List<Object[]> added = new ArrayList<>();

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
	}

	/**
	 * This runs even after a failed test. Each entry is a table name and the exact row map, which
	 * is removed from that table.
	 */
	@After
	public void restoreSite() {
		for (Object[] a : added)
			site.table((String) a[0]).remove(a[1]);
	}

	/**
	 * Same as site.add, but it also records the row for cleanup and returns the stored map.
	 */
	Map<String, String> add(String table, String... kv) {
		Map<String, String> row = site.add(table, kv);
		added.add(new Object[] { table, row });
		return row;
	}

	MainFragmentActivity logIn(String user, String password) throws Exception {
		app.logIn(user, password);
		return (MainFragmentActivity) app.top();
	}

	/** Tab 0, until the feed lists at least n rows. */
	ListView openFeed(MainFragmentActivity main, int n) throws Exception {
		// The tag click selects tab 0 before its fragment's list is looked up. The wait then needs
		// both an adapter and at least n dynamic rows.
		main.findViewById(R.id.tag0).performClick();
		ListView lv = ptr(main).getRefreshableView();
		app.until("the feed", () -> lv.getAdapter() != null && rows(lv) >= n, 20000);
		return lv;
	}

	static PullToRefreshListView ptr(MainFragmentActivity main) {
		// Runs pending main-looper work first, so the fragment change from a tab click has
		// finished before findFragmentById is called.
		shadowOf(Looper.getMainLooper()).idle();
		return (PullToRefreshListView) main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
				.findViewById(R.id.list);
	}

	static int rows(ListView lv) {
		// Counts only dynamic rows: an adapter count of 9 with one header and one footer gives 7.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static Dynamic item(ListView lv, int i) {
		// Row i is shifted past the headers, so item(lv, 0) is the first dynamic in the feed.
		return (Dynamic) lv.getAdapter().getItem(i + lv.getHeaderViewsCount());
	}

	static int indexOf(ListView lv, String id) {
		for (int i = 0; i < rows(lv); i++)
			if (item(lv, i).id.equals(id))
				return i;
		// Returns -1 when the id is not listed. The wait conditions for removed rows test for
		// this.
		return -1;
	}

	/** A fresh view of the row showing the dynamic, as the feed's adapter builds it. */
	static View row(ListView lv, String id) {
		int i = indexOf(lv, id);
		// Fails with the id in the message before getView can be asked for a position that does
		// not exist.
		assertTrue("row " + id, i >= 0);
		ListAdapter a = lv.getAdapter();
		// A null convertView makes the adapter build a new view from its current data.
		return a.getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static String text(View v) {
		// Joins every text found under the view with spaces, for contains checks.
		return String.join(" ", AppStart.texts(v, new ArrayList<String>()));
	}

	/** The comment line of a row whose text starts with the given words. */
	static TextView comment(View row, String start) {
		ViewGroup list = (ViewGroup) row.findViewById(R.id.lv_comment);
		// Takes the first comment line whose text starts with the words. No match fails the test
		// and prints the row's whole text.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_content);
			if (tv.getText().toString().startsWith(start))
				return tv;
		}
		throw new AssertionError("no comment " + start + " in " + text(row));
	}

	/** A finger dragging the view by dy pixels (positive: down). */
	public static void drag(View v, float dy) {
		// Sends a down at the view's centre, four moves of dy/4 each 10 ms apart, and an up at
		// t+50. A dy of -400 moves 100 px up per step, which is a pull up.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	Dialog dialog() {
		// Returns the dialog created most recently. Tests call this right after the click that
		// opens one.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Checks the feed order, the delete button on the user's own row, the mention link, the
	 * relative time, comment and reply lines, and avatar and picture loading. It then checks the
	 * cache on a second main screen.
	 */
	@Test
	public void feedShowsTheCachedThenTheSiteRowsWithCommentsAndPictures() throws Exception {
		MainFragmentActivity main = logIn("student1", "123456");
		ListView lv = openFeed(main, 3);
		// newest first: the teacher's notice, my own (with @芳芳 and two comments), 芳芳's with a photo
		assertEquals("d3", item(lv, 0).id);
		View mine = row(lv, "d2");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_del).getVisibility());
		assertEquals(View.GONE, row(lv, "d3").findViewById(R.id.tv_del).getVisibility());
		TextView content = (TextView) mine.findViewById(R.id.tv_content);
		assertEquals("@芳芳周末一起复习高数吧，有没有小伙伴？", content.getText().toString());
		// The mention's span is taken from the first three characters. Calling its onClick runs
		// that link's handler directly.
		ClickableSpan at = ((Spanned) content.getText()).getSpans(0, 3, ClickableSpan.class)[0];
		// Only the shape of a relative time is checked: a number followed by a unit and 前.
		assertTrue(((TextView) mine.findViewById(R.id.tv_time)).getText().toString().matches("\\d+(秒|分钟|小时|天|个月|年)前"));
		assertEquals("芳芳:好呀，周六下午图书馆见", comment(mine, "芳芳").getText().toString());
		assertEquals("小明回复芳芳:没问题", comment(mine, "小明").getText().toString());
		app.until("the avatars", () -> site.requests.contains("GET site.example/workspace/photo/avatar3.png"), 10000);

		// @芳芳 opens her home page
		at.onClick(content);
		app.until("芳芳's home page", () -> app.top() instanceof HomePageActivity, 10000);
		// The home page opens for the mentioned user's id, not the author's.
		assertEquals("10003", app.top().getIntent().getStringExtra("userId"));

		// the photo opens the picture viewer on the original
		View withPhoto = row(lv, "d1");
		assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.ll_pic).getVisibility());
		withPhoto.findViewById(R.id.iv_content1).performClick();
		app.until("the picture viewer", () -> app.top() instanceof ImagePagerActivity, 10000);
		assertEquals("http://site.example/workspace/upload/dynamic/seed1.png",
				app.top().getIntent().getStringArrayExtra("images")[0]);
		app.until("the picture", () -> site.requests.contains("GET site.example/workspace/upload/dynamic/seed1.png"), 10000);

		// the feed is cached: a new main screen shows it at once, then the site's newer row on top
		add("dynamics", "id", "t-new", "userID", "10003", "content", "新的一天", "publishDate", now(), "toFriends", "");
		// A second main screen built from the same intent must show the three cached rows at once,
		// without the row just added on the site. It must then put that newer row first.
		MainFragmentActivity again = (MainFragmentActivity) app.launch(MainFragmentActivity.class, main.getIntent());
		again.findViewById(R.id.tag0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView cached = ptr(again).getRefreshableView();
		assertEquals(3, rows(cached));
		assertEquals(-1, indexOf(cached, "t-new"));
		app.until("the site's new row", () -> indexOf(cached, "t-new") == 0, 10000);
	}

	static String now() {
		// The site's timestamp pattern. The current time makes a seeded row the newest one.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Seeds a comment by the photo's author, then posts a comment with text plus an emoticon. It
	 * then answers the seeded comment and checks the reply's target on the site and in the row.
	 */
	@Test
	public void commentWithEmojiThenReplyToAnothersComment() throws Exception {
		add("comments", "comId", "t-cm", "dynamicId", "d1", "userID", "10003", "content", "谢谢关心", "date",
				"2025-03-14 21:00:00", "toId", "", "toName", "");
		MainFragmentActivity main = logIn("student1", "123456");
		ListView lv = openFeed(main, 3);

		// a comment on 芳芳's dynamic: text and an emoticon from the panel
		row(lv, "d1").findViewById(R.id.ll_review).performClick();
		Dialog box = dialog();
		assertTrue(box.isShowing());
		EditText et = (EditText) box.findViewById(R.id.et_sendmessage);
		// A comment on the dynamic addresses its author in the hint.
		assertEquals("回复芳芳:", et.getHint().toString());
		et.setText("加油");
		box.findViewById(R.id.btn_face).performClick();
		View panel = box.findViewById(R.id.ll_facechoose);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView faces = (GridView) ((ViewGroup) panel).getChildAt(0);
		// The cursor is moved to the end so the emoticon token lands after the typed text.
		et.setSelection(et.length());
		faces.performItemClick(null, 0, 0);
		assertEquals("加油[微笑]", et.getText().toString());
		box.findViewById(R.id.btn_send).performClick();
		app.until("the comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		Map<String, String> c = last("comments");
		// The site stores the token as an img tag, and an empty toId marks a plain comment. On
		// screen the tag becomes exactly one ImageSpan.
		assertEquals("加油<img src=\"face/ee_1.gif\"/>", c.get("content"));
		assertEquals("10001", c.get("userID"));
		assertEquals("", c.get("toId"));
		TextView mine = comment(row(lv, "d1"), "张明");
		assertEquals(1, ((Spanned) mine.getText()).getSpans(0, mine.length(), ImageSpan.class).length);

		// tapping 芳芳's comment answers her: a reply to her, not a comment on the dynamic
		comment(row(lv, "d1"), "芳芳").performClick();
		box = dialog();
		et = (EditText) box.findViewById(R.id.et_sendmessage);
		assertEquals("回复芳芳:", et.getHint().toString());
		et.setText("不客气");
		box.findViewById(R.id.btn_send).performClick();
		// A different last row means the reply has arrived. It must carry the target user's id and
		// name.
		app.until("the reply", () -> !last("comments").get("comId").equals(c.get("comId")), 10000);
		Map<String, String> r = last("comments");
		assertEquals("10003", r.get("toId"));
		assertEquals("芳芳", r.get("toName"));
		app.until("the reply in the row", () -> rowHas(lv, "d1", "张明回复芳芳:不客气"), 10000);
	}

	boolean rowHas(ListView lv, String id, String words) {
		return text(row(lv, id)).contains(words);
	}

	/**
	 * Returns the last row of a site table and records it for cleanup unless it is already
	 * recorded. The reference check keeps a row from add from being listed twice.
	 */
	Map<String, String> last(String table) {
		List<Map<String, String>> l = site.all(table);
		Map<String, String> row = l.get(l.size() - 1);
		if (!added.stream().anyMatch(a -> a[1] == row))
			added.add(new Object[] { table, row });
		return row;
	}

	/**
	 * Seeds two of the user's own dynamics and one of their comments under another user's dynamic.
	 * Each is then deleted by a different path, and another user's dynamic must survive a direct
	 * delete request.
	 */
	@Test
	public void deleteOwnCommentAndDynamicButNotAnothers() throws Exception {
		add("dynamics", "id", "t-mine", "userID", "10001", "content", "要删掉的动态", "publishDate", now(),
				"toFriends", "");
		add("dynamics", "id", "t-mine0", "userID", "10001", "content", "也要删掉", "publishDate", "2025-03-16 09:00:00",
				"toFriends", "");
		add("comments", "comId", "t-cm2", "dynamicId", "d1", "userID", "10001", "content", "写错了", "date",
				now(), "toId", "", "toName", "");
		MainFragmentActivity main = logIn("student1", "123456");
		// Waits for five rows: the three seeded dynamics plus the two added here.
		ListView lv = openFeed(main, 5);

		// my own comment under 芳芳's dynamic: tapping it offers 删除
		comment(row(lv, "d1"), "小明:写错了").performClick();
		// The first child of the action dialog's content view is its delete choice.
		TextView del = (TextView) ((ViewGroup) dialog().getWindow().getDecorView().findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals("删除", del.getText().toString());
		del.performClick();
		app.until("the comment gone", () -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Both the site row and the comment text in the feed row must be gone.
		assertNull(site.row("comments", "comId", "t-cm2"));
		assertFalse(rowHas(lv, "d1", "写错了"));

		// another's dynamic offers no 删除, and the site refuses to delete it
		assertEquals(View.GONE, row(lv, "d1").findViewById(R.id.tv_del).getVisibility());
		// Sends the delete request directly, since the row shows no button for it. The site must
		// refuse, and the row must stay in the feed.
		new FindFriend(main, FriendDongtaiFragment.handler).delDynamic(GloableParameters.login.id, "d1", "0");
		app.until("the refusal", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNotNull(site.row("dynamics", "id", "d1"));
		assertTrue(indexOf(lv, "d1") >= 0);

		// my own dynamic, from its row
		row(lv, "t-mine0").findViewById(R.id.tv_del).performClick();
		// The dialog's second button confirms the delete. The row must then leave the feed and the
		// site.
		dialog().findViewById(R.id.tv_bt2).performClick();
		app.until("the row gone", () -> indexOf(lv, "t-mine0") < 0, 10000);
		assertEquals("删除动态成功", ShadowToast.getTextOfLatestToast());
		assertNull(site.row("dynamics", "id", "t-mine0"));

		// and another, through my home page and its detail screen
		row(lv, "t-mine").findViewById(R.id.tv_nick).performClick();
		app.until("my home page", () -> app.top() instanceof HomePageActivity, 10000);
		HomePageActivity home = (HomePageActivity) app.top();
		ListView hl = ((PullToRefreshListView) home.findViewById(R.id.list)).getRefreshableView();
		app.until("my dynamics", () -> hl.getAdapter() != null && rows(hl) > 0, 10000);
		hl.performItemClick(null, indexOf(hl, "t-mine") + hl.getHeaderViewsCount(), 0);
		app.until("the detail", () -> app.top() instanceof DynamicDetailActivity, 10000);
		DynamicDetailActivity detail = (DynamicDetailActivity) app.top();
		app.until("the detail's text", () -> text(detail.findViewById(R.id.tv_content)).contains("要删掉的动态"), 10000);
		detail.findViewById(R.id.tv_del).performClick();
		dialog().findViewById(R.id.tv_bt2).performClick();
		app.until("the detail closed", () -> detail.isFinishing(), 10000);
		assertEquals("删除动态成功", ShadowToast.getTextOfLatestToast());
		assertNull(site.row("dynamics", "id", "t-mine"));
		app.until("my home page without it", () -> indexOf(hl, "t-mine") < 0, 10000);

		// 芳芳's dynamic, through her home page: its detail offers no 删除
		row(lv, "d1").findViewById(R.id.tv_nick).performClick();
		// Waits for a new home page rather than the one already open. Another user's detail screen
		// must hide its delete button.
		app.until("her home page", () -> app.top() instanceof HomePageActivity && app.top() != home, 10000);
		ListView hers = ((PullToRefreshListView) app.top().findViewById(R.id.list)).getRefreshableView();
		app.until("her dynamics", () -> hers.getAdapter() != null && indexOf(hers, "d1") >= 0, 10000);
		hers.performItemClick(null, indexOf(hers, "d1") + hers.getHeaderViewsCount(), 0);
		app.until("her detail", () -> app.top() instanceof DynamicDetailActivity && app.top() != detail, 10000);
		View other = app.top().getWindow().getDecorView();
		app.until("her detail's text", () -> text(other.findViewById(R.id.tv_content)).length() > 0, 10000);
		assertEquals(View.GONE, other.findViewById(R.id.tv_del).getVisibility());
	}

	/**
	 * Seeds twelve dated rows by one user so the feed pages. The first page has seven rows and one
	 * pull up brings fourteen. A second pull up only shows the end toast, and a pull down puts a
	 * row published now on top.
	 */
	@Test
	public void pullUpPagesOlderRowsAndPullDownBringsNewerOnes() throws Exception {
		// Minutes 01 to 12 give each seeded row a distinct, increasing time.
		for (int i = 1; i <= 12; i++)
			add("dynamics", "id", "t-p" + i, "userID", "10004", "content", "第" + i + "条", "publishDate",
					String.format("2025-01-01 10:%02d:00", i), "toFriends", "");
		MainFragmentActivity main = logIn("student4", "abc123");
		ListView lv = openFeed(main, 7);
		PullToRefreshListView ptr = ptr(main);
		// Lets pending work settle, so the count below is not read in the middle of an update.
		AppStart.settle(1000);
		assertEquals(7, rows(lv));
		assertEquals("d4", item(lv, 0).id);
		assertEquals("t-p8", item(lv, 6).id);

		// pull up at the bottom: the next older rows
		lv.setSelection(rows(lv));
		AppStart.settle(300);
		drag(ptr, -400);
		app.until("the older rows", () -> rows(lv) == 14, 10000);
		assertEquals("t-p1", item(lv, 13).id);
		lv.setSelection(rows(lv));
		AppStart.settle(300);
		drag(ptr, -400);
		app.until("the end", () -> "已经到底啦:)".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(14, rows(lv));

		// pull down at the top: a row published since then comes on top
		add("dynamics", "id", "t-p13", "userID", "10004", "content", "最新", "publishDate", now(), "toFriends", "");
		// Back at the top, a downward drag asks for rows newer than those shown.
		lv.setSelection(0);
		AppStart.settle(300);
		drag(ptr, 400);
		app.until("the newer row", () -> rows(lv) == 15 && item(lv, 0).id.equals("t-p13"), 10000);
	}
}
