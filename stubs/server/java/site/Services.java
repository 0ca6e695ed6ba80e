// Site stand-in: notices, sign-in and points, teaching plan, scores, the extra services list, feedback.
package site;

import static site.Json.obj;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Services {
	private final SiteServer s;

	Services(SiteServer s) {
		this.s = s;
		s.on("/mobile/peBulletin.action", this::messages);
		s.on("/mobile/peBulletin_markReaded.action", this::markRead);
		s.on("/mobile/peBulletin_getContent.action", this::notice);
		s.on("/mobile/mobileAwardScore_querySignInByMonth.action", this::signs);
		s.on("/mobile/mobileAwardScore_signIn.action", this::signIn);
		s.on("/mobile/mobileAwardScore_queryAwardScore.action", this::score);
		s.on("/mobile/mobileAwardScore_saveAwardScore.action", this::addScore);
		s.on("/mobile/mobileElective.action", this::teachPlan);
		s.on("/mobile/mobileCourseScore.action", this::courseScores);
		s.on("/projects/app/appservice.xml", this::appServices);
		s.on("/mobile/mobileSuggestion.action", this::suggestion);
		s.on("/mobile/mobileSuggestion_uploadFile.action", this::suggestionFile);
	}

	private boolean isRead(Map<String, String> u, String msgId) {
		for (Map<String, String> r : s.rows("reads", "msgId", msgId))
			if (u == null || r.get("userID").equals(u.get("userID")))
				return true;
		return false;
	}

	/** The notices of the user's institutions, pinned first, newest first. */
	Object messages(Req r) {
		Map<String, String> u = s.me(r, "userID");
		if (u == null)
			return obj("msgType", "0", "messages", new ArrayList<>());
		List<String> sites = Arrays.asList(u.get("sites").split(","));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> n : s.all("notices"))
			if (sites.contains(n.get("site")))
				list.add(n);
		list.sort((a, b) -> a.get("msgTop").equals(b.get("msgTop")) ? b.get("msgDate").compareTo(a.get("msgDate"))
				: b.get("msgTop").compareTo(a.get("msgTop")));
		List<Object> out = new ArrayList<>();
		for (Map<String, String> n : list)
			out.add(obj("msgId", n.get("msgId"), "msgTitle", n.get("msgTitle"), "msgAuthor", n.get("msgAuthor"),
					"msgDate", n.get("msgDate"), "msgTypeId", n.get("msgTypeId"), "msgTop", n.get("msgTop"),
					"msgRead", isRead(u, n.get("msgId")) ? "1" : "0"));
		List<Object> codes = new ArrayList<>();
		for (String c : sites)
			codes.add(obj("code", c));
		return obj("msgType", "0", "messages", out, "webCode", codes);
	}

	Object markRead(Req r) {
		Map<String, String> u = s.me(r, "userID");
		String id = r.p("msgId");
		if (u == null || s.row("notices", "msgId", id) == null)
			return obj("success", false);
		if (!isRead(u, id))
			s.add("reads", "userID", u.get("userID"), "msgId", id);
		return obj("success", true);
	}

	Object notice(Req r) {
		Map<String, String> n = s.row("notices", "msgId", r.p("msgId"));
		if (n == null)
			return "";
		return obj("msgId", n.get("msgId"), "msgTitle", n.get("msgTitle"), "msgAuthor", n.get("msgAuthor"),
				"msgDate", n.get("msgDate"), "msgContent", n.get("msgContent"));
	}

	/** Each day of the month asked (yyyy-MM) up to today, status "1" where the user signed in. */
	Object signs(Req r) {
		Map<String, String> u = s.me(r, "loginId");
		List<Object> out = new ArrayList<>();
		LocalDate today = LocalDate.now();
		LocalDate d;
		try {
			d = LocalDate.parse(r.p("signDate") + "-01");
		} catch (Exception e) {
			d = today.withDayOfMonth(1);
		}
		for (LocalDate end = d.plusMonths(1); d.isBefore(end) && !d.isAfter(today); d = d.plusDays(1))
			out.add(obj("date", d.toString(), "status", u != null && signed(u, d.toString()) ? "1" : "0"));
		return obj("success", u != null, "signStatuses", out);
	}

	private boolean signed(Map<String, String> u, String date) {
		for (Map<String, String> r : s.rows("signs", "userID", u.get("userID")))
			if (r.get("date").equals(date))
				return true;
		return false;
	}

	/** Signs today in; "0" when already signed today. */
	Object signIn(Req r) {
		Map<String, String> u = s.me(r, "loginId");
		String today = LocalDate.now().toString();
		boolean ok = u != null && !signed(u, today);
		if (ok)
			s.add("signs", "userID", u.get("userID"), "date", today);
		return obj("success", ok, "signStatus", obj("date", today, "status", ok ? "1" : "0"));
	}

	Object score(Req r) {
		Map<String, String> u = s.me(r, "loginId");
		return u == null ? obj("success", false) : obj("success", true, "score", u.get("score"));
	}

	Object addScore(Req r) {
		Map<String, String> u = s.me(r, "loginId");
		int add = r.num("score", -1);
		if (u == null || add < 0)
			return obj("success", false);
		synchronized (u) {
			u.put("score", String.valueOf(Integer.parseInt(u.get("score")) + add));
		}
		return obj("success", true, "score", u.get("score"));
	}

	private static String site(Map<String, String> u) {
		return u.get("sites").split(",")[0];
	}

	/** The teaching plan of the caller's (session) institution. */
	Object teachPlan(Req r) {
		Map<String, String> u = s.me(r);
		List<Object> out = new ArrayList<>();
		if (u != null)
			for (Map<String, String> c : s.rows("teachplan", "site", site(u)))
				out.add(plan(c));
		return out;
	}

	private Map<String, Object> plan(Map<String, String> c) {
		return obj("cId", c.get("cId"), "cName", c.get("cName"), "credit", c.get("credit"), "cTypeId",
				c.get("cTypeId"), "cType", c.get("cType"), "cInfo", Arrays.asList(c.get("cInfo").split("\\|")));
	}

	/** The caller's (session) course scores, with the course's plan entry. */
	Object courseScores(Req r) {
		Map<String, String> u = s.me(r);
		List<Object> out = new ArrayList<>();
		if (u != null)
			for (Map<String, String> sc : s.rows("scores", "userID", u.get("userID"))) {
				Map<String, String> c = s.row("teachplan", "cId", sc.get("cId"));
				Map<String, Object> m = plan(c);
				m.remove("cInfo");
				m.put("sTotal", sc.get("sTotal"));
				m.put("sInfo", Arrays.asList(sc.get("sInfo").split("\\|")));
				m.put("semAct", sc.get("semAct"));
				m.put("sStatus", sc.get("sStatus"));
				out.add(m);
			}
		return out;
	}

	/** The extra services of every institution, as LearnFragment's ServiceEngine reads them. */
	Object appServices(Req r) {
		Map<String, List<Map<String, String>>> bySite = new LinkedHashMap<>();
		for (Map<String, String> row : s.all("services"))
			bySite.computeIfAbsent(row.get("site"), k -> new ArrayList<>()).add(row);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<services>\n");
		bySite.forEach((site, list) -> {
			sb.append("<mobileServices site=\"").append(SiteServer.xml(site)).append("\">\n");
			for (Map<String, String> row : list)
				sb.append("<mobileService href=\"").append(SiteServer.xml(row.get("href"))).append("\" needCookie=\"")
						.append(row.get("needCookie")).append("\" icon=\"").append(SiteServer.xml(row.get("icon")))
						.append("\">").append(SiteServer.xml(row.get("name"))).append("</mobileService>\n");
			sb.append("</mobileServices>\n");
		});
		return SiteServer.text(sb.append("</services>\n").toString(), "text/xml");
	}

	Object suggestion(Req r) {
		if (r.p("note").isEmpty())
			return obj("success", false);
		s.add("suggestions", "userID", r.p("userID"), "JGID", r.p("JGID"), "note", r.p("note"), "appInfo", r.p("appInfo"),
				"date", SiteServer.now());
		return obj("success", true);
	}

	Object suggestionFile(Req r) {
		Req.Part f = r.file("upload");
		if (f == null)
			return obj("success", false);
		String link = "/upload/suggestion/" + s.newId() + "_" + f.filename;
		s.uploads.put(link, f.data);
		return obj("success", true, "link", link);
	}
}
