/*
 * Robolectric tests cover a course's homework through CoursePage helpers: the list, a homework's
 * detail, the hand-in screen and a file linked from the detail. homework() opens the course's
 * homework list and waits for it to load, and detail() taps a row and waits until the detail's
 * description is visible. The hand-in test submits text, then a photo, checks that the site's
 * handins row holds both, and removes that row in a finally block. The other tests read a graded
 * homework and follow a file link from the detail's web view.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.AppStart;
import site.SiteServer;

/** Homework: list, detail, hand-in (job 20). */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		site = AppStart.site();
	}

	/** The homework list of 大学计算机基础, loaded. */
	ListView homework(String user, String password) throws Exception {
		CoursePage.menu(app, CoursePage.open(app, user, password, "大学计算机基础"), "课程作业");
		CourseworkActivity list = CoursePage.await(app, CourseworkActivity.class);
		ListView lv = CoursePage.listWith(list.getWindow().getDecorView(), null);
		// Both homework rows are expected once loaded; waiting for the second title is taken as
		// the list being ready.
		app.until("the homework", () -> CoursePage.row(lv, "第二次作业：数制转换") >= 0, 20000);
		return lv;
	}

	WorkDetailActivity detail(ListView lv, String title) throws Exception {
		CoursePage.tapPulled(lv, CoursePage.row(lv, title));
		WorkDetailActivity d = CoursePage.await(app, WorkDetailActivity.class);
		// The description block becomes visible only once the detail is loaded.
		app.until("the detail", () -> d.findViewById(R.id.rl_desc).getVisibility() == View.VISIBLE, 20000);
		return d;
	}

	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void handInTextThenAPhotoKeepsBothParts() throws Exception {
		ListView lv = homework("student1", "123456");
		// Exactly two homework rows; the first homework sits right after the headers.
		assertEquals(2, CoursePage.rows(lv));
		assertEquals(lv.getHeaderViewsCount(), CoursePage.row(lv, "第一次作业：计算机系统组成"));
		assertTrue(CoursePage.texts(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv)).contains("2030-03-25 23:59:59"));
		assertTrue(CoursePage.texts(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv)).contains("作业一"));
		assertTrue(CoursePage.texts(lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, null, lv)).contains("作业二"));
		WorkDetailActivity d = detail(lv, "第一次作业：计算机系统组成");
		assertEquals("第一次作业：计算机系统组成", text(d, R.id.tv_desc));
		assertEquals("结束时间: 2030-03-25 23:59:59", text(d, R.id.tv_end));
		d.findViewById(R.id.rl_desc).performClick();
		SendHomeWorkActivity send = CoursePage.await(app, SendHomeWorkActivity.class);
		ListView rows = (ListView) send.findViewById(R.id.lv_answer);
		// The first row of the hand-in list is the homework's title and introduction, joined by a
		// newline.
		app.until("the homework", () -> CoursePage.row(rows,
				"作业题目:第一次作业：计算机系统组成\n作业简介:简述计算机硬件系统的五大组成部分及其作用。") == 0, 20000);
		((EditText) send.findViewById(R.id.et_comment)).setText("运算器和控制器组成CPU。");
		send.findViewById(R.id.bt_sub).performClick();
		// The submit is asynchronous; wait until the site holds a hand-in by user 10001.
		app.until("the text handed in", () -> handIn("10001") != null, 20000);
		try {
			AppStart.settle(500);
			send.findViewById(R.id.iv_pho).performClick();
			CoursePage.dialogButton(R.id.tv_bt2);
			CoursePage.pick(send, CoursePage.photo(send, "hw.png"));
			app.until("the photo handed in", () -> handIn("10001").get("answer").contains("<img"), 20000);
			String answer = handIn("10001").get("answer");
			// The answer keeps the text paragraph and adds one image tag named from the user id, a
			// number and img0, for example <p>…</p><img src=/incoming/10001_demo_123_img0.jpg/>.
			assertTrue(answer, answer.matches("<p>运算器和控制器组成CPU。</p><img src=/incoming/10001_demo_\\d+_img0\\.jpg/>"));
			// The replaceAll keeps what lies between src= and />, for example
			// /incoming/10001_demo_123_img0.jpg, and with /learning in front it must be a key of
			// the site's uploads.
			assertTrue(site.uploads.containsKey("/learning" + answer.replaceAll(".*src=(.*)/>", "$1")));
			// opened again: the teacher's and the student's avatars and the handed-in photo come from the site
			send.finish();
			d.findViewById(R.id.rl_desc).performClick();
			ListView again = (ListView) CoursePage.await(app, SendHomeWorkActivity.class).findViewById(R.id.lv_answer);
			// Opened again, three rows show: the teacher's avatar at row 0, the student's avatar
			// at row 1 and the handed-in photo at row 2.
			app.until("the pictures", () -> again.getChildCount() == 3 && drawn(again, 0, R.id.iv_userhead)
					&& drawn(again, 1, R.id.iv_userhead2) && drawn(again, 2, R.id.iv_content2), 20000);
		} finally {
			// The hand-in row is removed even when an assertion fails, so a later run starts
			// without one.
			site.table("handins").remove(handIn("10001"));
		}
	}

	/** Whether the shown row's image view has a picture. */
	static boolean drawn(ListView lv, int row, int id) {
		// A row that is not shown gives null and so counts as not drawn.
		View v = CoursePage.shown(lv, row);
		return v != null && ((ImageView) v.findViewById(id)).getDrawable() != null;
	}

	/**
	 * The hand-in for homework hw1 by this user, or null when there is none.
	 */
	Map<String, String> handIn(String user) {
		for (Map<String, String> h : site.rows("handins", "homeworkId", "hw1"))
			if (h.get("userID").equals(user))
				return h;
		return null;
	}

	@Test
	public void aLinkedFileGoesToTheChosenFolderAndOpens() throws Exception {
		WorkDetailActivity d = detail(homework("student1", "123456"), "第二次作业：数制转换");
		WebView web = (WebView) d.findViewById(R.id.rl_wv);
		// Calls the web view's client as a tap on a file link would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://site.example/mobile/files/exam-guide.txt");
		// The file must land in the folder picked in the storage choice, be non-empty, and be the
		// data of the view intent.
		File got = new File(CoursePage.chooseStorage(app, d), "exam-guide.txt");
		Intent view = CoursePage.opened();
		assertEquals(Uri.fromFile(got), view.getData());
		assertTrue(got.length() > 0);
	}

	@Test
	public void aGradedHomeworkShowsItsScoreCommentAndAnswer() throws Exception {
		ListView lv = homework("student3", "abc123");
		View row = lv.getAdapter().getView(CoursePage.row(lv, "第一次作业：计算机系统组成"), null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_score).getVisibility());
		// The score is drawn as two digit images, num9 then num0.
		assertEquals(R.drawable.num9, shadowOf(((ImageView) row.findViewById(R.id.ivnum1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.num0, shadowOf(((ImageView) row.findViewById(R.id.ivnum2)).getDrawable()).getCreatedFromResId());
		View other = lv.getAdapter().getView(CoursePage.row(lv, "第二次作业：数制转换"), null, lv);
		assertEquals(View.GONE, other.findViewById(R.id.rl_score).getVisibility());
		WorkDetailActivity d = detail(lv, "第一次作业：计算机系统组成");
		assertEquals("作业状态: 已批改", text(d, R.id.tv_status));
		assertEquals("教师评语: 回答完整，很好。", text(d, R.id.tv_teasay));
		d.findViewById(R.id.rl_desc).performClick();
		SendHomeWorkActivity send = CoursePage.await(app, SendHomeWorkActivity.class);
		ListView rows = (ListView) send.findViewById(R.id.lv_answer);
		// The student's answer follows the homework text, at row 1.
		app.until("the handed-in answer", () -> CoursePage.row(rows, "运算器、控制器、存储器、输入设备和输出设备。") == 1, 20000);
	}
}
