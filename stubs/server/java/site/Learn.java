// Site stand-in: course questions and answers, uploaded pictures, homework, course tests, course evaluation.
package site;

import static site.Json.obj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Learn {
	private final SiteServer s;

	Learn(SiteServer s) {
		this.s = s;
		s.on("/learning/u/answer/getQuestions.json", this::questions);
		s.on("/learning/u/answer/getAnswerOfQuestion.json", this::answers);
		s.on("/learning/u/answer/saveQuestion.json", this::ask);
		s.on("/learning/u/answer/saveAnswer.json", this::answer);
		s.on("/learning/u/answer/saveCollection.json", r -> collect(r, true));
		s.on("/learning/u/answer/saveRemoveCollection.json", r -> collect(r, false));
		s.on("/learning/u/common/saveUploadFile.json", this::upload);
		s.on("/learning/learn/learnHomeWork/queryHomeWorkStudentList.json", this::homeworks);
		s.on("/learning/learn/learnHomeWork/queryHomeWorkStudent.json", this::homework);
		s.on("/learning/learn/learnHomeWork/saveOrUpdateHandInHomework.json", this::handIn);
		s.on("/learnspace/u/test/getTests.json", this::tests);
		s.on("/learnspace/u/test/getTestQuestions.json", this::testQuestions);
		s.on("/learnspace/u/test/saveTestAndGetTestResultDeatils.json", this::grade);
		s.on("/learning/u/test/saveTestCommitFlag.json", this::commitFlag);
		s.on("/comment/addProject", this::addProject);
		s.on("/comment/addComment", r -> addComment(r, false));
		s.on("/comment/addReply", r -> addComment(r, true));
		s.on("/comment/queryAllComments", this::comments);
	}

	/** Question and answer texts travel URL-encoded both ways; the site keeps them plain. */
	static String enc(String v) {
		return URLEncoder.encode(v, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> page(List<?> items) {
		return obj("page", obj("items", items));
	}

	private List<Object> images(String paths) {
		List<Object> out = new ArrayList<>();
		for (String p : paths.split(","))
			if (!p.isEmpty()) {
				String rel = p.replaceFirst("^/", "");
				out.add(obj("id", String.valueOf(Math.abs(p.hashCode())), "originalUrl", rel, "squareUrl", rel, "smallUrl", rel));
			}
		return out;
	}

	private boolean teacher(Map<String, String> u) {
		return u != null && "teacher".equals(u.get("role"));
	}

	private boolean collected(String user, String qid) {
		for (Map<String, String> c : s.rows("collections", "questionId", qid))
			if (c.get("userID").equals(user))
				return true;
		return false;
	}

	private Map<String, Object> question(Map<String, String> q, String me) {
		Map<String, String> u = s.user(q.get("userID"));
		List<Map<String, String>> ans = s.rows("answers", "questionId", q.get("id"));
		int teacherReplies = 0, recommended = 0;
		Map<String, String> last = null;
		for (Map<String, String> a : ans) {
			if (teacher(s.user(a.get("userID"))))
				teacherReplies++;
			if ("1".equals(a.get("isRecommend")))
				recommended++;
			if (last == null || a.get("publishDate").compareTo(last.get("publishDate")) >= 0)
				last = a;
		}
		Map<String, String> lu = last == null ? null : s.user(last.get("userID"));
		Map<String, Object> m = obj("id", q.get("id"), "title", enc(q.get("title")), "body", enc(q.get("body")),
				"submituserId", q.get("userID"), "submituserName", enc(u.get("nickName")), "submituserType",
				teacher(u) ? "teacher" : "student", "avatarUrl", u.get("photo"), "publishData", q.get("publishData"),
				"replyCount", String.valueOf(ans.size()), "teacherReplyCount", String.valueOf(teacherReplies),
				"teacherRecommendCount", String.valueOf(recommended), "courseId", q.get("course"), "siteCode",
				q.get("site"), "groupId", q.get("groupId"), "keyword", "", "isCollect", collected(me, q.get("id")) ? "1" : "0");
		if (last != null) {
			m.put("lastReplyDate", last.get("publishDate"));
			m.put("lastReplyUserId", lu.get("userID"));
			m.put("lastReplyUserName", enc(lu.get("nickName")));
		}
		List<Object> imgs = images(q.get("imgs"));
		if (!imgs.isEmpty())
			m.put("imgUrlList", imgs);
		return m;
	}

	private String meId(Req r) {
		Map<String, String> u = s.me(r, "page.searchItem.loginId");
		return u == null ? "" : u.get("userID");
	}

	/** type new: the course's questions; myquestion: asked by loginId; mycollection: collected by loginId; general: title search. */
	Object questions(Req r) {
		String type = r.p("page.searchItem.type"), course = r.p("page.searchItem.opencourseId"), me = meId(r);
		String title = SiteServer.decoded(r.p("page.searchItem.title"));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> q : s.all("questions")) {
			if (!course.isEmpty() && !course.equals(q.get("course")))
				continue;
			if (type.equals("myquestion") && !q.get("userID").equals(me)
					|| type.equals("mycollection") && !collected(me, q.get("id"))
					|| type.equals("general") && !q.get("title").contains(title))
				continue;
			list.add(q);
		}
		list.sort((a, b) -> b.get("publishData").compareTo(a.get("publishData")));
		int size = r.num("page.pageSize", 10);
		List<Object> out = new ArrayList<>();
		for (Map<String, String> q : SiteServer.page(list, (r.num("page.curPage", 1) - 1) * size, size))
			out.add(question(q, me));
		return page(out);
	}

	private Map<String, Object> answerJson(Map<String, String> a) {
		Map<String, String> u = s.user(a.get("userID"));
		List<Map<String, String>> replies = s.rows("answers", "parent", a.get("id"));
		Map<String, Object> m = obj("id", a.get("id"), "body", enc(a.get("body")), "reuserId", a.get("userID"),
				"reuserName", enc(u.get("nickName")), "reuserType", teacher(u) ? "teacher" : "student", "avatarUrl",
				u.get("photo"), "reAnswerId", a.get("parent"), "siteCode", a.get("site"), "isRecommend", a.get("isRecommend"),
				"answerReplyCount", String.valueOf(replies.size()), "publishDate", a.get("publishDate"));
		List<Object> imgs = images(a.get("imgs"));
		if (!imgs.isEmpty())
			m.put("imgUrlList", imgs);
		if (a.get("parent").isEmpty()) {
			List<Object> rl = new ArrayList<>();
			for (Map<String, String> x : replies)
				rl.add(answerJson(x));
			m.put("replyAnswerList", rl);
		}
		return m;
	}

	/** The question (items[0]) with a page of its answers, each with its follow-ups. */
	Object answers(Req r) {
		Map<String, String> q = s.row("questions", "id", r.p("page.searchItem.questionId"));
		if (q == null)
			return page(new ArrayList<>());
		List<Object> top = new ArrayList<>();
		for (Map<String, String> a : s.rows("answers", "questionId", q.get("id")))
			if (a.get("parent").isEmpty())
				top.add(answerJson(a));
		int size = r.num("page.pageSize", 10);
		Map<String, Object> m = question(q, meId(r));
		m.put("answerList", SiteServer.page(top, (r.num("page.curPage", 1) - 1) * size, size));
		List<Object> items = new ArrayList<>();
		items.add(m);
		return page(items);
	}

	Object ask(Req r) {
		Map<String, String> u = s.user(r.p("entity.submituserId"));
		String title = SiteServer.decoded(r.p("entity.title"));
		if (u == null || title.isEmpty())
			return obj("success", "0");
		s.add("questions", "id", s.newId(), "site", r.p("entity.siteCode"), "course", r.p("entity.opencourseId"),
				"groupId", r.p("entity.groupid"), "userID", u.get("userID"), "title", title, "body",
				SiteServer.decoded(r.p("entity.content")), "publishData", SiteServer.now(), "imgs", String.join(",", r.all("entity.imgUrl")));
		return obj("success", "1");
	}

	Object answer(Req r) {
		Map<String, String> u = s.user(r.p("entity.submituserId"));
		String body = SiteServer.decoded(r.p("entity.content")), imgs = String.join(",", r.all("entity.imgUrl"));
		if (u == null || s.row("questions", "id", r.p("entity.questionId")) == null || body.isEmpty() && imgs.isEmpty())
			return obj("success", "0");
		String parent = "1".equals(r.p("entity.isReplyAnswer")) ? r.p("entity.reAnswerId") : "";
		s.add("answers", "id", s.newId(), "questionId", r.p("entity.questionId"), "parent", parent, "userID",
				u.get("userID"), "site", r.p("entity.siteCode"), "body", body, "publishDate", SiteServer.now(),
				"isRecommend", "0", "imgs", imgs);
		return obj("success", "1");
	}

	/** The removal names the question "entity.questionId " (with the space), as the app sends it. */
	Object collect(Req r, boolean on) {
		String user = r.p("entity.submituserId"), q = r.any("entity.questionId", "entity.questionId ");
		if (s.user(user) == null || s.row("questions", "id", q) == null || collected(user, q) == on)
			return obj("success", 0);
		if (on)
			s.add("collections", "userID", user, "questionId", q);
		else
			for (Map<String, String> c : s.rows("collections", "questionId", q))
				if (c.get("userID").equals(user))
					s.table("collections").remove(c);
		return obj("success", 1);
	}

	/** Stores each entity.file.file under /learning/incoming/<its entity.file.filename>. */
	Object upload(Req r) {
		List<Object> items = new ArrayList<>();
		List<Req.Part> files = r.files("entity.file.file");
		List<String> names = r.all("entity.file.filename");
		for (int i = 0; i < files.size(); i++) {
			String name = i < names.size() ? names.get(i).replaceAll("[/\\\\]", "_") : s.newId() + Social.ext(files.get(i).filename);
			s.uploads.put("/learning/incoming/" + name, files.get(i).data);
			items.add(obj("success", "1", "link", "http://site.example/learning/incoming/" + name));
		}
		return page(items);
	}

	private Map<String, String> handIn(String hw, String user) {
		for (Map<String, String> h : s.rows("handins", "homeworkId", hw))
			if (h.get("userID").equals(user))
				return h;
		return null;
	}

	/** The course's homework with the student's hand-in state. */
	Object homeworks(Req r) {
		Map<String, String> u = s.me(r, "params.loginId");
		List<Object> out = new ArrayList<>();
		for (Map<String, String> h : s.rows("homework", "course", r.p("params.courseId"))) {
			Map<String, String> hi = u == null ? null : handIn(h.get("id"), u.get("userID"));
			out.add(obj("id", h.get("id"), "title", h.get("title"), "startDate", h.get("startDate"), "enddate",
					h.get("endDate"), "allowComment", Integer.parseInt(h.get("allowComment")), "commentStartDate",
					h.get("commentStartDate"), "commentEndDate", h.get("commentEndDate"), "chapter", h.get("chapter"),
					"chapterId", h.get("chapterId"), "sectionId", h.get("sectionId"), "itemId", h.get("itemId"),
					"status", hi == null ? 0 : Integer.parseInt(hi.get("status")), "commentCount",
					hi == null || hi.get("teaComment").isEmpty() ? 0 : 1, "finalScore", hi == null ? "" : hi.get("finalScore")));
		}
		return obj("homework", out);
	}

	/** A picture's path under the site's root, as the homework screen puts JGURL and the root before it. */
	private static String under(String url, String root) {
		String base = "http://site.example" + root;
		return url.startsWith(base) ? url.substring(base.length()) : url;
	}

	Object homework(Req r) {
		Map<String, String> u = s.me(r, "params.loginId"), h = s.row("homework", "id", r.p("params.itemId"));
		if (h == null || u == null)
			return obj();
		Map<String, String> hi = handIn(h.get("id"), u.get("userID")), t = s.user(h.get("teacher"));
		return obj("homework", obj("id", h.get("id"), "title", h.get("title"), "startDate", h.get("startDate"), "endDate",
				h.get("endDate"), "note", h.get("note"), "referenceAnswer", h.get("referenceAnswer"), "allowComment",
				Integer.parseInt(h.get("allowComment")), "commentStartDate", h.get("commentStartDate"), "commentEndDate",
				h.get("commentEndDate"), "teaName", t.get("nickName"), "teaPhoto", under(t.get("photo"), "/learning"),
				"stuName", u.get("nickName"), "stuPhoto", under(u.get("photo"), "/workspace"), "stuHwId",
				hi == null ? "" : hi.get("id"), "stuAnswer", hi == null ? "" : hi.get("answer"), "status",
				hi == null ? "0" : hi.get("status"), "finalScore", hi == null ? "" : hi.get("finalScore"), "teaComment",
				hi == null ? "" : hi.get("teaComment"), "commentCount", hi == null || hi.get("teaComment").isEmpty() ? 0 : 1));
	}

	/** Keeps the student's whole answer (handInNote) for the homework; state draft or submitted. */
	Object handIn(Req r) {
		Map<String, String> u = s.user(r.p("params.loginId")), h = s.row("homework", "id", r.p("params.homeworkInfoId"));
		if (u == null || h == null)
			return obj("success", false);
		Map<String, String> hi = handIn(h.get("id"), u.get("userID"));
		if (hi == null)
			hi = s.add("handins", "id", s.newId(), "homeworkId", h.get("id"), "userID", u.get("userID"), "status", "0",
					"finalScore", "", "teaComment", "");
		hi.put("answer", r.p("params.handInNote"));
		hi.put("state", r.p("params.state"));
		hi.put("date", SiteServer.now());
		return obj("success", true, "homeworkHandInId", hi.get("id"));
	}

	private List<Map<String, String>> attempts(String test, String student) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> a : s.rows("attempts", "testId", test))
			if (student == null || a.get("student").equals(student))
				out.add(a);
		return out;
	}

	private String student(Req r, String param) {
		Map<String, String> u = s.me(r, param);
		return u == null ? "" : u.get("loginName");
	}

	/** The course's tests, with the student's attempts done and left and best score. */
	Object tests(Req r) {
		String student = student(r, "page.searchItem.loginId");
		List<Object> out = new ArrayList<>();
		for (Map<String, String> t : s.rows("tests", "course", r.p("page.searchItem.opencourseId"))) {
			List<Map<String, String>> done = attempts(t.get("id"), student);
			int best = -1, allowed = Integer.parseInt(t.get("redo_num"));
			for (Map<String, String> a : done)
				best = Math.max(best, Integer.parseInt(a.get("score")));
			out.add(obj("id", t.get("id"), "title", t.get("title"), "type", t.get("type"), "startDate", t.get("startDate"),
					"endDate", t.get("endDate"), "questionCount", s.rows("testquestions", "testId", t.get("id")).size(),
					"hasRedoNum", done.size(), "redo_num", allowed < 0 ? -1 : Math.max(0, allowed - done.size()),
					"redo_type", Integer.parseInt(t.get("redo_type")), "finalScore", best < 0 ? "暂无" : String.valueOf(best)));
		}
		return obj("errorCode", 0, "page", obj("items", out));
	}

	/** A test's questions grouped by knowledge point (in order of first use), as the grading's details list them. */
	private List<Map<String, String>> questions(String test) {
		List<Map<String, String>> qs = s.rows("testquestions", "testId", test);
		List<String> lores = new ArrayList<>();
		for (Map<String, String> q : qs)
			if (!lores.contains(q.get("lore")))
				lores.add(q.get("lore"));
		qs.sort(Comparator.comparingInt(q -> lores.indexOf(q.get("lore"))));
		return qs;
	}

	/** The questions numbered from 1 in that order. */
	Object testQuestions(Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> q : questions(r.p("page.searchItem.testId"))) {
			List<Object> opts = new ArrayList<>();
			for (String o : q.get("options").split("\\|"))
				opts.add(obj("id", o.substring(0, o.indexOf(':')), "content", o.substring(o.indexOf(':') + 1)));
			out.add(obj("index", out.size() + 1, "questionId", q.get("questionId"), "title", q.get("title"),
					"type", q.get("type"), "options", opts));
		}
		return page(out);
	}

	private static Set<Character> chars(String s) {
		Set<Character> set = new HashSet<>();
		for (char c : s.toCharArray())
			set.add(c);
		return set;
	}

	/** Grades "index:questionId:IDS|..." against the stored options; the score is out of 100. */
	Object grade(Req r) {
		Map<String, String> t = s.row("tests", "id", r.p("entity.testId"));
		String student = student(r, "entity.loginId");
		if (t == null)
			return obj("success", false);
		Map<String, String> given = new LinkedHashMap<>();
		for (String part : r.p("entity.answer").split("\\|")) {
			String[] f = part.split(":", -1);
			if (f.length >= 2)
				given.put(f[1], f.length > 2 ? f[2] : "");
		}
		List<Map<String, String>> qs = questions(t.get("id"));
		Map<String, List<Object>> byLore = new LinkedHashMap<>();
		int right = 0, number = 0;
		for (Map<String, String> q : qs) {
			String user = given.getOrDefault(q.get("questionId"), "");
			boolean ok = !user.isEmpty() && chars(user).equals(chars(q.get("correct")));
			if (ok)
				right++;
			byLore.computeIfAbsent(q.get("lore"), k -> new ArrayList<>()).add(obj("questionIndex",
					++number, "correctOption", q.get("correct"), "userOption", user, "correctness",
					ok ? 1 : 0, "solution", q.get("solution")));
		}
		int score = qs.isEmpty() ? 0 : right * 100 / qs.size();
		List<Map<String, String>> all = attempts(t.get("id"), null);
		int lower = 0;
		for (Map<String, String> a : all)
			if (Integer.parseInt(a.get("score")) < score)
				lower++;
		s.add("attempts", "testId", t.get("id"), "student", student, "score", String.valueOf(score), "answer",
				r.p("entity.answer"), "flag", "0", "date", SiteServer.now());
		List<Object> details = new ArrayList<>();
		byLore.forEach((lore, list) -> details.add(obj("loreTitle", lore, "questions", list)));
		return obj("title", t.get("title"), "currentScore", score, "maxScore", 100, "position",
				String.valueOf(all.isEmpty() ? 100 : lower * 100 / all.size()), "allowshowanswer",
				Boolean.parseBoolean(t.get("allowshowanswer")), "details", details);
	}

	/** Marks the student's last attempt of the test as handed in. */
	Object commitFlag(Req r) {
		List<Map<String, String>> done = attempts(r.p("entity.testId"), student(r, "entity.loginId"));
		if (done.isEmpty())
			return obj("success", false);
		done.get(done.size() - 1).put("flag", r.p("entity.flag"));
		return obj("success", true);
	}

	// ---- course evaluation (comments.example): JSON bodies in, JSON out

	@SuppressWarnings("unchecked")
	private Map<String, Object> body(Req r) {
		return (Map<String, Object>) Json.parse(r.text());
	}

	private static String str(Object o) {
		return o == null ? "" : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
	}

	Object addProject(Req r) {
		Map<String, Object> b = body(r);
		String code = str(b.get("code"));
		if (code.isEmpty())
			return obj("success", false);
		if (s.row("projects", "code", code) == null)
			s.add("projects", "code", code, "name", str(b.get("name")), "type", str(b.get("type")), "siteCode", str(b.get("siteCode")));
		return obj("success", true, "code", code);
	}

	@SuppressWarnings("unchecked")
	Object addComment(Req r, boolean reply) {
		Map<String, Object> b = body(r);
		String project = str(((Map<String, Object>) b.getOrDefault("project", obj())).get("code"));
		String content = str(b.get("content"));
		if (project.isEmpty() || content.isEmpty() || reply && s.row("ratings", "id", str(b.get("replyTo"))) == null)
			return "";
		Map<String, String> c = s.add("ratings", "id", s.newId(), "project", project, "siteCode", str(b.get("siteCode")),
				"author", str(b.get("author")), "userKey", str(b.get("userKey")), "rating", reply ? "0" : str(b.get("rating")),
				"content", content, "sendDate", SiteServer.now(), "replyTo", reply ? str(b.get("replyTo")) : "0");
		return comment(c);
	}

	private Map<String, Object> comment(Map<String, String> c) {
		return obj("id", c.get("id"), "author", c.get("author"), "content", c.get("content"), "sendDate", c.get("sendDate"),
				"rating", Integer.parseInt(c.get("rating")), "replyTo", c.get("replyTo"));
	}

	/** A project's comments, each followed by its replies. */
	Object comments(Req r) {
		List<Map<String, String>> all = s.rows("ratings", "project", r.p("projectCode"));
		List<Object> out = new ArrayList<>();
		for (Map<String, String> c : all)
			if (c.get("replyTo").equals("0")) {
				out.add(comment(c));
				for (Map<String, String> x : all)
					if (x.get("replyTo").equals(c.get("id")))
						out.add(comment(x));
			}
		return out;
	}
}
