package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.Server.Fail;
import stub.Server.Router;

/**
 * Groups; a message to groupId@broadcast.<domain> goes to every member (Xmpp's members call). A join
 * request goes to the creator's message center; the creator approves or ignores it there.
 */
class Groups {
	static class Group {
		final String id = Server.nextId();
		String name, desc, coverUrl, createUser;
		final Set<String> members = new LinkedHashSet<String>();
		final Map<String, String> pending = new LinkedHashMap<String, String>(); // applicant -> message code

		Map<String, Object> json() {
			return Server.map("id", id, "coverUrl", coverUrl, "members", members.size(), "groupName", name, "groupdesc", desc);
		}
	}

	private static final Map<String, Group> byId = new LinkedHashMap<String, Group>();

	static synchronized Group get(String id) {
		Group g = byId.get(id);
		if (g == null) throw new Fail("502", "群组不存在");
		return g;
	}

	static synchronized Set<String> members(String id) {
		Group g = byId.get(id);
		return g == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(g.members);
	}

	static synchronized String cover(String id) {
		Group g = byId.get(id);
		return g == null ? "" : g.coverUrl;
	}

	private static Map<String, Object> user(String id) {
		Accounts.Account a = Accounts.byId(id);
		return Server.map("userId", id, "name", a.profile.get("name"), "faceUrl", a.profile.get("headImageUrl"),
				"hopistalName", a.profile.get("hospitalName"), "departmentName", a.profile.get("departmentName"));
	}

	/** The group, when the caller created it. */
	private static Group own(Server.Req q, String id) {
		Group g = get(id);
		if (!g.createUser.equals(q.me().userId)) throw new Fail("503", "只有群主可以操作");
		return g;
	}

	private static Object list(Server.Req q, boolean mine) {
		String me = q.me().userId, key = q.p("key");
		List<Object> l = new ArrayList<Object>();
		synchronized (Groups.class) {
			for (Group g : byId.values())
				if (mine ? g.members.contains(me) && g.name.contains(key)
						: !g.members.contains(me) && (g.name.contains(key) || g.id.equals(key)))
					l.add(g.json());
		}
		return Server.ok(l);
	}

	static void routes(Router r) {
		r.post("/rest/group/new", q -> {
			Group g = new Group();
			g.createUser = q.me().userId;
			g.name = q.p("groupName");
			g.desc = q.p("desc");
			g.coverUrl = q.p("coverUrl");
			g.members.add(g.createUser);
			synchronized (Groups.class) {
				byId.put(g.id, g);
			}
			return Server.ok(Server.map("id", g.id, "groupName", g.name, "groupdesc", g.desc));
		});
		r.post("/rest/group/invite", q -> {
			q.me();
			Group g = get(q.p("groupId"));
			synchronized (Groups.class) {
				for (String m : q.p("members").split(","))
					if (Accounts.byId(m.trim()) != null) g.members.add(m.trim());
			}
			return Server.ok(null);
		});
		r.get("/rest/group/list", q -> list(q, true));
		r.get("/rest/group/recommend", q -> list(q, false));
		r.get("/rest/group/detail/{id}", q -> {
			String me = q.me().userId;
			Group g = get(q.vars.get("id"));
			synchronized (Groups.class) {
				Set<String> shown = new LinkedHashSet<String>(g.members);
				if (g.pending.containsKey(me)) shown.add(me); // the applicant sees the request as pending membership
				List<Object> l = new ArrayList<Object>();
				for (String m : shown) l.add(user(m));
				Map<String, Object> d = g.json();
				d.put("createUser", g.createUser);
				d.put("memberList", l);
				d.put("role", g.pending.containsKey(me) ? -1 : me.equals(g.createUser) ? 2 : 0);
				return Server.ok(d);
			}
		});
		r.get("/rest/group/memberlist/{id}", q -> {
			q.me();
			List<Object> l = new ArrayList<Object>();
			for (String m : members(get(q.vars.get("id")).id)) l.add(user(m));
			return Server.ok(l);
		});
		r.post("/rest/group/update", q -> {
			Group g = own(q, q.p("groupId"));
			synchronized (Groups.class) {
				g.name = q.p("groupName");
				g.desc = q.p("desc");
				g.coverUrl = q.p("coverUrl");
			}
			return Server.ok(g.json());
		});
		r.post("/rest/group/removemember/{id}", q -> {
			Group g = own(q, q.vars.get("id"));
			synchronized (Groups.class) {
				for (String m : q.p("members").split(",")) if (!m.equals(g.createUser)) g.members.remove(m);
			}
			return Server.ok(null);
		});
		r.post("/rest/group/dismiss/{id}", q -> {
			Group g = own(q, q.vars.get("id"));
			synchronized (Groups.class) {
				byId.remove(g.id);
			}
			return Server.ok(null);
		});
		r.post("/rest/group/quit/{id}", q -> {
			Group g = get(q.vars.get("id"));
			String me = q.me().userId;
			if (me.equals(g.createUser)) throw new Fail("503", "群主不能退出, 请解散该群");
			synchronized (Groups.class) {
				if (!g.members.remove(me)) throw new Fail("503", "不是群成员");
			}
			return Server.ok(null);
		});
		r.post("/rest/group/join/{id}", q -> {
			Group g = get(q.vars.get("id"));
			Accounts.Account me = q.me();
			String code = Server.nextId();
			synchronized (Groups.class) {
				if (g.members.contains(me.userId)) throw new Fail("503", "已是群成员");
				if (g.pending.containsKey(me.userId)) return Server.ok(null);
				g.pending.put(me.userId, code);
			}
			Messages.post(g.createUser, Messages.SYSTEM, 0, code, false, Server.map("approveUserName", "", "groupId", g.id,
					"groupName", g.name, "joinUserId", me.userId, "joinUserName", me.profile.get("name"), "joinUserFaceUrl",
					me.profile.get("headImageUrl"), "status", 0));
			return Server.ok(null);
		});
		r.post("/rest/group/dealJoinGroup", q -> {
			Group g = own(q, q.p("groupId"));
			String user = q.p("joinUser"), code;
			boolean agree = "true".equals(q.p("agree"));
			synchronized (Groups.class) {
				code = g.pending.remove(user);
				if (code == null) throw new Fail("502", "没有该申请");
				if (agree) g.members.add(user);
			}
			Map<String, Object> m = null;
			synchronized (Messages.class) {
				for (Messages.Row row : Messages.center(g.createUser))
					if (row.code.equals(code)) (m = row.message).put("status", agree ? 1 : 2);
			}
			if (agree && m != null) {
				m = new LinkedHashMap<String, Object>(m);
				m.put("approveUserName", q.me().profile.get("name"));
				Messages.post(user, Messages.SYSTEM, 0, Server.nextId(), false, m);
			}
			return Server.ok(null);
		});
		r.post("/rest/fileUpload/uploadGroupCover", q -> Messages.upload(q, ".jpg"));
	}
}
