/*
 * Tests offline caching of courses and the download manager, which are served by the app's own
 * local web server. Before each test a fresh process is simulated and AppStart.device() is called.
 * Tests log in, open courses from the first page of the study tab's pager and tap the cache
 * button. They then poll WebServerManager's TorStat for a package: percentDone runs up to 1,
 * activity reads 4 while running and 0 when paused, and speed shows transfer. Results are checked
 * on disk under GlobalUrl.SPATH and over HTTP from the local server. After each test, every Timer
 * field on the opened screens is cancelled so those timers stop running.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.stream.Stream;

import lorrivik.com.PageDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Job 10: caching a course (离线缓存) and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	AppStart app = new AppStart();
	SiteServer site;
	MainFragmentActivity main;

	@Before
	public void newProcess() throws Exception {
		site = AppStart.site();
		// Stops the local server and clears the download controller and course database, so the
		// test rebuilds them the way a new process would.
		CoursePage.newProcess();
		AppStart.device();
	}

	/** This run's process ends: the screens' timers stop with it (the app never cancels them). */
	@After
	public void stopTimers() throws Exception {
		// The walk climbs superclasses up to Activity because getDeclaredFields lists only a
		// class's own fields, so a Timer held by a base screen would be missed otherwise; null
		// fields belong to screens that never started a timer.
		for (Activity a : app.screens)
			for (Class<?> c = a.getClass(); c != Activity.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getType() == Timer.class) {
						f.setAccessible(true);
						if (f.get(a) != null)
							((Timer) f.get(a)).cancel();
					}
	}

	void toStudyTab() throws Exception {
		app.logIn("student1", "123456");
		// After login the newest screen must be MainFragmentActivity, or this cast fails.
		main = (MainFragmentActivity) app.top();
		// The list's refresh header takes adapter position 0, so a loaded course sits above it.
		app.until("the course list", () -> CoursePage.position(courses(), "数据结构") > 0, 20000);
	}

	ListView courses() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_teach);
		// getView() stays null until the first pager fragment is created, so callers use this only
		// after the study tab is shown.
		return ((PullToRefreshListView) ((StudyPagerAdapter2) pager.getAdapter()).getItem(0).getView().findViewById(R.id.list)).getRefreshableView();
	}

	/** Opens the course page from the list and taps 离线缓存. */
	PageDetail cache(String course) throws Exception {
		ListView lv = courses();
		// click() passes the row's shown child view, so the course row has to be on screen.
		CoursePage.click(lv, CoursePage.position(lv, course));
		app.until("the course page", () -> CoursePage.screen(app, PageDetail.class) != null
				&& !CoursePage.screen(app, PageDetail.class).isFinishing(), 10000);
		PageDetail page = CoursePage.screen(app, PageDetail.class);
		page.findViewById(R.id.tvdown).performClick();
		return page;
	}

	static TorStat state(String torname) {
		return WebServerManager.gettorstat(torname);
	}

	static File folder(String name) {
		// A package's files unpack into a folder named after the package without its .wat suffix,
		// such as pptdemo for pptdemo.wat.
		return new File(GlobalUrl.SPATH + "/html/jalnorioData/wats/" + name);
	}

	DownloadManagerActivityNew toManager() throws Exception {
		main.findViewById(R.id.tag4).performClick();
		// The pause gives the tab switch time to run before my_download is looked up and tapped.
		AppStart.settle(500);
		main.findViewById(R.id.my_download).performClick();
		app.until("the download manager", () -> CoursePage.screen(app, DownloadManagerActivityNew.class) != null, 10000);
		return CoursePage.screen(app, DownloadManagerActivityNew.class);
	}

	/** Whether a folder of that name is anywhere under the app's storage (wherever the package went). */
	static boolean stored(String name) throws Exception {
		// The search starts from SPATH's parent because the package may land under any chosen
		// storage; try-with-resources closes the walk's stream.
		try (Stream<Path> all = Files.walk(new File(GlobalUrl.SPATH).getParentFile().toPath())) {
			return all.anyMatch(p -> p.toFile().isDirectory() && p.getFileName().toString().equals(name));
		}
	}

	static String local(String path) {
		// Fetches through the local server on its nginx port, which shows whether the downloaded
		// files are served and not only stored on disk.
		return NetUtil.getHtml_data("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + path);
	}

	static List<String> texts(View v) {
		return AppStart.texts(v, new ArrayList<String>());
	}

	@Test
	public void cachingACourseFetchesItsPackageWhereTheLocalServerServesItAndTheListShowsItCached() throws Exception {
		toStudyTab();
		Context context = RuntimeEnvironment.getApplication();
		// With mobile data active and the mobile setting off, the cache tap must be refused with a
		// toast and the button keeps its label.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		PageDetail page = cache("大学计算机基础");
		assertEquals("3G网络不允许下载，可在设置中开启!", ShadowToast.getTextOfLatestToast());
		assertEquals("mobile data is off in the settings", "离线缓存", ((TextView) page.findViewById(R.id.tvdown)).getText().toString());
		// After device() is called again, the same tap now starts caching.
		AppStart.device();
		page.findViewById(R.id.tvdown).performClick();
		assertEquals("正在缓存中", ((TextView) page.findViewById(R.id.tvdown)).getText().toString());
		// state() is null until the package is registered, so null is checked first; percentDone
		// of 1 or more means complete.
		app.until("the package", () -> state("pptdemo.wat") != null && state("pptdemo.wat").percentDone >= 1, 20000);
		String manifest = new String(Files.readAllBytes(new File(folder("pptdemo"), "imsmanifest.xml").toPath()), "UTF-8");
		// Whitespace is removed from both sides so formatting differences between the file and the
		// served copy do not matter.
		assertEquals(manifest.replaceAll("\\s", ""), local("pptdemo/imsmanifest.xml").replaceAll("\\s", ""));
		assertTrue(site.requests.contains("POST site.example/learning/mobile/mobileStudy_commitDownloadTime.action"));

		page.findViewById(R.id.back).performClick();
		// The refreshable ListView's parent is the PullToRefreshListView; pulling reloads the list
		// so the row can show 下载完成.
		CoursePage.pull((PullToRefreshListView) courses().getParent());
		app.until("the list showing it cached", () -> CoursePage.position(courses(), "大学计算机基础") > 0
				&& texts(CoursePage.shown(courses(), CoursePage.position(courses(), "大学计算机基础"))).contains("下载完成"), 10000);
		assertFalse(texts(CoursePage.shown(courses(), CoursePage.position(courses(), "高等数学（一）"))).contains("下载完成"));
	}

	/** On wifi (set up before each test), with the user's download speed limit (settings) at 1000 bytes a second: 大学英语 done, 大学计算机基础 running. */
	void oneDoneOneRunning() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes the speed-limit settings synchronously, so they apply before either
		// download starts.
		context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("limit", true).putInt("down", 2).commit();
		toStudyTab();
		cache("大学计算机基础").findViewById(R.id.back).performClick();
		cache("大学英语").findViewById(R.id.back).performClick();
		// videodemo.wat belongs to 大学英语 and pptdemo.wat to 大学计算机基础; the wait ends once the first
		// is complete and the second is moving.
		app.until("one done, one running", () -> state("videodemo.wat").percentDone >= 1
				&& state("pptdemo.wat").speed > 0, 20000);
	}

	@Test
	public void theManagerShowsAFinishedAndARunningDownloadAndPausesAndStartsAll() throws Exception {
		oneDoneOneRunning();
		TorStat running = state("pptdemo.wat");
		assertEquals(4, running.activity);
		assertTrue(running.percentDone > 0 && running.percentDone < 1);

		DownloadManagerActivityNew dm = toManager();
		ListView lv = (ListView) dm.findViewById(R.id.lv_download);
		// getChildCount counts shown row views, so the wait ends once both downloads have rows on
		// screen.
		app.until("both rows", () -> lv.getChildCount() == 2, 5000);
		// 大学计算机基础 first: its speed, and its progress bar shown; 大学英语 done
		assertTrue(texts(CoursePage.shown(lv, 0)).get(3).matches("[0-9.]+KB") && !"0KB".equals(texts(CoursePage.shown(lv, 0)).get(3)));
		assertEquals(View.VISIBLE, CoursePage.shown(lv, 0).findViewById(R.id.pb_download).getVisibility());
		assertEquals("已完成", texts(CoursePage.shown(lv, 1)).get(3));
		// tv_high is tapped before each batch action because the pause-all, start-all and delete
		// buttons are reached through it.
		dm.findViewById(R.id.tv_high).performClick();
		dm.findViewById(R.id.tv_allpause).performClick();
		app.until("paused", () -> state("pptdemo.wat").activity == 0, 5000);
		// The fraction is recorded, and after 1.5 s it must be exactly the same, which shows the
		// paused download made no progress.
		float paused = state("pptdemo.wat").percentDone;
		AppStart.settle(1500);
		assertEquals(paused, state("pptdemo.wat").percentDone, 0f);
		assertEquals("0KB", texts(CoursePage.shown(lv, 0)).get(3));
		dm.findViewById(R.id.tv_high).performClick();
		dm.findViewById(R.id.tv_allstart).performClick();
		app.until("running again", () -> state("pptdemo.wat").activity == 4 && state("pptdemo.wat").percentDone > paused, 5000);
		assertEquals(1f, state("videodemo.wat").percentDone, 0f);
	}

	@Test
	public void deletingAFinishedAndARunningDownloadRemovesTheirFiles() throws Exception {
		oneDoneOneRunning();
		assertTrue(stored("videodemo"));
		// An unfinished download keeps a file named after its folder plus ".part".
		File part = new File(folder("pptdemo").getPath() + ".part");
		assertTrue(part.isFile());
		DownloadManagerActivityNew dm = toManager();
		ListView lv = (ListView) dm.findViewById(R.id.lv_download);
		app.until("both rows", () -> lv.getChildCount() == 2, 5000);
		dm.findViewById(R.id.tv_high).performClick();
		dm.findViewById(R.id.tv_delete).performClick();
		// In delete mode, tapping rows selects them, and the alert's positive button confirms the
		// deletion.
		CoursePage.click(lv, 0);
		CoursePage.click(lv, 1);
		dm.findViewById(R.id.tv_delete_select).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// tv_none is shown once the list has no rows, which marks both deletions as done.
		app.until("deleted", () -> dm.findViewById(R.id.tv_none).getVisibility() == View.VISIBLE, 5000);
		assertFalse(stored("videodemo"));
		assertNull(state("videodemo.wat"));
		assertNull(state("pptdemo.wat"));
		assertFalse(part.exists());
	}

	@Test
	public void aMultiPartCourseOpensItsChaptersAndDownloadsThem() throws Exception {
		toStudyTab();
		cache("数据结构").findViewById(R.id.back).performClick();
		// The multi-part course downloads one chapdemo_wats.wat package, and its chapters later
		// unpack into chapdemo_1 and chapdemo_2.
		app.until("the package", () -> state("chapdemo_wats.wat") != null && state("chapdemo_wats.wat").percentDone >= 1, 20000);
		// its page opens again once the package is there
		CoursePage.pull((PullToRefreshListView) courses().getParent());
		AppStart.settle(1000);
		CoursePage.click(courses(), CoursePage.position(courses(), "数据结构"));
		app.until("the course page", () -> CoursePage.screen(app, PageDetail.class) != null
				&& !CoursePage.screen(app, PageDetail.class).isFinishing(), 10000);
		assertEquals("正在缓存中", ((TextView) CoursePage.screen(app, PageDetail.class).findViewById(R.id.tvdown)).getText().toString());
		CoursePage.screen(app, PageDetail.class).findViewById(R.id.back).performClick();

		DownloadManagerActivityNew dm = toManager();
		ListView lv = (ListView) dm.findViewById(R.id.lv_download);
		app.until("the chapters", () -> {
			// The single row is tapped only while no chapter screen is open, and the tap is
			// retried on each poll because the row can appear late; this keeps the screen from
			// opening twice.
			if (CoursePage.screen(app, CourseChapterActivity.class) == null && lv.getChildCount() == 1)
				CoursePage.click(lv, 0);
			return CoursePage.screen(app, CourseChapterActivity.class) != null;
		}, 10000);
		ListView rows = (ListView) CoursePage.screen(app, CourseChapterActivity.class).findViewById(R.id.lv_download);
		app.until("both chapters downloaded", () -> rows.getChildCount() == 2 && texts(CoursePage.shown(rows, 0)).contains("下载完成")
				&& texts(CoursePage.shown(rows, 1)).contains("下载完成"), 10000);
		assertEquals("第一章 基础", texts(CoursePage.shown(rows, 0)).get(0));
		assertEquals("第二章 提高", texts(CoursePage.shown(rows, 1)).get(0));
		for (String chapter : new String[] { "chapdemo_1", "chapdemo_2" }) {
			// Each chapter must exist on disk and also be served by the local server.
			assertTrue(new File(folder(chapter), "v1/index.html").isFile());
			assertTrue(local(chapter + "/v1/index.html").length() > 0);
		}
	}
}
