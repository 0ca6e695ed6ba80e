/*
 * Checks the settings page's version check against the first row of the site's "app" table.
 * @Before logs in, opens tab 4 and its settings icon, and saves the row's curAppVersion and
 * enforeUpdate. @After puts both back, since tests overwrite them in that row. checkForUpdate taps
 * the check button on the latest main screen and waits for a new PromptDialog. The tests cover a
 * forced update over Wi-Fi, an optional update with the network left as it is, and an installed
 * version equal to the offer.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Job 2: the version check of the settings page against the site's update page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	AppStart app = new AppStart();
	SiteServer site;
	Map<String, String> offered;
	String version, enforce;

	@Before
	public void toSettings() throws Exception {
		site = AppStart.site();
		// The row map is changed in place by the tests, which is why its two values are saved and
		// restored.
		offered = site.table("app").get(0);
		version = offered.get("curAppVersion");
		enforce = offered.get("enforeUpdate");
		app.logIn("student1", "123456");
		MainFragmentActivity main = (MainFragmentActivity) app.top();
		main.findViewById(R.id.tag4).performClick();
		// Each settle lets the tab and then the settings page appear before the next tap.
		AppStart.settle(300);
		main.findViewById(R.id.iv_set).performClick();
		AppStart.settle(300);
	}

	@After
	public void restoreOffer() {
		offered.put("curAppVersion", version);
		offered.put("enforeUpdate", enforce);
	}

	PromptDialog checkForUpdate() throws Exception {
		// The latest dialog before the tap is kept so the wait can tell a newly shown update
		// dialog from an earlier one.
		Dialog before = ShadowDialog.getLatestDialog();
		// reduce((a, b) -> b) keeps the last MainFragmentActivity in screens, the most recently
		// opened one.
		app.screens.stream().filter(a -> a instanceof MainFragmentActivity).reduce((a, b) -> b).get()
				.findViewById(R.id.check).performClick();
		app.until("the update dialog", () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof PromptDialog, 20000);
		return (PromptDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void forcedUpdateCannotBeCancelledAndAForeignApkIsNotInstalled() throws Exception {
		// With enforeUpdate "1" the dialog must not be cancelable and its cancel button tv_bt1
		// must be gone.
		offered.put("enforeUpdate", "1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a connected Wi-Fi network active, the message is desc plus " !" and carries no
		// data-size note, unlike the optional case.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PromptDialog dialog = checkForUpdate();
		assertEquals("发现新版本！", text(dialog, R.id.tv_title));
		assertEquals(offered.get("desc") + " !", text(dialog, R.id.tv_message));
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_bt1).getVisibility());

		// Confirming starts the download; the test waits for the failure toast, requires the apk
		// request to have reached the site, and requires that no file named app_name +
		// "_1.0.4.apk" was kept.
		dialog.findViewById(R.id.tv_bt2).performClick();
		app.until("the refusal", () -> "获取版本信息失败...".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(site.requests.contains("GET site.example/projects/android/app1.0.4.apk"));
		File apk = new File(Environment.getExternalStorageDirectory(),
				app.top().getString(R.string.app_name) + "_1.0.4.apk");
		assertFalse(apk.exists());
	}

	@Test
	public void optionalUpdateOnMobileDataNamesTheSizeAndCanBeCancelled() throws Exception {
		PromptDialog dialog = checkForUpdate();
		// Without the Wi-Fi setup the message adds a data-size note, and the dialog can be
		// cancelled through tv_bt1.
		assertEquals(offered.get("desc") + ",更新需要消耗2.1M流量是否更新 !", text(dialog, R.id.tv_message));
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.findViewById(R.id.tv_bt1).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sameVersionIsTheNewest() throws Exception {
		// Offering exactly the installed versionName must produce the newest-version toast instead
		// of a dialog.
		offered.put("curAppVersion", app.top().getPackageManager().getPackageInfo(app.top().getPackageName(), 0).versionName);
		app.screens.stream().filter(a -> a instanceof MainFragmentActivity).reduce((a, b) -> b).get()
				.findViewById(R.id.check).performClick();
		app.until("the answer", () -> "当前是最新版本!".equals(ShadowToast.getTextOfLatestToast()), 20000);
	}
}
