/*
 * Checks that the login screen offers offline study when no network is available, and that the
 * offline screen lists a course downloaded during an earlier online session. The test first logs
 * in online, hands a Course to a Controller the way the course page does, and waits for its
 * download to finish. It then clears every network from Robolectric's ConnectivityManager and
 * resets the global login state before going back to login. @After removes the download from
 * WebServerManager, whose list is static and outlives the test.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.jalnorio.WebServerManager;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.Course;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.AppStart;

/** Job 4: offline study from the login screen when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class OffLineTest {
	AppStart app = new AppStart();

	@Test
	public void noNetworkOffersTheDownloadedCourses() throws Exception {
		AppStart.site();
		app.toLogin();
		View offline = app.top().findViewById(R.id.login_offline);
		// While a network is available, the offline entry stays hidden.
		assertEquals(View.GONE, offline.getVisibility());
		((EditText) app.top().findViewById(R.id.usr)).setText("student1");
		((EditText) app.top().findViewById(R.id.pwd)).setText("123456");
		app.top().findViewById(R.id.login).performClick();
		app.until("the welcome screen", () -> app.top() instanceof WelcomeActivity, 20000);

		// a course downloaded in that session, as the course page's 离线缓存 hands it to the controller
		Course c = new Course();
		c.onlineid = "c1001";
		c.courseid = "pptdemo";
		c.coursename = "大学计算机基础";
		c.filename = "pptdemo";
		c.torname = "pptdemo.wat";
		c.url = "http://site.example/packages/pptdemo.wat";
		c.type = "1";
		c.isDownload = true;
		c.absurl = "demo/c1001";
		Controller controller = new Controller(app.top());
		controller.addCourse(c, "");
		// percentDone reaching 1f means the package file is fully downloaded.
		app.until("the download", () -> controller.getTorrentState("pptdemo.wat").percentDone >= 1f, 20000);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the networks and nulling the active network info together make connectivity
		// checks report no connection.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The globals and the controller are cleared so the offline screen has to find the course
		// without anything the online session kept in memory.
		GloableParameters.setAllNull();
		GloableParameters.myController = null;
		app.toLogin();
		offline = app.top().findViewById(R.id.login_offline);
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.performClick();
		app.until("the offline screen", () -> app.top() instanceof OffLineActivity, 10000);
		List<String> names = new ArrayList<String>();
		// The course list is rebuilt on each poll, and names is cleared first so titles are not
		// counted twice.
		app.until("the downloaded course", () -> {
			names.clear();
			LoginTest.courses(app.top().getWindow().getDecorView(), names);
			return names.contains("大学计算机基础");
		}, 20000);
		// A course that was never downloaded must not be offered offline.
		assertFalse(names.contains("高等数学（一）"));
	}

	@After
	public void forgetTheDownload() {
		WebServerManager.removetor("pptdemo.wat"); // the engine's list outlives a test in this JVM
	}
}
