package stub;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import stub.Server.Fail;
import stub.Server.Router;

/** Groups; a message to groupId@broadcast.<domain> goes to every member (Xmpp's members call). */
class Groups {
	static class Group {
		final String id = Server.nextId();
		String name, desc, coverUrl, createUser;
		final Set<String> members = new LinkedHashSet<String>();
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
	}
}
