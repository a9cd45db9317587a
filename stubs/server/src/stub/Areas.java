package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.Server.Fail;
import stub.Server.Router;

/**
 * Areas (provinces, cities, districts), hospitals and schools (areas of type 10 under a province, from
 * data/areas plus the units users add) and departments (data/departments).
 */
class Areas {
	private static final List<String[]> areas = new ArrayList<String[]>(); // {id, parent, type, name}
	private static final List<String[]> departments = new ArrayList<String[]>(); // {id, name}

	private static synchronized void load() throws Exception {
		if (areas.isEmpty()) {
			areas.addAll(Server.data("areas"));
			departments.addAll(Server.data("departments"));
		}
	}

	/** The rows under parent (all top ones for "") of the type, as [{id, name}]; key filters the names. */
	private static synchronized List<Map<String, Object>> list(String parent, String type, String key) throws Exception {
		load();
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (String[] a : areas)
			if (a[1].equals(parent) && a[2].equals(type) && a[3].contains(key)) l.add(Server.map("id", a[0], "name", a[3]));
		return l;
	}

	/** The row of an area or unit of one of the types, or of a department for type "d"; Fail if unknown. */
	private static synchronized String[] row(String id, String... types) throws Exception {
		load();
		for (String[] a : types[0].equals("d") ? departments : areas)
			if (a[0].equals(id) && (a.length == 2 || Arrays.asList(types).contains(a[2]))) return a;
		throw new Fail("501", "参数错误");
	}

	/** The name for an id (see row); "" for "". */
	static String name(String id, String... types) throws Exception {
		if (id.isEmpty()) return "";
		String[] a = row(id, types);
		return a[a.length - 1];
	}

	static void routes(Router r) {
		r.get("/rest/area/topArea", q -> Server.ok(list("", "1", "")));
		r.get("/rest/area/city/{id}/list", q -> {
			String id = q.vars.get("id");
			return Server.ok(list(id, row(id, "1", "2")[2].equals("1") ? "2" : "3", ""));
		});
		r.get("/rest/area/department", q -> {
			load();
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (String[] d : departments) l.add(Server.map("id", d[0], "name", d[1]));
			return Server.ok(l);
		});
		r.get("/rest/area/{pid}/hospital", q -> Server.ok(list(q.vars.get("pid"), "10", "")));
		r.get("/rest/area/{pid}/search", q -> Server.ok(list(q.vars.get("pid"), "10", q.p("key").trim())));
		r.post("/rest/area/create", q -> {
			q.me();
			String parent = q.p("parent"), name = q.p("name").trim();
			row(parent, "1");
			if (!q.p("type").equals("10") || name.isEmpty()) throw new Fail("501", "参数错误");
			synchronized (Areas.class) {
				for (Map<String, Object> h : list(parent, "10", "")) if (h.get("name").equals(name)) throw new Fail("505", "该单位已存在");
				String id = Server.nextId();
				areas.add(new String[] { id, parent, "10", name });
				Server.log("unit " + id + " added: " + name);
				return Server.ok(Server.map("id", id, "name", name));
			}
		});
	}
}
