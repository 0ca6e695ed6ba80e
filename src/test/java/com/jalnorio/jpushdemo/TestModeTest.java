/*
 * Opens the login screen's hidden test mode by repeated taps and a password, enters test addresses
 * and checks that the next test-account login goes to them. @Before saves the static GlobalUrl
 * addresses, then starts the site and opens the login screen. @After writes the saved values back.
 * The result of the test-mode screen is handed back to the login screen by hand, which runs
 * login's result handling.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnorio.data.GlobalUrl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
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

/** Job 5: the hidden test mode of the login screen and the test account. */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
	/**
	 * Base address typed into test mode; the final request check looks for its host and path
	 * without the scheme.
	 */
	static final String TEST_SITE = "http://www.learnsite.example";
	AppStart app = new AppStart();
	SiteServer site;
	/** GlobalUrl's addresses outlive a test in this JVM; put back after it. */
	Map<Field, Object> urls = new LinkedHashMap<Field, Object>();

	@Before
	public void toLogin() throws Exception {
		// Only static non-final fields are saved, because finals cannot be written back by
		// reflection and instance fields have no object here.
		for (Field f : GlobalUrl.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
				urls.put(f, f.get(null));
		site = AppStart.site();
		app.toLogin();
	}

	@After
	public void restoreUrls() throws Exception {
		for (Map.Entry<Field, Object> e : urls.entrySet())
			e.getKey().set(null, e.getValue());
	}

	@Test
	public void quickTapsAndPasswordOpenTestModeWhoseUrlsAreUsedNext() throws Exception {
		Activity login = app.top();
		TextView tvyc = (TextView) login.findViewById(R.id.tvyc);
		// Eight quick taps on tvyc must bring the test-mode toast and a password dialog.
		for (int i = 0; i < 8; i++)
			tvyc.performClick();
		assertEquals("进入测试模式", ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et)).setText("1234");
		// A wrong password gives an error toast and leaves the dialog up; the accepted one opens
		// CeshiActivity and closes the dialog.
		dialog.findViewById(R.id.btcs).performClick();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.et)).setText("TEST_MODE_PASSWORD");
		dialog.findViewById(R.id.btcs).performClick();
		app.until("the test mode screen", () -> app.top() instanceof CeshiActivity, 10000);
		assertFalse(dialog.isShowing());

		Activity ceshi = app.top();
		((EditText) ceshi.findViewById(R.id.et_login)).setText(TEST_SITE + "/center/mobile/mobileLogin_mobileLogin.action");
		((EditText) ceshi.findViewById(R.id.et_other)).setText(TEST_SITE);
		ceshi.findViewById(R.id.tv_cs).performClick();
		assertTrue(ceshi.isFinishing());
		// The finished screen's result code and intent are delivered to login directly, so login's
		// result handling applies the entered addresses.
		shadowOf(login).receiveResult(ceshi.getIntent(), shadowOf(ceshi).getResultCode(), shadowOf(ceshi).getResultIntent());
		assertEquals(0xFFD80001, ((ColorDrawable) tvyc.getBackground()).getColor());
		// SAVE_QUESTION_URL starting with TEST_SITE shows the other-address field reached
		// GlobalUrl's addresses.
		assertTrue(GlobalUrl.SAVE_QUESTION_URL.startsWith(TEST_SITE + "/"));

		// Requests are logged as "METHOD host/path", as the expected entry shows, and only those
		// after this point are searched.
		int before = site.requests.size();
		login.findViewById(R.id.login_ceshi).performClick();
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);
		assertEquals("欢迎您，测试账号", ((TextView) app.top().findViewById(R.id.tv_welcome)).getText().toString());
		assertTrue(site.requests.subList(before, site.requests.size())
				.contains("POST www.learnsite.example/center/mobile/mobileLogin_mobileLogin.action"));
	}
}
