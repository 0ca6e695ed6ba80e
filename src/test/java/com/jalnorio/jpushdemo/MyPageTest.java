/*
 * Drives the "My" tab, the sign-in calendar and the profile screens for one fixture user against
 * the shared in-memory site. The @Before logs in, waits for the calendar prompt that opens after
 * login and dismisses it through iv3, so each test starts from the main screen. Tests then switch
 * to tab four with tabFour, click entries, and check views, started intents and site rows. @After
 * undoes what the app wrote: the live user row is reset from a copy taken before login, and this
 * month's sign rows for user 10003 are deleted. The expected values assume the fixture user starts
 * at 80 points.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.calendar.CalendarActivity;
import com.jalnorio.jpushdemo.calendar.CalendarAdapter;
import com.jalnorio.yun.activity.JalnorioYunActivity;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** The "My" page (job 24), the sign-in calendar (job 23) and the profile (job 18), as student3. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
	AppStart app = new AppStart();
	SiteServer site;
	MainFragmentActivity main;
	Map<String, String> user, saved;
	int from;

	@Before
	public void toMyPage() throws Exception {
		site = AppStart.site();
		user = site.user("student3");
		saved = new HashMap<>(user);
		from = site.requests.size();
		app.logIn("student3", "abc123");
		main = (MainFragmentActivity) app.top();
		// The calendar prompt opens on its own after login, and the wait can take up to 15
		// seconds. The click below goes to whatever screen is on top, so it must come after this
		// wait.
		app.until("the sign-in prompt", () -> app.top() instanceof CalendarActivity, 15000);
		app.top().findViewById(R.id.iv3).performClick();
	}

	/**
	 * Clicks the fourth tab through the MainShellTest helper. The 300 ms settle lets the fragment
	 * build its views before callers look them up.
	 */
	void tabFour() throws Exception {
		MainShellTest.tab(main, 4).performClick();
		AppStart.settle(300);
	}

	@After
	public void restore() {
		// putAll overwrites every key present in the copy. A key the app added during the test,
		// and that was absent before, would stay.
		user.putAll(saved);
		// LocalDate.toString is ISO yyyy-MM-dd, so the first eight characters keep "yyyy-MM-"
		// (e.g. "2025-03-"). startsWith then matches every day of the current month, including the
		// first-of-month row the sign test adds.
		String month = LocalDate.now().toString().substring(0, 8);
		site.table("signs").removeIf(r -> "10003".equals(r.get("userID")) && r.get("date").startsWith(month));
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
	 * is absent.
	 */
	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheUserAndOpensItsEntries() throws Exception {
		tabFour();
		// The points arrive asynchronously, so the nickname and description are read only once the
		// points line has been filled.
		app.until("the points", () -> "我的积分：80分".equals(text(main, R.id.tv_jifen)), 10000);
		assertEquals("王芳", text(main, R.id.tv_nick));
		assertEquals("我的专业：计算机科学与技术", text(main, R.id.tv_desc));
		app.until("the sign button", () -> "去签到".equals(text(main, R.id.tv_qd)), 10000);
		app.until("the avatar", () -> ((android.widget.ImageView) main.findViewById(R.id.iv_head)).getDrawable() != null, 10000);

		// entries and screens are parallel arrays: clicking entries[i] must start screens[i].
		// Robolectric records the started activity without bringing it up, so main stays on top
		// for the next click.
		int[] entries = { R.id.my_data, R.id.my_dynamic, R.id.my_question, R.id.my_download, R.id.my_yun, R.id.tv_qd };
		Class<?>[] screens = { PersonInfoActivity.class, HomePageActivity.class, ActivityMyQuestion.class,
				DownloadManagerActivityNew.class, JalnorioYunActivity.class, CalendarActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			// getNextStartedActivity takes the intent off the recorded queue, so each pass sees
			// only the intent from its own click.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void signingInMarksTodayAndAddsThePoints() throws Exception {
		LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1);
		// On the first of the month, first equals today, so no earlier day is pre-signed, and the
		// colour check below is skipped as well.
		if (!first.equals(today))
			site.add("signs", "userID", "10003", "date", first.toString());
		tabFour();
		app.until("the sign button", () -> "去签到".equals(text(main, R.id.tv_qd)), 10000);
		main.findViewById(R.id.tv_qd).performClick();
		app.until("the calendar", () -> app.top() instanceof CalendarActivity && !app.top().isFinishing(), 10000);
		CalendarActivity cal = (CalendarActivity) app.top();
		app.until("the points", () -> "80分".equals(text(cal, R.id.tv_jf)), 10000);
		GridView grid = (GridView) cal.findViewById(R.id.gridview);
		// getCurrent gives today's grid position, and the first of the month sits dayOfMonth - 1
		// cells earlier. For example, if today is the 15th at position 18, the first is at 18 - 15
		// + 1 = 4.
		int today0 = ((CalendarAdapter) grid.getAdapter()).getCurrent();
		if (!first.equals(today)) {
			int first0 = today0 - today.getDayOfMonth() + 1;
			// The pre-added sign row for the first must paint that cell's iv_num background with
			// this exact colour.
			assertEquals(0xffffcc80, ((ColorDrawable) grid.getChildAt(first0).findViewById(R.id.iv_num).getBackground()).getColor());
		}

		cal.findViewById(R.id.ll_qd).performClick();
		app.until("signed in", () -> ShadowToast.showedToast("签到成功"), 10000);
		assertEquals("已签到,明天继续哦", text(cal, R.id.tv1));
		// After signing, today's cell gets an AnimationDrawable background instead of a plain
		// colour.
		assertTrue(grid.getChildAt(today0).findViewById(R.id.iv_num).getBackground() instanceof AnimationDrawable);
		// Signing adds 10 points, from 80 to 90. Both the calendar label and the site's score
		// string must show the new value.
		app.until("the award", () -> "90分".equals(text(cal, R.id.tv_jf)), 10000);
		assertEquals("90", user.get("score"));
		assertNotNull(site.rows("signs", "userID", "10003").stream().filter(r -> r.get("date").equals(today.toString())).findFirst().orElse(null));
		// The calendar closes itself. Only after that do the main screen's button and points line
		// reflect the sign-in.
		app.until("the calendar closing", cal::isFinishing, 5000);
		assertEquals("已签到", text(main, R.id.tv_qd));
		app.until("the points on tab 4", () -> "我的积分：90分".equals(text(main, R.id.tv_jifen)), 10000);
	}

	PersonInfoActivity openProfile() throws Exception {
		tabFour();
		main.findViewById(R.id.my_data).performClick();
		app.until("the profile", () -> app.top() instanceof PersonInfoActivity, 10000);
		PersonInfoActivity p = (PersonInfoActivity) app.top();
		// The phone number is the last field checked to confirm that the profile data has loaded,
		// so callers get a filled screen.
		app.until("the profile data", () -> "13700002222".equals(text(p, R.id.tv_phonenum)), 10000);
		return p;
	}

	@Test
	public void profileChecksAndSavesTheContacts() throws Exception {
		PersonInfoActivity p = openProfile();
		assertEquals("芳芳", text(p, R.id.name));
		assertEquals("23456789", text(p, R.id.tv_qq));
		assertEquals("wangfang@mail.example", text(p, R.id.tv_yx));
		assertEquals("计算机科学与技术 演示学院 专升本 2014级",
				text(p, R.id.tv_zy) + " " + text(p, R.id.tv_xxzx) + " " + text(p, R.id.tv_cc) + " " + text(p, R.id.tv_nj));
		// Profile fields are disabled until the edit button is tapped.
		assertFalse(p.findViewById(R.id.tv_yx).isEnabled());

		p.findViewById(R.id.edit).performClick();
		EditText mail = (EditText) p.findViewById(R.id.tv_yx);
		assertTrue(mail.isEnabled());
		mail.setText("wangfang@mail");
		p.findViewById(R.id.iv_ok).performClick();
		// A mail without a dot in the domain is rejected with a toast, and the save confirmation
		// dialog never opens.
		assertEquals("邮箱地址不合法", ShadowToast.getTextOfLatestToast());
		assertNull(MainShellTest.dialog("确定要保存个人资料的修改吗？"));
		EditText phone = (EditText) p.findViewById(R.id.tv_phonenum);
		phone.setText("13700003333");
		p.findViewById(R.id.iv_ok).performClick();
		// Changing another field does not let the invalid mail pass the check.
		assertNull("a new phone number does not let the bad mail through", MainShellTest.dialog("确定要保存个人资料的修改吗？"));
		// The phone is put back to the stored number so the save below changes only the mail.
		phone.setText("13700002222");

		mail.setText("fang@school.example");
		p.findViewById(R.id.iv_ok).performClick();
		MainShellTest.click(MainShellTest.dialog("确定要保存个人资料的修改吗？"), "确定");
		app.until("saved", () -> ShadowToast.showedToast("修改成功"), 10000);
		assertEquals("fang@school.example", user.get("email"));
		assertEquals("13700002222", user.get("phone"));
		// A successful save writes email and phone into the site's user row and closes the profile
		// screen.
		assertTrue(p.isFinishing());

		// Opens another user's profile through the userId and isSelf extras. That view masks the
		// phone number and hides the edit button.
		Intent other = new Intent(main, PersonInfoActivity.class).putExtra("userId", "10001").putExtra("isSelf", false);
		PersonInfoActivity o = (PersonInfoActivity) app.launch(PersonInfoActivity.class, other);
		app.until("another user's profile", () -> "小明".equals(text(o, R.id.name)), 10000);
		assertEquals("138****5678", text(o, R.id.tv_phonenum));
		assertNotEquals(android.view.View.VISIBLE, o.findViewById(R.id.edit).getVisibility());
	}

	@Test
	public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
		PersonInfoActivity p = openProfile();
		p.findViewById(R.id.image).performClick();
		MainShellTest.click(MainShellTest.dialog("从相册选择"), "从相册选择");
		// The gallery option starts an ACTION_PICK for a result. receiveResult hands back a
		// MediaStore image uri as if an image had been chosen.
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked uri is then passed on to a crop request. Its result carries the cropped
		// Bitmap in the "data" extra, so a 150×150 bitmap stands in for it here.
		Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3abcd4);
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		app.until("uploaded", () -> ShadowToast.showedToast("修改成功"), 10000);
		String photo = user.get("photo");
		// The stored photo URL carries the upload path with the user id prefix. Its path part,
		// without the host, is the key into site.uploads.
		assertTrue(photo, photo.startsWith("http://site.example/workspace/upload/photo/10003_"));
		byte[] jpeg = site.uploads.get(photo.substring("http://site.example".length()));
		// The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the upload was encoded as
		// JPEG.
		assertEquals(0xff, jpeg[0] & 0xff);
		assertEquals(0xd8, jpeg[1] & 0xff);
		assertEquals(photo, GloableParameters.login.headphotoURL);
	}
}
