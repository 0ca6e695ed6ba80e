/*
 * Robolectric tests exercise the login screen against the SiteServer site: the institution choice
 * for a user who belongs to two, the remembered password with the welcome screen shown only on
 * first entry, and the failure log for an unknown user. Each test starts on the login screen, set
 * up in startToLogin, and logIn fills and submits its form. courses() reads the course names from
 * the newest main screen's view tree to tell which institution was used.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.domain.Account;
import com.jalnorio.jpushdemo.util.Course;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Job 3: institutions, remembered password, the welcome screen shown once, the failure log. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void startToLogin() throws Exception {
		site = AppStart.site();
		app.toLogin();
	}

	void logIn(String user, String password, boolean remember) {
		((EditText) app.top().findViewById(R.id.usr)).setText(user);
		((EditText) app.top().findViewById(R.id.pwd)).setText(password);
		((CheckBox) app.top().findViewById(R.id.cb_rempwd)).setChecked(remember);
		app.top().findViewById(R.id.login).performClick();
	}

	/** The course names the newest main screen's course lists hold (the sign-in calendar may open over it). */
	List<String> courses() {
		List<String> names = new ArrayList<String>();
		// Searches from the newest screen back, because the sign-in calendar may sit above the
		// main screen; stops at the first main screen found.
		for (int i = app.screens.size() - 1; i >= 0; i--)
			if (app.screens.get(i) instanceof MainFragmentActivity) {
				courses(app.screens.get(i).getWindow().getDecorView(), names);
				break;
			}
		return names;
	}

	/**
	 * Walks the whole tree depth first, collecting the coursename of each adapter item that is a
	 * Map holding a Course under "course". Since every ViewGroup, a ListView included, is walked
	 * further, a name may be added more than once; callers only test contains.
	 */
	static void courses(View v, List<String> names) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			Adapter a = ((ListView) v).getAdapter();
			for (int i = 0; i < a.getCount(); i++)
				if (a.getItem(i) instanceof Map && ((Map<?, ?>) a.getItem(i)).get("course") instanceof Course)
					names.add(((Course) ((Map<?, ?>) a.getItem(i)).get("course")).coursename);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				courses(((ViewGroup) v).getChildAt(i), names);
	}

	@Test
	public void twoInstitutionsAskWhichOneAndUseTheChosen() throws Exception {
		logIn("student2", "654321", false);
		app.until("the institution choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择登录机构", shadowOf(dialog).getTitle().toString());
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// Two institutions are offered; position 1 is the branch, and it is the one picked.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("演示学院城东分院", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		shadowOf(list).performItemClick(1);
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);
		app.top().findViewById(R.id.bt_enter).performClick();
		// Only the branch's courses show, and the chosen institution ends up first in the login's
		// site array.
		app.until("the branch's course", () -> courses().contains("会计学基础"), 20000);
		assertFalse(courses().contains("大学计算机基础"));
		assertEquals("branch", GloableParameters.login.site[0].JGID);
	}

	@Test
	public void rememberedPasswordFillsTheFormAndTheSecondLoginSkipsWelcome() throws Exception {
		logIn("student4", "abc123", true);
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);
		app.top().findViewById(R.id.bt_enter).performClick();
		app.until("the main screen", () -> app.top() instanceof MainFragmentActivity, 20000);
		SharedPreferences usr = app.top().getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
		// Remember-password is stored as on and auto-login as off.
		assertTrue(usr.getBoolean("isRemPwd", false));
		assertFalse(usr.getBoolean("isAutoLogin", true));
		Account stored = new AccountDao(app.top()).queryLastUsr();
		assertEquals("student4", stored.getName());
		assertEquals("10004", stored.loginId);
		assertEquals("student4", site.user("student4").get("alias"));

		app.toLogin();
		assertEquals("student4", ((EditText) app.top().findViewById(R.id.usr)).getText().toString());
		assertEquals("abc123", ((EditText) app.top().findViewById(R.id.pwd)).getText().toString());
		// The second login must push the main screen directly, with no welcome screen in between.
		int before = app.screens.size();
		app.top().findViewById(R.id.login).performClick();
		app.until("the next screen", () -> app.screens.size() > before, 20000);
		assertTrue(app.screens.get(before) instanceof MainFragmentActivity);
	}

	@Test
	public void unknownUserIsToldAndTheFailureGoesToTheLogger() throws Exception {
		// Only posts made after this count are read, so the first new one is at index before.
		int before = site.loggerPosts.size();
		logIn("nobody9", "123456", false);
		app.until("the site's tip", () -> "用户名不存在".equals(ShadowToast.getTextOfLatestToast()), 20000);
		app.until("the failure log", () -> site.loggerPosts.size() > before, 10000);
		String log = site.loggerPosts.get(before);
		// The logged JSON names the user and carries the failure message.
		assertTrue(log, log.contains("\"UserId\":\"nobody9\"") && log.contains("登陆失败了"));
		assertTrue(app.top() instanceof LoginActivity);
	}
}
