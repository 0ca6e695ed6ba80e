/*
 * Covers course questions and answers for one course: asking with a photo, paging, the teacher
 * tab, collecting, resending failed answers, follow-ups, search, the My tab entries and the
 * fallback to stored questions. Navigation goes through CoursePage helpers. Failures are forced by
 * pointing one GlobalUrl static at DEAD and restoring it in a finally block. Site rows a test adds
 * are also removed in finally blocks, so the shared SiteServer keeps its fixture data for the next
 * test.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.data.GlobalUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.AppStart;
import site.SiteServer;

/** Course questions and answers (job 19). */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		site = AppStart.site();
	}

	/** An address nothing answers: a request there fails as with no network. */
	static final String DEAD = "http://127.0.0.1:9/";

	/** The question hub of 大学计算机基础 for student1, its new questions loaded. */
	ActivityGetQuestion hub() throws Exception {
		CoursePage.menu(app, CoursePage.open(app, "student1", "123456", "大学计算机基础"), "课程答疑");
		ActivityGetQuestion hub = CoursePage.await(app, ActivityGetQuestion.class);
		// The hub counts as ready once a known fixture question appears on page 0 of vp_question.
		app.until("the new questions", () -> CoursePage.row(list(hub), "二进制怎么转换成十进制？") >= 0, 20000);
		return hub;
	}

	/** Opens a question of the hub's list and returns its detail screen, answers loaded. */
	QuestionDetailActivity detail(ActivityGetQuestion hub, String title) throws Exception {
		ListView lv = list(hub);
		CoursePage.tapPulled(lv, CoursePage.row(lv, title));
		app.until("the detail", () -> {
			QuestionDetailActivity d = CoursePage.screen(app, QuestionDetailActivity.class);
			// The detail is ready once its bar is no longer visible, meaning the answers have
			// finished loading.
			return d != null && !d.isFinishing() && d.findViewById(R.id.bar).getVisibility() != View.VISIBLE;
		}, 20000);
		return CoursePage.screen(app, QuestionDetailActivity.class);
	}

	ListView list(ActivityGetQuestion hub) {
		return CoursePage.page(hub, R.id.vp_question, 0);
	}

	@Test
	public void askWithAPhotoTopsTheNewQuestions() throws Exception {
		ActivityGetQuestion hub = hub();
		hub.findViewById(R.id.iv_question).performClick();
		SendQuestionActivity ask = CoursePage.await(app, SendQuestionActivity.class);
		((EditText) ask.findViewById(R.id.et_question)).setText("冯诺依曼结构有哪些部件？");
		((EditText) ask.findViewById(R.id.et_desc)).setText("请老师讲一下。");
		ask.findViewById(R.id.iv_send1).performClick();
		// tv_bt2 in the photo-source dialog leads to picking a file, and pick then feeds the
		// created photo back to the screen.
		CoursePage.dialogButton(R.id.tv_bt2);
		CoursePage.pick(ask, CoursePage.photo(ask, "q.png"));
		ask.findViewById(R.id.iv_ok).performClick();
		app.until("the question sent", () -> ask.isFinishing(), 20000);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> q = site.row("questions", "title", "冯诺依曼结构有哪些部件？");
		try {
			assertEquals("10001", q.get("userID"));
			assertEquals("c1001", q.get("course"));
			// The image is stored under /incoming with the user id, the site and a numbered
			// suffix. site.uploads keys it with a "/learning" prefix.
			assertTrue(q.get("imgs"), q.get("imgs").matches("/incoming/10001_demo_\\d+_img0\\.jpg"));
			assertTrue(site.uploads.containsKey("/learning" + q.get("imgs")));
			// The new question must be the first row after the headers.
			app.until("the new question on top", () -> list(hub) != null
					&& CoursePage.row(list(hub), "冯诺依曼结构有哪些部件？") == list(hub).getHeaderViewsCount(), 20000);
		} finally {
			// The row is removed even when an assertion fails. If q is null, remove(null) finds
			// nothing.
			site.table("questions").remove(q);
		}
	}

	@Test
	public void aFailedUploadEndsTheSpinnerAndASecondTapSendsNothingMore() throws Exception {
		ActivityGetQuestion hub = hub();
		hub.findViewById(R.id.iv_question).performClick();
		SendQuestionActivity ask = CoursePage.await(app, SendQuestionActivity.class);
		((EditText) ask.findViewById(R.id.et_question)).setText("只问一次的问题");
		ask.findViewById(R.id.iv_send1).performClick();
		CoursePage.dialogButton(R.id.tv_bt2);
		CoursePage.pick(ask, CoursePage.photo(ask, "q.png"));
		String upload = GlobalUrl.SAVE_UOLOADFILE_URL;
		GlobalUrl.SAVE_UOLOADFILE_URL = DEAD + "upload";
		try {
			ask.findViewById(R.id.iv_ok).performClick();
			app.until("the failure", () -> "对不起,本次提交未成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
			// After a failed upload the progress bar is hidden, and the screen stays open for
			// another try.
			assertEquals(View.GONE, ask.findViewById(R.id.bar).getVisibility());
		} finally {
			GlobalUrl.SAVE_UOLOADFILE_URL = upload;
		}
		// Two quick taps after the address is restored must store exactly one question.
		ask.findViewById(R.id.iv_ok).performClick();
		ask.findViewById(R.id.iv_ok).performClick();
		app.until("the question sent", () -> ask.isFinishing(), 20000);
		// The settle gives a possible second request time to arrive before the rows are counted.
		AppStart.settle(1000);
		List<Map<String, String>> sent = site.rows("questions", "title", "只问一次的问题");
		// The rows are removed before the assertion so a failing count does not leave them on the
		// site.
		site.table("questions").removeAll(sent);
		assertEquals(1, sent.size());
	}

	@Test
	public void pullUpLoadsTheNextPageOfNewQuestions() throws Exception {
		List<Map<String, String>> added = new ArrayList<>();
		// The twelve added questions are dated 2025-01-01 at 10:01 to 10:12. Together with the
		// three fixture questions that makes 15 rows, with 旧问题1 the oldest and last.
		for (int i = 1; i <= 12; i++)
			added.add(site.add("questions", "id", "t-q" + i, "site", "demo", "course", "c1001", "groupId", "", "userID",
					"10001", "title", "旧问题" + i, "body", "", "publishData", String.format("2025-01-01 10:%02d:00", i), "imgs", ""));
		try {
			ListView lv = list(hub());
			app.until("the first page", () -> CoursePage.rows(lv) == 10, 20000);
			lv.setSelection(CoursePage.rows(lv));
			AppStart.settle(300);
			// Dragging the list's parent up by 400 pixels triggers the pull-up load of the next
			// page.
			com.jalnorio.fragment.FriendFeedTest.drag((View) lv.getParent(), -400);
			app.until("the next page", () -> CoursePage.rows(lv) == 15, 20000);
			assertEquals(lv.getHeaderViewsCount() + 14, CoursePage.row(lv, "旧问题1"));
		} finally {
			site.table("questions").removeAll(added);
		}
	}

	@Test
	public void theTeacherPageShowsOnlyQuestionsATeacherAnswered() throws Exception {
		ActivityGetQuestion hub = hub();
		hub.findViewById(R.id.tv_finishih_question).performClick();
		app.until("the teacher page", () -> CoursePage.row(CoursePage.page(hub, R.id.vp_question, 1),
				"操作系统和应用软件有什么区别？") >= 0, 20000);
		// Page 1 of vp_question holds the teacher tab, and exactly one fixture question there has
		// a teacher's answer.
		assertEquals(1, CoursePage.rows(CoursePage.page(hub, R.id.vp_question, 1)));
	}

	@Test
	public void collectThenUncollectAndAFailedCollectClosesItsDialog() throws Exception {
		QuestionDetailActivity d = detail(hub(), "第一次作业可以用手写拍照提交吗？");
		d.findViewById(R.id.collection).performClick();
		app.until("collected", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(1, collections("q3"));
		d.findViewById(R.id.collection).performClick();
		app.until("uncollected", () -> collections("q3") == 0, 20000);
		AppStart.settle(500);
		String save = GlobalUrl.SAVE_COLLECTION_URL;
		GlobalUrl.SAVE_COLLECTION_URL = DEAD + "collect";
		try {
			d.findViewById(R.id.collection).performClick();
			// A loading dialog shows while the collect request runs. When the request fails, the
			// dialog closes and no collection row is written.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			app.until("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		} finally {
			GlobalUrl.SAVE_COLLECTION_URL = save;
		}
		assertEquals(0, collections("q3"));
	}

	int collections(String q) {
		// Counts only user 10001's collections of the question.
		return site.rows("collections", "questionId", q).stream().filter(c -> c.get("userID").equals("10001")).toArray().length;
	}

	/** The last row's failure mark of the answer screen. */
	/** The failure mark that shows, else the last row's. */
	View failMark(ListView rows) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			View mark = rows.getChildAt(i).findViewById(R.id.iv_fail);
			if (mark != null && mark.getVisibility() == View.VISIBLE)
				return mark;
		}
		return rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.iv_fail);
	}

	/** Sends again the failed row, once its failure shows. */
	void sendAgain(ListView rows) throws Exception {
		app.until("the failure", () -> "对不起,本次提交未成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		app.until("the failure mark", () -> failMark(rows).getVisibility() == View.VISIBLE, 5000);
		// The toast is cleared so the next wait for a failure toast cannot match this one.
		ShadowToast.reset();
		failMark(rows).performClick();
		CoursePage.dialogButton(R.id.tv_bt2);
	}

	@Test
	public void aFailedAnswerAndAFailedPhotoAreSentAgain() throws Exception {
		QuestionDetailActivity d = detail(hub(), "第一次作业可以用手写拍照提交吗？");
		d.findViewById(R.id.tv_answer).performClick();
		SendAnswerActivity send = CoursePage.await(app, SendAnswerActivity.class);
		assertEquals("回答", ((Button) send.findViewById(R.id.bt_sub)).getText().toString());
		ListView rows = (ListView) send.findViewById(R.id.lv_answer);
		String save = GlobalUrl.SAVE_ANSWER_URL, upload = GlobalUrl.SAVE_UOLOADFILE_URL;
		try {
			GlobalUrl.SAVE_ANSWER_URL = DEAD + "answer";
			((EditText) send.findViewById(R.id.et_comment)).setText("可以，拍清楚即可。");
			send.findViewById(R.id.bt_sub).performClick();
			app.until("the failure", () -> "对不起,本次提交未成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
			GlobalUrl.SAVE_ANSWER_URL = save;
			// a later answer goes through first, so the failed row is no longer the last
			((EditText) send.findViewById(R.id.et_comment)).setText("字迹要清楚。");
			send.findViewById(R.id.bt_sub).performClick();
			app.until("the later answer stored", () -> site.row("answers", "body", "字迹要清楚。") != null, 20000);
			sendAgain(rows);
			app.until("the answer stored", () -> site.row("answers", "body", "可以，拍清楚即可。") != null, 20000);
			// An answer sent straight to the question has an empty parent.
			assertEquals("", site.row("answers", "body", "可以，拍清楚即可。").get("parent"));
			app.until("the row sent", () -> failMark(rows).getVisibility() != View.VISIBLE, 10000);
			GlobalUrl.SAVE_UOLOADFILE_URL = DEAD + "upload";
			send.findViewById(R.id.iv_pho).performClick();
			CoursePage.dialogButton(R.id.tv_bt2);
			CoursePage.pick(send, CoursePage.photo(send, "a.png"));
			app.until("the failure", () -> "对不起,本次提交未成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
			GlobalUrl.SAVE_UOLOADFILE_URL = upload;
			sendAgain(rows);
			// A photo-only answer is stored with an empty body, so the empty body finds that row.
			app.until("the photo answer stored", () -> site.row("answers", "body", "") != null, 20000);
			assertTrue(site.row("answers", "body", "").get("imgs").startsWith("/incoming/10001_demo_"));
			app.until("the photo row sent", () -> failMark(rows).getVisibility() != View.VISIBLE, 10000);
		} finally {
			GlobalUrl.SAVE_ANSWER_URL = save;
			GlobalUrl.SAVE_UOLOADFILE_URL = upload;
			// Every answer on q3 is removed, which covers both the resent text answers and the
			// photo answer.
			site.table("answers").removeAll(site.rows("answers", "questionId", "q3"));
		}
	}

	@Test
	public void theAskerFollowsUpTheAnswerOfAnother() throws Exception {
		QuestionDetailActivity own = detail(hub(), "二进制怎么转换成十进制？");
		// On the asker's own question the bottom answer bar is hidden. Tapping another user's
		// answer opens a follow-up instead.
		assertEquals(View.GONE, own.findViewById(R.id.rl_bottom).getVisibility());
		((ListView) own.findViewById(R.id.lv_answer)).performItemClick(null, 0, 0);
		SendAnswerActivity follow = CoursePage.await(app, SendAnswerActivity.class);
		assertEquals("追问", ((Button) follow.findViewById(R.id.bt_sub)).getText().toString());
		((EditText) follow.findViewById(R.id.et_comment)).setText("那小数部分呢？");
		follow.findViewById(R.id.bt_sub).performClick();
		app.until("the follow-up stored", () -> site.row("answers", "body", "那小数部分呢？") != null, 20000);
		Map<String, String> up = site.row("answers", "body", "那小数部分呢？");
		site.table("answers").remove(up);
		assertEquals("q2", up.get("questionId"));
		// A follow-up stores the answered row's id, a3, as its parent.
		assertEquals("a3", up.get("parent"));
	}

	void search(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_search)).setText(text);
		d.findViewById(R.id.tv_search).performClick();
	}

	@Test
	public void searchWithNoMatchThenWithMorePages() throws Exception {
		ActivityGetQuestion hub = hub();
		hub.findViewById(R.id.iv_search).performClick();
		search("没有这样的问题");
		app.until("no result", () -> "暂无相关搜索结果".equals(ShadowToast.getTextOfLatestToast()), 20000);
		List<Map<String, String>> added = paged("2025-03-01");
		try {
			hub.findViewById(R.id.iv_search).performClick();
			search("分页题");
			SearchQuestionActivity found = CoursePage.await(app, SearchQuestionActivity.class);
			ListView lv = CoursePage.listWith(found.getWindow().getDecorView(), null);
			assertEquals(10, CoursePage.rows(lv));
			// 分页题11 is the newest (08:21), so it heads the first page of ten.
			assertEquals(lv.getHeaderViewsCount(), CoursePage.row(lv, "分页题11"));
			pull(lv, true);
			// The second page brings the one remaining result, which makes 11 rows with 分页题1 last.
			app.until("the second page", () -> CoursePage.rows(lv) == 11, 20000);
			assertEquals(lv.getHeaderViewsCount() + 10, CoursePage.row(lv, "分页题1"));
		} finally {
			site.table("questions").removeAll(added);
		}
	}

	@Test
	public void myQuestionsAndCollectionsFromTheMyTab() throws Exception {
		app.logIn("student1", "123456");
		MainFragmentActivity main = CoursePage.screen(app, MainFragmentActivity.class);
		main.findViewById(R.id.tag4).performClick();
		app.until("the my tab", () -> main.findViewById(R.id.my_question) != null, 20000);
		main.findViewById(R.id.my_question).performClick();
		ActivityMyQuestion mine = CoursePage.await(app, ActivityMyQuestion.class);
		app.until("my questions", () -> CoursePage.row(CoursePage.page(mine, R.id.vp_question, 0),
				"二进制怎么转换成十进制？") >= 0, 20000);
		ListView asked = CoursePage.page(mine, R.id.vp_question, 0);
		assertEquals(1, CoursePage.rows(asked));
		assertEquals(asked.getHeaderViewsCount(), CoursePage.row(asked, "大学计算机基础"));
		mine.findViewById(R.id.tv_collection).performClick();
		app.until("my collections", () -> CoursePage.row(CoursePage.page(mine, R.id.vp_question, 1),
				"操作系统和应用软件有什么区别？") >= 0, 20000);
		assertEquals(1, CoursePage.rows(CoursePage.page(mine, R.id.vp_question, 1)));
	}

	/** Pulls a list down (page 1) or up (the next page). */
	void pull(ListView lv, boolean up) {
		PullToRefreshListView p = (PullToRefreshListView) lv.getParent();
		// PULL_FROM_END asks for the next page and PULL_FROM_START reloads page 1. setRefreshing
		// then starts the load in that mode.
		p.setCurrentMode(up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
		p.setRefreshing(true);
	}

	/** Eleven more questions of student4 in 大学计算机基础, 分页题1 to 11, on the given day. */
	List<Map<String, String>> paged(String day) {
		List<Map<String, String>> added = new ArrayList<>();
		for (int i = 1; i <= 11; i++)
			added.add(site.add("questions", "id", "page" + i, "site", "demo", "course", "c1001", "groupId", "", "userID",
					"10004", "title", "分页题" + i, "body", "", "publishData", day + " 08:" + (10 + i) + ":00", "imgs", ""));
		return added;
	}

	/** The pull-to-refresh header shows while a load runs. */
	boolean refreshing(ListView lv) {
		// Child 0 of the PullToRefreshListView is taken to be its header. It is shown only while a
		// load runs.
		return ((ViewGroup) lv.getParent()).getChildAt(0).isShown();
	}

	@Test
	public void aFailedLoadShowsTheStoredQuestionsThenPagesLoadAgain() throws Exception {
		ActivityGetQuestion hub = hub();
		ListView lv = list(hub);
		String url = GlobalUrl.GET_QUESTION_URL;
		GlobalUrl.GET_QUESTION_URL = DEAD + "questions";
		try {
			pull(lv, false);
			// Once the header hides, the failed load is over, and the list keeps the three
			// questions stored earlier.
			app.until("the failed load", () -> !refreshing(lv), 10000);
		} finally {
			GlobalUrl.GET_QUESTION_URL = url;
		}
		assertEquals(3, CoursePage.rows(lv));
		List<Map<String, String>> added = paged("2025-03-20");
		try {
			pull(lv, false);
			// With 11 newer questions added, page 1 is ten of them and page 2 adds the remaining
			// four (11 + 3 = 14). The oldest fixture question ends up last, at header + 13.
			app.until("page 1", () -> CoursePage.row(lv, "分页题11") == lv.getHeaderViewsCount() && CoursePage.rows(lv) == 10, 20000);
			pull(lv, true);
			app.until("page 2", () -> CoursePage.rows(lv) == 14, 20000);
			assertEquals(lv.getHeaderViewsCount() + 13, CoursePage.row(lv, "操作系统和应用软件有什么区别？"));
		} finally {
			site.table("questions").removeAll(added);
		}
	}
}
