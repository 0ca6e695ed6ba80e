// Site stand-in: the friend circle (dynamics, comments, photos, follows) and the student profile.
package site;

import static site.Json.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Social {
	private final SiteServer s;

	Social(SiteServer s) {
		this.s = s;
		s.on("/workspace/mobile/mobileDynamic_getDynamics.action", this::dynamics);
		s.on("/workspace/mobile/mobileDynamic_getSelfDynamic.action", this::homePage);
		s.on("/workspace/mobile/mobileDynamic_publishDynamic.action", this::publish);
		s.on("/workspace/mobile/mobileDynamic_commentDynamic.action", this::comment);
		s.on("/workspace/mobile/mobileDynamic_delDynamic.action", this::delete);
		s.on("/workspace/mobile/mobileFriendCircle_getMyAttention.action", r -> people(r, true));
		s.on("/workspace/mobile/mobileFriendCircle_getMyFans.action", r -> people(r, false));
		s.on("/workspace/mobile/mobileFriendCircle_getMyRecommendFriends.action", this::recommend);
		s.on("/workspace/mobile/mobileFriendCircle_getMyFridends.action", this::find);
		s.on("/workspace/mobile/mobileFriendCircle_addAttention.action", r -> follow(r, true));
		s.on("/workspace/mobile/mobileFriendCircle_cancelAttention.action", r -> follow(r, false));
		s.on("/workspace/mobile/mobileSpace_getStuInfo.action", this::info);
		s.on("/workspace/mobile/mobileSpace_setStuInfo.action", this::setInfo);
	}

	private boolean follows(String a, String b) {
		for (Map<String, String> f : s.rows("follows", "follower", a))
			if (f.get("followee").equals(b))
				return true;
		return false;
	}

	private String id(Map<String, String> u) {
		return u.get("userID");
	}

	/** Newest first: publishDate, then id. */
	private List<Map<String, String>> sorted(List<Map<String, String>> l) {
		l.sort((a, b) -> (b.get("publishDate") + b.get("id")).compareTo(a.get("publishDate") + a.get("id")));
		return l;
	}

	private List<Object> images(Map<String, String> d) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> i : s.rows("dynimages", "dynamicId", d.get("id"))) {
			String url = "http://site.example" + i.get("path");
			out.add(obj("imgId", i.get("imgId"), "imgUrl", url, "imgThumbUrl", url, "imgThumbOtherUrl", url));
		}
		return out;
	}

	private Map<String, Object> dynamic(Map<String, String> d, Map<String, String> me) {
		Map<String, String> owner = s.user(d.get("userID"));
		List<Object> comments = new ArrayList<>();
		for (Map<String, String> c : s.rows("comments", "dynamicId", d.get("id"))) {
			Map<String, String> cu = s.user(c.get("userID"));
			Map<String, Object> m = obj("comId", c.get("comId"), "comUserPic", cu.get("photo"), "comUserName",
					cu.get("nickName"), "comContent", c.get("content"), "comPublishDate", c.get("date"), "comUserId",
					id(cu), "isCanDel", me != null && (id(me).equals(id(cu)) || id(me).equals(id(owner))) ? "1" : "0");
			if (!c.get("toId").isEmpty())
				m.put("toFriends", obj("friendId", c.get("toId"), "friendName", c.get("toName")));
			comments.add(m);
		}
		Map<String, Object> m = obj("id", d.get("id"), "userId", id(owner), "userPic", owner.get("photo"), "userName",
				owner.get("nickName"), "content", d.get("content"), "publishDate", d.get("publishDate"), "isCanDel",
				me != null && id(me).equals(id(owner)) ? "1" : "0");
		List<Object> imgs = images(d);
		if (!imgs.isEmpty())
			m.put("imgArray", imgs);
		if (!d.get("toFriends").isEmpty())
			m.put("toFriends", Json.parse(d.get("toFriends")));
		m.put("comments", comments);
		return m;
	}

	/**
	 * The feed of the student and the people followed. type "1": the newest moreSize (or all from time on);
	 * type "0": moreSize older than time; dynamicId: that one dynamic.
	 */
	Object dynamics(Req r) {
		Map<String, String> me = s.me(r, "studentID");
		List<Object> out = new ArrayList<>();
		if (me == null)
			return out;
		if (!r.p("dynamicId").isEmpty()) {
			// rights are the session's caller's: the app asks with the studentID of the page it came from
			Map<String, String> d = s.row("dynamics", "id", r.p("dynamicId")), caller = s.me(r);
			if (d != null)
				out.add(dynamic(d, caller != null ? caller : me));
			return out;
		}
		List<Map<String, String>> feed = new ArrayList<>();
		for (Map<String, String> d : s.all("dynamics"))
			if (d.get("userID").equals(id(me)) || follows(id(me), d.get("userID")))
				feed.add(d);
		for (Map<String, String> d : pick(sorted(feed), r))
			out.add(dynamic(d, me));
		return out;
	}

	private List<Map<String, String>> pick(List<Map<String, String>> l, Req r) {
		String time = r.p("time");
		int size = r.num("moreSize", 10);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> d : l)
			if ("0".equals(r.p("type")) ? d.get("publishDate").compareTo(time) < 0
					: time.isEmpty() || d.get("publishDate").compareTo(time) >= 0 || out.size() < size)
				out.add(d);
		return "0".equals(r.p("type")) || time.isEmpty() ? SiteServer.page(out, 0, size) : out;
	}

	/** A user's home page: who, whether the caller (session) follows, and the user's own dynamics. */
	Object homePage(Req r) {
		Map<String, String> u = s.user(r.p("studentID")), me = s.me(r);
		if (u == null)
			return obj();
		List<Object> out = new ArrayList<>();
		for (Map<String, String> d : pick(sorted(s.rows("dynamics", "userID", id(u))), r)) {
			Map<String, Object> m = obj("dynamicId", d.get("id"), "dynamicContent", d.get("content"), "publishDate",
					d.get("publishDate"));
			List<Object> imgs = images(d);
			if (!imgs.isEmpty())
				m.put("imgArray", imgs);
			out.add(m);
		}
		return obj("userId", id(u), "userPic", u.get("photo"), "userName", u.get("nickName"), "attentionStatus",
				me != null && follows(id(me), id(u)) ? "1" : "0", "dynamics", out);
	}

	/** Text (URL-encoded by the app), @friends as [{userId,userName(URL-encoded)}], up to three photos. */
	@SuppressWarnings("unchecked")
	Object publish(Req r) {
		Map<String, String> me = s.me(r, "studentID");
		String content = SiteServer.decoded(r.p("dynamicContent"));
		if (me == null || (content.isEmpty() && r.files.isEmpty()))
			return obj("success", false, "dynamicId", "", "shareUrl", "", "shareDesc", "");
		String id = s.newId();
		List<Object> to = new ArrayList<>();
		if (!r.p("toFriends").isEmpty())
			for (Object o : (List<Object>) Json.parse(r.p("toFriends"))) {
				Map<String, Object> f = (Map<String, Object>) o;
				to.add(obj("friendId", f.get("userId"), "friendName", SiteServer.decoded(String.valueOf(f.get("userName")))));
			}
		int n = 0;
		for (Req.Part f : r.files) {
			if (n++ == 3)
				break;
			String path = "/workspace/upload/dynamic/" + id + "_" + n + ext(f.filename);
			s.uploads.put(path, f.data);
			s.add("dynimages", "dynamicId", id, "imgId", id + "_" + n, "path", path);
		}
		s.add("dynamics", "id", id, "userID", id(me), "content", content, "publishDate", SiteServer.now(), "toFriends",
				to.isEmpty() ? "" : Json.write(to));
		// shareUrl: the page the app appends "?loginType=..&dynamicId=.." to; shareDesc: "title:text"
		return obj("success", true, "dynamicId", id, "shareUrl", "/workspace/mobile/mobileDynamic_getDynamics.action",
				"shareDesc", me.get("nickName") + "的动态:" + (content.length() > 30 ? content.substring(0, 30) : content));
	}

	static String ext(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i < 0 ? ".jpg" : name.substring(i);
	}

	@SuppressWarnings("unchecked")
	Object comment(Req r) {
		Map<String, String> me = s.me(r, "studentID");
		String content = SiteServer.decoded(r.p("commentContent"));
		if (me == null || s.row("dynamics", "id", r.p("dynamicId")) == null || content.isEmpty())
			return obj("success", false, "commId", "");
		String toId = "", toName = "";
		if (!r.p("toFriends").isEmpty()) {
			Map<String, Object> f = (Map<String, Object>) ((List<Object>) Json.parse(r.p("toFriends"))).get(0);
			toId = String.valueOf(f.get("userId"));
			toName = SiteServer.decoded(String.valueOf(f.get("userName")));
		}
		String id = s.newId();
		s.add("comments", "comId", id, "dynamicId", r.p("dynamicId"), "userID", id(me), "content", content, "date",
				SiteServer.now(), "toId", toId, "toName", toName);
		return obj("success", true, "commId", id);
	}

	/** type "0": a dynamic (its owner or the session's user); type "1": a comment (its writer or the dynamic's owner). */
	Object delete(Req r) {
		Map<String, String> me = s.me(r);
		if (me == null)
			me = s.user(r.p("studentID"));
		String id = r.p("dynamicId");
		if (me == null)
			return obj("success", false);
		if ("0".equals(r.p("type"))) {
			Map<String, String> d = s.row("dynamics", "id", id);
			if (d == null || !d.get("userID").equals(id(me)))
				return obj("success", false);
			s.table("dynamics").remove(d);
			s.table("comments").removeAll(s.rows("comments", "dynamicId", id));
			s.table("dynimages").removeAll(s.rows("dynimages", "dynamicId", id));
			return obj("success", true);
		}
		Map<String, String> c = s.row("comments", "comId", id);
		if (c == null)
			return obj("success", false);
		Map<String, String> d = s.row("dynamics", "id", c.get("dynamicId"));
		if (!c.get("userID").equals(id(me)) && !(d != null && d.get("userID").equals(id(me))))
			return obj("success", false);
		s.table("comments").remove(c);
		return obj("success", true);
	}

	/** How u relates to me: 1 same major, 2 same centre, 3 same level, 4 same grade. */
	private List<String> range(Map<String, String> me, Map<String, String> u) {
		List<String> out = new ArrayList<>();
		String[] keys = { "mName", "siteName", "eduName", "gName" };
		for (int i = 0; i < keys.length; i++)
			if (me.get(keys[i]).equals(u.get(keys[i])))
				out.add(String.valueOf(i + 1));
		return out;
	}

	private Map<String, Object> friend(Map<String, String> me, Map<String, String> u) {
		boolean a = follows(id(me), id(u)), b = follows(id(u), id(me));
		return obj("id", id(u), "userPic", u.get("photo"), "userName", u.get("nickName"), "status",
				a && b ? "2" : a ? "1" : "0", "userRange", range(me, u));
	}

	/** Whom the student follows (or who follows the student), startIndex/moreSize a page. */
	Object people(Req r, boolean following) {
		Map<String, String> me = s.me(r, "studentID");
		List<Object> out = new ArrayList<>();
		if (me == null)
			return out;
		for (Map<String, String> f : s.rows("follows", following ? "follower" : "followee", id(me)))
			out.add(friend(me, s.user(f.get(following ? "followee" : "follower"))));
		return SiteServer.page(out, r.num("startIndex", 0), r.num("moreSize", 10));
	}

	/** Classmates of the same institution not followed yet, most in common first. */
	Object recommend(Req r) {
		Map<String, String> me = s.me(r, "studentID");
		List<Map<String, String>> cands = new ArrayList<>();
		if (me != null)
			for (Map<String, String> u : s.all("users"))
				if (!id(u).equals(id(me)) && !follows(id(me), id(u)) && !range(me, u).isEmpty()
						&& !java.util.Collections.disjoint(Arrays.asList(u.get("sites").split(",")),
								Arrays.asList(me.get("sites").split(","))))
					cands.add(u);
		cands.sort((a, b) -> range(me, b).size() - range(me, a).size());
		List<Object> out = new ArrayList<>();
		for (Map<String, String> u : SiteServer.page(cands, 0, r.num("moreSize", 10)))
			out.add(friend(me, u));
		return out;
	}

	/** Students whose nickname or true name contains userName (URL-encoded by the app). */
	Object find(Req r) {
		Map<String, String> me = s.me(r, "studentID");
		String name = SiteServer.decoded(r.p("userName")).trim();
		List<Object> out = new ArrayList<>();
		if (me == null || name.isEmpty())
			return out;
		for (Map<String, String> u : s.all("users"))
			if (!id(u).equals(id(me)) && (u.get("nickName").contains(name) || u.get("trueName").contains(name)))
				out.add(friend(me, u));
		return SiteServer.page(out, r.num("startIndex", 0), r.num("moreSize", 10));
	}

	Object follow(Req r, boolean on) {
		Map<String, String> me = s.me(r, "studentID"), u = s.user(r.p("userId"));
		if (me == null || u == null || id(me).equals(id(u)) || follows(id(me), id(u)) == on)
			return obj("success", false);
		if (on)
			s.add("follows", "follower", id(me), "followee", id(u));
		else
			for (Map<String, String> f : s.rows("follows", "follower", id(me)))
				if (f.get("followee").equals(id(u)))
					s.table("follows").remove(f);
		return obj("success", true);
	}

	Object info(Req r) {
		Map<String, String> u = s.user(r.p("studentID"));
		if (u == null)
			return new ArrayList<>();
		return obj("userId", id(u), "userName", u.get("nickName"), "photo", u.get("photo"), "phone", u.get("phone"),
				"QQ", u.get("qq"), "email", u.get("email"), "major", u.get("mName"), "edu", u.get("eduName"), "grade",
				u.get("gName"), "site", u.get("siteName"));
	}

	/** Phone, QQ and email (unless onlyPhoto=1) and the photo file photoFile; answers the photo URL. */
	Object setInfo(Req r) {
		Map<String, String> u = s.user(r.p("studentID"));
		if (u == null)
			return obj("success", false);
		if (!"1".equals(r.p("onlyPhoto"))) {
			u.put("phone", r.p("phone"));
			u.put("email", r.p("email"));
			u.put("qq", r.p("QQ"));
		}
		Req.Part f = r.file("photoFile");
		if (f != null) {
			String path = "/workspace/upload/photo/" + id(u) + "_" + s.newId() + ext(f.filename);
			s.uploads.put(path, f.data);
			u.put("photo", "http://site.example" + path);
		}
		return f != null ? obj("success", true, "photo", u.get("photo")) : obj("success", true);
	}
}
