/*
 * Drives the course self-test flow end to end under Robolectric. Each test logs in, opens a course
 * page through CoursePage, taps the 课程自测 menu, answers questions in AnswerActivity, and checks the
 * result and detail screens. The helpers run in a fixed order: tests() loads the list, start()
 * taps a test and confirms its dialog, questions() waits for the question pager, choose() taps
 * options, and submit() waits for the result screen. The site records each submission as a row of
 * its attempts table, which attempts() reads and each finally block removes, so later tests start
 * with no leftover attempts.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** Course tests: list, answering, result, details (job 21). */
@RunWith(RobolectricTestRunner.class)
public class CourseTestTest {
	AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		// Every test uses the same site server to seed rows and to read what the app sent.
		site = AppStart.site();
	}

	/** The test list of a course, loaded. */
	ListView tests(String user, String password, String course, String first) throws Exception {
		// menu() returns right after its tap without waiting, so the list screen has to be awaited
		// separately.
		CoursePage.menu(app, CoursePage.open(app, user, password, course), "课程自测");
		AnswerListActivity list = CoursePage.await(app, AnswerListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.ll_lv);
		// The list fills from the site asynchronously, so the list counts as loaded once the first
		// test's title appears; reading rows any earlier could find an empty adapter.
		app.until("the tests", () -> CoursePage.row(lv, first) >= 0, 20000);
		return lv;
	}

	/** Taps a test and answers its dialog; returns the dialog's message. */
	String start(ListView lv, String title) {
		// The title must already be in the list; row() returns -1 when it is not.
		lv.performItemClick(null, CoursePage.row(lv, title), 0);
		// The message is read from the latest dialog before its positive button (tv_bt2) is
		// tapped.
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
		CoursePage.dialogButton(R.id.tv_bt2);
		return message;
	}

	AnswerActivity questions() throws Exception {
		app.until("the questions", () -> {
			AnswerActivity a = CoursePage.screen(app, AnswerActivity.class);
			// Questions count as ready only when the newest AnswerActivity is not finishing and
			// its pager has an adapter, so a finishing screen from an earlier round is never
			// picked.
			return a != null && !a.isFinishing() && ((ViewPager) a.findViewById(R.id.vp)).getAdapter() != null;
		}, 20000);
		return CoursePage.screen(app, AnswerActivity.class);
	}

	/** Taps options (by their index) of question q. */
	void choose(AnswerActivity a, int q, int... options) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		// setCurrentItem brings the question's page in, but the pager's children are in no set
		// order, so the page is found by its 1-based number label; for example, q = 1 matches the
		// page showing "2".
		vp.setCurrentItem(q);
		for (int i = 0; i < vp.getChildCount(); i++) {
			View page = vp.getChildAt(i);
			if (((TextView) page.findViewById(R.id.tv_num)).getText().toString().equals(String.valueOf(q + 1))) {
				ListView lv = (ListView) page.findViewById(R.id.lv);
				// Each option's row view is built fresh from the adapter and clicked, so the click
				// goes to whatever handler the adapter sets on its row views.
				for (int o : options)
					lv.getAdapter().getView(o, null, lv).performClick();
			}
		}
	}

	AnswerResultActivity submit(AnswerActivity a) throws Exception {
		a.findViewById(R.id.mkdir).performClick();
		return CoursePage.await(app, AnswerResultActivity.class);
	}

	List<Map<String, String>> attempts(String test) {
		// Reads the site's attempts rows for that test id in stored order, so get(0) is the first
		// submission and get(1) the second.
		return site.rows("attempts", "testId", test);
	}

	@Test
	public void answerATestAndSeeItsResultAndDetails() throws Exception {
		ListView lv = tests("student1", "123456", "大学计算机基础", "第一章自测");
		assertTrue(CoursePage.texts(lv.getAdapter().getView(0, null, lv)).contains("暂无"));
		assertEquals("您当前还有3次做题机会,是否继续!", start(lv, "第一章自测"));
		AnswerActivity a = questions();
		choose(a, 0, 1);
		choose(a, 1, 0, 2);
		choose(a, 2, 1);
		AnswerResultActivity r = submit(a);
		try {
			// Answers are joined by "|" as number:questionId:letters; options 0 and 2 of question
			// 2 become "2:tq12:AC".
			assertEquals("1:tq11:B|2:tq12:AC|3:tq13:B", attempts("t1").get(0).get("answer"));
			assertEquals("100", attempts("t1").get(0).get("score"));
			assertEquals("100 %", ((TextView) r.findViewById(R.id.tv_percentage)).getText().toString());
			r.findViewById(R.id.bt_lookans).performClick();
			AnswerDetailActivity d = CoursePage.await(app, AnswerDetailActivity.class);
			View root = d.getWindow().getDecorView();
			ListView points = CoursePage.listWith(root, "计算机组成");
			assertEquals(2, CoursePage.row(points, "软件系统"));
			android.widget.GridView grid = (android.widget.GridView) d.findViewById(R.id.rl_gv_2);
			String labels = "";
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				labels += ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.bt)).getText();
			assertEquals("123", labels);
			ViewPager vp = (ViewPager) d.findViewById(R.id.vp);
			vp.setCurrentItem(3);
			app.until("the second question", () -> CoursePage.texts(root).contains("正确答案"), 5000);
			assertTrue(CoursePage.texts(root), CoursePage.texts(root).contains("答案解析 : 键盘和鼠标把信息送入计算机。"));
			d.finish();
			// onResume is run by reflection so that the result screen's resume step runs after the
			// detail screen closes.
			org.robolectric.util.ReflectionHelpers.callInstanceMethod(r, "onResume");
			assertEquals("the score circle is back", View.VISIBLE, r.findViewById(R.id.bar).getVisibility());
		} finally {
			site.table("attempts").removeAll(attempts("t1"));
		}
	}

	@Test
	public void singleChoiceKeepsTheLastTapAndAMultipleChoiceNeedsEveryOption() throws Exception {
		AnswerActivity a;
		start(tests("student1", "123456", "大学计算机基础", "第一章自测"), "第一章自测");
		a = questions();
		// Options 0 and then 1 are tapped on a single-choice question; the stored "B" shows that
		// only the last tap is kept.
		choose(a, 0, 0, 1);
		choose(a, 1, 0);
		choose(a, 2, 0);
		AnswerResultActivity r = submit(a);
		try {
			assertEquals("1:tq11:B|2:tq12:A|3:tq13:A", attempts("t1").get(0).get("answer"));
			// Question 2 has only A where AC is needed, so one of three answers is right and the
			// score is 33.
			assertEquals("33", attempts("t1").get(0).get("score"));
			r.findViewById(R.id.bt_todo).performClick();
			AnswerActivity again = questions();
			// bt_todo opens a new AnswerActivity instead of reusing the old one, and that screen
			// again holds all three questions.
			assertTrue(again != a);
			assertEquals(3, ((ViewPager) again.findViewById(R.id.vp)).getAdapter().getCount());
			choose(again, 0, 1);
			choose(again, 1, 0, 2);
			choose(again, 2, 1);
			AnswerResultActivity r2 = submit(again);
			assertEquals("100", attempts("t1").get(1).get("score"));
			r2.findViewById(R.id.bt_lookans).performClick();
			CoursePage.await(app, AnswerDetailActivity.class);
		} finally {
			site.table("attempts").removeAll(attempts("t1"));
		}
	}

	@Test
	public void noAttemptsLeftOnlyOffersAnUnscoredTry() throws Exception {
		// Seeds two scored attempts for t3 before login, so the list shows their 50 and the dialog
		// offers only an unscored try.
		for (int i = 0; i < 2; i++)
			site.add("attempts", "testId", "t3", "student", "student1", "score", "50", "answer", "", "flag", "1", "date", "2025-03-02 10:00:00");
		try {
			ListView lv = tests("student1", "123456", "高等数学（一）", "函数与极限自测");
			assertTrue(CoursePage.texts(lv.getAdapter().getView(0, null, lv)).contains("50"));
			assertEquals("继续测试不记入成绩,是否继续!", start(lv, "函数与极限自测"));
		} finally {
			site.table("attempts").removeAll(attempts("t3"));
		}
	}

	@Test
	public void aCourseWithoutTestsEndsTheSpinner() throws Exception {
		// Adds a self-test menu to a course that has no tests; the list must then hide its spinner
		// and toast, and the returned row is removed afterwards.
		Map<String, String> menu = site.add("menus", "courseId", "c1003", "menuId", "m31", "menuName", "课程自测", "menuIoc", "kczc");
		try {
			CoursePage.menu(app, CoursePage.open(app, "student1", "123456", "大学英语"), "课程自测");
			AnswerListActivity list = CoursePage.await(app, AnswerListActivity.class);
			app.until("the empty list", () -> list.findViewById(R.id.bar).getVisibility() != View.VISIBLE, 20000);
			assertEquals("暂无课程自测", ShadowToast.getTextOfLatestToast());
		} finally {
			site.table("menus").remove(menu);
		}
	}
}
