package stub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Moments (a share of a note, article, help request, file or moment, with a remark), their praise and comments;
 * who follows whom (experts, friends, following, fans, recommendations); a user's profile; the system tags
 * (data/tags) and the tags put on an item (handed to Notes, which lists favourites by tag); the detail page of
 * an item (PageView.action). What a share shows of its item is asked, at share time, of the area that holds it,
 * through that area's own calls with the sharer's session.
 */
class Moments {
	/** Type names by GlobalConst.TagRefTypeEnum value; the app tells a shared help request by "一键求助". */
	static final String[] TYPES = { "笔记", "图片", "细胞", "相册", "报告", "动态", "收藏", "对话", "视频", "音频", "附件", "文章",
			"一键求助", "测试" };

	static class Moment {
		final String id = Server.nextId(), time = Messages.now();
		String user, type, refId, appoint;
		Map<String, String> item; // title, text, html, img of what was shared
		final Set<String> praise = new LinkedHashSet<String>();
		final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	}

	private static final List<Moment> moments = new ArrayList<Moment>(); // oldest first
	private static final Map<String, Set<String>> follows = new HashMap<String, Set<String>>(); // user -> users followed
	private static final Map<String, Set<String>> tags = new HashMap<String, Set<String>>(); // "refType:refId" -> names

	private static synchronized Set<String> following(String user) {
		return follows.computeIfAbsent(user, k -> new LinkedHashSet<String>());
	}

	static synchronized boolean follows(String a, String b) {
		return following(a).contains(b);
	}

	private static synchronized Moment moment(String id) {
		for (Moment c : moments) if (c.id.equals(id)) return c;
		throw new Fail("502", "分享不存在");
	}

	private static Accounts.Account user(String id) {
		Accounts.Account a = Accounts.byId(id);
		if (a == null) throw new Fail("502", "用户不存在");
		return a;
	}

	private static String s(Object o) {
		return o == null ? "" : o.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Page pageNo (from 0) of pageSize rows. */
	private static <T> List<T> page(Req q, List<T> all) {
		int size = Math.max(1, Integer.parseInt(q.p("pageSize"))), from = Math.min(all.size(), Integer.parseInt(q.p("pageNo")) * size);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** The other users, by id, whose name contains key and who pass the filter, as the contact lists show them. */
	private static List<Map<String, Object>> users(String me, String key, Predicate<Accounts.Account> p) {
		List<Accounts.Account> all = Accounts.all();
		all.sort((a, b) -> Long.valueOf(a.userId).compareTo(Long.valueOf(b.userId)));
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Accounts.Account a : all)
			if (!a.userId.equals(me) && a.profile.get("name").contains(key) && p.test(a))
				l.add(Server.map("id", a.userId, "name", a.profile.get("name"), "areaName", a.profile.get("hospitalName"), "faceUrl",
						a.profile.get("headImageUrl")));
		return l;
	}

	/** The data of one of this backend's calls made with the session token; null when it does not answer "200". */
	private static Object call(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("stub.ip") + path).openConnection();
		c.setRequestProperty("Cookie", "JSESSIONID=" + token);
		InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		Map<?, ?> r = (Map<?, ?>) new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
		return "200".equals(r.get("result")) ? r.get("data") : null;
	}

	/** The row with this id of a {data: [rows]} answer. */
	private static Map<?, ?> find(Object page, String id) {
		if (page instanceof Map) for (Object o : (List<?>) ((Map<?, ?>) page).get("data"))
			if (id.equals(((Map<?, ?>) o).get("id"))) return (Map<?, ?>) o;
		return null;
	}

	/**
	 * Title, text, html and picture of an item, or null when its area does not give it to the token's user (a note
	 * also goes to one a chat brought a link to it).
	 */
	static Map<String, String> describe(String type, String id, String token, boolean read) throws Exception {
		Map<?, ?> m = new HashMap<String, Object>();
		String[] k = { "title", "delHtmlTagContent", "imgSrc" };
		if (type.equals("0")) m = find(call("/rest/cloud/note?key=&pageNo=0&pageSize=100000", token), id);
		else if (type.equals("11")) m = Study.article(id, read);
		else if (type.equals("12")) {
			m = find(call("/rest/help/plaza/list?type=0&pageNo=0&pageSize=100000", token), id);
			k = new String[] { "title", "words", "imageThumbnails" };
		} else if (type.matches("1|8|9|10")) {
			m = (Map<?, ?>) call("/rest/cloud/files/detail?id=" + id, token);
			k = new String[] { "fileName", "fileName", "thumbnailUrl", "description" }; // listed by its name, its page the description
		} else if (type.equals("5")) {
			Moment c = moment(id);
			Map<String, String> d = new HashMap<String, String>(c.item);
			d.put("html", "<p>" + esc(c.appoint) + "</p>" + d.get("html"));
			return d;
		}
		if (type.equals("0") && m == null && Messages.linked(s(call("/rest/user/query", token)), "0:" + id)) m = Notes.note(id);
		if (m == null) return null;
		Map<String, String> d = new HashMap<String, String>();
		d.put("title", s(m.get(k[0])));
		d.put("text", s(m.get(k[1])));
		d.put("img", s(m.get(k[2])).split("@@@@")[0]);
		d.put("html", type.equals("0") ? s(m.get("content")) : "<p>" + esc(k.length > 3 ? s(m.get(k[3])) : d.get("text")) + "</p>"
				+ (d.get("img").isEmpty() ? "" : "<img src=\"" + d.get("img") + "\">")
				+ (type.equals("12") ? "<p><a href=\"http://www.medcloud.example/clinic/Help.action?queryHelpTopicByHelpCode&helpCode="
						+ m.get("helpcode") + "\">查看讨论</a></p>" : ""));
		return d;
	}

	private static synchronized Map<String, Object> praise(Moment c, String me) {
		List<String> names = new ArrayList<String>();
		for (String u : c.praise) names.add(Accounts.byId(u).profile.get("name"));
		return Server.map("praise", c.praise.contains(me) ? "1" : "0", "praiseNum", String.valueOf(names.size()), "praiseUsers",
				String.join(",", names));
	}

	/** A moment as the lists read it; collection is the caller's favourite state of what a tap opens. */
	private static Map<String, Object> json(Moment c, Req q) throws Exception {
		String me = q.me().userId;
		boolean help = c.type.equals("12");
		Object fav = call("/rest/cloud/collection/status?refId=" + (help ? c.refId : c.id) + "&refType=" + (help ? 12 : 5),
				q.cookie("JSESSIONID"));
		Accounts.Account a = Accounts.byId(c.user);
		Map<String, Object> m = Server.map("id", c.id, "originalId", c.refId, "userId", c.user, "name", a.profile.get("name"),
				"faceUrl", a.profile.get("headImageUrl"), "time", c.time, "convertTime", c.time, "appoint", c.appoint,
				"delHtmlTagContent", c.item.get("text"), "imgSrc", c.item.get("img"), "typeName", TYPES[Integer.parseInt(c.type)],
				"collection", fav instanceof Map && "1".equals(((Map<?, ?>) fav).get("isCollected")) ? "1" : "0");
		m.putAll(praise(c, me));
		synchronized (Moments.class) {
			m.put("comments", new ArrayList<Object>(c.comments));
		}
		return m;
	}

	private static List<Object> moments(Req q, Predicate<Moment> p) throws Exception {
		List<Moment> l = new ArrayList<Moment>();
		synchronized (Moments.class) {
			for (Moment c : moments) if (p.test(c)) l.add(0, c);
		}
		List<Object> out = new ArrayList<Object>();
		for (Moment c : page(q, l)) out.add(json(c, q));
		return out;
	}

	static void routes(Router r) {
		// the feed: the caller's moments and those of the users he follows, newest first
		r.get("/rest/circle/list", q -> {
			String me = q.me().userId;
			return Server.ok(Server.map("data", moments(q, c -> c.user.equals(me) || follows(me, c.user))));
		});
		r.get("/rest/circle/persondetail", q -> {
			String u = user(q.p("userId")).userId;
			return Server.ok(Server.map("data", moments(q, c -> c.user.equals(u))));
		});
		r.get("/rest/circle/{id}/detail", q -> Server.ok(json(moment(q.vars.get("id")), q)));
		r.post("/rest/circle/shareCircle", q -> {
			Moment c = new Moment();
			c.user = q.me().userId;
			c.type = q.p("shareType");
			c.refId = q.p("shareId");
			c.appoint = q.p("shareContent").trim();
			if (!c.type.matches("\\d|1[0-3]") || c.refId.isEmpty()) throw new Fail("501", "参数错误");
			if ((c.item = describe(c.type, c.refId, q.cookie("JSESSIONID"), false)) == null) throw new Fail("502", "分享的内容不存在");
			synchronized (Moments.class) {
				moments.add(c);
			}
			return Server.ok(null);
		});
		// the caller has seen the moments: the comment notices on his moments are read (the moment dot goes)
		r.post("/rest/circle/visit", q -> {
			String me = q.me().userId;
			synchronized (Messages.class) {
				for (Messages.Row m : Messages.center(me))
					if (m.type == Messages.SYSTEM && "5".equals(s(m.message.get("refType")))) m.isRead = 1;
			}
			return Server.ok(null);
		});
		for (final String action : new String[] { "praise", "cancelPraise" })
			r.post("/rest/circle/{id}/" + action, q -> {
				String me = q.me().userId;
				Moment c = moment(q.vars.get("id"));
				synchronized (Moments.class) {
					if (action.equals("praise")) c.praise.add(me);
					else c.praise.remove(me);
				}
				return Server.ok(praise(c, me));
			});
		r.post("/rest/circle/{id}/reply", q -> {
			Accounts.Account me = q.me();
			Moment c = moment(q.vars.get("id"));
			String to = q.p("user"), content = q.p("content").trim();
			if (content.isEmpty() || !to.equals("0") && Accounts.byId(to) == null) throw new Fail("501", "参数错误");
			Map<String, Object> m = Server.map("id", Server.nextId(), "userId", me.userId, "name", me.profile.get("name"), "content",
					content, "time", Messages.now(), "toUser", to, "toUserName", to.equals("0") ? "" : Accounts.byId(to).profile.get("name"));
			synchronized (Moments.class) {
				c.comments.add(m);
			}
			return Server.ok(Server.map("commentId", m.get("id")));
		});
		r.post("/rest/circle/deleteCircle", q -> {
			Moment c = moment(q.p("id"));
			if (!c.user.equals(q.me().userId)) throw new Fail("503", "只能删除自己的分享");
			synchronized (Moments.class) {
				moments.remove(c);
			}
			return Server.ok(null);
		});
		// a comment goes by its writer or by the moment's owner
		r.post("/rest/circle/deleteComment", q -> {
			String me = q.me().userId;
			Moment c = moment(q.p("circleId"));
			synchronized (Moments.class) {
				for (Iterator<Map<String, Object>> i = c.comments.iterator(); i.hasNext();) {
					Map<String, Object> m = i.next();
					if (!m.get("id").equals(q.p("id"))) continue;
					if (!me.equals(m.get("userId")) && !me.equals(c.user)) throw new Fail("503", "只能删除自己的评论");
					i.remove();
					return Server.ok(Server.map("credit", String.valueOf(Home.total(me))));
				}
			}
			throw new Fail("502", "评论不存在");
		});

		// contacts: 3 the experts followed, 0 friends (both follow), 1 those followed, 2 fans not followed back
		r.get("/rest/friend/list", q -> {
			String me = q.me().userId, type = q.p("type");
			if (!type.matches("[0-3]")) throw new Fail("501", "参数错误");
			return Server.ok(Server.map("data", page(q, users(me, q.p("searchKey"), a -> {
				boolean mine = follows(me, a.userId), fan = follows(a.userId, me);
				return type.equals("3") ? mine && "5".equals(a.profile.get("roleId"))
						: type.equals("0") ? mine && fan : type.equals("1") ? mine : fan && !mine;
			}))));
		});
		r.get("/rest/friend/experts", q -> {
			String me = q.me().userId;
			return Server.ok(Server.map("nofocus", users(me, "", a -> "5".equals(a.profile.get("roleId")) && !follows(me, a.userId))));
		});
		// recommended: 1 anyone not followed, 2 those followed by the users followed, 3 fans not followed back
		r.get("/rest/friend/recommend", q -> {
			String me = q.me().userId, type = q.p("type");
			if (!type.matches("[1-3]")) throw new Fail("501", "参数错误");
			Set<String> mine = new LinkedHashSet<String>(following(me));
			return Server.ok(users(me, "", a -> !mine.contains(a.userId) && (type.equals("1")
					|| type.equals("2") && mine.stream().anyMatch(f -> follows(f, a.userId)) || type.equals("3") && follows(a.userId, me))));
		});
		r.get("/rest/friend/search", q -> {
			String me = q.me().userId, key = q.p("searchKey").trim();
			return Server.ok(users(me, "", a -> !key.isEmpty() && (a.profile.get("name").contains(key)
					|| key.equals(a.profile.get("phoneNum")) || key.equals(a.profile.get("email")))));
		});
		r.post("/rest/friend/add", q -> {
			String me = q.me().userId, f = user(q.p("friendsId")).userId;
			if (f.equals(me)) throw new Fail("501", "不能关注自己");
			synchronized (Moments.class) {
				following(me).add(f);
			}
			return Server.ok(null);
		});
		r.post("/rest/friend/delete", q -> {
			String me = q.me().userId;
			synchronized (Moments.class) {
				if (!following(me).remove(q.p("friendsId"))) throw new Fail("502", "未关注该用户");
			}
			return Server.ok(null);
		});
		// a profile: experience is every credit obtained, credit what is left
		r.get("/rest/user/detail", q -> {
			String me = q.me().userId;
			Accounts.Account a = user(q.p("userId"));
			int exp = 0;
			for (Object[] e : Home.credits(a.userId)) exp += Math.max(0, (Integer) e[2]);
			return Server.ok(Server.map("userId", a.userId, "userName", a.profile.get("name"), "hospitalName",
					a.profile.get("hospitalName"), "faceUrl", a.profile.get("headImageUrl"), "totalExperience", String.valueOf(exp),
					"totalCredit", String.valueOf(Home.total(a.userId)), "focus", String.valueOf(follows(me, a.userId))));
		});

		r.get("/rest/tags/system", q -> {
			q.me();
			Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
			for (String[] t : Server.data("tags")) {
				List<Object> names = new ArrayList<Object>();
				for (String n : t[2].split(",")) names.add(Server.map("name", n));
				groups.computeIfAbsent(t[0], g -> new ArrayList<Object>()).add(Server.map("name", t[1], "children", names));
			}
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<String, List<Object>> g : groups.entrySet()) l.add(Server.map("name", g.getKey(), "children", g.getValue()));
			return Server.ok(l);
		});
		// adds the names to the item's tags
		r.post("/rest/tags/addtags", q -> {
			q.me();
			String type = q.p("refType"), id = q.p("refId");
			if (type.isEmpty() || id.isEmpty()) throw new Fail("501", "参数错误");
			List<String> names;
			synchronized (Moments.class) {
				Set<String> s = tags.computeIfAbsent(type + ":" + id, k -> new LinkedHashSet<String>());
				for (String n : q.p("tagName").split(",")) if (!n.trim().isEmpty()) s.add(n.trim());
				names = new ArrayList<String>(s);
			}
			Notes.setTags(type, id, names);
			return Server.ok(null);
		});

		// the detail page of an item; code is the session (a page shared to other apps comes without one)
		r.get("/clinic/PageView.action", q -> {
			Map<String, String> d = describe(q.p("refType"), q.p("refId"), q.p("code"), true);
			if (d == null) throw new Fail("404", "页面不存在");
			q.x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			return ("<html><head><meta charset=\"utf-8\"><title>" + esc(d.get("title")) + "</title></head><body><h3>"
					+ esc(d.get("title")) + "</h3>" + d.get("html") + "</body></html>").getBytes(StandardCharsets.UTF_8);
		});
	}

	/** Reads the JSON this backend writes (numbers and booleans stay text). */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			return s.charAt(i);
		}

		Object value() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				i++;
				if (next() != (c == '{' ? '}' : ']'))
					do {
						if (c == '{') {
							String k = (String) value();
							next();
							i++;
							m.put(k, value());
						} else l.add(value());
					} while (next() == ',' && ++i > 0);
				i++;
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
					}
				return b.toString();
			}
			int from = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(from, i);
			return t.equals("null") ? null : t;
		}
	}
}
