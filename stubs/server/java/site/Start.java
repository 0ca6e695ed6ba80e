// Site stand-in: start-up and log-in (update page, login, token check, the three loggers).
package site;

import static site.Json.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Start {
	/** The JGInfo keys that are action URLs, with their paths under the institution's JGURL ("" = none offered). */
	static final String[][] ACTS = {
			{ "getPublicMsgAct", "/mobile/peBulletin.action" },
			{ "getPublicMsgContent", "/mobile/peBulletin_getContent.action" },
			{ "markMsgReaded", "/mobile/peBulletin_markReaded.action" },
			{ "getProgramList", "/mobile/mobileElective.action" },
			{ "getCourseScoreList", "/mobile/mobileCourseScore.action" },
			{ "getSelectedCourseAct", "/learning/mobile/mobileStudy.action" },
			{ "commitDownloadTimeAct", "/learning/mobile/mobileStudy_commitDownloadTime.action" },
			{ "getRecordAct", "/learning/mobile/mobileGetStudyRecord.action" },
			{ "commitRecordAct", "/learning/mobile/mobileSyncStudyRecord.action" },
			{ "getMenus", "/learning/mobile/mobileStudentStudy_getMenus.action" },
			{ "getItems", "/learning/mobile/mobileStudentStudy_getItems.action" },
			{ "getRecords", "/learning/mobile/mobileStudentStudy_getRecords.action" },
			{ "getDynamics", "/workspace/mobile/mobileDynamic_getDynamics.action" },
			{ "getSelfDynamic", "/workspace/mobile/mobileDynamic_getSelfDynamic.action" },
			{ "publishDynamic", "/workspace/mobile/mobileDynamic_publishDynamic.action" },
			{ "commentDynamic", "/workspace/mobile/mobileDynamic_commentDynamic.action" },
			{ "delDynamic", "/workspace/mobile/mobileDynamic_delDynamic.action" },
			{ "getMyAttentions", "/workspace/mobile/mobileFriendCircle_getMyAttention.action" },
			{ "getMyFans", "/workspace/mobile/mobileFriendCircle_getMyFans.action" },
			{ "getMyRecommendFriends", "/workspace/mobile/mobileFriendCircle_getMyRecommendFriends.action" },
			{ "getMyFridends", "/workspace/mobile/mobileFriendCircle_getMyFridends.action" },
			{ "addAttention", "/workspace/mobile/mobileFriendCircle_addAttention.action" },
			{ "cancelAttention", "/workspace/mobile/mobileFriendCircle_cancelAttention.action" },
			{ "getStuInfo", "/workspace/mobile/mobileSpace_getStuInfo.action" },
			{ "setStuInfo", "/workspace/mobile/mobileSpace_setStuInfo.action" },
			{ "getCourseMsgAct", "" }, { "getRecCoursesAct", "" }, { "getRecCourseCategoryAct", "" },
			{ "selectCourseAct", "" } };

	private final SiteServer s;

	Start(SiteServer s) {
		this.s = s;
		s.on("/cms/mobileapp/index.htm", this::update);
		s.on("/cms/mobile/index.htm", this::update);
		s.on("/center/mobile/mobileLogin_mobileLogin.action", this::login);
		s.on("/center/mobile/mobileLogin_checkToken.action", this::checkToken);
		s.on("/log", this::log);
		s.on("/app/mobile/logger_printLog.action", this::log);
		s.on("/2.was", this::appLog);
		s.on("/myPlugins/onlineStudyTime_terminal.action", this::studyTime);
	}

	/** The update page: the newest version the site offers (data/app.tsv), its apk under /projects/android/. */
	Object update(Req r) {
		Map<String, String> app = s.table("app").get(0);
		Map<String, Object> m = new LinkedHashMap<>(app);
		m.remove("apkFile");
		m.put("apkUrl", "http://site.example/projects/android/" + app.get("apkFile"));
		return m;
	}

	Object login(Req r) {
		Map<String, String> u = s.row("users", "loginName", r.p("username"));
		if (u == null)
			return obj("loginStatus", "0", "loginTip", "用户名不存在");
		if (!u.get("passwd").equalsIgnoreCase(r.p("passwd")))
			return obj("loginStatus", "0", "loginTip", "用户名或密码错误");
		List<Object> jg = new ArrayList<>();
		for (String code : u.get("sites").split(",")) {
			Map<String, String> site = s.row("sites", "JGID", code);
			if (site == null)
				continue;
			Map<String, Object> m = new LinkedHashMap<>(site);
			for (String[] act : ACTS)
				m.put(act[0], act[1].isEmpty() ? "" : site.get("JGURL") + act[1]);
			jg.add(m);
		}
		String token = SiteServer.md5(u.get("userID") + System.nanoTime());
		u.put("token", token);
		u.put("alias", r.p("alias"));
		s.sessions.put(token, u.get("userID"));
		SiteServer.Reply reply = SiteServer.json(obj("loginStatus", "1", "loginTip", "登录成功",
				"userID", u.get("userID"), "studentID", u.get("loginName"), "nickName", u.get("nickName"),
				"trueName", u.get("trueName"), "loginToken", token, "loginType", u.get("loginType"),
				"headphotoURL", u.get("photo"), "siteName", u.get("siteName"), "gName", u.get("gName"),
				"mName", u.get("mName"), "eduName", u.get("eduName"), "sexName", u.get("sexName"), "JGInfo", jg));
		reply.headers.put("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
		return reply;
	}

	/** loginStatus "0" once a later login of the same user has replaced the token ("logged in elsewhere"). */
	Object checkToken(Req r) {
		Map<String, String> u = s.user(r.p("userID"));
		if (u == null)
			return obj("loginStatus", "0", "loginTip", "用户名不存在");
		boolean ok = u.get("token") == null || r.p("loginToken").equals(u.get("token"));
		return obj("loginStatus", ok ? "1" : "0", "loginTip", ok ? "" : "您的账号已在其他设备登录");
	}

	Object log(Req r) {
		String json = r.p("json");
		s.loggerPosts.add(json);
		return obj("success", !json.isEmpty());
	}

	Object appLog(Req r) {
		List<String> infos = r.all("info");
		s.appLogPosts.addAll(infos);
		return obj("success", true, "count", infos.size());
	}

	/** Accepts a record file of SendStudyTime: {"RecordInfo":{"LoggedInfo":{..},"TimeCountInfo":{..}}}. */
	@SuppressWarnings("unchecked")
	Object studyTime(Req r) {
		try {
			Map<String, Object> rec = (Map<String, Object>) ((Map<String, Object>) Json.parse(r.p("info"))).get("RecordInfo");
			if (rec.get("LoggedInfo") instanceof Map && rec.get("TimeCountInfo") instanceof Map) {
				s.studyTimePosts.add(r.p("info"));
				return obj("success", "true");
			}
		} catch (Exception e) {
		}
		return obj("success", "false");
	}
}
