/*
 * Walks from the first page of the 学习 tab into a course page, its menus, study items and records,
 * and an attachment. Before each test the site starts and CoursePage.newProcess runs. open logs
 * in, waits for the course in the first pager page's list, taps it and returns the PageDetail
 * screen. texts and rows gather the texts of a whole screen or of a list's laid-out children. The
 * attachment test follows a link through the WebView client, the storage chooser and the intent
 * that opens the file.
 */
package lorrivik.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.StudyItemsActivity;
import com.jalnorio.jpushdemo.StudyRecordsActivity;
import com.jalnorio.jpushdemo.adapter.StudyPagerAdapter2;
import com.jalnorio.jpushdemo.domain.Menu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.AppStart;

/** Job 9: the course page, its menus, study items and records, an attachment download. */
@RunWith(RobolectricTestRunner.class)
public class CoursePageTest {
	AppStart app = new AppStart();

	@Before
	public void newProcess() throws Exception {
		AppStart.site();
		CoursePage.newProcess();
	}

	/** Logs in and opens a course of the 学习 tab's first page. */
	PageDetail open(String course) throws Exception {
		app.logIn("student1", "123456");
		// The course list sits in the pager's first fragment, inside a pull-to-refresh wrapper
		// whose inner ListView is used.
		ViewPager pager = (ViewPager) app.top().findViewById(R.id.vp_teach);
		ListView lv = ((PullToRefreshListView) ((StudyPagerAdapter2) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.list)).getRefreshableView();
		// The wait needs the course's position to be above 0 before it is tapped.
		app.until("the list", () -> CoursePage.position(lv, course) > 0, 20000);
		CoursePage.click(lv, CoursePage.position(lv, course));
		app.until("the course page", () -> CoursePage.screen(app, PageDetail.class) != null, 10000);
		return CoursePage.screen(app, PageDetail.class);
	}

	static List<String> texts(Activity a) {
		return AppStart.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		// Only laid-out children are read, unlike the adapter's count, and all their texts go into
		// one flat list.
		for (int i = 0; i < lv.getChildCount(); i++)
			AppStart.texts(lv.getChildAt(i), out);
		return out;
	}

	@Test
	public void theCoursePageShowsTheSitesMenusAndTheirItemsAndRecords() throws Exception {
		PageDetail page = open("高等数学（一）");
		ListView menus = (ListView) page.findViewById(R.id.lv_menus);
		// The six child rows are awaited first; the page's first six texts are then the title,
		// credits, progress and the two buttons.
		app.until("the site's menus", () -> menus.getChildCount() == 6, 10000);
		assertEquals(Arrays.asList("高等数学（一）", "学分：", "4", "0%", "开始学习", "离线缓存"), texts(page).subList(0, 6));
		// the app's own entries, then the site's menus of this course
		assertEquals(Arrays.asList("章节选学", "课程答疑", "课程作业", "课程评价", "课程公告", "课程自测"), rows(menus));

		// indexOf gives a list position here only because each menu row holds a single text, as
		// the six-entry check above shows.
		CoursePage.click(menus, rows(menus).indexOf("课程公告"));
		app.until("the items", () -> CoursePage.screen(app, StudyItemsActivity.class) != null
				&& ((ListView) CoursePage.screen(app, StudyItemsActivity.class).findViewById(R.id.lv_studyItems)).getChildCount() == 2, 10000);
		ListView items = (ListView) CoursePage.screen(app, StudyItemsActivity.class).findViewById(R.id.lv_studyItems);
		assertEquals(Arrays.asList("第一周学习提示", "第一周习题解答"), rows(items));

		CoursePage.click(items, 1);
		app.until("the records", () -> CoursePage.screen(app, StudyRecordsActivity.class) != null
				&& ((ListView) CoursePage.screen(app, StudyRecordsActivity.class).findViewById(R.id.lv_studyItems)).getChildCount() == 1, 10000);
		StudyRecordsActivity records = CoursePage.screen(app, StudyRecordsActivity.class);
		assertEquals(Arrays.asList("习题1-1参考答案"), rows((ListView) records.findViewById(R.id.lv_studyItems)));
		CoursePage.click((ListView) records.findViewById(R.id.lv_studyItems), 0);
		// The record opens as a new StudyRecordsActivity, so the wait needs a different instance
		// than the list and a visible ll_info.
		app.until("the record", () -> CoursePage.screen(app, StudyRecordsActivity.class) != records
				&& CoursePage.screen(app, StudyRecordsActivity.class).findViewById(R.id.ll_info).getVisibility() == View.VISIBLE, 10000);
		StudyRecordsActivity record = CoursePage.screen(app, StudyRecordsActivity.class);
		assertEquals("习题1-1参考答案", ((TextView) record.findViewById(R.id.title)).getText().toString());
		WebView wb = (WebView) record.findViewById(R.id.wb_article);
		// The record's article reaches the WebView through loadDataWithBaseURL, whose data must
		// hold the answer paragraph.
		assertTrue(shadowOf(wb).getLastLoadDataWithBaseURL().data.contains("<p>1. 定义域为全体实数。2. 极限为1。</p>"));
	}

	@Test
	public void anAttachmentIsDownloadedWithTheSessionIntoTheChosenFolderAndOpened() throws Exception {
		PageDetail page = open("大学计算机基础");
		ListView menus = (ListView) page.findViewById(R.id.lv_menus);
		// Here the adapter count of 9 is awaited rather than the laid-out children, and position 5
		// must be the 学习资料 menu.
		app.until("the site's menus", () -> menus.getAdapter().getCount() == 9, 10000);
		CoursePage.click(menus, 5);
		assertEquals("学习资料", ((Menu) menus.getAdapter().getItem(5)).menuName);
		app.until("the material", () -> CoursePage.screen(app, StudyItemsActivity.class) != null
				&& CoursePage.screen(app, StudyItemsActivity.class).findViewById(R.id.ll_info).getVisibility() == View.VISIBLE, 10000);
		StudyItemsActivity items = CoursePage.screen(app, StudyItemsActivity.class);
		WebView wb = (WebView) items.findViewById(R.id.wb_article);
		// The first href in the HTML loaded into the article is taken as the attachment link.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(wb).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		// tapping the link: no folder chosen yet, so the app asks; 修改路径 opens the folder picker
		shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, link.group(1));
		// chooseStorage returns the folder picked, and opened gives the intent that displayed the
		// downloaded file.
		File folder = CoursePage.chooseStorage(app, items);
		Intent view = CoursePage.opened();
		File got = new File(folder, "guide.txt");
		// The attachment is saved as guide.txt in the chosen folder and opened by file Uri with
		// type text/plain.
		assertEquals(Uri.fromFile(got), view.getData());
		assertEquals("text/plain", view.getType());
		// the course file is served to a logged-in session only, so the stored cookie went with it
		assertTrue(new String(Files.readAllBytes(got.toPath()), "UTF-8").contains("学习指南"));
	}
}
