/*
 * Drives the app to its login screen under Robolectric and checks both outcomes of the login
 * button. Valid credentials reach the main screen with a StudyFragment in the content container.
 * An empty user name or password gives a toast and sends no login request to the site.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Start-up to the login screen, and logging in. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
	}

	@Test
	public void rightPasswordReachesTheStudyTab() throws Exception {
		app.logIn("student1", "123456");
		MainFragmentActivity main = (MainFragmentActivity) app.top();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof com.jalnorio.fragment.StudyFragment);
	}

	@Test
	public void emptyUserNameOrPasswordIsRefused() throws Exception {
		app.toLogin();
		for (String[] input : new String[][] { { "", "123456" }, { "student1", "" } }) {
			// The request count is taken before each attempt, so the check below covers only this
			// attempt's requests, since the list keeps growing over both inputs.
			int before = site.requests.size();
			((EditText) app.top().findViewById(R.id.usr)).setText(input[0]);
			((EditText) app.top().findViewById(R.id.pwd)).setText(input[1]);
			app.top().findViewById(R.id.login).performClick();
			// The site is not awaited here, so the settle gives any request the click might start
			// time to be recorded before the list is checked.
			AppStart.settle(1000);
			assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
			assertFalse(site.requests.subList(before, site.requests.size()).stream().anyMatch(r -> r.contains("login")));
		}
	}
}
