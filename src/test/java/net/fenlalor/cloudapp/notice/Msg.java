package net.fenlalor.cloudapp.notice;

import static org.junit.Assert.assertTrue;

import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;

/** Helpers of the message tests: users, the app's session with its NoticeService, other users' XMPP clients. */
class Msg {
	/** Registers a user: {login, userId}. */
	static String[] user() throws Exception {
		return Backend.register();
	}

	/** Logs the app in as this user and starts NoticeService as LoginActivity does; waits until it is online. */
	static void login(String login) throws Exception {
		Backend.login(login);
		Backend.online();
	}

	/** Another user's XMPP client, online, with its inbox. */
	static Object[] peer(String userId) throws Exception {
		return peer(userId, Backend.PASS);
	}

	static Object[] peer(String userId, String pass) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration(config.MESSAGE_CENTER_IP, config.MESSAGE_CENTER_PORT);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection c = new XMPPTCPConnection(cc);
		c.connect();
		c.login(userId, pass);
		PacketCollector inbox = c.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		c.sendPacket(new Presence(Presence.Type.available));
		return new Object[] { c, inbox };
	}

	private static int sent;

	/** Sends a chat body from a peer: type 0 to a user, 1 to a group's broadcast address. */
	static void send(Object[] peer, String from, String to, int type, String content) throws Exception {
		ChatBean chat = new ChatBean();
		chat.setFrom(from);
		chat.setFromName("用户" + from);
		chat.setTo(to);
		chat.setType(type);
		chat.setContent(content);
		chat.setTime(String.format("2024-05-01 10:%02d:%02d", sent / 60, sent++ % 60));
		StreamXMLBean xml = new StreamXMLBean();
		xml.setChat(chat);
		Message m = new Message(to + (type == 1 ? "@broadcast." : "@") + config.MESSAGE_CENTER_IP, Message.Type.chat);
		m.setBody(XStreamUtil.convertBeanToXML(xml));
		((XMPPTCPConnection) peer[0]).sendPacket(m);
	}

	/** The next chat body the peer receives. */
	static ChatBean next(Object[] peer) {
		Message m = (Message) ((PacketCollector) peer[1]).nextResult(10000);
		assertTrue("no message arrived", m != null);
		return XStreamUtil.convertXMLtoBean(m.getBody()).getChat();
	}

	static void close(Object[] peer) throws Exception {
		((XMPPTCPConnection) peer[0]).disconnect();
	}

	/** A backend call with the app's session. */
	static JSONObject get(String path, String query) throws Exception {
		return new JSONObject(HttpUtils.executeHttpGet("http://api.medcloud.example/rest/" + path, query));
	}

	static JSONObject post(String path, String body) throws Exception {
		return new JSONObject(HttpUtils.executeHttpPost("http://api.medcloud.example/rest/" + path, body));
	}

	/** A new group of the signed-in user with the member invited; its id. */
	static String group(String name, String member) throws Exception {
		String id = post("group/new", "groupName=" + name + "&desc=&coverUrl=null").getJSONObject("data").getString("id");
		post("group/invite", "groupId=" + id + "&members=" + member);
		return id;
	}
}
