package stub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Home: the shortcut catalogue (data file shortcuts, icons in shortcut_img) and the ones each user chose (at most
 * four); the newest app release (app_version); each user's credits, by the rules in credit_rules, counted from the
 * help requests and replies the XMPP side records, and from whatever other areas hand to credit().
 */
class Home {
	static final int MAX_SHORTCUTS = 4;
	private static final Map<String, List<String>> chosen = new HashMap<String, List<String>>(); // userId -> shortcut ids
	private static final Map<String, List<Object[]>> ledger = new HashMap<String, List<Object[]>>(); // userId -> {time, rule name, credit}
	private static int helpSeen; // help records already counted

	private static Map<String, Object> shortcut(String[] s) {
		return Server.map("id", s[0], "shortcutAction", s[1], "shortcutName", s[2], "shortcutThumbnail",
				"http://www.medcloud.example/rest/user/shortcutImage/" + s[3]);
	}

	private static String[] catalogued(String id) throws Exception {
		for (String[] s : Server.data("shortcuts"))
			if (s[0].equals(id)) return s;
		return null;
	}

	/** Books the credit of a rule of credit_rules (a negative credit is spent) to the user. */
	static synchronized void credit(String user, String rule) throws Exception {
		for (String[] r : Server.data("credit_rules"))
			if (r[0].equals(rule)) entries(user).add(new Object[] { Messages.now(), r[1], Integer.valueOf(r[2]) });
	}

	private static List<Object[]> entries(String user) {
		List<Object[]> l = ledger.get(user);
		if (l == null) ledger.put(user, l = new ArrayList<Object[]>());
		return l;
	}

	/** The user's credits now: the help records since the last call counted first. */
	static synchronized List<Object[]> credits(String user) throws Exception {
		List<Map<String, String>> help = Xmpp.messages("help");
		for (Map<String, String> m : help.subList(helpSeen, help.size())) {
			String reply = m.get("replyCode");
			credit(m.get("_sender"), reply == null || reply.isEmpty() ? "help" : "reply");
		}
		helpSeen = help.size();
		return new ArrayList<Object[]>(entries(user));
	}

	static int total(String user) throws Exception {
		int sum = 0;
		for (Object[] e : credits(user)) sum += (Integer) e[2];
		return sum;
	}

	/** One page (pageNo from 0) of the obtained or spent credits, newest first. */
	private static Object page(Req q, boolean obtained) throws Exception {
		List<Object> rows = new ArrayList<Object>();
		for (Object[] e : credits(q.me().userId))
			if ((Integer) e[2] > 0 == obtained) rows.add(0, Server.map("time", e[0], "rulename", e[1], "credit", e[2]));
		int size = Integer.parseInt(q.p("pageSize")), from = Math.min(rows.size(), Integer.parseInt(q.p("pageNo")) * size);
		return Server.ok(Server.map("data", rows.subList(from, Math.min(rows.size(), from + size))));
	}

	static void routes(Router r) {
		r.get("/rest/user/sysshortcut", q -> {
			List<Object> out = new ArrayList<Object>();
			for (String[] s : Server.data("shortcuts")) out.add(shortcut(s));
			return Server.ok(out);
		});
		r.get("/rest/user/myshortcut", q -> {
			List<String> mine;
			synchronized (Home.class) {
				mine = chosen.get(q.me().userId);
			}
			List<Object> out = new ArrayList<Object>();
			if (mine == null) {
				for (String[] s : Server.data("shortcuts"))
					if (s[4].equals("1")) out.add(shortcut(s));
			} else for (String id : mine) out.add(shortcut(catalogued(id)));
			return Server.ok(out);
		});
		r.post("/rest/user/setmyshortcut", q -> {
			String me = q.me().userId;
			List<String> ids = q.p("ids").isEmpty() ? new ArrayList<String>() : Arrays.asList(q.p("ids").split(","));
			if (ids.size() > MAX_SHORTCUTS) throw new Fail("501", "参数错误");
			for (String id : ids)
				if (catalogued(id) == null) throw new Fail("501", "参数错误");
			synchronized (Home.class) {
				chosen.put(me, new ArrayList<String>(ids));
			}
			return Server.ok(null);
		});
		r.get("/rest/user/shortcutImage/{name}", q -> {
			java.nio.file.Path f = Paths.get(System.getProperty("stub.data"), "shortcut_img", q.vars.get("name"));
			if (!q.vars.get("name").matches("\\w+\\.png") || !Files.isRegularFile(f)) throw new Fail("404", "no such image");
			return Files.readAllBytes(f);
		});
		r.get("/rest/app/version", q -> {
			String[] newest = null;
			for (String[] v : Server.data("app_version"))
				if (newest == null || Integer.parseInt(v[0]) > Integer.parseInt(newest[0])) newest = v;
			return Server.ok(Server.map("versionCode", Integer.valueOf(newest[0]), "versionName", newest[1], "description",
					newest[2], "downloadUrl", newest[3]));
		});
		r.get("/rest/credit/total", q -> {
			String me = q.me().userId;
			return Server.ok(Server.map("totalCredit", String.valueOf(total(me)), "userId", me));
		});
		r.get("/rest/credit/obtain", q -> page(q, true));
		r.get("/rest/credit/consume", q -> page(q, false));
	}
}
