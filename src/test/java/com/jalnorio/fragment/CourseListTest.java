/*
 * Drives the study tab end to end under Robolectric against the test site. Each test logs in,
 * waits until the required and elective pager pages both list courses, then checks names, progress
 * and cover loading. It also covers opening a course, pull-to-refresh, and the list shown when the
 * institution's site is down. Helpers reach through the pager to each page's pull-to-refresh list
 * and read course names from the adapter's map items.
 */
package com.jalnorio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;
import com.jalnorio.jpushdemo.util.Course;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lorrivik.com.PageDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.AppStart;
import site.SiteServer;

/** Job 8: the course list of the 学习 tab (required and elective pages, refresh, the database fallback). */
@RunWith(RobolectricTestRunner.class)
public class CourseListTest {
	/**
	 * Expected names in the order the first page shows them. assertEquals compares order as well
	 * as content.
	 */
	static final List<String> REQUIRED = Arrays.asList("大学计算机基础", "高等数学（一）", "大学英语", "管理学原理", "数据结构");
	static final List<String> ELECTIVE = Arrays.asList("职业生涯规划", "学习方法直播讲座");
	AppStart app = new AppStart();
	SiteServer site;

	/**
	 * Each test takes the site handle from AppStart and calls CoursePage.newProcess before it
	 * runs. The database test calls this again in the middle.
	 */
	@Before
	public void newProcess() throws Exception {
		site = AppStart.site();
		CoursePage.newProcess();
	}

	MainFragmentActivity toStudyTab() throws Exception {
		app.logIn("student1", "123456");
		return (MainFragmentActivity) app.top();
	}

	/**
	 * Page 0 holds the required courses and page 1 the electives. Each list is found inside the
	 * view of the fragment the pager adapter returns.
	 */
	static PullToRefreshListView page(MainFragmentActivity main, int i) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_teach);
		return (PullToRefreshListView) ((StudyPagerAdapter2) pager.getAdapter()).getItem(i).getView().findViewById(R.id.list);
	}

	@SuppressWarnings("unchecked")
	static List<String> names(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		List<String> out = new ArrayList<>();
		// A missing adapter or items that are not maps, such as header rows, add nothing. So a
		// page still loading yields an empty list, which untilListed relies on.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Map)
				out.add(((Course) ((Map<String, Object>) lv.getAdapter().getItem(i)).get("course")).coursename);
		return out;
	}

	/** The shown row of a course (the list's header row comes first, as in the library). */
	static View row(PullToRefreshListView list, String name) {
		ListView lv = list.getRefreshableView();
		// The course's index is turned into a child index of the visible rows. With one header and
		// the list at the top, the third course is child 2 + 1 - 0 = 3.
		int at = names(list).indexOf(name) + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition();
		return lv.getChildAt(at);
	}

	/**
	 * Waits with a 20000 limit until both pages list at least one course.
	 */
	void untilListed(MainFragmentActivity main) throws Exception {
		app.until("both pages", () -> !names(page(main, 0)).isEmpty() && !names(page(main, 1)).isEmpty(), 20000);
	}

	@Test
	public void bothPagesListTheirCoursesWithCoverAndProgressAndARowOpensTheCoursePage() throws Exception {
		MainFragmentActivity main = toStudyTab();
		untilListed(main);
		assertEquals(REQUIRED, names(page(main, 0)));
		assertEquals(ELECTIVE, names(page(main, 1)));
		// The third required course's progress bar must read 50.
		assertEquals(50, ((ProgressBar) row(page(main, 0), "大学英语").findViewById(R.id.progress)).getProgress());
		ImageView cover = (ImageView) row(page(main, 0), "大学计算机基础").findViewById(R.id.iv_course);
		// the site's 64x64 cover replaces the 195x130 placeholder
		app.until("the cover", () -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64, 10000);

		ListView lv = page(main, 0).getRefreshableView();
		// The position counts header rows: with one header, the second required course is at
		// position 2. The same value is passed as the row id.
		int position = REQUIRED.indexOf("高等数学（一）") + lv.getHeaderViewsCount();
		lv.performItemClick(row(page(main, 0), "高等数学（一）"), position, position);
		app.until("the course page", () -> app.top() instanceof PageDetail, 10000);
		assertTrue(AppStart.texts(app.top().getWindow().getDecorView(), new ArrayList<String>()).contains("高等数学（一）"));
	}

	@Test
	public void pullToRefreshFetchesTheListAgain() throws Exception {
		MainFragmentActivity main = toStudyTab();
		untilListed(main);
		// Adds a course for the same student that belongs on page 0. The finally block removes it,
		// so later tests see the original list.
		Map<String, String> added = site.add("courses", "site", "demo", "students", "student1", "opencourseId", "c1099",
				"coursewareCode", "videodemo", "courseName", "大学语文", "courseCategoryID", "2",
				"downloadURL_android", "/packages/videodemo.wat", "coursePic", "", "iBookUrl", "",
				"certificateLearnPercent", "0", "teacherInfo", "", "courseDetail", "", "courseTeacher", "",
				"courseTime", "16", "courseCredit", "1", "videoroom", "", "endDatetime", "2030-12-31 23:59:59",
				"addTime", "2025-03-01 08:00:00", "downloadTime", "", "maxTime", "");
		try {
			// Pulls page 0 to refresh. The new course must come last, and the bar next to the list
			// must end hidden.
			CoursePage.pull(page(main, 0));
			app.until("the new course", () -> names(page(main, 0)).contains("大学语文"), 10000);
			List<String> now = new ArrayList<>(REQUIRED);
			now.add("大学语文");
			assertEquals(now, names(page(main, 0)));
			assertEquals(View.GONE, ((View) page(main, 0).getParent()).findViewById(R.id.bar).getVisibility());
		} finally {
			site.table("courses").remove(added);
		}
	}

	@Test
	public void withTheInstitutionsSiteDownTheListComesFromTheDatabase() throws Exception {
		untilListed(toStudyTab());
		// Resets state as a new launch would, after the first log-in has already stored the lists.
		newProcess();
		Map<String, String> demo = site.row("sites", "JGID", "demo");
		String url = demo.get("JGURL");
		// Points the institution's URL at a local port for the rest of the test. finally restores
		// it, because the site row is shared with other tests.
		demo.put("JGURL", "http://127.0.0.1:9");
		try {
			app.logIn("student1", "123456", false); // the welcome screen came at the first log-in
			MainFragmentActivity main = (MainFragmentActivity) app.top();
			untilListed(main);
			// The same lists and progress must appear without the site, so they come from what the
			// first log-in stored.
			assertEquals(REQUIRED, names(page(main, 0)));
			assertEquals(ELECTIVE, names(page(main, 1)));
			assertEquals(50, ((ProgressBar) row(page(main, 0), "大学英语").findViewById(R.id.progress)).getProgress());
		} finally {
			demo.put("JGURL", url);
		}
	}
}
