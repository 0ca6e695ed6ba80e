/*
 * Robolectric tests that open each kind of course from the study tab: they log in, tap a course
 * row to reach PageDetail, press 开始学习 and wait for the player activity. The player's VideoView is
 * driven through ShadowVideoView callbacks for prepare, seek, completion and error. The tests then
 * check the slide list in the drawer, the caption and page shown, and the progress fields of the
 * lecture's ImsItem. They also check that closed players finish and cancel their timers. Waits run
 * noPrompt first, so a sign-in CalendarActivity shown after login is backed out of before the
 * course rows are looked for. One test downloads a web course and adds or deletes files in the
 * unpacked package to show which player the course page picks.
 */
package com.jalnorio.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.ims.view.MouseImageView;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import lorrivik.com.PageDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import site.AppStart;

/** Playing each course type from the 学习 tab, a course, its page and 开始学习 (job 11). */
@RunWith(RobolectricTestRunner.class)
public class PlayCourseTest {
	/**
	 * One harness per test; the static helpers take it as a parameter so other tests can reuse
	 * them.
	 */
	final AppStart app = new AppStart();

	@Before
	public void logIn() throws Exception {
		// Clears state kept from an earlier test before the device and site are set up and the
		// user logs in.
		CoursePage.newProcess();
		AppStart.device();
		logIn(app, "student3", "abc123");
	}

	/** From the start to the main screen (its 学习 tab). */
	public static void logIn(AppStart app, String user, String password) throws Exception {
		// The site server must be running before the login talks to it.
		AppStart.site();
		app.logIn(user, password);
	}

	/** Leaves the sign-in prompt that the main screen opens on a day not signed yet. */
	static boolean noPrompt(AppStart app) {
		if (app.top() instanceof CalendarActivity) {
			// The prompt is backed out of and taken off the harness's screen list, so top returns
			// to the main screen.
			app.top().onBackPressed();
			app.screens.remove(app.top());
		}
		// Always true, so it can open an && chain in an until condition without changing its
		// result.
		return true;
	}

	static View row(View v, String text) {
		// A ListView's laid-out rows are checked first; the row whose texts contain the text is
		// returned, not the view holding the text.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getChildCount(); i++)
				if (AppStart.texts(((ListView) v).getChildAt(i), new ArrayList<String>()).contains(text))
					return ((ListView) v).getChildAt(i);
		// Otherwise the search goes depth first through child views and gives null if no list on
		// screen has such a row.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Taps the row showing the text in a list of the top screen. */
	public static void tapRow(AppStart app, String text) throws Exception {
		// Waits up to twenty seconds, clearing any sign-in prompt on each try, since the course
		// list loads after the main screen.
		app.until("the row " + text, () -> noPrompt(app) && row(app.top().getWindow().getDecorView(), text) != null, 20000);
		View r = row(app.top().getWindow().getDecorView(), text);
		ListView lv = (ListView) r.getParent();
		// Uses the list's own position for the row view, so header rows and scrolling are taken
		// into account.
		lv.performItemClick(r, lv.getPositionForView(r), 0);
	}

	/** The course's page from the 学习 tab. */
	public static PageDetail coursePage(AppStart app, String course) throws Exception {
		tapRow(app, course);
		app.until("the course page", () -> app.top() instanceof PageDetail, 20000);
		return (PageDetail) app.top();
	}

	/** 开始学习 on the course page, until the player of the given type is on top. */
	<T extends Activity> T play(String course, Class<T> player) throws Exception {
		coursePage(app, course).findViewById(R.id.tv_study).performClick();
		// Forty seconds allows for the course files to be fetched before the player opens;
		// noPrompt clears a prompt that may come up meanwhile.
		app.until(player.getSimpleName(), () -> noPrompt(app) && player.isInstance(app.top()), 40000);
		return player.cast(app.top());
	}

	public static String shown(Activity a) {
		// Texts joined with "|", so a slide list reads like "课程简介|00:00:00|学习目标|00:00:20".
		return String.join("|", AppStart.texts(a.getWindow().getDecorView(), new ArrayList<String>()));
	}

	/** The slide list in the player's drawer, as the user opens and closes it. */
	static String list(Activity a) {
		SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.scrollole);
		// The drawer is opened so its list is laid out and shown, and closed again to leave the
		// player as it was.
		drawer.open();
		String list = shown(a);
		drawer.close();
		return list;
	}

	public static void back(Activity a) {
		// Sends the back key to onKeyDown directly, where the players handle leaving.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static boolean traced(View v) throws Exception {
		if (v instanceof MouseImageView) {
			// The trace lives in a private path field, read by reflection; a non-empty path means
			// a mouse trace has been drawn.
			java.lang.reflect.Field f = MouseImageView.class.getDeclaredField("path");
			f.setAccessible(true);
			return !((android.graphics.Path) f.get(v)).isEmpty();
		}
		// Searches child views depth first, so a traced view anywhere inside the pager counts.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (traced(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	static boolean studied(ImsItem item) {
		// A lecture counts as studied once its total time is neither of the two zero forms it
		// starts with.
		return !item.total.startsWith("00:00:00.0") && !item.total.equals("00:00:00");
	}

	@Test
	public void pptShowsSlidesCaptionsTraceAndGoesOn() throws Exception {
		PPTActivity2 p = play("大学计算机基础", PPTActivity2.class);
		// The first lesson, ch1, opens with 0.8 as the share of time that completes it.
		assertEquals("ch1", p.clecture.sid);
		assertEquals(0.8, p.part, 1e-6);
		app.until("the slide list", () -> list(p).contains("课程简介|00:00:00|学习目标|00:00:20"), 20000);
		ShadowVideoView v = shadowOf(p.vv);
		assertTrue(v.getVideoURIString().endsWith("/WHATYP2PDATA/wats/pptdemo/ch1/video.mp4"));
		// The video's length is set to 60 s before prepare, and the settle lets the player's timer
		// start counting.
		v.setDuration(60000);
		v.getOnPreparedListener().onPrepared(null);
		AppStart.settle(1500);
		// 20.6 s is past the second slide's start at 00:00:20, so the caption and pager must move
		// to page 1.
		p.vv.seekTo(20600);
		app.until("the second slide's caption", () -> "本讲的学习目标".equals(
				((TextView) p.findViewById(R.id.tv_srt)).getText().toString()), 20000);
		assertEquals(1, ((android.support.v4.view.ViewPager) p.findViewById(R.id.viewpager)).getCurrentItem());
		app.until("the mouse trace", () -> {
			try {
				return traced(p.findViewById(R.id.viewpager));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		ImsItem lesson = p.clecture;
		assertTrue(lesson.total, studied(lesson));
		assertEquals("incomplete", lesson.status);
		// The place is kept in whole seconds: the 20600 ms position is stored as "20".
		assertEquals("20", lesson.location);

		// Finishing the video opens the next lesson, ch2, in a new player and finishes this one.
		v.getOnCompletionListener().onCompletion(null);
		app.until("the next lesson", () -> app.top() != p && app.top() instanceof PPTActivity2, 20000);
		assertTrue(ShadowToast.showedToast("播放下一个课件"));
		assertEquals("ch2", ((PPTActivity2) app.top()).clecture.sid);
		assertTrue(p.isFinishing());
		assertTrue(studied(lesson));
		// left before its video is prepared: its timer stops too
		PPTActivity2 next = (PPTActivity2) app.top();
		back(next);
		assertTrue(next.isFinishing());
		assertStopped(next.timer);
	}

	static void assertStopped(Timer timer) {
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled;
			// the 60 s delay keeps the empty task from running if it is not.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("the timer of a closed player still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void aVideoThatCannotPlayClosesThePlayerAndItsTimer() throws Exception {
		PPTActivity2 p = play("大学计算机基础", PPTActivity2.class);
		// A server-died error shows a dialog whose OK closes the player and cancels its timer.
		shadowOf(p.vv).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("无法播放视频, 视频服务已关闭", shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(300);
		assertTrue(p.isFinishing());
		assertStopped(p.timer);
	}

	@Test
	public void screenPlaysBothVideosAndRecordsTime() throws Exception {
		ScreenActivity s = play("高等数学（一）", ScreenActivity.class);
		// The second video gets its listener later than the first, so the test waits for it before
		// pausing.
		app.until("both videos", () -> shadowOf(s.second_videoview).getOnPreparedListener() != null, 20000);
		// left while still buffering and come back to: onResume runs init again
		new Instrumentation().callActivityOnPause(s);
		new Instrumentation().callActivityOnResume(s);
		ShadowVideoView teacher = shadowOf(s.first_videoview), screen = shadowOf(s.second_videoview);
		// This course completes at half of the video's time.
		assertEquals(0.5, s.part, 1e-6);
		assertTrue(teacher.getVideoPath().endsWith("/WHATYP2PDATA/wats/screendemo/ch1/video.mp4"));
		assertTrue(screen.getVideoPath().endsWith("/WHATYP2PDATA/wats/screendemo/ch1/screen.mp4"));
		app.until("the list", () -> list(s).contains("打开软件|00:00:00|新建文件|00:00:15"), 20000);
		// Both videos are set to 45 s and prepared together, as the screen player shows the
		// teacher video and the screen recording side by side.
		teacher.setDuration(45000);
		screen.setDuration(45000);
		teacher.getOnPreparedListener().onPrepared(null);
		screen.getOnPreparedListener().onPrepared(null);
		AppStart.settle(1500);
		// 16 s is past the second part's start at 00:00:15, so part 1 is selected and the time
		// reads 00:00:16 of 00:00:45.
		s.first_videoview.seekTo(16000);
		app.until("the second part", () -> s.currentSelect == 1 && shown(s).contains("00:00:16|00:00:45"), 20000);
		ImsItem lesson = s.clecture;

		// Only the teacher video ends here, and that alone brings up the end dialog, whose first
		// button returns to the course page.
		teacher.getOnCompletionListener().onCompletion(null);
		app.until("the end dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(shown(end).contains("播放完毕"));
		end.findViewById(R.id.tv_bt1).performClick();
		app.until("the course page", () -> s.isFinishing(), 10000);
		assertTrue(lesson.total, studied(lesson));
		assertEquals("incomplete", lesson.status);
	}

	public static String shown(Dialog d) {
		return String.join("|", AppStart.texts(d.getWindow().getDecorView(), new ArrayList<String>()));
	}

	@Test
	public void wtxPlaysThroughTheDecoderStandIn() throws Exception {
		WtxActivity w = play("管理学原理", WtxActivity.class);
		// The player sets up its video after it opens, so the test waits for the listener before
		// using it.
		app.until("the video", () -> shadowOf(w.vv).getOnPreparedListener() != null, 20000);
		ShadowVideoView v = shadowOf(w.vv);
		assertTrue(v.getVideoURIString().endsWith("/WHATYP2PDATA/wats/wtxdemo/ch1/video.mp4"));
		app.until("the list", () -> list(w).contains("板书一|00:00:00|板书二|00:00:25"), 20000);
		v.setDuration(40000);
		v.getOnPreparedListener().onPrepared(null);
		AppStart.settle(1500);
		// a swipe forward from the first of two pages reaches the last
		w.TouchUpListener(1);
		// 25000 ms is the start of the second item, 00:00:25.
		app.until("the last page by a swipe", () -> w.vv.getCurrentPosition() == 25000, 10000);
		// 26 s lies inside the second item, so its entry becomes the current one.
		w.vv.seekTo(26000);
		app.until("the second page", () -> w.currentlist == 1, 20000);
		// a search result plays the item found
		((EditText) w.findViewById(R.id.search)).setText("板书一");
		ExpandableListView found = (ExpandableListView) w.findViewById(R.id.list);
		found.expandGroup(0);
		// After the headers, flat position 0 is the expanded group and position 1 is its first
		// child, the item found.
		found.performItemClick(null, found.getHeaderViewsCount() + 1, 0);
		// The item found starts at 00:00:00, so playback jumps back to 0.
		app.until("the item found", () -> w.vv.getCurrentPosition() == 0, 10000);
		ImsItem lesson = w.clecture;
		back(w);
		assertTrue(w.isFinishing());
		assertTrue(lesson.total, studied(lesson));
	}

	@Test
	public void singleVideoPlaysAndKeepsItsPlace() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clears the mobile network entry before the player opens, so the connectivity check sees
		// no mobile network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		PageBigVideo p = play("大学英语", PageBigVideo.class);
		p.receiver.onReceive(p, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppStart.settle(300);
		assertFalse("a wifi-only device keeps the video open", p.isFinishing());
		VideoView vv = (VideoView) p.findViewById(R.id.video);
		ShadowVideoView v = shadowOf(vv);
		assertTrue(v.getVideoURIString().endsWith("/WHATYP2PDATA/wats/videodemo/v1/video.mp4"));
		// A 30 s video is prepared and moved to 12 s before it ends.
		v.setDuration(30000);
		v.getOnPreparedListener().onPrepared(null);
		vv.seekTo(12000);
		AppStart.settle(1500);
		v.getOnCompletionListener().onCompletion(null);
		assertEquals("播放完了", ShadowToast.getTextOfLatestToast());
		// The lecture being played is read from ImsAdapter's static child.
		ImsItem lesson = ImsAdapter.child;
		assertEquals("v1", lesson.sid);
		back(p);
		assertTrue(p.isFinishing());
		assertTrue(lesson.total, studied(lesson));
		assertEquals("incomplete", lesson.status);
		// The stored place is the 12000 ms position in seconds.
		assertEquals("12", lesson.location);
	}

	@Test
	public void webCourseOpensThroughTheLocalServer() throws Exception {
		NewWebActivity w = play("职业生涯规划", NewWebActivity.class);
		WebView web = (WebView) w.findViewById(R.id.webView);
		app.until("the course page", () -> shadowOf(web).getLastLoadedUrl() != null, 20000);
		String url = shadowOf(web).getLastLoadedUrl();
		// The course page is served by a local loopback server on any port; its query names the
		// course, its path in storage, the first item and that item's page.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/lua/course\\.htm\\?coursename=webdemo&courseID=webdemo"
				+ "&coursemode=web&coursepath=/WHATYP2PDATA/wats/webdemo/&scoid=p1&href=p1/index\\.html&.*"));
		// course.htm sends the browser on to coursepath + href, the page of the item
		String page = url.substring(0, url.indexOf("/lua/")) + "/WHATYP2PDATA/wats/webdemo/p1/index.html";
		// Fetching the item's page through the same local server shows the server really serves
		// the unpacked course files.
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("网页课程介绍"));
		}
		// The page-load callbacks run before back is pressed, so leaving is tested on a loaded
		// page.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		w.onBackPressed();
		app.until("leaving the course", () -> w.isFinishing(), 10000);
	}

	/** Finds the unpacked course package under the app's storage. */
	static File unpacked(String name) throws Exception {
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(new File(GlobalUrl.SPATH).getParentFile().toPath())) {
			// Walks from the parent of SPATH and takes the first folder with this name that holds
			// imsmanifest.xml; get throws if none is found.
			return all.filter(d -> d.endsWith(name) && Files.exists(d.resolve("imsmanifest.xml"))).findFirst().get().toFile();
		}
	}

	/** <Activity> opened by 开始学习 on the course page, then closed again. */
	Activity start(PageDetail page, Class<? extends Activity> expected) throws Exception {
		page.findViewById(R.id.tv_study).performClick();
		// Waits only until some other screen is on top, whatever its class, so the caller can
		// check which player was chosen.
		app.until(expected.getSimpleName(), () -> app.top() != page, 40000);
		Activity a = app.top();
		// The player is finished and taken off the screen list, so the course page is on top for
		// the next 开始学习.
		a.finish();
		app.screens.remove(a);
		return a;
	}

	@Test
	public void typeXmlComesBeforeMediaXmlAndMediaXmlBeforeAVideo() throws Exception {
		PageDetail page = coursePage(app, "职业生涯规划");
		page.findViewById(R.id.tvdown).performClick();
		// Waits until the local server reports the package fully downloaded, so the unpacked files
		// exist before they are edited.
		app.until("the download", () -> {
			TorStat t = WebServerManager.gettorstat("webdemo.wat");
			return t != null && t.percentDone >= 1;
		}, 20000);
		File course = unpacked("webdemo");
		// the web course's first page also gets a PPT's media.xml and a video
		Files.write(new File(course, "p1/media.xml").toPath(), ("<media><CourseType>ppt</CourseType><slide level=\"0\">"
				+ "<title>一</title><duration>0</duration><file>s1.htm</file><pic>1.jpg</pic></slide></media>").getBytes("UTF-8"));
		Files.write(new File(course, "p1/video.mp4").toPath(), new byte[24]);
		// With type.xml present the web player is chosen even though a media.xml and a video are
		// also there.
		assertTrue(start(page, NewWebActivity.class) instanceof NewWebActivity);
		Files.delete(new File(course, "type.xml").toPath());
		assertTrue(start(page, PPTActivity2.class) instanceof PPTActivity2);
		Files.delete(new File(course, "p1/media.xml").toPath());
		assertTrue(start(page, PageBigVideo.class) instanceof PageBigVideo);
	}

	@Test
	public void scormconfigSetsTheShareOfTheVideoThatCompletesIt() throws Exception {
		PageBigVideo p = play("大学英语", PageBigVideo.class);
		long opened = System.currentTimeMillis();
		// The course's scormconfig sets the completing share to 0.6, passed to the player in its
		// intent.
		assertEquals(0.6, p.getIntent().getDoubleExtra("part", 0), 1e-6);
		// Six seconds of watching are counted before the video's length is known.
		AppStart.settle(6000);
		ShadowVideoView v = shadowOf((VideoView) p.findViewById(R.id.video));
		// a video just long enough that the time studied is 70% of it: over totalpassk 0.6, under the default 0.8
		v.setDuration((int) ((System.currentTimeMillis() - opened) / 0.7));
		// For example, with 6.0 s watched the length is set to 6000 / 0.7, about 8571 ms, so the
		// back press that follows records completion.
		v.getOnPreparedListener().onPrepared(null);
		back(p);
		assertEquals("completed", ImsAdapter.child.status);
	}
}
