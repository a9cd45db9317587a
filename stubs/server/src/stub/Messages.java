package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Each user's message center (conversations, group notices, comments, friend and help messages),
 * built from the <fenlalor> bodies the XMPP side records and from the join requests and comments
 * posted here; chat and group history; the files sent in chats.
 */
class Messages {
	static final int SYSTEM = 0, DIALOG = 1, GROUP = 2, FRIEND = 3, HELP = 5;

	static class Row {
		final String id = Server.nextId();
		int type, fomatter, isRead;
		String code, time;
		Map<String, Object> message;
	}

	private static final Map<String, List<Row>> centers = new HashMap<String, List<Row>>(); // userId -> rows, newest first
	private static final Map<String, String> dialogs = new HashMap<String, String>(); // "a:b" -> dialog id
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Map<String, Integer> seen = new HashMap<String, Integer>(); // kind -> records turned into rows

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static synchronized List<Row> center(String user) {
		List<Row> l = centers.get(user);
		if (l == null) centers.put(user, l = new ArrayList<Row>());
		return l;
	}

	/** Puts a row at the top of the user's center in place of the one of the same type and code. */
	static synchronized Row post(String user, int type, int fomatter, String code, boolean read, Map<String, Object> message) {
		List<Row> l = center(user);
		for (Iterator<Row> i = l.iterator(); i.hasNext();) {
			Row r = i.next();
			if (r.type == type && r.code.equals(code)) i.remove();
		}
		Row r = new Row();
		r.type = type;
		r.fomatter = fomatter;
		r.code = code;
		r.isRead = read ? 1 : 0;
		r.time = now();
		r.message = message;
		l.add(0, r);
		return r;
	}

	static synchronized String dialog(String a, String b) {
		String key = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a, id = dialogs.get(key);
		if (id == null) dialogs.put(key, id = Server.nextId());
		return id;
	}

	/** A comment on something of toUser's (refType: GlobalConst.TagRefTypeEnum) for toUser's center. */
	static void comment(Accounts.Account from, String toUser, String refId, String refType, String refText, String content) {
		Accounts.Account to = Accounts.byId(toUser);
		if (to == null || to == from) return;
		post(toUser, SYSTEM, 2, Server.nextId(), false, Server.map("content", content, "fromUserId", from.userId,
				"fromUserName", from.profile.get("name"), "refId", refId, "refType", refType, "refText", refText,
				"refTypeName", "", "toUserId", toUser, "toUserName", to.profile.get("name")));
	}

	private static String preview(Map<String, String> m, String text) {
		String[] kinds = { null, "[图片]", "[语音]", "[视频]", "[链接]" };
		String t = m.get("contentType");
		return t == null || !t.matches("[1-4]") ? text : kinds[Integer.parseInt(t)];
	}

	private static List<Map<String, String>> unseen(String kind) {
		List<Map<String, String>> all = Xmpp.messages(kind);
		Integer n = seen.get(kind);
		seen.put(kind, all.size());
		return all.subList(n == null ? 0 : n, all.size());
	}

	private static String v(Map<String, String> m, String k) {
		String s = m.get(k);
		return s == null ? "" : s;
	}

	/** Whether a chat brought the user a link to ref (refType:refId, as SendToActivity sends it), to him or his group. */
	static boolean linked(String user, String ref) {
		for (Map<String, String> m : Xmpp.messages("chat"))
			if (ref.equals(m.get("urls")) && ("1".equals(m.get("type")) ? Groups.members(m.get("to")).contains(user)
					: user.equals(m.get("to")))) return true;
		return false;
	}

	/** Turns the bodies recorded since the last call into rows. */
	private static synchronized void sync() {
		for (Map<String, String> m : unseen("chat")) {
			String from = m.get("_sender"), to = v(m, "to");
			if ("1".equals(m.get("type"))) {
				Map<String, Object> g = Server.map("groupId", to, "groupName", v(m, "toName"), "groupFaceUrl",
						Groups.cover(to), "content", v(m, "fromName") + ":" + preview(m, v(m, "content")));
				for (String u : Groups.members(to)) post(u, GROUP, 0, to, u.equals(from), g);
			} else if (Accounts.byId(to) != null) {
				String code = dialog(from, to), text = preview(m, v(m, "content"));
				post(to, DIALOG, 0, code, false, Server.map("content", text, "userId", from, "userName", v(m, "fromName"),
						"faceUrl", v(m, "fromFaceUrl"), "refType", 7, "direction", 0));
				post(from, DIALOG, 0, code, true, Server.map("content", text, "userId", to, "userName", v(m, "toName"),
						"faceUrl", v(m, "toFaceUrl"), "refType", 7, "direction", 1));
			}
		}
		for (Map<String, String> m : unseen("help")) {
			String from = m.get("_sender"), code = v(m, "helpCode"), to = v(m, "to"), title = v(m, "title");
			List<String> users = new ArrayList<String>(m.get("_jid").contains("@broadcast.") ? Groups.members(to)
					: Collections.singleton(to));
			if (!users.contains(from)) users.add(from);
			boolean reply = !v(m, "replyCode").isEmpty();
			for (String u : users) {
				if (Accounts.byId(u) == null) continue;
				for (Row r : center(u)) if (r.type == HELP && r.code.equals(code) && title.isEmpty()) title = (String) r.message.get("title");
				post(u, HELP, 0, code, u.equals(from), Server.map("helpcode", code, "title", title, "sendUser", v(m, "helpUserId"),
						"sendUserName", v(m, "helpUserName"), "sendFaceUrl", v(m, "helpUserFaceUrl"), "lastAnswerUserName",
						reply ? v(m, "fromName") : "", "lastAnswerContent", reply ? preview(m, v(m, "text")) : v(m, "text")));
			}
		}
		for (Map<String, String> m : unseen("friend")) {
			String code = v(m, "messageCode");
			if (Accounts.byId(v(m, "to")) != null) post(v(m, "to"), FRIEND, 0, code.isEmpty() ? Server.nextId() : code, false,
					Server.map("from", m.get("_sender"), "fromName", v(m, "fromName"), "fromFaceUrl", v(m, "fromFaceUrl")));
		}
	}

	private static synchronized Row find(String user, String key, String value) {
		for (Row r : center(user)) if (value.equals(key.equals("id") ? r.id : r.code)) return r;
		return null;
	}

	private static synchronized Object read(Req q, String key, String... values) {
		String me = q.me().userId;
		sync();
		for (String s : values) {
			Row r = find(me, key, s.trim());
			if (r != null) r.isRead = 1;
		}
		return Server.ok(null);
	}

	private static synchronized Object delete(Req q, String key, String value) {
		String me = q.me().userId;
		sync();
		center(me).remove(find(me, key, value));
		return Server.ok(null);
	}

	/** Keeps an uploaded chat file (or group cover) and answers {url, thumbnail}. */
	static Object upload(Req q, String ext) throws Exception {
		q.me();
		byte[] b = Accounts.filePart(q);
		String name = Server.nextId() + ext;
		synchronized (Messages.class) {
			files.put(name, b);
		}
		String url = "http://www.medcloud.example/rest/message/file/" + name;
		return Server.ok(Server.map("url", url, "thumbnail", url));
	}

	private static int num(Map<String, String> m, String k) {
		return v(m, k).isEmpty() ? 0 : Integer.parseInt(m.get(k));
	}

	/** The chat bodies of a group, or between two users, by their time (the record may hold them out of order). */
	private static List<Map<String, String>> history(boolean group, String a, String b) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : Xmpp.messages("chat"))
			if (group ? "1".equals(m.get("type")) && a.equals(m.get("to")) : !"1".equals(m.get("type"))
					&& (a.equals(m.get("_sender")) && b.equals(m.get("to")) || b.equals(m.get("_sender")) && a.equals(m.get("to"))))
				l.add(m);
		Collections.sort(l, (x, y) -> v(x, "time").compareTo(v(y, "time")));
		return l;
	}

	/** Page pageNo (newest first) of the list, oldest first within the page. */
	private static <T> List<T> page(List<T> all, Req q) {
		int size = Integer.parseInt(q.p("pageSize")), end = all.size() - Integer.parseInt(q.p("pageNo")) * size;
		return end <= 0 ? new ArrayList<T>() : new ArrayList<T>(all.subList(Math.max(0, end - size), end));
	}

	static void routes(Router r) {
		r.get("/rest/message/list", q -> {
			String me = q.me().userId;
			List<Object> out = new ArrayList<Object>();
			synchronized (Messages.class) {
				sync();
				for (Row row : center(me))
					out.add(Server.map("id", Long.valueOf(row.id), "type", row.type, "isRead", row.isRead, "messageCode", row.code,
							"sendTime", row.time, "fomatter", row.fomatter, "message", row.message));
			}
			return Server.ok(out);
		});
		r.get("/rest/user/messageCount", q -> {
			String me = q.me().userId;
			int messages = 0, moments = 0;
			synchronized (Messages.class) {
				sync();
				for (Row row : center(me))
					if (row.isRead == 0) {
						messages++;
						if (row.type == SYSTEM && "5".equals(String.valueOf(row.message.get("refType")))) moments++;
					}
			}
			return Server.ok(Server.map("messageNum", messages, "doingNum", moments));
		});
		r.post("/rest/message/readstatus", q -> read(q, "id", q.p("id")));
		r.post("/rest/message/markMessages", q -> read(q, "id", q.p("ids").split(",")));
		r.post("/rest/message/readbycode", q -> read(q, "code", q.p("messageCode")));
		r.post("/rest/group/updatevisit", q -> read(q, "code", q.p("groupId")));
		r.post("/rest/message/deletebyid", q -> delete(q, "id", q.p("id")));
		r.post("/rest/message/deletebycode", q -> delete(q, "code", q.p("messageCode")));
		r.post("/rest/group/deletevisit", q -> delete(q, "code", q.p("groupId")));
		r.post("/rest/message/deleteAll", q -> {
			String me = q.me().userId;
			synchronized (Messages.class) {
				sync();
				for (Iterator<Row> i = center(me).iterator(); i.hasNext();)
					if (i.next().isRead == 1 || !"true".equals(q.p("isRead"))) i.remove();
			}
			return Server.ok(null);
		});
		r.post("/rest/message/sendcommentmessage", q -> {
			comment(q.me(), q.p("toUser"), q.p("refId"), q.p("refType"), "", q.p("comment"));
			return Server.ok(null);
		});
		r.get("/rest/message/showToUserDialog", q -> {
			String me = q.me().userId, other = q.p("toUser");
			if (Accounts.byId(other) == null) throw new Fail("502", "用户不存在");
			List<Object> all = new ArrayList<Object>();
			for (Map<String, String> m : history(false, me, other))
				all.add(Server.map("sender", m.get("_sender"), "senderName", v(m, "fromName"), "senderFaceUrl", v(m, "fromFaceUrl"),
						"sendtime", v(m, "time"), "content", v(m, "content"), "contentType", num(m, "contentType"), "thumbnails",
						v(m, "thumbnails"), "urls", v(m, "urls"), "voiceLength", num(m, "voiceLength")));
			return Server.ok(Server.map("dialogId", dialog(me, other), "dialogList", page(all, q)));
		});
		r.get("/rest/group/listmessages", q -> {
			String me = q.me().userId, group = q.p("groupId");
			if (!Groups.members(group).contains(me)) throw new Fail("503", "不是群成员");
			List<Object> all = new ArrayList<Object>();
			for (Map<String, String> m : history(true, group, null))
				all.add(Server.map("userId", m.get("_sender"), "userName", v(m, "fromName"), "userFaceUrl", v(m, "fromFaceUrl"),
						"sendTime", v(m, "time"), "words", v(m, "content"), "contentType", num(m, "contentType"), "imageThumbnails",
						v(m, "thumbnails"), "imageUrls", v(m, "urls"), "voiceLength", num(m, "voiceLength")));
			return Server.ok(page(all, q));
		});
		r.post("/rest/fileUpload/uploadChatImages", q -> upload(q, ".jpg"));
		r.post("/rest/fileUpload/uploadChatVoice", q -> upload(q, ".amr"));
		r.get("/rest/message/file/{name}", q -> {
			synchronized (Messages.class) {
				byte[] b = files.get(q.vars.get("name"));
				if (b == null) throw new Fail("404", "文件不存在");
				return b;
			}
		});
	}
}
