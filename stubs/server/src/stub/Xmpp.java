package stub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import stub.Server.Fail;
import stub.Server.Router;

/**
 * What the XMPP side (prosody with stubs/xmpp/mod_backend.lua, and the device stand-in) asks of the
 * backend: accounts kept in step, group members, the record of every <fenlalor> body, device log-on.
 */
class Xmpp {
	static final String DOMAIN = "openfire.medcloud.example";
	private static final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private static final Map<String, String> devices = new HashMap<String, String>(); // serial -> device account id

	/** Creates the XMPP account, or sets its password when it exists. */
	static synchronized void account(String user, String password) throws Exception {
		Process p = new ProcessBuilder("prosodyctl", "--config", System.getProperty("stub.prosody"), "register", user,
				DOMAIN, password).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (p.waitFor() != 0) throw new Exception("prosodyctl register " + user + ": " + out);
	}

	/**
	 * The recorded bodies of one kind (chat, help, friend, ...), oldest first: each holds the attributes
	 * and child texts of the kind's element, and "_kind", "_sender" (userId), "_jid" (addressee), "_at" (ms).
	 */
	static synchronized List<Map<String, String>> messages(String kind) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : messages) if (kind.equals(m.get("_kind"))) l.add(m);
		return l;
	}

	static void routes(Router r) {
		r.get("/stub/members/{group}", q -> {
			java.util.Set<String> m = Groups.members(q.vars.get("group"));
			m.addAll(Help.members(q.vars.get("group")));
			return String.join("\n", m);
		});
		r.post("/stub/record", q -> {
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(q.p("body").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("_sender", q.p("from"));
			m.put("_jid", q.p("to"));
			m.put("_at", String.valueOf(System.currentTimeMillis()));
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) {
				m.put("_kind", n.getNodeName());
				NamedNodeMap attrs = n.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) m.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element) m.put(c.getNodeName(), c.getTextContent());
				break;
			}
			synchronized (Xmpp.class) {
				messages.add(m);
			}
			Server.log("recorded " + m.get("_kind") + " from " + m.get("_sender") + " to " + m.get("_jid"));
			return Server.ok(null);
		});
		r.post("/stub/device/logon", q -> {
			String serial = q.p("serial"), id, password = Accounts.hex(8);
			synchronized (Xmpp.class) {
				id = devices.get(serial);
				if (id == null) devices.put(serial, id = Server.nextId());
			}
			account(id, password);
			Server.log("device " + serial + " logs on as " + id);
			return Server.map("id", id, "password", password);
		});
		r.get("/rest/device/loggonUserByDevice", q -> {
			q.me();
			String id;
			synchronized (Xmpp.class) {
				id = devices.get(q.p("deviceSerial"));
			}
			if (id == null) throw new Fail("502", "设备未登陆云端");
			return Server.ok(Server.map("id", id));
		});
	}
}
