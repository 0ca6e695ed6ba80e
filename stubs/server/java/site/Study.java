// Site stand-in: the course list, download counts, course menus and their items, study records, course packages.
package site;

import static site.Json.obj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Study {
	private final SiteServer s;

	Study(SiteServer s) {
		this.s = s;
		s.on("/learning/mobile/mobileStudy.action", this::courses);
		s.on("/learning/mobile/mobileStudy_commitDownloadTime.action", this::downloaded);
		s.on("/learning/mobile/mobileStudentStudy_getMenus.action", this::menus);
		s.on("/learning/mobile/mobileStudentStudy_getItems.action", r -> items(r.p("menuId")));
		s.on("/learning/mobile/mobileStudentStudy_getRecords.action", r -> items(r.p("itemId")));
		s.on("/learning/mobile/mobileGetStudyRecord.action", this::record);
		s.on("/learning/mobile/mobileSyncStudyRecord.action", this::syncRecord);
	}

	private boolean takes(Map<String, String> c, Map<String, String> u) {
		String who = c.get("students");
		return who.equals("*") || ("," + who + ",").contains("," + u.get("loginName") + ",");
	}

	private int downloads(String student, String course) {
		int n = 0;
		for (Map<String, String> d : s.rows("downloads", "student", student))
			if (d.get("course").equals(course))
				n++;
		return n;
	}

	/** The student's courses at one institution, a page (pageID from 1, pageNum a page) at a time. */
	Object courses(Req r) {
		Map<String, String> u = s.me(r, "studentID");
		List<Object> out = new ArrayList<>();
		if (u == null)
			return obj("onlineCourses", out);
		String site = r.p("siteCode");
		for (Map<String, String> c : s.rows("courses", "site", site)) {
			if (!takes(c, u))
				continue;
			Map<String, Object> m = obj();
			for (String k : c.keySet())
				if (!k.equals("site") && !k.equals("students"))
					m.put(k, c.get(k));
			for (String k : new String[] { "downloadURL_android", "coursePic" })
				if (c.get(k).startsWith("/"))
					m.put(k, SiteServer.base(r) + c.get(k));
			m.put("downloadedTime", String.valueOf(downloads(u.get("loginName"), c.get("opencourseId"))));
			out.add(m);
		}
		int size = r.num("pageNum", 10);
		return obj("onlineCourses", SiteServer.page(out, (r.num("pageID", 1) - 1) * size, size));
	}

	Object downloaded(Req r) {
		Map<String, String> u = s.me(r, "studentID");
		Map<String, String> c = s.row("courses", "opencourseId", r.p("openCourseId"));
		if (u == null || c == null)
			return obj("success", false);
		s.add("downloads", "student", u.get("loginName"), "course", c.get("opencourseId"), "date", SiteServer.now());
		return obj("success", true, "downloadedTime", downloads(u.get("loginName"), c.get("opencourseId")));
	}

	Object menus(Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> m : s.rows("menus", "courseId", r.p("courseId")))
			out.add(obj("menuId", m.get("menuId"), "menuName", m.get("menuName"), "menuIoc", m.get("menuIoc")));
		return out;
	}

	/** A menu's or record's children as a list (resultType 1); a record without children alone (resultType 0). */
	Object items(String id) {
		List<Map<String, String>> kids = s.rows("items", "parent", id);
		Map<String, String> self = s.row("items", "recordId", id);
		if (kids.isEmpty() && self != null)
			return obj("resultType", "0", "resultInfo", Json.write(record(self)));
		List<Object> out = new ArrayList<>();
		for (Map<String, String> k : kids)
			out.add(record(k));
		return obj("resultType", "1", "resultList", out);
	}

	private Map<String, Object> record(Map<String, String> i) {
		return obj("recordId", i.get("recordId"), "recordTitle", i.get("recordTitle"), "recordContent",
				i.get("recordContent"), "recordDate", i.get("recordDate"));
	}

	private String student(String id) {
		Map<String, String> u = s.user(id);
		return u == null ? id : u.get("loginName");
	}

	/** The stored study record of a student's course, as last synchronised. */
	Object record(Req r) {
		Map<String, String> rec = stored(student(r.p("studentid")), r.p("courseid"));
		if (rec == null)
			return obj("success", "false", "rows", new ArrayList<>());
		return "{\"success\":\"true\",\"rows\":[" + rec.get("json") + "]}";
	}

	private Map<String, String> stored(String student, String course) {
		for (Map<String, String> rec : s.rows("records", "student", student))
			if (rec.get("course").equals(course))
				return rec;
		return null;
	}

	/**
	 * Stores the uploaded record (form field message, or gzipped file messageFile) and answers it back; refused
	 * (403) unless it comes with the student's current login, not one replaced by a later login elsewhere.
	 */
	@SuppressWarnings("unchecked")
	Object syncRecord(Req r) throws Exception {
		Map<String, String> u = s.user(r.p("studentid"));
		if (u == null || !r.cookies.getOrDefault("JSESSIONID", "").equals(u.get("token")))
			return SiteServer.status(403, "not logged in");
		String msg;
		Req.Part f = r.file("messageFile");
		if (f != null)
			msg = new String(new GZIPInputStream(new ByteArrayInputStream(f.data)).readAllBytes(), "UTF-8");
		else
			msg = SiteServer.decoded(r.p("message"));
		List<Object> list;
		try {
			list = (List<Object>) Json.parse(msg);
		} catch (Exception e) {
			return obj("success", "false", "failure", "true", "errorInfo", "bad record: " + e.getMessage());
		}
		if (list.isEmpty() || !"updatescorm".equals(r.p("command")))
			return obj("success", "false", "failure", "true", "errorInfo", "no record");
		String student = student(r.p("studentid")), course = r.p("courseid"), json = Json.write(list.get(0));
		Map<String, String> rec = stored(student, course);
		if (rec == null)
			s.add("records", "student", student, "course", course, "site", r.p("website"), "json", json);
		else
			rec.put("json", json);
		return "{\"success\":\"true\",\"rows\":[" + json + "]}";
	}

	/** A course package: the folder data/packages/<name> zipped, served as /packages/<name>.wat. */
	static byte[] zip(Path dir) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) files.sorted()::iterator) {
				if (!Files.isRegularFile(p))
					continue;
				zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(p));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
