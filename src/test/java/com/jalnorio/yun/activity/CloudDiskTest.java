/*
 * Drives the cloud disk opened from the row on tab 4. It covers the root listing and usage
 * figures, folders created in NetFolderActivity, uploads through the photo, document and file
 * pickers, and download and opening. Helpers share the yun field set by openDisk: upload and
 * backToDisk need it, and pickFolder and folderPicker work from a picker screen on top. Results of
 * finishing screens are handed back with returnResult. Two tests watch the upload protocol: a
 * document the site already has goes by hash alone, and a file whose first block the site holds
 * has only the rest sent.
 */
package com.jalnorio.yun.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.ims.PlayCourseTest;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.LoadHtmlActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;
import com.jalnorio.jpushdemo.db.UploadFileDBUtil;
import com.jalnorio.jpushdemo.domain.NetFileItem;

import com.jalnorio.yun.engine.JalnorioYunApi;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import site.AppStart;
import site.Disk;
import site.SiteServer;

/** The cloud disk (job 26): from the "My" page's row to browsing, folders, uploads and opening a file. */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest {
	AppStart app = new AppStart();
	SiteServer site;
	JalnorioYunActivity yun;

	/**
	 * After login, screens get a second to open; a CalendarActivity on top is finished and dropped
	 * from screens so that app.top() is the main screen for openDisk.
	 */
	void logIn(String user, String password) throws Exception {
		site = AppStart.site();
		app.logIn(user, password);
		app.follow(1000);
		if (app.top() instanceof CalendarActivity) {
			app.top().finish();
			app.screens.remove(app.top());
		}
	}

	/** Tab 4, then its cloud-disk row. */
	void openDisk() throws Exception {
		Activity main = app.top();
		main.findViewById(R.id.tag4).performClick();
		// Waits until tab 4's layout holds the my_yun row, then requires it visible before tapping
		// it.
		app.until("the my page", () -> main.findViewById(R.id.my_yun) != null, 10000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_yun).getVisibility());
		main.findViewById(R.id.my_yun).performClick();
		app.until("the cloud disk", () -> app.top() instanceof JalnorioYunActivity, 10000);
		yun = (JalnorioYunActivity) app.top();
	}

	static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// A PullToRefreshListView wraps a ListView; the inner one is returned so adapter reads and
		// item clicks work the same for both kinds.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The names the list shows, from its adapter's rows. */
	static List<String> rows(AdapterView<?> lv) {
		// Rows are built fresh from the adapter with getView(i, null, lv), so rows off screen
		// count too; each entry is the row's text list in toString form, such as "[docs, 3]".
		List<String> out = new ArrayList<String>();
		if (lv.getAdapter() != null)
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View row = lv.getAdapter().getView(i, null, lv);
				out.add(AppStart.texts(row, new ArrayList<String>()).toString());
			}
		return out;
	}

	/**
	 * Matching is by substring of a row's texts, so "docs" is also found in a row named "mydocs".
	 */
	static boolean shows(AdapterView<?> lv, String text) {
		for (String r : rows(lv))
			if (r.contains(text))
				return true;
		return false;
	}

	/** Taps the row showing the text. */
	static void tap(AdapterView<?> lv, String text) {
		// The first matching row is clicked with a freshly built view, its position and adapter
		// id; if none matches, the error lists every row.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (AppStart.texts(row, new ArrayList<String>()).toString().contains(text)) {
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows(lv));
	}

	/** Delivers the picked result of the screen on top back to the one that asked for it. */
	void returnResult(Activity from, Activity to) {
		// Called once from has finished, so its result code and intent are final.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Picks (or creates) a folder in NetFolderActivity, started from the picker. */
	void pickFolder(Activity picker, int button, String folder, boolean create) throws Exception {
		NetFolderActivity nf = folderPicker(picker, button);
		ListView lv = list(nf, R.id.list);
		// With create, the new-folder dialog's EditText gets the name, it is confirmed, and the
		// name must appear in the list before it is tapped.
		if (create) {
			nf.findViewById(R.id.new_folder).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			CoursePage.find(d.getWindow().getDecorView(), EditText.class).setText(folder);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.until("the new folder", () -> shows(lv, folder), 10000);
		}
		tap(lv, folder);
		// The progress bar no longer being visible is taken as the sign that the folder's listing
		// has loaded.
		app.until("inside " + folder, () -> nf.findViewById(R.id.bar).getVisibility() != View.VISIBLE, 10000);
		nf.findViewById(R.id.choose).performClick();
		assertTrue(nf.isFinishing());
		returnResult(nf, picker);
	}

	/** Opens NetFolderActivity from the picker's button, its top-level folders listed. */
	NetFolderActivity folderPicker(Activity picker, int button) throws Exception {
		picker.findViewById(button).performClick();
		app.until("the folder picker", () -> app.top() instanceof NetFolderActivity, 10000);
		NetFolderActivity nf = (NetFolderActivity) app.top();
		// "docs" in the list marks the top-level folders as loaded, so every account used here
		// must have a docs folder.
		app.until("the folders", () -> shows(list(nf, R.id.list), "docs"), 10000);
		return nf;
	}

	static File local(String dir, String name, byte[] data) throws Exception {
		// Files go under external storage, where the pickers look for them.
		File d = new File(Environment.getExternalStorageDirectory(), dir);
		d.mkdirs();
		File f = new File(d, name);
		Files.write(f.toPath(), data);
		return f;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		// Seeding from the clock gives different bytes on each run.
		new Random(System.nanoTime()).nextBytes(b);
		return b;
	}

	/** Back on the disk page: it comes to the front again and reloads. */
	void backToDisk() throws Exception {
		// onResume is called directly to stand for coming back to the disk page, which reloads;
		// the wait ends when the bar is hidden.
		new Instrumentation().callActivityOnResume(yun);
		app.until("the reload", () -> yun.findViewById(R.id.bar).getVisibility() != View.VISIBLE, 10000);
	}

	/** Upload menu, a picker of the kind, the files ticked and sent; the picker closes when the queue is empty. */
	void upload(int kind, Class<? extends Activity> picker, String dir, String name, String folder) throws Exception {
		yun.findViewById(R.id.upload).performClick();
		app.until("the upload menu", () -> app.top() instanceof UploadMenu, 10000);
		app.top().findViewById(kind).performClick();
		app.until("the picker", () -> picker.isInstance(app.top()), 10000);
		Activity p = app.top();
		ListView lv = list(p, R.id.list);
		// With a dir given, the picker first enters that folder, then waits for the file to be
		// listed.
		if (dir != null) {
			tap(lv, dir);
		}
		app.until("the file", () -> shows(lv, name), 15000);
		pickFolder(p, R.id.upload_dir, folder, false);
		assertEquals("上传至：" + folder, ((TextView) p.findViewById(R.id.full_path)).getText().toString());
		tap(lv, name);
		// The upload button counts ticked files, so one tapped file reads "上传(1)".
		assertEquals("上传(1)", ((TextView) p.findViewById(R.id.upload)).getText().toString());
		p.findViewById(R.id.upload).performClick();
		// The picker finishing marks the end of the upload queue, and the upload toast is then
		// expected.
		app.until("the upload done", () -> p.isFinishing(), 20000);
		assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
		backToDisk();
		// Entering the target folder on the reloaded disk page must list the uploaded file.
		tap(list(yun, R.id.yun_list), folder);
		app.until("the file listed", () -> shows(list(yun, R.id.yun_list), name), 10000);
	}

	@Test
	public void browseCreateFolderUploadPhotoAndOpenIt() throws Exception {
		byte[] photo = random(3000);
		String name = "p" + System.nanoTime() + ".jpg";
		local("DCIM/Camera", name, photo);
		logIn("student1", "123456");
		openDisk();
		ListView lv = list(yun, R.id.yun_list);
		app.until("the root folders", () -> shows(lv, "docs") && shows(lv, "photos"), 10000);
		app.until("the usage", () -> ((TextView) yun.findViewById(R.id.total)).getText().length() > 0, 10000);
		// Used and left are parsed after stripping "MB" and must add up to 100 within 0.11, for
		// example 12.3 + 87.7.
		float used = Float.parseFloat(((TextView) yun.findViewById(R.id.use)).getText().toString().replace("MB", ""));
		float left = Float.parseFloat(((TextView) yun.findViewById(R.id.total)).getText().toString().replace("MB", ""));
		assertEquals(100.0f, used + left, 0.11f);

		yun.findViewById(R.id.upload).performClick();
		app.until("the upload menu", () -> app.top() instanceof UploadMenu, 10000);
		app.top().findViewById(R.id.photo).performClick();
		app.until("the photo folders", () -> app.top() instanceof PhotoActivity && shows(list(app.top(), R.id.list), "Camera"), 15000);
		PhotoActivity folders = (PhotoActivity) app.top();
		tap(list(folders, R.id.list), "Camera");
		app.until("the photo grid", () -> app.top() instanceof ChoosePhotoActivity, 10000);
		ChoosePhotoActivity choose = (ChoosePhotoActivity) app.top();
		// A name made from the clock, modulo 100000, gives a new folder on each run against the
		// same site data.
		String folder = "相册" + System.nanoTime() % 100000;
		pickFolder(choose, R.id.upload_path, folder, true);
		assertEquals("上传至：" + folder, ((TextView) choose.findViewById(R.id.full_path)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) choose.findViewById(R.id.grid);
		app.until("the photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		// The grid's items are File objects; the photo is found by name and clicked with its
		// position as id.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((File) grid.getAdapter().getItem(i)).getName().equals(name))
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		assertEquals("上传(1)", ((TextView) choose.findViewById(R.id.upload)).getText().toString());
		choose.findViewById(R.id.upload).performClick();
		app.until("the upload done", () -> choose.isFinishing(), 20000);
		assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
		// The grid's result is delivered to the folder list, which finishes on receiving it.
		returnResult(choose, folders);
		assertTrue(folders.isFinishing());
		HashSet<String> uploaded = new HashSet<String>();
		UploadFileDBUtil.getIntence(yun).getUploaded(uploaded);
		// Each uploaded record reads name#folder/name, for example "p1.jpg#相册5/p1.jpg".
		assertTrue(uploaded.toString(), uploaded.toString().contains(name + "#" + folder + "/" + name));

		backToDisk();
		app.until("the new folder listed", () -> shows(lv, folder), 10000);
		tap(lv, folder);
		app.until("the photo listed", () -> shows(lv, name), 10000);
		assertEquals(folder, ((TextView) yun.findViewById(R.id.yun_dir)).getText().toString());
		tap(lv, name);
		app.until("the file page", () -> app.top() instanceof JalnorioYunFileActiviy, 10000);
		Activity file = app.top();
		assertEquals(name, ((TextView) file.findViewById(R.id.name)).getText().toString());
		file.findViewById(R.id.download).performClick();
		app.until("the download", () -> "打开".equals(((TextView) file.findViewById(R.id.download)).getText().toString()), 10000);
		// The download lands in CrashApplication.path + "download/" + site JGID + "/" + login id +
		// "/" + name; it must lie under external storage and hold exactly the uploaded bytes.
		File saved = new File(CrashApplication.path + "download/" + GloableParameters.login.site[0].JGID + "/"
				+ GloableParameters.login.id + "/" + name);
		assertTrue(saved.getPath(), saved.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

		yun.findViewById(R.id.about).performClick();
		app.until("the about page", () -> app.top() instanceof LoadHtmlActivity, 10000);
		assertEquals("云盘使用说明", ((TextView) app.top().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheMessage() throws Exception {
		logIn("student4", "abc123");
		// The user's stored password is replaced so the disk's login fails; the finally block
		// restores it even when an assertion fails.
		Map<String, String> user = site.row("users", "loginName", "student4");
		String saved = user.get("passwd");
		user.put("passwd", "0123456789abcdef0123456789abcdef");
		try {
			openDisk();
			app.until("the message", () -> "错误的用户名或密码".equals(ShadowToast.getTextOfLatestToast()), 10000);
			// After the settle the same toast must still be the latest, so no later toast replaced
			// it, and the bar must be hidden.
			AppStart.settle(500);
			assertEquals("错误的用户名或密码", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, yun.findViewById(R.id.bar).getVisibility());
		} finally {
			user.put("passwd", saved);
		}
	}

	@Test
	public void theFolderPickerReturnsTheFolderShown() throws Exception {
		logIn("student1", "123456");
		openDisk();
		yun.findViewById(R.id.upload).performClick();
		app.until("the upload menu", () -> app.top() instanceof UploadMenu, 10000);
		app.top().findViewById(R.id.doc).performClick();
		app.until("the picker", () -> app.top() instanceof DocListActivity, 10000);
		Activity p = app.top();
		NetFolderActivity nf = folderPicker(p, R.id.upload_dir);
		tap(list(nf, R.id.list), "docs");
		app.until("inside docs", () -> nf.findViewById(R.id.bar).getVisibility() != View.VISIBLE, 10000);
		// back up to the top level, then choose
		PlayCourseTest.back(nf);
		// Entering docs and then backing out to the top level before choosing must return the top
		// level, which shows as an empty path after "上传至：".
		nf.findViewById(R.id.choose).performClick();
		returnResult(nf, p);
		assertEquals("上传至：", ((TextView) p.findViewById(R.id.full_path)).getText().toString());
	}

	@Test
	public void documentTheSiteHasIsSentByHashAlone() throws Exception {
		String name = "readme" + System.nanoTime() + ".txt";
		// The local file copies the bytes of the stub site's docs/readme.txt under a new name, so
		// the site already knows its content.
		local("Download", name, Files.readAllBytes(Paths.get("stubs/server/data/netdisk/student1/docs/readme.txt")));
		logIn("student1", "123456");
		openDisk();
		app.until("the root folders", () -> shows(list(yun, R.id.yun_list), "docs"), 10000);
		int before = site.requests.size();
		upload(R.id.doc, DocListActivity.class, null, name, "docs");
		// All requests since the count form one string; the hash endpoint must appear and neither
		// block endpoint may.
		String sent = site.requests.subList(before, site.requests.size()).toString();
		assertTrue(sent, sent.contains("/api/uploadwithhash"));
		assertFalse(sent, sent.contains("/api/queryblocks") || sent.contains("/api/blockuploads"));
	}

	@Test
	public void fileWhoseFirstBlockTheSiteHasSendsOnlyTheRest() throws Exception {
		// The file is one full block of random bytes followed by 1000 more random bytes.
		byte[] first = random(JalnorioYunApi.MAXBLOCKSIZE), data = new byte[first.length + 1000];
		System.arraycopy(first, 0, data, 0, first.length);
		System.arraycopy(random(1000), 0, data, first.length, 1000);
		String name = "big" + System.nanoTime() + ".bin";
		local("blk", name, data);
		logIn("student1", "123456");
		// the site holds the first block already, as after an upload broken off
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://netdisk.example/api/blockuploads").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.getOutputStream().write(first);
		assertEquals(200, c.getResponseCode());
		openDisk();
		app.until("the root folders", () -> shows(list(yun, R.id.yun_list), "docs"), 10000);
		// Emptying Disk.received limits it to this upload, and "[1000]" then means only the
		// trailing 1000 bytes were sent.
		Disk.received.clear();
		upload(R.id.file, BrowserActivity.class, "blk", name, "docs");
		assertEquals("[1000]", Disk.received.toString());
		// The listed row must show the file's name followed by ", 0.5MB".
		assertTrue(rows(list(yun, R.id.yun_list)).toString(), shows(list(yun, R.id.yun_list), name + ", 0.5MB"));
	}
}
