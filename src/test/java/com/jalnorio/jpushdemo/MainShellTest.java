/*
 * Robolectric tests check the main screen: tab switching and the fragment each tab shows, the
 * unread badge and the new-dynamic dot, the sign-in calendar prompt, the token check, double back
 * to exit, and logout when the same user logs in elsewhere. from records the site's request count
 * before each test, so sent() only sees requests made by that test. dialog(), find() and click()
 * locate shown dialogs and visible views by their text. The last test adds a sign-in row for today
 * and removes it in a finally block.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnorio.fragment.FragmentMy;
import com.jalnorio.fragment.FriendDongtaiFragment;
import com.jalnorio.fragment.LearnFragment;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.fragment.StudyFragment;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** The main screen (job 7): tabs, badges, the sign-in prompt, the token check, double back. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
	AppStart app = new AppStart();
	static final String ELSEWHERE = "您的账号已在其他设备登录";
	SiteServer site;
	int from;

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
		// Requests before this index belong to earlier tests and are ignored by sent().
		from = site.requests.size();
	}

	/** Logs in from the login screen and enters the main screen through the welcome screen. */
	static MainFragmentActivity toMain(AppStart app, String user, String password, Runnable beforeEnter) throws Exception {
		((EditText) app.top().findViewById(R.id.usr)).setText(user);
		((EditText) app.top().findViewById(R.id.pwd)).setText(password);
		app.top().findViewById(R.id.login).performClick();
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);
		if (beforeEnter != null)
			beforeEnter.run();
		app.top().findViewById(R.id.bt_enter).performClick();
		app.until("the main screen", () -> app.top() instanceof MainFragmentActivity, 20000);
		return (MainFragmentActivity) app.top();
	}

	static View tab(MainFragmentActivity main, int i) {
		// Tab index 0 to 4 maps to tag0 to tag4.
		return main.findViewById(new int[] { R.id.tag0, R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4 }[i]);
	}

	static Object content(MainFragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Whether the app has called this path since the test began. */
	static boolean sent(SiteServer site, int from, String path) {
		// Holds the request list's lock while scanning its tail from index from for a path ending.
		synchronized (site.requests) {
			return site.requests.subList(from, site.requests.size()).stream().anyMatch(r -> r.endsWith(path));
		}
	}

	/** The shown dialog that holds this text, else null. */
	static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null)
				return d;
		return null;
	}

	/** The first shown view (in layout order) whose text is this one, else null. */
	static View find(View v, String text) {
		// Invisible views hide their whole subtree; the search is depth first, so the first match
		// in layout order wins.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static void click(Dialog d, String text) {
		find(d.getWindow().getDecorView(), text).performClick();
	}

	@Test
	public void tabsBadgesSignPromptAndDoubleBack() throws Exception {
		app.logIn("student3", "abc123");
		MainFragmentActivity main = (MainFragmentActivity) app.top();
		// student3 has not signed in today, so the sign-in calendar opens over the main screen.
		app.until("the sign-in prompt", () -> app.top() instanceof CalendarActivity, 15000);
		app.top().findViewById(R.id.iv3).performClick();
		View news = tab(main, 3).findViewById(R.id.textNewsNum), dot = tab(main, 0).findViewById(R.id.textNewsNum);
		app.until("the unread badge and the new-dynamic dot",
				() -> news.getVisibility() == View.VISIBLE && dot.getVisibility() == View.VISIBLE, 10000);
		// Once the token was checked, a second's wait without the logged-in-elsewhere dialog shows
		// the token was accepted.
		app.until("the token check", () -> sent(site, from, "/mobileLogin_checkToken.action"), 10000);
		AppStart.settle(1000);
		assertEquals(null, dialog(ELSEWHERE));

		Class<?>[] expected = { FriendDongtaiFragment.class, LearnFragment.class, StudyFragment.class,
				MessageListFragment.class, FragmentMy.class };
		// Visits every tab, ending on tab 2; expected is indexed by tab number, not by visiting
		// order.
		for (int i : new int[] { 0, 1, 3, 4, 2 }) {
			tab(main, i).performClick();
			AppStart.settle(300);
			assertTrue("tab " + i, expected[i].isInstance(content(main)));
		}
		// Visiting the first tab clears the new-dynamic dot.
		assertEquals(View.INVISIBLE, dot.getVisibility());
		// the course pages' list and network receivers outlast the tab switches
		assertEquals(2, coursePageReceivers());

		// The first back only shows a toast; the second finishes the screen.
		main.onBackPressed();
		assertEquals("再按一次退出...", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// Finishing does not destroy the activity here, so onDestroy is called directly to check
		// that both receivers are unregistered.
		new Instrumentation().callActivityOnDestroy(main);
		assertEquals(0, coursePageReceivers());
	}

	/** The receivers that the 学习 tab's page adapter holds. */
	static long coursePageReceivers() {
		// Counts registered receivers whose class is nested directly in StudyPagerAdapter2.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == StudyPagerAdapter2.class).count();
	}

	@Test
	public void aLoginElsewhereLogsOut() throws Exception {
		app.toLogin();
		// While the welcome screen is up, a second login for the same user is posted straight to
		// the site, so the app's session is taken over.
		MainFragmentActivity main = toMain(app, "student4", "abc123", () -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://site.example/center/mobile/mobileLogin_mobileLogin.action").openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write("username=student4&passwd=e9a5b934db6905019371cfe0d9a9ede8".getBytes(StandardCharsets.UTF_8));
				c.getInputStream().readAllBytes();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		app.until("the logged-in-elsewhere dialog", () -> dialog(ELSEWHERE) != null, 15000);
		click(dialog(ELSEWHERE), "确定");
		app.until("the login screen", () -> app.top() instanceof LoginActivity, 10000);
		assertTrue(main.isFinishing());
	}

	@Test
	public void signedTodayGivesNoPrompt() throws Exception {
		// A sign-in for user 10003 dated today should stop the calendar prompt; the row is removed
		// even if the test fails.
		Map<String, String> sign = site.add("signs", "userID", "10003", "date", LocalDate.now().toString());
		try {
			app.logIn("student3", "abc123");
			MainFragmentActivity main = (MainFragmentActivity) app.top();
			app.until("the sign-in status", () -> sent(site, from, "/mobileAwardScore_querySignInByMonth.action"), 10000);
			app.follow(1500);
			// After the sign-in status was queried and the app left to run, the main screen is
			// still on top, so no prompt opened.
			assertTrue(app.top() == main);
		} finally {
			site.table("signs").remove(sign);
		}
	}
}
