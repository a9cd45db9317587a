package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Cloud files (types 2 picture, 3 attachment, 4 video, 5 audio): each user's groups, the uploaded files (kept in
 * memory, served at the url they are given), grades, names, descriptions and comments. A file's tags are the
 * ones the tag selection stored for it (Notes.tags) under its tag type. Also the one cover address PhotoActivity gives
 * every picture group, answered with a placeholder (data/group_cover.png).
 */
class Files {
	static final String BASE = "http://www.medcloud.example/rest/cloud/files/";
	/** File type -> tag type (GlobalConst.TagRefTypeEnum IMAGE, ANNEX, VIDEO, AUDIO). */
	static final Map<String, Object> TAG_TYPE = Server.map("2", "1", "3", "10", "4", "8", "5", "9");

	static class Group {
		final String id = Server.nextId();
		String user, type, name;
	}

	static class Item {
		final String id = Server.nextId();
		String user, type, groupId, fileName, stored, time, description = "";
		int level;

		Map<String, Object> json() {
			String url = BASE + "file/" + stored;
			return Server.map("id", id, "userId", user, "fileName", fileName, "description", description, "level", level,
					"thumbnailUrl", type.equals("2") ? url : "", "url", url, "createTime", time);
		}
	}

	static class Comment {
		final String id = Server.nextId();
		String fileId, userId, userName, toUserName, comment, time;
	}

	private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private static final Map<String, Item> items = new LinkedHashMap<String, Item>(); // oldest first
	private static final List<Comment> comments = new ArrayList<Comment>();
	private static final Map<String, byte[]> stored = new HashMap<String, byte[]>();

	/** The parts of a multipart body: name -> {file name (null for a field), content}. */
	static Map<String, Object[]> parts(Req q) throws Exception {
		String type = q.x.getRequestHeaders().getFirst("Content-Type"), body = new String(q.body, "ISO-8859-1");
		if (type == null || !type.contains("boundary=")) throw new Fail("501", "参数错误");
		Map<String, Object[]> m = new HashMap<String, Object[]>();
		for (String part : ("\r\n" + body).split(Pattern.quote("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String h = new String(part.substring(0, head).getBytes("ISO-8859-1"), "UTF-8");
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
			if (n.find()) m.put(n.group(1), new Object[] { f.find() ? f.group(1) : null, part.substring(head + 4).getBytes("ISO-8859-1") });
		}
		return m;
	}

	private static String field(Map<String, Object[]> parts, String name) throws Exception {
		Object[] p = parts.get(name);
		return p == null ? "" : new String((byte[]) p[1], "UTF-8");
	}

	private static synchronized Group group(Req q, String id) {
		Group g = groups.get(id);
		if (g == null || !g.user.equals(q.me().userId)) throw new Fail("404", "分组不存在");
		return g;
	}

	private static synchronized Item item(String id) {
		Item i = items.get(id);
		if (i == null) throw new Fail("404", "文件不存在");
		return i;
	}

	private static Item mine(Req q, String id) {
		Item i = item(id);
		if (!i.user.equals(q.me().userId)) throw new Fail("403", "没有权限");
		return i;
	}

	private static String type(String t) {
		if (!TAG_TYPE.containsKey(t)) throw new Fail("501", "参数错误");
		return t;
	}

	private static String text(Req q, String name) {
		if (q.p(name).trim().isEmpty()) throw new Fail("501", "参数错误");
		return q.p(name);
	}

	/** {data: page pageNo (from 0) of pageSize rows}. */
	private static Map<String, Object> page(Req q, List<Map<String, Object>> rows) {
		int size = Math.max(1, num(q.p("pageSize"), 15)), from = Math.max(0, num(q.p("pageNo"), 0)) * size;
		return Server.ok(Server.map("data", new ArrayList<Object>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())))));
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	/** The caller's files, newest first, in one group (groupId not null) or of one tag type carrying a tag. */
	private static List<Map<String, Object>> list(Req q, String groupId, String tagType, String tag) {
		String me = q.me().userId;
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		synchronized (Files.class) {
			for (Item i : items.values())
				if (i.user.equals(me) && (groupId != null ? groupId.equals(i.groupId)
						: tagType.equals(TAG_TYPE.get(i.type)) && Notes.tags(tagType, i.id).contains(tag))) l.add(0, i.json());
		}
		return l;
	}

	private static synchronized void remove(Item i) {
		items.remove(i.id);
		stored.remove(i.stored);
		for (int k = comments.size() - 1; k >= 0; k--) if (comments.get(k).fileId.equals(i.id)) comments.remove(k);
	}

	static void routes(Router r) {
		r.post("/rest/fileUpload/upload", q -> {
			String me = q.me().userId;
			Map<String, Object[]> parts = parts(q);
			Object[] file = parts.get("file");
			if (file == null || file[0] == null) throw new Fail("501", "参数错误");
			Item i = new Item();
			i.user = me;
			i.type = type(field(parts, "type"));
			i.groupId = field(parts, "groupId");
			if (!i.groupId.isEmpty()) group(q, i.groupId);
			i.fileName = ((String) file[0]).replaceAll(".*[/\\\\]", "");
			int dot = i.fileName.lastIndexOf('.');
			i.stored = i.id + (dot < 0 ? "" : i.fileName.substring(dot).replaceAll("[^.\\w]", ""));
			i.time = Notes.now();
			synchronized (Files.class) {
				stored.put(i.stored, (byte[]) file[1]);
				items.put(i.id, i);
			}
			return Server.ok(i.json());
		});
		r.get("/rest/cloud/files/file/{name}", q -> {
			synchronized (Files.class) {
				byte[] b = stored.get(q.vars.get("name"));
				if (b == null) throw new Fail("404", "文件不存在");
				return b;
			}
		});

		r.get("/it/{name}", q -> Server.picture("", "group_cover.png"));
		r.get("/rest/cloud/files/grouping/{type}", q -> {
			String me = q.me().userId, type = q.vars.get("type");
			List<Object> l = new ArrayList<Object>();
			synchronized (Files.class) {
				for (Group g : groups.values())
					if (g.user.equals(me) && g.type.equals(type) && g.name.contains(q.p("key"))) l.add(Server.map("id", g.id, "name", g.name));
			}
			return Server.ok(l);
		});
		r.post("/rest/cloud/files/addgroup", q -> {
			Group g = new Group();
			g.user = q.me().userId;
			g.type = type(q.p("type"));
			g.name = text(q, "name");
			synchronized (Files.class) {
				groups.put(g.id, g);
			}
			return Server.ok(g.id);
		});
		r.post("/rest/cloud/files/rename/{id}", q -> {
			Group g = group(q, q.vars.get("id"));
			g.name = text(q, "name");
			return Server.ok(null);
		});
		r.post("/rest/cloud/files/removegroup", q -> { // the groups and the files in them
			List<Group> gone = new ArrayList<Group>();
			for (String id : q.p("id").split(",")) gone.add(group(q, id));
			synchronized (Files.class) {
				for (Group g : gone) {
					groups.remove(g.id);
					for (Item i : new ArrayList<Item>(items.values())) if (i.groupId.equals(g.id)) remove(i);
				}
			}
			return Server.ok(null);
		});

		r.get("/rest/cloud/files/detail", q -> Server.ok(mine(q, q.p("id")).json()));
		r.get("/rest/cloud/files/fieldslist/{id}", q -> page(q, list(q, group(q, q.vars.get("id")).id, null, null)));
		r.get("/rest/cloud/files/imagelist", q -> page(q, list(q, null, q.p("refType"), q.p("tagName"))));
		r.get("/rest/cloud/files/search", q -> { // refType is the file type here; key in the name or description
			String me = q.me().userId;
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			synchronized (Files.class) {
				for (Item i : items.values())
					if (i.user.equals(me) && i.type.equals(q.p("refType")) && (i.fileName + "\n" + i.description).contains(q.p("key"))) l.add(0, i.json());
			}
			return page(q, l);
		});
		r.get("/rest/cloud/files/taglist", q -> {
			String me = q.me().userId, tagType = q.p("type");
			java.util.Set<String> names = new java.util.LinkedHashSet<String>();
			synchronized (Files.class) {
				for (Item i : items.values())
					if (i.user.equals(me) && tagType.equals(TAG_TYPE.get(i.type))) names.addAll(Notes.tags(tagType, i.id));
			}
			List<Object> l = new ArrayList<Object>();
			for (String n : names) if (n.contains(q.p("key"))) l.add(Server.map("tagName", n));
			return Server.ok(l);
		});
		r.post("/rest/cloud/files/removefile", q -> {
			List<Item> gone = new ArrayList<Item>();
			for (String id : q.p("id").split(",")) gone.add(mine(q, id));
			for (Item i : gone) remove(i);
			return Server.ok(null);
		});
		r.post("/rest/cloud/files/move", q -> {
			String to = group(q, q.p("toGroup")).id;
			List<Item> moved = new ArrayList<Item>();
			for (String id : q.p("id").split(",")) moved.add(mine(q, id));
			for (Item i : moved) i.groupId = to;
			return Server.ok(null);
		});
		r.post("/rest/cloud/files/grade/{id}", q -> {
			Item i = mine(q, q.vars.get("id"));
			int level = num(q.p("level"), -1);
			if (level < 0 || level > 5) throw new Fail("501", "参数错误");
			i.level = level;
			return Server.ok(null);
		});
		r.post("/rest/cloud/files/fileName/{id}", q -> {
			mine(q, q.vars.get("id")).fileName = text(q, "name");
			return Server.ok(null);
		});
		r.post("/rest/cloud/files/description/{id}", q -> {
			mine(q, q.vars.get("id")).description = q.p("description");
			return Server.ok(null);
		});

		r.post("/rest/cloud/files/replycomment/{id}", q -> {
			Accounts.Account me = q.me();
			Comment c = new Comment();
			c.fileId = item(q.vars.get("id")).id;
			c.userId = me.userId;
			c.userName = me.profile.get("name");
			Accounts.Account to = q.p("toUser").equals("0") ? null : Accounts.byId(q.p("toUser"));
			if (to == null && !q.p("toUser").equals("0")) throw new Fail("404", "用户不存在");
			c.toUserName = to == null ? "" : to.profile.get("name");
			c.comment = text(q, "comment");
			c.time = Notes.now();
			synchronized (Files.class) {
				comments.add(c);
			}
			return Server.ok(c.id);
		});
		r.get("/rest/cloud/files/commentlist/{id}", q -> {
			q.me();
			String id = item(q.vars.get("id")).id;
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			synchronized (Files.class) {
				for (Comment c : comments)
					if (c.fileId.equals(id)) l.add(Server.map("id", c.id, "userId", c.userId, "userName", c.userName, "toUserName",
							c.toUserName, "comment", c.comment, "convertTime", c.time));
			}
			return page(q, l);
		});
		r.post("/rest/cloud/files/deleteComment", q -> {
			String me = q.me().userId;
			synchronized (Files.class) {
				for (Comment c : comments)
					if (c.id.equals(q.p("id")) && c.userId.equals(me)) {
						comments.remove(c);
						return Server.ok(null);
					}
			}
			throw new Fail("404", "评论不存在");
		});
	}
}
