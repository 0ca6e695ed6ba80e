/*
 * Publishes a dynamic through the compose screen and checks the result on the site and in the
 * feed. A test logs in, opens the feed tab, composes text with an emoticon, fills photo slots from
 * a faked camera and gallery, and picks an @friend from the follow list. Robolectric launches no
 * other apps, so takePhoto, pickPhoto and back read each started intent and hand its result back
 * with receiveResult. MediaStoreProvider answers the gallery's content URIs from a static list
 * that pickPhoto appends to. newDynamic records every dynamic it finds in published, and
 * restoreSite deletes those rows and their image rows after each test.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.domain.Dynamic;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Publishing a dynamic (job 16): text and emoticon, photos from the camera and the gallery, @friends, sharing. */
@RunWith(RobolectricTestRunner.class)
public class SendDynamicTest {
	AppStart app = new AppStart();
	SiteServer site;
	List<Map<String, String>> published = new ArrayList<>();

	/** The phone's media store as the gallery's pick answers it: content://media/external/images/media/<id>. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Index in this list is the media id in the content URI; startSite clears it before each
		 * test.
		 */
		static final List<String> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_size", "mime_type" });
			// The URI's last segment is used as a list index, so a non-numeric id or one beyond
			// the list throws.
			int id = Integer.parseInt(uri.getLastPathSegment());
			// A single row carrying the file's path in _data and its real length, so the app can
			// open the picked photo by path.
			c.addRow(new Object[] { id, files.get(id), new File(files.get(id)).length(), "image/jpeg" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startSite() throws Exception {
		site = AppStart.site();
		MediaStoreProvider.files.clear();
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
	}

	@After
	public void restoreSite() {
		// For every published dynamic, removes the dynamic and all dynimages rows whose dynamicId
		// matches its id.
		for (Map<String, String> d : published) {
			site.table("dynamics").remove(d);
			site.table("dynimages").removeAll(site.rows("dynimages", "dynamicId", d.get("id")));
		}
	}

	MainFragmentActivity logIn(String user, String password) throws Exception {
		app.logIn(user, password);
		return (MainFragmentActivity) app.top();
	}

	ListView feed(MainFragmentActivity main) throws Exception {
		main.findViewById(R.id.tag0).performClick();
		// Runs the pending main-looper work, such as the fragment switch, so the tab's list view
		// exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = ((PullToRefreshListView) main.getSupportFragmentManager().findFragmentById(R.id.content)
				.getView().findViewById(R.id.list)).getRefreshableView();
		// Polls up to 20 s until the adapter holds more than one entry.
		app.until("the feed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1, 20000);
		return lv;
	}

	SendDynamicActivity compose(MainFragmentActivity main) throws Exception {
		main.findViewById(R.id.iv_edit).performClick();
		app.until("the compose screen", () -> app.top() instanceof SendDynamicActivity, 10000);
		return (SendDynamicActivity) app.top();
	}

	/** A JPEG as a camera or the gallery leaves it on the phone. */
	static String photo(String path, int color) throws Exception {
		// A solid 640x480 bitmap compressed at quality 90, so each slot gets a real, decodable
		// JPEG in the chosen colour.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// The camera's output path may point into a folder that does not exist yet.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return path;
	}

	/** The photo slot's dialog: 拍照 (tv_bt1) answered by the camera, which writes where EXTRA_OUTPUT says. */
	static void takePhoto(Activity send, int slot, int color) throws Exception {
		send.findViewById(slot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_bt1).performClick();
		// Robolectric only records the camera intent; the test writes the photo to EXTRA_OUTPUT
		// itself and then reports RESULT_OK with no data intent.
		Intent camera = shadowOf(send).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(out.getPath(), color);
		shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The slot's dialog: 相册 (tv_bt2), the gallery answering with a media store content URI. */
	static void pickPhoto(Activity send, int slot, int color) throws Exception {
		send.findViewById(slot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_bt2).performClick();
		Intent pick = shadowOf(send).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The id is taken before the add, so it equals the index that query later reads; the first
		// pick gets 0, the second 1.
		int id = MediaStoreProvider.files.size();
		MediaStoreProvider.files.add(photo(send.getExternalFilesDir(null) + "/DCIM/pick" + id + ".jpg", color));
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)));
	}

	/** Hands the result of a finished screen back to the one that started it, as the system does. */
	void back(Activity child, Activity parent) {
		ShadowActivity s = shadowOf(child);
		// Only a finished screen has a result to hand back; the child's own start intent is passed
		// as the request so the parent can match it.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
		// Drops the finished screen from app.screens.
		app.screens.remove(child);
	}

	Map<String, String> newDynamic(int before) {
		List<Map<String, String>> all = site.all("dynamics");
		// An unchanged count means nothing was published, and null is returned.
		if (all.size() == before)
			return null;
		// The newest dynamic is taken to be the last row of the table; it is added to published
		// once, however often it is looked up.
		Map<String, String> d = all.get(all.size() - 1);
		if (!published.contains(d))
			published.add(d);
		return d;
	}

	@Test
	public void textEmojiPhotosAndAtFriendGoToTheSiteAndTopTheFeed() throws Exception {
		MainFragmentActivity main = logIn("student1", "123456");
		ListView lv = feed(main);
		SendDynamicActivity send = compose(main);

		EditText et = (EditText) send.findViewById(R.id.et_share);
		et.setText("周末去图书馆");
		send.findViewById(R.id.tvface).performClick();
		ViewGroup faces = (ViewGroup) send.findViewById(R.id.ll_facechoose);
		((GridView) faces.getChildAt(0)).performItemClick(null, 1, 1);
		assertEquals("周末去图书馆[撇嘴]", et.getText().toString());

		// three photos: the camera, then the gallery twice; the slots fill one after another
		takePhoto(send, R.id.iv_send1, Color.RED);
		pickPhoto(send, R.id.iv_send2, Color.GREEN);
		pickPhoto(send, R.id.iv_send3, Color.BLUE);
		// After three photos the third slot is showing.
		assertEquals(android.view.View.VISIBLE, send.findViewById(R.id.iv_send3).getVisibility());

		// the first one looked at and dropped
		send.findViewById(R.id.iv_send1).performClick();
		app.until("the photo pager", () -> app.top() instanceof ImagePagerLocalActivity, 10000);
		Activity pager = app.top();
		pager.findViewById(R.id.delete).performClick();
		// tv_bt2 confirms the delete in the pager's dialog; back() then returns the pager's result
		// to the compose screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_bt2).performClick();
		pager.onBackPressed();
		back(pager, send);
		// With one photo dropped, two remain and the third slot stays visible.
		assertEquals(android.view.View.VISIBLE, send.findViewById(R.id.iv_send3).getVisibility());

		// @芳芳 from the people I follow
		send.findViewById(R.id.tv_at).performClick();
		app.until("the contacts", () -> app.top() instanceof ContactsActivity, 10000);
		Activity contacts = app.top();
		ListView people = (ListView) contacts.findViewById(R.id.list);
		app.until("my follows", () -> people.getAdapter() != null, 10000);
		// Stays -1 if the name is absent; when it appears more than once, the last match wins.
		int at = -1;
		for (int i = 0; i < people.getAdapter().getCount(); i++)
			if ("芳芳".equals(people.getAdapter().getItem(i)))
				at = i;
		people.performItemClick(null, at, at);
		contacts.findViewById(R.id.ok).performClick();
		back(contacts, send);
		assertEquals("已选择@芳芳", ((TextView) send.findViewById(R.id.tv_atuser)).getText().toString());

		// The count before posting lets newDynamic tell whether a row was added.
		int before = site.all("dynamics").size();
		send.findViewById(R.id.iv_ok).performClick();
		app.until("the site's new dynamic", () -> send.isFinishing(), 20000);
		Map<String, String> d = newDynamic(before);
		assertNotNull(d);
		assertEquals("10001", d.get("userID"));
		assertEquals("周末去图书馆<img src=\"face/ee_2.gif\"/>", d.get("content"));
		// Each chosen friend is sent as a JSON object with id and name.
		assertEquals("[{\"friendId\":\"10003\",\"friendName\":\"芳芳\"}]", d.get("toFriends"));
		List<Map<String, String>> photos = site.rows("dynimages", "dynamicId", d.get("id"));
		// Two images, not three, because the first photo was deleted in the pager.
		assertEquals(2, photos.size());
		// The uploaded bytes of the first image, keyed by its stored path, must be more than a
		// stub.
		assertTrue(site.uploads.get(photos.get(0).get("path")).length > 1000);

		// back on the feed, it tops the list
		back(send, main);
		Dynamic top = (Dynamic) lv.getAdapter().getItem(lv.getHeaderViewsCount());
		assertEquals(d.get("id"), top.id);
		TextView row = (TextView) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.tv_content);
		// The feed row prefixes the @names to the text and renders the emoticon tag as exactly one
		// ImageSpan.
		assertTrue(row.getText().toString().startsWith("@芳芳周末去图书馆"));
		assertEquals(1, ((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length);
	}

	@Test
	public void emptyTextIsRefusedAndTheShareToggleSharesAfterPosting() throws Exception {
		MainFragmentActivity main = logIn("student1", "123456");
		feed(main);
		SendDynamicActivity send = compose(main);
		int before = site.all("dynamics").size();
		send.findViewById(R.id.iv_ok).performClick();
		// Empty text is rejected with a toast before anything is sent; the pause then confirms no
		// row arrives late.
		assertEquals("提交内容不能为空哦", ShadowToast.getTextOfLatestToast());
		AppStart.settle(500);
		assertEquals(before, site.all("dynamics").size());

		((EditText) send.findViewById(R.id.et_share)).setText("分享一下");
		TextView share = (TextView) send.findViewById(R.id.tv_wx);
		// Toggling share on turns the label white.
		share.performClick();
		assertEquals(Color.WHITE, share.getCurrentTextColor());
		send.findViewById(R.id.iv_ok).performClick();
		// Posting with share on shows a share prompt once the success toast has appeared; both
		// must hold before the prompt is read.
		app.until("the share prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
				.isShowing() && "提交成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("分享到微信朋友圈", ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
		// tv_bt2 on the prompt closes the compose screen; the dynamic was already stored before
		// the prompt.
		prompt.findViewById(R.id.tv_bt2).performClick();
		assertTrue(send.isFinishing());
		assertEquals("分享一下", newDynamic(before).get("content"));
	}
}
