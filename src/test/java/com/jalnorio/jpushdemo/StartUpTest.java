/*
 * Exercises start-up from the splash. It covers choosing the storage path and storing it under
 * "path" in the "Settings" preferences, the local server serving files below GlobalUrl.SPATH, and
 * the crash handler writing a report. It also covers auto-login on a second launch and the upload
 * of study time and the page log. Each test gets the site from AppStart.site() in @Before, then
 * drives screens through app and waits with until wherever the app works asynchronously.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.weblog.JalnorioLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import site.AppStart;
import site.SiteServer;

/** Job 1: start-up (splash, storage, local server, background reports, auto-login). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
	}

	/**
	 * Both remember-password and auto-login boxes follow the one flag. The login round trip is
	 * asynchronous, so each of the two screen changes is awaited for up to 20 s before the next
	 * tap.
	 */
	void logIn(String user, String password, boolean autoLogin) throws Exception {
		((EditText) app.top().findViewById(R.id.usr)).setText(user);
		((EditText) app.top().findViewById(R.id.pwd)).setText(password);
		((CheckBox) app.top().findViewById(R.id.cb_rempwd)).setChecked(autoLogin);
		((CheckBox) app.top().findViewById(R.id.cb_autologin)).setChecked(autoLogin);
		app.top().findViewById(R.id.login).performClick();
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);
		app.top().findViewById(R.id.bt_enter).performClick();
		app.until("the main screen", () -> app.top() instanceof MainFragmentActivity, 20000);
	}

	@Test
	public void freshStartPreparesStorageAndLocalServer() throws Exception {
		WebServerManager.stopServer(); // a new process: the local server is not running yet
		app.toLogin();
		// The wait ends once a positive port is reported, and the request below is built from that
		// same port.
		app.until("the local server", () -> WebServerManager.getNginxPort() > 0, 10000);
		String path = app.top().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("path", "");
		// SPATH is the stored path with "/.JalnorioCommon" appended, so a stored "/sdcard" gives
		// "/sdcard/.JalnorioCommon".
		assertEquals(path + "/.JalnorioCommon", GlobalUrl.SPATH);
		assertTrue(new File(GlobalUrl.SPATH, "html/lua/course.htm").isFile());
		// Reading a line over HTTP shows the server maps its root to the html folder under SPATH:
		// the file html/lua/course.htm answers at /lua/course.htm.
		try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/lua/course.htm")
				.openStream(), "UTF-8")) {
			assertTrue(in.hasNextLine());
		}
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// The exception is left uncaught so the default handler, asserted above to be a
		// CrashHandler, deals with it.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash in a worker");
		});
		crash.start();
		// The join makes sure the handler has finished before the report folder is listed; exactly
		// one report under ws/crash must hold the exception's message.
		crash.join();
		File[] reports = new File(Environment.getExternalStorageDirectory(), "ws/crash").listFiles();
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("crash in a worker"));
	}

	@Test
	public void unwritableStorageRootFallsBackToTheAppStorage() throws Exception {
		// the storage root cannot be written; two folders beside it make the splash pick a default path
		Path tmp = RuntimeEnvironment.getTempDirectory().create("volumes");
		// Only the two sibling folders are created; the storage root "missing" itself never
		// exists.
		tmp.resolve("a").toFile().mkdirs();
		tmp.resolve("b").toFile().mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(tmp.resolve("missing"));
		app.toLogin();
		String files = app.top().getExternalFilesDir(null).getAbsolutePath();
		// The expected volume is the app's external files path cut before "/Android", so
		// "/v/Android/data/pkg/files" gives "/v".
		String volume = files.substring(0, files.lastIndexOf("/Android"));
		assertEquals(volume, app.top().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("path", ""));
		assertEquals(volume + "/.JalnorioCommon", GlobalUrl.SPATH);
	}

	@Test
	public void autoLoginGoesStraightToTheMainScreenNextStart() throws Exception {
		app.toLogin();
		logIn("student3", "abc123", true);
		// The screens opened by the launch below are read from index before + 1 on, so the splash
		// itself at index before is skipped.
		int before = app.screens.size();
		app.launch(SplashActivity.class, null);
		// the splash opens the main screen and nothing else (the earlier main screen may still open its sign-in prompt)
		app.until("the main screen after the splash", () -> app.screens.subList(before + 1, app.screens.size()).stream()
				.anyMatch(a -> a instanceof MainFragmentActivity), 20000);
		assertTrue(app.screens.subList(before + 1, app.screens.size()).stream().noneMatch(a -> a instanceof LoginActivity));
		Intent in = app.screens.subList(before + 1, app.screens.size()).stream()
				.filter(a -> a instanceof MainFragmentActivity).findFirst().get().getIntent();
		// The main screen must be started with the user's id, type, password and the token the
		// site holds for the user.
		assertEquals("10003", in.getStringExtra("id"));
		assertEquals("1", in.getStringExtra("type"));
		assertEquals("abc123", in.getStringExtra("pass"));
		assertEquals(site.user("student3").get("token"), in.getStringExtra("token"));
		assertEquals("student3", GloableParameters.usrName);
	}

	@Test
	public void studyTimeAndPageLogReachTheSite() throws Exception {
		app.logIn("student4", "abc123");
		CrashApplication application = (CrashApplication) RuntimeEnvironment.getApplication();
		// The site keeps study-time posts as raw JSON text, so the wait matches on the user name
		// and the duration "42" as substrings.
		application.recordFile(42);
		app.until("the study-time report", () -> site.studyTimePosts.stream()
				.anyMatch(p -> p.contains("\"userName\":\"student4\"") && p.contains("\"timecountDuration\":\"42\"")), 20000);

		JalnorioLog.LoadAnalyze(app.top(), "StudyFragment");
		JalnorioLog.EndAnalyze(app.top(), "StudyFragment");
		// Counting page-log posts first lets the check take the first post made by the onCreate
		// below.
		int before = site.appLogPosts.size();
		application.onCreate(); // the next start of the app uploads the page log of this run
		app.until("the page log", () -> site.appLogPosts.size() > before, 10000);
		assertTrue(site.appLogPosts.get(before).contains("\"pageTitle\":\"StudyFragment\""));
		// The settle gives the finished upload time to remove jalnorioLog.txt from the files dir
		// before its absence is asserted.
		AppStart.settle(500);
		assertFalse(new File(application.getFilesDir(), "jalnorioLog.txt").exists());
	}
}
