/*
 * Drives the app's login, HTTP and XMPP helpers against the stub backend under Robolectric.
 * Backend registers accounts and logs them in, and XmppTool and CloudHttpClient keep state between
 * calls, which tearDown closes and resets after every test. Chat bodies are XML: a ChatBean is
 * wrapped in a StreamXMLBean and serialized, and the receiving side parses the body back into
 * beans to check the content.
 */
package net.fenlalor.cloudapp.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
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
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own login, HTTP and XMPP code against the stubs (started here if they aren't running). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubsTest {
	/**
	 * Every account the tests use shares this one password from Backend, so the XMPP logins and
	 * the peer connection can reuse it.
	 */
	private static final String PASS = Backend.PASS;

	@BeforeClass
	public static void startStubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		// Closing the connection and resetting the HTTP client after each test keeps one test's
		// login from carrying into the next.
		XmppTool.closeConnection();
		CloudHttpClient.resetHttpClient();
	}

	/** Logs a registered user in over HTTP, then into XMPP with XmppTool; returns the userId. */
	private static String xmppLogin(String email) throws Exception {
		Backend.login(email);
		// Closes any connection first, so the login below runs on the connection getConnection
		// returns next and not on one left by an earlier user; GlobalConst.userId is the id the
		// HTTP login left there.
		XmppTool.closeConnection();
		XmppTool.getConnection();
		assertTrue(XmppTool.login(GlobalConst.userId, PASS));
		return GlobalConst.userId;
	}

	/**
	 * type is passed to ChatBean as given; the tests use 0 for a message to one user and 1 for a
	 * group message.
	 */
	private static String chatBody(String from, String to, int type, String content) {
		ChatBean chat = new ChatBean();
		chat.setFrom(from);
		chat.setTo(to);
		chat.setType(type);
		chat.setContent(content);
		StreamXMLBean xml = new StreamXMLBean();
		xml.setChat(chat);
		return XStreamUtil.convertBeanToXML(xml);
	}

	@Test
	public void loginOpensSessionForAllHostNames() throws Exception {
		// register() yields the email at index 0 and the user id at index 1; after login,
		// GlobalConst.userId must equal the id.
		String[] user = Backend.register();
		String email = user[0];
		Backend.login(email);
		assertEquals(user[1], GlobalConst.userId);
		String query = HttpUtils.executeHttpGet("http://api.medcloud.example/rest/user/query", "");
		assertEquals("200", new JSONObject(query).getString("result"));
		// After the reset, the same query on another host must come back with result 504 rather
		// than 200.
		CloudHttpClient.resetHttpClient();
		query = HttpUtils.executeHttpGet("http://www.app-server.example/rest/user/query", "");
		assertEquals("504", new JSONObject(query).getString("result"));
		// A login with a wrong password must return LOGIN_FAILURE.
		assertEquals(AutoLoginTask.LOGIN_FAILURE, Backend.login(email, "wrong-" + PASS));
	}

	@Test
	public void xmppOverTlsAndChat() throws Exception {
		// b is only registered and never logged in through XmppTool; the peer connection below
		// logs in as b to receive the message.
		String b = Backend.register()[1];
		String a = xmppLogin(Backend.register()[0]);
		assertTrue(XmppTool.getConnection().isSecureConnection());

		ConnectionConfiguration config = new ConnectionConfiguration("openfire.medcloud.example", 5222);
		// With security mode required, the peer's connect fails unless the server offers TLS, so
		// this side checks TLS as well.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection peer = new XMPPTCPConnection(config);
		peer.connect();
		peer.login(b, PASS);
		// The collector exists before the presence and the message are sent, so a chat message
		// that arrives at once is not missed.
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		peer.sendPacket(new Presence(Presence.Type.available));
		String body = chatBody(a, b, 0, "你好");
		XmppTool.getChatManager().createChat(b + "@xmpp.example", null).sendMessage(body);
		// Waits up to 10 seconds; on timeout got is null and the assertion on its body throws a
		// NullPointerException.
		Message got = (Message) inbox.nextResult(10000);
		peer.disconnect();
		assertEquals("你好", XStreamUtil.convertXMLtoBean(got.getBody()).getChat().getContent());
		assertTrue(got.getFrom().startsWith(a + "@openfire.medcloud.example"));
	}

	@Test
	public void groupMessageReachesOfflineMember() throws Exception {
		// member is registered but not logged into XMPP until after the broadcast, so the message
		// has to wait for it offline.
		String[] member = Backend.register();
		String sender = xmppLogin(Backend.register()[0]);
		JSONObject group = new JSONObject(HttpUtils.executeHttpPost("http://www.clinic-cloud.example/rest/group/new",
				"groupName=病例讨论&desc=d&coverUrl=null")).getJSONObject("data");
		String groupId = group.getString("id");
		// The invite names the member by user id, index 1 of the register result.
		HttpUtils.executeHttpPost("http://api.example/rest/group/invite/", "groupId=" + groupId + "&members=" + member[1]);
		XmppTool.sendOnlinePrecence();
		String body = chatBody(sender, groupId, 1, "会诊通知");
		XmppTool.getChatManager().createChat(groupId + "@broadcast.xmpp.example", null).sendMessage(body);
		// Gives the backend a second to handle the broadcast before the member logs in; xmppLogin
		// also closes the sender's connection.
		Thread.sleep(1000);

		xmppLogin(member[0]);
		// Exactly one offline message is expected, with its body unchanged and the sender's id at
		// the start of its from-address.
		List<Message> offline = XmppTool.getOfflineMessages();
		assertEquals(1, offline.size());
		assertEquals(body, offline.get(0).getBody());
		assertTrue(offline.get(0).getFrom().startsWith(sender + "@"));
	}
}
