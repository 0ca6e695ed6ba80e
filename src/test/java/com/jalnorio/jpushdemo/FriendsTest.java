/*
 * Robolectric tests drive the friend screens through the app's own views against the SiteServer
 * site: recommended classmates, search by name, following from a list row or a home page, and the
 * fans and follows lists. Each test logs in with logIn and reaches a screen through the feed
 * menu's popup with menu. Rows are read by building fresh views from the list's adapter (row,
 * state), so the assertions see the adapter's current data. The follows rows are read before each
 * test and handed back to site.restore after it; follows() checks the site's table by user id.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.domain.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Friends (job 17): recommended classmates and search, follow and unfollow, my follows and fans, home pages. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	AppStart app = new AppStart();
	SiteServer site;
	/**
	 * The follows rows as site.all returned them before the test, handed to site.restore in
	 * restoreFollows so the follow changes a test makes do not carry into the next test.
	 */
	List<Map<String, String>> follows;

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
		follows = site.all("follows");
	}

	@After
	public void restoreFollows() {
		site.restore("follows", follows);
	}

	/**
	 * Returns the main screen with its first tab (tag0) clicked and the main looper drained, so
	 * the tab's posted work has run before the test looks at its views.
	 */
	MainFragmentActivity logIn(String user, String password) throws Exception {
		app.logIn(user, password);
		MainFragmentActivity main = (MainFragmentActivity) app.top();
		main.findViewById(R.id.tag0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** An entry of the feed's menu: 找好友, 我的关注 or 我的粉丝. */
	<T extends Activity> T menu(MainFragmentActivity main, int item, Class<T> screen) throws Exception {
		// The menu entries live in the popup window's content view, not in the activity, so the
		// entry is looked up in the latest popup after the menu icon is clicked.
		main.findViewById(R.id.iv_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
		// The screen starts asynchronously: wait until the top screen is of the requested class,
		// then hand it back typed.
		app.until(screen.getSimpleName(), () -> screen.isInstance(app.top()), 10000);
		return screen.cast(app.top());
	}

	static ListView list(View ptr) {
		return ((PullToRefreshListView) ptr).getRefreshableView();
	}

	/**
	 * Scans adapter positions from the header count upward, comparing each Friend's userName. The
	 * result is an adapter position that counts headers, so it can go straight to getView or
	 * performItemClick; with one header the first person is at 1. Gives -1 when the name is not
	 * listed.
	 */
	static int find(ListView lv, String name) {
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
			if (name.equals(((Friend) lv.getAdapter().getItem(i)).userName))
				return i;
		return -1;
	}

	/** A fresh view of the person's row, as the list's adapter builds it. */
	static View row(ListView lv, String name) {
		int i = find(lv, name);
		assertTrue(name + " listed", i >= 0);
		// A null convertView makes the adapter build a new row, so the check does not depend on
		// which rows happen to be laid out.
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * The follow button's text for that person, one of 关注, 已关注 or 互相关注 in the tests below.
	 */
	static String state(ListView lv, String name) {
		return ((TextView) row(lv, name).findViewById(R.id.tv_attention)).getText().toString();
	}

	HomePageActivity open(ListView lv, String name) throws Exception {
		lv.performItemClick(null, find(lv, name), 0);
		app.until("the home page", () -> app.top() instanceof HomePageActivity, 10000);
		HomePageActivity home = (HomePageActivity) app.top();
		// The page counts as loaded once its progress bar is GONE.
		app.until("its page", () -> home.findViewById(R.id.bar).getVisibility() == View.GONE, 10000);
		return home;
	}

	/** Leaves a screen by its back button and hands its result to the one that started it. */
	void back(Activity child, Activity parent) {
		// The back button must finish the child, and its result is then handed to the parent with
		// receiveResult. The child is also taken off app.screens so the harness stops counting it
		// among the open screens.
		child.findViewById(R.id.back).performClick();
		ShadowActivity s = shadowOf(child);
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
		app.screens.remove(child);
	}

	/**
	 * True when any follows row has follower a and followee b, both user ids such as 10003 for
	 * student3.
	 */
	boolean follows(String a, String b) {
		return site.all("follows").stream().anyMatch(f -> f.get("follower").equals(a) && f.get("followee").equals(b));
	}

	@Test
	public void recommendedClassmatesFollowFromTheirHomePageAndSearchByName() throws Exception {
		MainFragmentActivity main = logIn("student3", "abc123");
		FindFriendActivity find = menu(main, R.id.tv_find, FindFriendActivity.class);
		ListView rec = list(find.findViewById(R.id.list));
		// Recommendations load asynchronously; wait until the adapter exists and holds the
		// expected classmate.
		app.until("the recommendations", () -> rec.getAdapter() != null && find(rec, "强子") >= 0, 10000);
		// classmates of my institution not followed yet, most in common first, with what we share
		assertEquals(-1, find(rec, "小明"));
		// The first row after the headers is the classmate with the most in common.
		assertEquals("测试账号", ((Friend) rec.getAdapter().getItem(rec.getHeaderViewsCount())).userName);
		View qiang = row(rec, "强子");
		// Same level is marked, same profession is not.
		assertEquals(View.VISIBLE, qiang.findViewById(R.id.tv_same_level).getVisibility());
		assertEquals(View.GONE, qiang.findViewById(R.id.tv_same_prof).getVisibility());
		assertEquals("关注", state(rec, "强子"));

		// follow from the list
		row(rec, "李华").findViewById(R.id.ll_guanzhu).performClick();
		app.until("the follow", () -> "添加关注成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Following from the row writes follower 10003 to followee 10002 on the site.
		assertTrue(follows("10003", "10002"));
		// Rebuilding the row from the adapter shows the new state without reloading the list.
		assertEquals("已关注", state(rec, "李华"));

		// 强子's home page: his dynamics by day, follow and unfollow, the way to his profile
		HomePageActivity home = open(rec, "强子");
		assertEquals("强子的主页", ((TextView) home.findViewById(R.id.tv_home)).getText().toString());
		ListView dyn = list(home.findViewById(R.id.list));
		app.until("his dynamics", () -> dyn.getAdapter() != null && dyn.getAdapter().getCount() > 1, 10000);
		// The first dynamic after the headers shows its day and month in separate fields.
		View first = dyn.getAdapter().getView(dyn.getHeaderViewsCount(), null, dyn);
		assertEquals("16", ((TextView) first.findViewById(R.id.tv_day)).getText().toString());
		assertEquals("3月", ((TextView) first.findViewById(R.id.tv_month)).getText().toString());
		TextView qx = (TextView) home.findViewById(R.id.tv_qx);
		assertEquals("关注", qx.getText().toString());
		home.findViewById(R.id.ll_qx).performClick();
		app.until("followed", () -> "取消关注".equals(qx.getText().toString()), 10000);
		assertTrue(follows("10003", "10004"));
		home.findViewById(R.id.ll_data).performClick();
		app.until("his profile", () -> app.top() instanceof PersonInfoActivity, 10000);
		// The profile is opened for user 10004 with isSelf set to false; the default of true here
		// means the extra must be set explicitly for this check to pass.
		assertEquals("10004", app.top().getIntent().getStringExtra("userId"));
		assertEquals(false, app.top().getIntent().getBooleanExtra("isSelf", true));
		// Handing the home page's result back makes the recommendations show the follow made on
		// that page.
		back(home, find);
		assertEquals("已关注", state(rec, "强子"));

		// search by name
		find.findViewById(R.id.iv_search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.et_search)).setText("小");
		search.findViewById(R.id.tv_search).performClick();
		ListView found = list(find.findViewById(R.id.listFind));
		app.until("the search", () -> found.getAdapter() != null && found.getAdapter().getCount() > 1, 10000);
		assertEquals(View.VISIBLE, find.findViewById(R.id.listFind).getVisibility());
		assertEquals("互相关注", state(found, "小明"));
		// The query matches exactly one person once the headers are subtracted.
		assertEquals(1, found.getAdapter().getCount() - found.getHeaderViewsCount());
	}

	@Test
	public void followingAFanBackAndUnfollowingChangeBothLists() throws Exception {
		MainFragmentActivity main = logIn("student1", "123456");
		MyFansActivity fans = menu(main, R.id.tv_myfans, MyFansActivity.class);
		ListView fl = list(fans.findViewById(R.id.list));
		app.until("my fans", () -> fl.getAdapter() != null && find(fl, "强子") >= 0, 10000);
		assertEquals("互相关注", state(fl, "芳芳"));
		assertEquals("关注", state(fl, "强子"));
		// following 强子 back
		row(fl, "强子").findViewById(R.id.ll_guanzhu).performClick();
		// The button text changes only after the site answers, so the test waits on the rebuilt
		// row.
		app.until("followed back", () -> "已关注".equals(state(fl, "强子")), 10000);
		assertTrue(follows("10001", "10004"));
		fans.finish();

		// my follows list him now (each follows the other); unfollowing on his page drops him
		MyAttentionActivity mine = menu(main, R.id.tv_myatention, MyAttentionActivity.class);
		ListView ml = list(mine.findViewById(R.id.list));
		app.until("my follows", () -> ml.getAdapter() != null && find(ml, "强子") >= 0, 10000);
		assertEquals("互相关注", state(ml, "强子"));
		assertEquals("已关注", state(ml, "陈老师"));
		HomePageActivity home = open(ml, "强子");
		TextView qx = (TextView) home.findViewById(R.id.tv_qx);
		assertEquals("取消关注", qx.getText().toString());
		home.findViewById(R.id.ll_qx).performClick();
		app.until("unfollowed", () -> "关注".equals(qx.getText().toString()), 10000);
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		// After the result is handed back, the follows list no longer holds the unfollowed user.
		back(home, mine);
		assertEquals(-1, find(ml, "强子"));
		assertTrue(!follows("10001", "10004"));
		mine.finish();

		// and my fans show him as not followed again
		MyFansActivity again = menu(main, R.id.tv_myfans, MyFansActivity.class);
		ListView al = list(again.findViewById(R.id.list));
		app.until("my fans again", () -> al.getAdapter() != null && find(al, "强子") >= 0, 10000);
		assertEquals("关注", state(al, "强子"));
	}
}
