package com.jalnorio.jpushdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.WebServerManager;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.util.Course;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import site.AppStart;

/** Test steps shared by the course tests: open a course from the study tab, find screens and rows, pull and tap lists, dialogs, a picked photo. */
public class CoursePage {
	/** Logs in, taps the course's row on the study tab and returns its page. */
	static lorrivik.com.PageDetail open(AppStart app, String user, String password, String course) throws Exception {
		app.logIn(user, password);
		View root = screen(app, MainFragmentActivity.class).getWindow().getDecorView();
		ListView[] lv = new ListView[1];
		app.until("the course " + course, () -> (lv[0] = listWith(root, course)) != null, 20000);
		tapPulled(lv[0], row(lv[0], course));
		return await(app, lorrivik.com.PageDetail.class);
	}

	/** Taps a menu of the course page (the first entry of that name). */
	static void menu(AppStart app, lorrivik.com.PageDetail page, String name) throws Exception {
		ListView menus = (ListView) page.findViewById(R.id.lv_menus);
		app.until("the menu " + name, () -> row(menus, name) >= 0, 20000);
		menus.performItemClick(null, row(menus, name), 0);
	}

	/** Follows the app until a screen of the type is open (the sign-in calendar may pop up over any). */
	static <T extends Activity> T await(AppStart app, Class<T> type) throws Exception {
		app.until(type.getSimpleName(), () -> screen(app, type) != null && !screen(app, type).isFinishing(), 20000);
		return screen(app, type);
	}

	/** The newest screen of the type (others, like the sign-in calendar, may open above it), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T screen(AppStart app, Class<T> type) {
		for (int i = app.screens.size() - 1; i >= 0; i--)
			if (type.isInstance(app.screens.get(i)))
				return (T) app.screens.get(i);
		return null;
	}

	static String texts(View v) {
		return String.join("|", AppStart.texts(v, new ArrayList<String>()));
	}

	/** The index of the first adapter row that shows the text (one whole text of the row), or -1. */
	static int row(ListView lv, String text) {
		if (lv == null || lv.getAdapter() == null)
			return -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (AppStart.texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()).contains(text))
				return i;
		return -1;
	}

	/** The adapter position of the course of that name in a course list of the study tab, or -1. */
	@SuppressWarnings("unchecked")
	public static int position(ListView lv, String name) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Map
					&& ((Course) ((Map<String, Object>) lv.getAdapter().getItem(i)).get("course")).coursename.equals(name))
				return i;
		return -1;
	}

	/** A new app process: its own local server, no download controller or course database yet. */
	public static void newProcess() {
		WebServerManager.stopServer();
		GloableParameters.myController = null;
		CourseDao.db = null;
	}

	/** The first view of the type under the view (the view itself included), or null. */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The first list under the view that shows the text, or with text null the first list. */
	static ListView listWith(View v, String text) {
		if (v instanceof ListView && (text == null || row((ListView) v, text) >= 0))
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listWith(((ViewGroup) v).getChildAt(i), text);
				if (l != null)
					return l;
			}
		return null;
	}

	/** The list of a fragment page of a ViewPager. */
	static ListView page(Activity a, int pager, int page) {
		View v = ((android.support.v4.app.FragmentStatePagerAdapter) ((android.support.v4.view.ViewPager) a
				.findViewById(pager)).getAdapter()).getItem(page).getView();
		return v == null ? null : listWith(v, null);
	}

	/** The data rows of a list: the adapter's rows less the refresh header where the list has one. */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	/** Pulls the list down; as on a device, the frame showing the refresh comes before the site's reply. */
	public static void pull(PullToRefreshListView list) {
		list.setRefreshing(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The shown row's view at that adapter position, or null when it is not shown. */
	public static View shown(ListView lv, int position) {
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Taps the shown row at that adapter position. */
	public static void click(ListView lv, int position) {
		lv.performItemClick(shown(lv, position), position, position);
	}

	/** Taps a row of a pull-to-refresh list: row counts the library's refresh header as position 0, as the app does. */
	static void tapPulled(ListView lv, int row) {
		lv.performItemClick(null, row, row);
	}

	/** Taps a button of the latest dialog: R.id.tv_bt2 is the positive one of the app's dialogs. */
	static void dialogButton(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
	}

	/** Answers the gallery pick the activity just asked for with the given file. */
	static void pick(Activity a, java.io.File file) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** A small photo file to pick. */
	static java.io.File photo(Activity a, String name) throws Exception {
		java.io.File f = new java.io.File(a.getCacheDir(), name);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** 修改路径 in the path prompt, then the device's storage chosen in the folder picker and handed back to the screen. */
	public static File chooseStorage(AppStart app, Activity from) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_bt1).performClick();
		app.until("the folder picker", () -> screen(app, FileBrowser.class) != null, 10000);
		FileBrowser browser = screen(app, FileBrowser.class);
		ListView dirs = (ListView) browser.findViewById(R.id.list);
		File storage = Environment.getExternalStorageDirectory();
		for (int i = 0; i < dirs.getAdapter().getCount(); i++)
			if (storage.getName().equals(dirs.getAdapter().getItem(i)))
				click(dirs, i);
		browser.findViewById(R.id.okBtn).performClick();
		if (!browser.isFinishing())
			throw new AssertionError("the folder picker stays open");
		shadowOf(from).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), null);
		return new File(storage, "jalnorioFile");
	}

	/** The file the app opens next, or null after 10 s. */
	public static Intent opened() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			AppStart.settle(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction()))
				return next;
		}
		return null;
	}
}
