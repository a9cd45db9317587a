package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.Server.Fail;
import stub.Server.Router;

/**
 * Help requests: posting (pictures uploaded first), the help list and its search, the discussion, whose
 * replies are the recorded <help> bodies (Xmpp.messages), forwarding to an expert group, and the help plaza
 * (praise, comments). The call-center and expert groups come from data/helpgroups; their staff, from
 * data/helpstaff, are made as accounts at start.
 */
class Help {
	static class Item {
		final String id = Server.nextId(), sendTime = now();
		String helpCode, groupId, expertGroup = "", title, words, imageUrls, imageThumbnails, sendUser, anonymous, status = "0";
		final Set<String> praise = new LinkedHashSet<String>();
		final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	}

	private static final List<Item> items = new ArrayList<Item>(); // oldest first
	private static final Set<String> deletedReplies = new HashSet<String>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static final Map<String, String[]> groups = new LinkedHashMap<String, String[]>(); // id -> {id, kind, name}
	private static final Map<String, Set<String>> staff = new HashMap<String, Set<String>>(); // group id -> user ids

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The staff of a call-center or expert group (empty for other ids). */
	static synchronized Set<String> members(String groupId) {
		Set<String> s = staff.get(groupId);
		return s == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s);
	}

	private static synchronized Item byCode(String helpCode) {
		for (Item h : items) if (h.helpCode.equals(helpCode)) return h;
		return null;
	}

	private static synchronized Item byId(String id) {
		for (Item h : items) if (h.id.equals(id)) return h;
		throw new Fail("502", "求助不存在");
	}

	private static String name(String userId) {
		Accounts.Account a = Accounts.byId(userId);
		return a == null ? "" : a.profile.get("name");
	}

	/** The request's fields as the lists read them; an anonymous sender is hidden from all but himself and the call center. */
	private static Map<String, Object> json(Item h, Accounts.Account me) {
		Accounts.Account u = Accounts.byId(h.sendUser);
		boolean hide = "1".equals(h.anonymous) && !me.userId.equals(h.sendUser) && !"6".equals(me.profile.get("roleId"));
		return Server.map("id", h.id, "helpcode", h.helpCode, "title", h.title, "words", h.words, "status", h.status,
				"imageUrls", h.imageUrls, "imageThumbnails", h.imageThumbnails, "sendUser", h.sendUser, "sendTime", h.sendTime,
				"sendUserName", hide ? "匿名" : u.profile.get("name"), "sendFaceUrl", hide ? "" : u.profile.get("headImageUrl"));
	}

	/** The replies of a request that the user may see: his own, those sent to him or to his group; the call center sees all. */
	private static List<Map<String, String>> replies(Item h, String userId) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		Set<String> codes = new HashSet<String>();
		for (Map<String, String> m : Xmpp.messages("help")) {
			String code = m.get("replyCode"), to = m.get("to");
			if (!h.helpCode.equals(m.get("helpCode")) || code == null || code.isEmpty() || !codes.add(code)) continue;
			synchronized (Help.class) {
				if (deletedReplies.contains(code)) continue;
			}
			if (userId.equals(m.get("_sender")) || userId.equals(to) || members(to).contains(userId) || members(h.groupId).contains(userId))
				l.add(m);
		}
		return l;
	}

	private static int num(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static List<Map<String, Object>> groupList(String kind) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		synchronized (Help.class) {
			for (String[] g : groups.values()) if (g[1].equals(kind)) l.add(Server.map("id", g[0], "groupName", g[2]));
		}
		return l;
	}

	private static List<Map<String, Object>> page(List<Map<String, Object>> all, Server.Req q) {
		int size = Math.max(1, num(q.p("pageSize"))), from = Math.min(all.size(), num(q.p("pageNo")) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	static void routes(Router r) throws Exception {
		for (String[] g : Server.data("helpgroups")) groups.put(g[0], g);
		for (String[] s : Server.data("helpstaff")) {
			Accounts.Account a = new Accounts.Account();
			a.profile.put("email", s[0]);
			a.profile.put("name", s[2]);
			a.profile.put("roleId", s[3]);
			a.setPassword(s[1]);
			Accounts.add(a);
			for (String g : s[4].split(",")) {
				if (!staff.containsKey(g)) staff.put(g, new LinkedHashSet<String>());
				staff.get(g).add(a.userId);
			}
		}
		r.post("/rest/fileUpload/uploadHelpImages", q -> {
			q.me();
			String name = Accounts.hex(8) + ".jpg", url = "http://www.medcloud.example/rest/help/image/" + name;
			byte[] b = Accounts.filePart(q);
			synchronized (Help.class) {
				images.put(name, b);
			}
			return Server.ok(Server.map("url", url, "thumbnail", url));
		});
		r.get("/rest/help/image/{name}", q -> {
			synchronized (Help.class) {
				byte[] b = images.get(q.vars.get("name"));
				if (b == null) throw new Fail("404", "no such image");
				return b;
			}
		});
		r.get("/rest/help/grouplist", q -> Server.ok(groupList("6")));
		r.get("/rest/help/expertlist", q -> Server.ok(groupList("5")));
		r.post("/rest/help/send", q -> {
			Item h = new Item();
			h.sendUser = q.me().userId;
			h.helpCode = q.p("helpCode");
			h.groupId = q.p("groupId");
			h.title = q.p("title").trim();
			h.words = q.p("content");
			h.imageUrls = q.p("imageUrls");
			h.imageThumbnails = q.p("imageThumbnails");
			h.anonymous = q.p("anonymous").equals("1") ? "1" : "0";
			synchronized (Help.class) {
				String[] g = groups.get(h.groupId);
				if (h.title.isEmpty() || h.helpCode.isEmpty() || g == null || !g[1].equals("6")) throw new Fail("501", "参数错误");
				if (byCode(h.helpCode) != null) throw new Fail("505", "求助已存在");
				items.add(h);
			}
			Server.log("help " + h.helpCode + " from " + h.sendUser + " to group " + h.groupId);
			return Server.ok(null);
		});
		// type 0: the requests that concern the user (sent by him, or to a group of his), newest first
		r.get("/rest/help/list", q -> {
			Accounts.Account me = q.me();
			String key = q.p("searchKey");
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			synchronized (Help.class) {
				for (Item h : items)
					if ((h.sendUser.equals(me.userId) || members(h.groupId).contains(me.userId) || members(h.expertGroup).contains(me.userId))
							&& (h.title.contains(key) || h.words.contains(key))) l.add(0, json(h, me));
			}
			return Server.ok(Server.map("data", page(l, q)));
		});
		r.get("/rest/help/helpcode", q -> {
			Accounts.Account me = q.me();
			Item h = byCode(q.p("helpCode"));
			if (h == null) return Server.ok(null); // a deleted request has no data
			Map<String, Object> m = json(h, me);
			boolean staffOf = members(h.groupId).contains(me.userId) || members(h.expertGroup).contains(me.userId);
			m.put("groupId", h.groupId);
			m.put("expertGroup", h.expertGroup);
			m.put("replyPermission", staffOf ? "1" : "0");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, String> x : replies(h, me.userId))
				list.add(Server.map("replyCode", x.get("replyCode"), "userId", x.get("_sender"), "userName", x.get("fromName"),
						"faceUrl", x.get("fromFaceUrl"), "replyTime", x.get("time"), "content", x.get("text"), "contentType",
						num(x.get("contentType")), "thumbnails", x.get("thumbnails"), "urls", x.get("urls"), "voiceLength",
						num(x.get("voiceLength")), "bestreply", ""));
			m.put("replyList", list);
			return Server.ok(m);
		});
		r.post("/rest/help/deletebycode", q -> {
			String me = q.me().userId;
			synchronized (Help.class) {
				Item h = byCode(q.p("helpCode"));
				if (h == null) throw new Fail("502", "求助不存在");
				if (!h.sendUser.equals(me)) throw new Fail("403", "只能删除自己的求助");
				items.remove(h);
			}
			return Server.ok(null);
		});
		r.post("/rest/help/deletereplybycode", q -> {
			String me = q.me().userId, code = q.p("replyCode");
			for (Map<String, String> m : Xmpp.messages("help"))
				if (code.equals(m.get("replyCode"))) {
					if (!me.equals(m.get("_sender"))) throw new Fail("403", "只能删除自己的回复");
					synchronized (Help.class) {
						deletedReplies.add(code);
					}
					return Server.ok(null);
				}
			throw new Fail("502", "回复不存在");
		});
		r.post("/rest/help/transHelpToExpert", q -> {
			String me = q.me().userId;
			synchronized (Help.class) {
				Item h = byCode(q.p("helpCode"));
				String[] g = groups.get(q.p("expertGroupId"));
				if (h == null || g == null || !g[1].equals("5")) throw new Fail("501", "参数错误");
				if (!members(h.groupId).contains(me)) throw new Fail("403", "不是该求助的客服");
				if (!h.expertGroup.isEmpty()) throw new Fail("505", "该求助已被转发");
				h.expertGroup = g[0];
				h.status = "1";
			}
			return Server.ok(null);
		});
		// the plaza: 0 newest, 1 replied, 2 not replied, 3 mine; replies are those the requester sees
		r.get("/rest/help/plaza/list", q -> {
			Accounts.Account me = q.me();
			int type = num(q.p("type"));
			List<Item> all;
			synchronized (Help.class) {
				all = new ArrayList<Item>(items);
			}
			Collections.reverse(all);
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Item h : all) {
				List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
				boolean answered = false;
				for (Map<String, String> x : replies(h, h.sendUser)) {
					boolean own = h.sendUser.equals(x.get("_sender"));
					answered |= !own;
					Accounts.Account u = Accounts.byId(x.get("_sender"));
					replies.add(Server.map("id", x.get("replyCode"), "userId", x.get("_sender"), "userName", x.get("fromName"),
							"content", x.get("text"), "replyTime", x.get("time"), "userRoleId", own ? "4" : u.profile.get("roleId")));
				}
				if (type == 1 && !answered || type == 2 && answered || type == 3 && !h.sendUser.equals(me.userId)) continue;
				Map<String, Object> m = json(h, me);
				m.put("sendUserName", name(h.sendUser)); // the plaza hides anonymous senders itself
				m.put("sendFaceUrl", Accounts.byId(h.sendUser).profile.get("headImageUrl"));
				m.put("anonymous", h.anonymous);
				m.put("collection", "0");
				m.put("replyList", replies);
				synchronized (Help.class) {
					m.putAll(praise(h, me.userId));
					m.put("commonList", new ArrayList<Map<String, Object>>(h.comments));
				}
				l.add(m);
			}
			return Server.ok(Server.map("data", page(l, q)));
		});
		for (final String action : new String[] { "praise", "cancelPraise" })
			r.post("/rest/help/plaza/" + action, q -> {
				String me = q.me().userId;
				Item h = byId(q.p("id"));
				synchronized (Help.class) {
					if (action.equals("praise")) h.praise.add(me);
					else h.praise.remove(me);
					return Server.ok(praise(h, me));
				}
			});
		r.post("/rest/help/plaza/reply", q -> {
			Accounts.Account me = q.me();
			Item h = byId(q.p("id"));
			String to = q.p("user"), content = q.p("content").trim();
			if (content.isEmpty() || !to.equals("0") && Accounts.byId(to) == null) throw new Fail("501", "参数错误");
			Map<String, Object> c = Server.map("id", Server.nextId(), "userId", me.userId, "name", me.profile.get("name"),
					"content", content, "replyTime", now(), "toUser", to, "toUserName", to.equals("0") ? "" : name(to));
			synchronized (Help.class) {
				h.comments.add(c);
			}
			return Server.ok(Server.map("commentId", c.get("id"), "credit", "0"));
		});
	}

	private static Map<String, Object> praise(Item h, String me) {
		List<String> names = new ArrayList<String>();
		for (String u : h.praise) names.add(name(u));
		return Server.map("praise", h.praise.contains(me) ? "1" : "0", "praiseNum", String.valueOf(names.size()), "praiseUsers",
				String.join(",", names));
	}
}
