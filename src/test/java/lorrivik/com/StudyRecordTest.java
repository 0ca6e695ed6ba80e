/*
 * Drives the app under Robolectric against the site object from AppStart.site(), with each test
 * starting from start(), which seeds student4's pptdemo record on the site and logs in. item() and
 * siteCopy() build that record as JSON text. lesson() reads a lesson's status and total back out
 * of either the site's answer from siteRecord() or the merged file on the device. records() opens
 * the record screen once the course page's bar is hidden, and download() waits for the package in
 * the WebServerManager stub.
 */
package lorrivik.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.PPTActivity2;
import com.jalnorio.ims.PlayCourseTest;
import com.jalnorio.jpushdemo.CoursePage;
import com.jalnorio.jpushdemo.R;

import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import site.AppStart;
import site.SiteServer;

/** The study record of a course: the chapter tree, its upload and the site's copy (job 12). */
@RunWith(RobolectricTestRunner.class)
public class StudyRecordTest {
	final AppStart app = new AppStart();
	SiteServer site;

	@Before
	public void start() throws Exception {
		CoursePage.newProcess();
		AppStart.device();
		site = AppStart.site();
		// Seeds one chapter whose ch1 is completed at 00:05:00.0 and whose ch2 is incomplete at
		// 00:01:00.0; one lesson done out of two is the 50.0% the first test expects on the
		// chapter row.
		siteCopy(item("unit1", "RES0", "第一章 课程入门", "ch1/slides/index.html", "", "completed", "00:00:00",
				item("ch1", "RES1", "第一讲 课程介绍", "ch1/slides/index.html", "sco", "completed", "00:05:00.0", "") + ","
						+ item("ch2", "RES2", "第二讲 基本概念", "ch2/slides/index.html", "sco", "incomplete", "00:01:00.0", "")));
		PlayCourseTest.logIn(app, "student4", "abc123");
	}

	/**
	 * core gets eleven value entries: student4 at index 0, status at 4, total at 7, 00:00:00 at 9
	 * and 10, and empty strings elsewhere; lesson() reads 4 and 7 back. items goes in raw, so
	 * children must already be comma-joined JSON, and an empty string makes a leaf. Nothing is
	 * escaped, so no value may hold a double quote or a backslash.
	 */
	static String item(String sid, String rid, String title, String href, String sco, String status, String total, String items) {
		String[] values = { "student4", "", "", "", status, "", "", total, "", "00:00:00", "00:00:00" };
		StringBuilder core = new StringBuilder();
		for (String v : values)
			core.append(core.length() == 0 ? "" : ",").append("{\"value\":\"").append(v).append("\"}");
		return "{\"rid\":\"" + rid + "\",\"sid\":\"" + sid + "\",\"title\":\"" + title + "\",\"href\":\"" + href
				+ "\",\"RTData\":{\"scoType\":\"" + sco + "\",\"core\":[" + core + "]},\"items\":[" + items + "]}";
	}

	/** The record the site keeps for student4's 大学计算机基础, as another device left it. */
	void siteCopy(String units) {
		String json = "{\"rid\":\"\",\"sid\":\"T0C0\",\"title\":\"大学计算机基础\",\"href\":\"#\",\"RTData\":null,\"items\":[" + units + "]}";
		// Overwrites json in the first pptdemo row student4 has and stops there. Only when there
		// is no such row is one added, with site demo, the folder the merged-record test reads
		// under.
		for (Map<String, String> r : site.rows("records", "student", "student4"))
			if (r.get("course").equals("pptdemo")) {
				r.put("json", json);
				return;
			}
		site.add("records", "student", "student4", "course", "pptdemo", "site", "demo", "json", json);
	}

	/** The record as the site's GET_RECORD answers it: sid -> [status, total]. */
	static JSONObject siteRecord() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://site.example/learning/mobile/mobileGetStudyRecord.action"
				+ "?studentid=student4&courseid=pptdemo").openConnection();
		try (InputStream in = c.getInputStream()) {
			// Takes rows[0] of the UTF-8 body; an empty rows array makes getJSONObject throw
			// JSONException rather than give null.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("rows").getJSONObject(0);
		}
	}

	/**
	 * Depth-first search of items for sid, giving {status, total} from core indexes 4 and 7, or
	 * null when nothing matches; the node passed in is never matched itself. lesson(record, "ch2")
	 * on the seeded tree recurses into unit1, passes ch1 and returns {"incomplete", "00:01:00.0"}.
	 */
	static String[] lesson(JSONObject record, String sid) throws Exception {
		JSONArray items = record.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			if (it.getString("sid").equals(sid)) {
				JSONArray core = it.getJSONObject("RTData").getJSONArray("core");
				return new String[] { core.getJSONObject(4).getString("value"), core.getJSONObject(7).getString("value") };
			}
			String[] found = lesson(it, sid);
			if (found != null)
				return found;
		}
		return null;
	}

	PageRecordNew records() throws Exception {
		// The bar is looked up on the screen that is on top now. The method waits up to 20 s for
		// it to leave VISIBLE, then up to 30 s after the tap for a PageRecordNew.
		View busy = app.top().findViewById(R.id.bar);
		app.until("the course page's menus", () -> busy.getVisibility() != View.VISIBLE, 20000);
		PlayCourseTest.tapRow(app, "章节选学");
		app.until("the study record", () -> app.top() instanceof PageRecordNew, 30000);
		return (PageRecordNew) app.top();
	}

	/** 离线缓存 on the course page, until the package is in place. */
	void download(PageDetail page) throws Exception {
		page.findViewById(R.id.tvdown).performClick();
		// gettorstat is null until a pptdemo.wat task exists. In the stub shown, percentDone is 1
		// only after the package has been unzipped and renamed into place.
		app.until("the download", () -> {
			TorStat t = WebServerManager.gettorstat("pptdemo.wat");
			return t != null && t.percentDone >= 1;
		}, 20000);
	}

	@Test
	public void treeShowsTheRecordPlaysALeafAndRefreshUploadsIt() throws Exception {
		PageDetail page = PlayCourseTest.coursePage(app, "大学计算机基础");
		PageRecordNew first = records();
		String tree = PlayCourseTest.shown(first);
		// One completed lesson out of two gives 50.0%; totals are shown cut to hh:mm:ss, so
		// 00:05:00.0 appears as 00:05:00.
		assertTrue(tree, tree.contains("第一章 课程入门|50.0%|第一讲 课程介绍|已学习：00:05:00|已完成|第二讲 基本概念|已学习：00:01:00|进行中"));
		first.finish();
		app.screens.remove(first);
		download(page);
		PageRecordNew rec = records();

		PlayCourseTest.tapRow(app, "第二讲 基本概念");
		app.until("the lesson", () -> app.top() instanceof PPTActivity2, 40000);
		PPTActivity2 p = (PPTActivity2) app.top();
		ShadowVideoView v = shadowOf((android.widget.VideoView) p.findViewById(R.id.ppt_video));
		// Gives the video a 600000 ms (ten minute) duration and fires its prepared listener
		// directly.
		v.setDuration(600000);
		v.getOnPreparedListener().onPrepared(null);
		AppStart.settle(2500);
		PlayCourseTest.back(p);
		assertTrue(p.isFinishing());

		// Counted first, so the wait needs a toast shown after the click.
		int toasts = ShadowToast.shownToastCount();
		rec.findViewById(R.id.title_bar_more_app).performClick();
		app.until("the upload", () -> ShadowToast.shownToastCount() > toasts, 20000);
		assertEquals("同步学习记录完成!", ShadowToast.getTextOfLatestToast());
		String played = PlayCourseTest.shown(rec);
		// Accepts 00:01:02 to 00:01:09, that is, two to nine seconds beyond the seeded 00:01:00.
		assertTrue(played, played.matches(".*第二讲 基本概念\\|已学习：00:01:0[2-9]\\|进行中.*"));
		assertTrue(site.requests.contains("POST site.example/learning/mobile/mobileSyncStudyRecord.action"));
		JSONObject kept = siteRecord();
		assertEquals("completed", lesson(kept, "ch1")[0]);
		assertTrue(lesson(kept, "ch1")[1].startsWith("00:05:00"));
		assertEquals("incomplete", lesson(kept, "ch2")[0]);
		assertTrue(lesson(kept, "ch2")[1], lesson(kept, "ch2")[1].matches("00:01:0[2-9].*"));
	}

	@Test
	public void siteCopyIsMergedOntoTheDownloadedCourse() throws Exception {
		PageDetail page = PlayCourseTest.coursePage(app, "大学计算机基础");
		PageRecordNew rec = records();
		rec.finish();
		app.screens.remove(rec);
		download(page);
		PlayCourseTest.back(page);
		app.screens.remove(page);
		PageDetail again = PlayCourseTest.coursePage(app, "大学计算机基础");
		// Uses student4, site demo and course pptdemo, as a row added by siteCopy carries them.
		File me = new File(GlobalUrl.SPATH + "/html/jalnorioData/wats/Save/student4/demo/pptdemo.stu.me");
		// File.length() is 0 for a missing file, so this waits for the file to appear with
		// content.
		app.until("the merged record", () -> me.length() > 0, 20000);
		JSONObject merged = new JSONObject(new String(Files.readAllBytes(me.toPath()), "UTF-8"));
		assertEquals("completed", lesson(merged, "ch1")[0]);
		assertEquals("00:05:00.0", lesson(merged, "ch1")[1]);
		assertEquals("incomplete", lesson(merged, "ch2")[0]);
		assertEquals("00:01:00.0", lesson(merged, "ch2")[1]);
		app.until("the merged progress", () -> "50%".equals(((TextView) again.findViewById(R.id.tv_percent)).getText().toString()), 10000);
	}

	@Test
	public void refusedUploadSendsTheFailureReport() throws Exception {
		PlayCourseTest.coursePage(app, "大学计算机基础");
		PageRecordNew rec = records();
		// the same student logs in on another device, so this login's upload is refused
		HttpURLConnection c = (HttpURLConnection) new URL("http://site.example/center/mobile/mobileLogin_mobileLogin.action"
				+ "?username=student4&passwd=e9a5b934db6905019371cfe0d9a9ede8").openConnection();
		c.getInputStream().close();
		int before = site.all("suggestions").size();
		rec.findViewById(R.id.title_bar_more_app).performClick();
		app.until("the failure report", () -> site.all("suggestions").size() > before, 20000);
		assertTrue(ShadowToast.showedToast("同步记录错误，请稍后重试"));
		Map<String, String> report = site.all("suggestions").get(before);
		assertEquals("student4", report.get("userID"));
		String note = report.get("note");
		assertTrue(note, note.startsWith("Android同步学习记录错误---http://question.feedback.example/upload/suggestion/"));
		// Cuts the note from /upload/ to the two spaces before 错误信息==, giving the key under which
		// site.uploads holds the sent file; a note without that marker makes substring throw.
		String link = note.substring(note.indexOf("/upload/"), note.indexOf("  错误信息=="));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(site.uploads.get(link)))) {
			ZipEntry e = zip.getNextEntry();
			assertEquals("pptdemo.stu", e.getName());
			assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("第一讲 课程介绍"));
		}
	}
}
