/*
 * Drives the course-evaluation screen under Robolectric against the local site server. Each test
 * opens a course page as a student and waits for the seeded comments. It then acts through the UI
 * and checks both the row the site stored in its ratings table and what the list shows. Each test
 * deletes its ratings row in a finally block, so later tests see the seeded data unchanged.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Course evaluation: comments, a rating with a comment, a reply (job 22). */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		// A fresh site handle before each test; both tests read and clean its ratings table.
		site = AppStart.site();
	}

	/** Opens 课程评价 from the course page and waits for the comments. */
	ListView comments(lorrivik.com.PageDetail page) throws Exception {
		// The wait ends only when the seeded comment is row 0, so callers can index rows 0 and 1
		// of the seeded data directly.
		CoursePage.menu(app, page, "课程评价");
		ScoreActivity s = CoursePage.await(app, ScoreActivity.class);
		ListView lv = (ListView) s.findViewById(R.id.list);
		app.until("the comments", () -> CoursePage.row(lv, "讲解清楚，例子丰富。") == 0, 20000);
		return lv;
	}

	View row(ListView lv, int i) {
		// Passing no convertView makes the adapter inflate a new row, so the texts read reflect
		// the adapter's current data.
		return lv.getAdapter().getView(i, null, lv);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void rateTheCourseWithAComment() throws Exception {
		ListView lv = comments(CoursePage.open(app, "student1", "123456", "大学计算机基础"));
		ScoreActivity s = CoursePage.screen(app, ScoreActivity.class);
		// The rating button opens a dialog whose tv_bt2 reveals the rating form; the rating bar
		// sits inside score_layout.
		s.findViewById(R.id.bottom).performClick();
		CoursePage.dialogButton(R.id.tv_bt2);
		((RatingBar) s.findViewById(R.id.score_layout).findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) s.findViewById(R.id.edit)).setText("内容实用，节奏合适。");
		s.findViewById(R.id.bt_submit).performClick();
		// Submission is asynchronous, so the test polls up to 20 s for the success toast before
		// reading the site.
		app.until("the comment sent", () -> "提交评价成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// The stored row is found by its unique content; setRating(4) arrives on the site as the
		// string "4".
		Map<String, String> c = site.row("ratings", "content", "内容实用，节奏合适。");
		try {
			assertEquals("4", c.get("rating"));
			assertEquals("张明", c.get("author"));
			assertEquals("c1001", c.get("project"));
			// The new comment should land at index 2, after the seeded comment (row 0) and its
			// reply (row 1).
			app.until("the new comment listed", () -> CoursePage.row(lv, "内容实用，节奏合适。") == 2, 10000);
			assertEquals(View.VISIBLE, s.findViewById(R.id.text).getVisibility());
			// Once a rating exists, the rating button is hidden and the text view shown instead.
			assertFalse(s.findViewById(R.id.bottom).isShown());
		} finally {
			// Runs even when an assertion fails, so the ratings table never keeps this test's
			// comment.
			site.table("ratings").remove(c);
		}
	}

	@Test
	public void aReplyIsShownUnderItsComment() throws Exception {
		lorrivik.com.PageDetail page = CoursePage.open(app, "student4", "abc123", "大学计算机基础");
		ListView lv = comments(page);
		// Seeded data: row 1 is a reply, shown with the prefix addressing floor 1.
		assertEquals("谢谢你的肯定！", text(row(lv, 1), R.id.content));
		assertEquals("对1楼说：", text(row(lv, 1), R.id.replyto));
		row(lv, 0).findViewById(R.id.reply).performClick();
		// Gives the reply dialog time to appear before getLatestDialog is read.
		AppStart.settle(300);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit)).setText("同意，例子很好懂。");
		d.findViewById(R.id.btn1).performClick();
		app.until("the reply sent", () -> "回复成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		Map<String, String> reply = site.row("ratings", "content", "同意，例子很好懂。");
		try {
			assertEquals("r1", reply.get("replyTo"));
			View score = CoursePage.screen(app, ScoreActivity.class).getWindow().getDecorView();
			AppStart.settle(300);
			// This user only replied, so the rating button must stay visible.
			assertEquals("student4 has not rated: the rating button stays", View.VISIBLE, score.findViewById(R.id.bottom).getVisibility());
			// Finishing and reopening the screen reloads the list from the site; the reply then
			// shows at index 2 with the same prefix as the seeded reply.
			CoursePage.screen(app, ScoreActivity.class).finish();
			ListView again = comments(page);
			assertEquals("同意，例子很好懂。", text(row(again, 2), R.id.content));
			assertEquals("对1楼说：", text(row(again, 2), R.id.replyto));
		} finally {
			site.table("ratings").remove(reply);
		}
	}
}
