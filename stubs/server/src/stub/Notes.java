package stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Cloud notes, favourites (of any item: note, article, ...) with the tags their items carry, and the image
 * service (/clinic/Image.action?url=X serves the picture the backend holds at X).
 */
class Notes {
	static class Note {
		final String id = Server.nextId();
		String user, title, content, time;

		Map<String, Object> json() {
			Matcher img = Pattern.compile("<img[^>]*src=['\"]([^'\"]*)").matcher(content);
			return Server.map("id", id, "title", title, "content", content, "delHtmlTagContent", text(content), "time", time,
					"imgSrc", img.find() ? img.group(1) : "");
		}
	}

	/** A favourite: the item's refType and refId with what the list shows of it. */
	static class Fav {
		final String id = Server.nextId();
		String user, refId, refType, name, img, content, time;

		Map<String, Object> json() {
			return Server.map("id", id, "name", name, "imgSrc", img, "delHtmlTagContent", content, "refId", refId,
					"refType", refType, "time", time);
		}
	}

	private static final Map<String, Note> notes = new LinkedHashMap<String, Note>();
	private static final List<Fav> favs = new ArrayList<Fav>(); // oldest first
	private static final Map<String, Set<String>> tags = new HashMap<String, Set<String>>(); // "refType:refId" -> names

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String text(String html) {
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&").trim();
	}

	/** Sets the tag names an item carries (the tag selection stores them here). */
	static synchronized void setTags(String refType, String refId, List<String> names) {
		tags.put(refType + ":" + refId, new LinkedHashSet<String>(names));
	}

	/** The tag names an item carries (read by Files for the file tag lists). */
	static synchronized Set<String> tags(String refType, String refId) {
		Set<String> s = tags.get(refType + ":" + refId);
		return s == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s);
	}

	private static synchronized Note mine(Req q, String id) {
		Note n = notes.get(id);
		if (n == null || !n.user.equals(q.me().userId)) throw new Fail("404", "笔记不存在");
		return n;
	}

	/** A note as the list gives it, whoever owns it; null when there is none. */
	static synchronized Map<String, Object> note(String id) {
		Note n = notes.get(id);
		return n == null ? null : n.json();
	}

	/** Name, picture and text of a favourite's item, as its area gives them to the caller. */
	private static void describe(Fav f, Req q) throws Exception {
		Map<String, String> m = Moments.describe(f.refType, f.refId, q.cookie("JSESSIONID"), false);
		if (m == null) throw new Fail("404", "内容不存在");
		f.name = m.get("title");
		f.img = m.get("img");
		f.content = m.get("text");
	}

	/** Page pageNo (from 0) of pageSize rows. */
	private static List<Object> page(Req q, List<Map<String, Object>> rows) {
		int size = Math.max(1, num(q.p("pageSize"), 15)), from = Math.max(0, num(q.p("pageNo"), 0)) * size;
		return new ArrayList<Object>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	/** The caller's favourites, newest first, those of one tag when tag is not null. */
	private static synchronized List<Map<String, Object>> favs(String user, String tag) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Fav f : favs) if (f.user.equals(user) && (tag == null || tags(f.refType, f.refId).contains(tag))) l.add(0, f.json());
		return l;
	}

	private static synchronized Fav fav(String user, String refId, String refType) {
		for (Fav f : favs) if (f.user.equals(user) && f.refId.equals(refId) && f.refType.equals(refType)) return f;
		return null;
	}

	static void routes(Router r) {
		r.get("/rest/cloud/note", q -> {
			String me = q.me().userId, key = q.p("key");
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			synchronized (Notes.class) {
				for (Note n : notes.values()) // newest change first
					if (n.user.equals(me) && (n.title.contains(key) || text(n.content).contains(key))) l.add(0, n.json());
			}
			return Server.ok(Server.map("data", page(q, l)));
		});
		r.post("/rest/cloud/note/new", q -> {
			Note n = new Note();
			n.user = q.me().userId;
			n.title = q.p("title");
			n.content = q.p("content");
			n.time = now();
			synchronized (Notes.class) {
				notes.put(n.id, n);
			}
			return Server.ok(Server.map("id", n.id));
		});
		r.post("/rest/cloud/note/edit", q -> {
			Note n = mine(q, q.p("id"));
			synchronized (Notes.class) {
				n.title = q.p("title");
				n.content = q.p("content");
				n.time = now();
				notes.put(n.id, notes.remove(n.id));
			}
			return Server.ok(null);
		});
		r.post("/rest/cloud/note/recycle", q -> {
			Note n = mine(q, q.p("id"));
			synchronized (Notes.class) {
				notes.remove(n.id);
			}
			return Server.ok(null);
		});

		r.post("/rest/cloud/collection/add", q -> {
			String me = q.me().userId;
			if (q.p("refId").isEmpty() || q.p("refType").isEmpty()) throw new Fail("501", "参数错误");
			Fav f = fav(me, q.p("refId"), q.p("refType"));
			if (f == null) {
				f = new Fav();
				f.user = me;
				f.refId = q.p("refId");
				f.refType = q.p("refType");
				f.time = now();
				describe(f, q);
				synchronized (Notes.class) {
					favs.add(f);
				}
			}
			return Server.ok(f.id);
		});
		r.post("/rest/cloud/collection/remove", q -> {
			Fav f = fav(q.me().userId, q.p("refId"), q.p("refType"));
			if (f == null) throw new Fail("404", "未收藏");
			synchronized (Notes.class) {
				favs.remove(f);
			}
			return Server.ok(f.id);
		});
		r.get("/rest/cloud/collection/status", q -> Server.ok(Server.map("isCollected",
				fav(q.me().userId, q.p("refId"), q.p("refType")) == null ? "0" : "1")));
		r.get("/rest/cloud/collection/listall", q -> Server.ok(Server.map("data", page(q, favs(q.me().userId, null)))));
		r.get("/rest/cloud/collection/tags/list", q -> Server.ok(Server.map("data", page(q, favs(q.me().userId, q.p("tagName"))))));
		// the tags on the caller's favourites (refType 6, favourites, is all the app asks for)
		r.get("/rest/tags/list", q -> {
			String me = q.me().userId;
			Set<String> names = new LinkedHashSet<String>();
			synchronized (Notes.class) {
				for (Fav f : favs) if (f.user.equals(me)) names.addAll(tags(f.refType, f.refId));
			}
			List<Object> l = new ArrayList<Object>();
			for (String n : names) l.add(Server.map("id", String.valueOf(l.size() + 1), "tagName", n));
			return Server.ok(l);
		});

		r.get("/clinic/Image.action", q -> {
			String url = q.p("url");
			if (url.isEmpty()) throw new Fail("404", "no such image");
			url = url.replaceFirst("^https?://[^/]*", "");
			InputStream in = new URL("http://" + System.getProperty("stub.ip") + (url.startsWith("/") ? "" : "/") + url).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		});
	}
}
