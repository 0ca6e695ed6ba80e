/*
 * Drives the settings screens reached from tab 4's gear, starting each test from the login screen
 * with the local server stopped. toSettings logs in through MainShellTest.toMain, passes the
 * calendar sign-in prompt, switches to tab 4 and opens settings. The tests check the
 * SharedPreferences the switches write and the speed limit held in WebServerManager's private
 * static arrays, read through engine by reflection. They also move the storage folder and confirm
 * the local server serves files from the new place, check the low-space warning, and check that
 * feedback arrives as a mail and as a suggestions row.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnorio.WebServerManager;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.Mail;
import site.SiteServer;

/** Settings (job 25), reached from tab 4's gear, as student3. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	AppStart app = new AppStart();
	SiteServer site;
	MainFragmentActivity main;

	@Before
	public void startToLogin() throws Exception {
		site = AppStart.site();
		WebServerManager.stopServer(); // a new process: the local server of an earlier test is not running
		app.toLogin();
	}

	void toSettings() throws Exception {
		main = MainShellTest.toMain(app, "student3", "abc123", null);
		// Logging in as this user shows the calendar sign-in prompt first; its iv3 is clicked to
		// continue to the main screen.
		app.until("the sign-in prompt", () -> app.top() instanceof CalendarActivity, 15000);
		app.top().findViewById(R.id.iv3).performClick();
		MainShellTest.tab(main, 4).performClick();
		AppStart.settle(300);
		main.findViewById(R.id.iv_set).performClick();
		AppStart.settle(300);
	}

	/**
	 * Reads one element of a private static array field of WebServerManager; the tests read index
	 * 1.
	 */
	static Object engine(String field, int direction) throws Exception {
		Field f = WebServerManager.class.getDeclaredField(field);
		f.setAccessible(true);
		return java.lang.reflect.Array.get(f.get(null), direction);
	}

	@Test
	public void switchesAreStoredAndLogoutClearsAutoLogin() throws Exception {
		((CheckBox) app.top().findViewById(R.id.cb_autologin)).setChecked(true);
		toSettings();
		SharedPreferences push = main.getSharedPreferences("allowPush", Context.MODE_PRIVATE);
		SharedPreferences settings = main.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		main.findViewById(R.id.cb_push).performClick();
		// The default of true means a false here proves the click wrote the preference.
		assertFalse(push.getBoolean("allowPush", true));
		main.findViewById(R.id.allow3G).performClick();
		assertTrue(push.getBoolean("allow3G", false));

		main.findViewById(R.id.check_speed).performClick();
		assertTrue(settings.getBoolean("limit", false));
		assertEquals(View.VISIBLE, main.findViewById(R.id.speed).getVisibility());
		// Turning the limit on enables element 1 of the server's limit and sets its starting rate
		// to 100000.
		assertEquals(true, engine("limitOn", 1));
		assertEquals(100000, engine("limitBps", 1));
		SeekBar seek = (SeekBar) main.findViewById(R.id.seek);
		seek.setProgress(1000);
		((ShadowSeekBar) shadowOf(seek)).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("1000KB", ((TextView) main.findViewById(R.id.max)).getText().toString());
		assertEquals(1000, settings.getInt("down", 0));
		// A setting of 1000 shows as "1000KB", is stored as 1000 and reaches the server as 900000.
		assertEquals(900000, engine("limitBps", 1));

		SharedPreferences usr = main.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
		assertTrue(usr.getBoolean("isAutoLogin", false));
		main.findViewById(R.id.logout).performClick();
		app.until("the login screen", () -> app.top() instanceof LoginActivity, 10000);
		// Logout clears the stored auto-login flag, finishes the main screen and leaves the login
		// checkbox unticked.
		assertFalse(usr.getBoolean("isAutoLogin", true));
		assertTrue(main.isFinishing());
		assertFalse(((CheckBox) app.top().findViewById(R.id.cb_autologin)).isChecked());
	}

	/** Makes a folder beside the storage folder with the screen's new-folder dialog and ticks it. */
	File newFolderTicked(SettingCacheActivity c, String name) throws Exception {
		c.findViewById(R.id.ib_dir).performClick();
		Dialog d = MainShellTest.dialog("创建文件夹");
		((EditText) d.findViewById(R.id.et_message)).setText(name);
		MainShellTest.click(d, "确定");
		assertEquals("文件夹创建成功", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) c.findViewById(R.id.cache_lv);
		app.until("the new folder's row", () -> MainShellTest.find(list, name) != null, 5000);
		// find returns a view inside the row, so its parent is the row whose position the item
		// click needs.
		View row = (View) MainShellTest.find(list, name).getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// tv_back shows the folder being listed, so the new folder is that path plus the name.
		return new File(((TextView) c.findViewById(R.id.tv_back)).getText().toString(), name);
	}

	SettingCacheActivity openStorage() throws Exception {
		toSettings();
		main.findViewById(R.id.cache).performClick();
		app.until("the storage folder screen", () -> app.top() instanceof SettingCacheActivity, 10000);
		return (SettingCacheActivity) app.top();
	}

	@Test
	public void movingTheStorageFolderRestartsTheLocalServerThere() throws Exception {
		SettingCacheActivity c = openStorage();
		File old = new File(((TextView) main.findViewById(R.id.cache_path)).getText().toString());
		assertTrue(new File(old, ".JalnorioCommon/html").isDirectory());
		File target = newFolderTicked(c, "store");
		// Registers enough free space for the new folder that the 500M warning does not appear.
		ShadowStatFs.registerStats(target, 1000000, 500000, 500000);
		c.findViewById(R.id.cache_seleok).performClick();
		MainShellTest.click(MainShellTest.dialog("更改路径将删除以前已缓存的内容,是否继续!"), "确定");
		app.until("the move", c::isFinishing, 20000);
		// The move ends the screen with result code 103, which is handed to the main screen by
		// hand because no system does it here.
		assertEquals(103, shadowOf(c).getResultCode());
		shadowOf(main).receiveResult(new Intent(main, SettingCacheActivity.class), 103, shadowOf(c).getResultIntent());
		app.until("the new path shown", () -> target.getPath().equals(((TextView) main.findViewById(R.id.cache_path)).getText().toString()), 5000);

		assertEquals(target.getPath(), main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("path", ""));
		// The old cached content is deleted by the move.
		assertFalse(new File(old, ".JalnorioCommon").exists());
		File html = new File(target, ".JalnorioCommon/html");
		assertTrue(html.isDirectory());
		// A file written into the new html folder and fetched over the local server's port proves
		// the server was restarted there.
		Files.write(new File(html, "moved.txt").toPath(), "here".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = new URL("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/moved.txt").openStream()) {
			assertEquals("here", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aTargetWithoutRoomIsWarnedAbout() throws Exception {
		SettingCacheActivity c = openStorage();
		String old = main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("path", "");
		// No space is registered for this folder, so the check below finds too little room.
		newFolderTicked(c, "small");
		c.findViewById(R.id.cache_seleok).performClick();
		Dialog warning = MainShellTest.dialog("容量不足500M , 建议不修改路径");
		// Cancelling the warning keeps the screen open and leaves the path, the old folder and the
		// running server as they were.
		MainShellTest.click(warning, "取消");
		AppStart.settle(500);
		assertFalse(c.isFinishing());
		assertEquals(old, main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("path", ""));
		assertTrue(new File(old, ".JalnorioCommon/html").isDirectory());
		assertTrue(WebServerManager.getNginxPort() > 0);
	}

	@Test
	public void feedbackIsMailedAndPosted() throws Exception {
		// The mail count before the test, so exactly one new mail can be checked.
		int mails = site.mails.size();
		toSettings();
		main.findViewById(R.id.feed).performClick();
		app.until("the feedback screen", () -> app.top() instanceof FeedActivity, 10000);
		FeedActivity f = (FeedActivity) app.top();
		((EditText) f.findViewById(R.id.edit)).setText("视频偶尔卡顿");
		((EditText) f.findViewById(R.id.num)).setText("13700002222");
		f.findViewById(R.id.ok).performClick();
		app.until("the thanks", () -> MainShellTest.dialog("恭喜您提交成功") != null, 15000);

		assertEquals(mails + 1, site.mails.size());
		Mail.Message m = site.mails.get(mails);
		assertEquals("feedback@mail.example", m.to.get(0));
		// The captured raw bytes are parsed as a MIME message to read its subject and body.
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), new java.io.ByteArrayInputStream(m.data));
		assertEquals("学历在线", mime.getSubject());
		// The body is the feedback text followed by the device details.
		assertTrue(String.valueOf(mime.getContent()).startsWith("视频偶尔卡顿{设备名称:"));
		// The posted suggestion joins the text and the contact number in one note.
		assertTrue(site.all("suggestions").stream().anyMatch(r -> r.get("note").equals("视频偶尔卡顿,联系方式:13700002222")
				&& r.get("userID").equals("student3") && r.get("JGID").equals("demo")));
	}
}
