// Site stand-in: the public news portal (channel tree, paged article lists, article content).
package site;

import static site.Json.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Portal {
	private final SiteServer s;

	Portal(SiteServer s) {
		this.s = s;
		s.on("/cms/channel/api/getChnlsTree.do", r -> obj("id", 0, "items", children("0", r)));
		s.on("/cms/channel/api/getArticleList.do", this::articles);
		s.on("/cms/article/api/getArticleContent.do", this::article);
	}

	private List<Object> children(String parent, Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> c : s.rows("channels", "parent", parent)) {
			Map<String, Object> m = obj("id", Integer.parseInt(c.get("id")), "title", c.get("title"), "type", c.get("type"),
					"url", c.get("url").startsWith("/") ? SiteServer.base(r) + c.get("url") : c.get("url"), "imgUrl",
					c.get("imgUrl").startsWith("/") ? SiteServer.base(r) + c.get("imgUrl") : c.get("imgUrl"));
			List<Object> kids = children(c.get("id"), r);
			if (!kids.isEmpty())
				m.put("items", kids);
			out.add(m);
		}
		return out;
	}

	private boolean under(String chnl, String ancestor) {
		for (Map<String, String> c = s.row("channels", "id", chnl); c != null; c = s.row("channels", "id", c.get("parent")))
			if (c.get("id").equals(ancestor))
				return true;
		return false;
	}

	/** The articles of a channel and its sub-channels, newest first; pNo counts pages from 0. */
	Object articles(Req r) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> a : s.all("articles"))
			if (under(a.get("chnlId"), r.p("chnlId")))
				list.add(a);
		list.sort((a, b) -> b.get("time").compareTo(a.get("time")));
		int size = r.num("pageSize", 10);
		List<Object> out = new ArrayList<>();
		for (Map<String, String> a : SiteServer.page(list, r.num("pNo", 0) * size, size))
			out.add(obj("id", Integer.parseInt(a.get("id")), "title", a.get("title"), "time", a.get("time"), "desc", a.get("desc")));
		return obj("items", out);
	}

	Object article(Req r) {
		Map<String, String> a = s.row("articles", "id", r.p("articleId"));
		return a == null ? obj() : obj("title", a.get("title"), "content", a.get("content"));
	}
}
