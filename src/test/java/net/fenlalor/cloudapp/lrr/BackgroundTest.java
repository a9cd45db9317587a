/*
 * Exercises the app's background parts through the stub backend, using XMPP connections the test
 * opens for other logins. It covers the notice service's login, its notifications for incoming
 * chats, its repeated login after the session ends and its shutdown when the same account logs in
 * elsewhere. It also covers Home's connectivity receiver and its unread badge. reset() runs before
 * and after each test so session state does not carry over. Waits poll with until(), and
 * broadcasts are found by scanning those the application has sent.
 */
package net.fenlalor.cloudapp.lrr;

import static net.fenlalor.cloudapp.lrr.Screens.*;
import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import java.util.Collections;
import java.util.concurrent.Callable;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.HomeActivity;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.BadgeView;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.ConnectionChangeReceiver;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** NoticeService, the network-change receiver and the unread dots. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/** A peer's XMPP connection (Smack's default resource, like the app). */
	private static XMPPTCPConnection connect(String user, String pass) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("openfire.medcloud.example", 5222);
		// With security required, connect() fails if TLS cannot be negotiated.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		c.connect();
		c.login(user, pass);
		return c;
	}

	private static void chat(XMPPTCPConnection from, String fromId, String to, String text) throws Exception {
		// Wraps a chat bean in a stream bean, serialises it with XStreamUtil as the body and sends
		// it as a chat message to the recipient at the server domain.
		ChatBean chat = new ChatBean();
		chat.setFrom(fromId);
		chat.setTo(to);
		chat.setFromName("同事");
		chat.setType(GlobalConst.MessageType.CHAT.getValue());
		chat.setContent(text);
		StreamXMLBean xml = new StreamXMLBean();
		xml.setChat(chat);
		Message m = new Message(to + "@openfire.medcloud.example", Message.Type.chat);
		m.setBody(XStreamUtil.convertBeanToXML(xml));
		from.sendPacket(m);
	}

	private boolean broadcast(String action) {
		try {
			// True once any sent broadcast has this action; a change to the list during the scan
			// counts as not found for now.
			for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
		} catch (java.util.ConcurrentModificationException e) {
			// the service's thread broadcast meanwhile: the caller looks again
		}
		return false;
	}

	@Test
	public void noticeServiceKeepsSessionAndXmppAndClosesOnConflict() throws Exception {
		String[] peer = Backend.register(), me = Backend.register();
		Backend.login(me[0]);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("other.app", "other.app.Main"); // the app is in the background
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		// The started service logs into XMPP; the test waits for both the ready broadcast and an
		// authenticated connection.
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return broadcast("net.fenlalor.xmppready") && XmppTool.isAuthenticated();
			}
		});

		XMPPTCPConnection c = connect(peer[1], Backend.PASS);
		// With the app in the background, the peer's chat must raise the alert broadcast and
		// exactly one notification carrying the chat text.
		chat(c, peer[1], me[1], "查房时间改到九点");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return broadcast("net.fenlalor.alert") && shadowOf(nm).getAllNotifications().size() == 1;
			}
		});
		assertEquals("查房时间改到九点",
				shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		c.disconnect();

		// The session code is taken before the reset; the service must replace it with a new one,
		// after which a user query answers result 200.
		final String code = GlobalConst.code;
		CloudHttpClient.resetHttpClient(); // the session ends; the next round (15 s) logs in again
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !code.equals(GlobalConst.code);
			}
		});
		assertEquals("200", new org.json.JSONObject(HttpUtils.executeHttpGet("http://api.medcloud.example/rest/user/query", ""))
				.getString("result"));

		XMPPTCPConnection twin = connect(me[1], Backend.PASS); // the same account on another phone
		// The second login must make the app kill its own process and post a notification with id
		// 291 and the conflict title.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowProcess.wasKilled(Process.myPid());
			}
		});
		twin.disconnect();
		assertEquals("账号冲突", shadowOf(nm).getNotification(291).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void networkReturnLogsInAgainAndDotsFollowUnreadMessages() throws Exception {
		String[] peer = Backend.register(), me = Backend.register();
		Backend.login(me[0]);
		reset(); // e.g. started offline: Home without a login in memory
		HomeActivity home = open(HomeActivity.class, null);
		boolean registered = false;
		// Home must have registered a ConnectionChangeReceiver; the connectivity broadcast then
		// makes it log in again, seen as GlobalConst.userId becoming this user's id.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			registered |= w.broadcastReceiver instanceof ConnectionChangeReceiver;
		assertTrue(registered);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return me[1].equals(GlobalConst.userId);
			}
		});

		XMPPTCPConnection c = connect(peer[1], Backend.PASS);
		chat(c, peer[1], me[1], "你好");
		c.disconnect();
		// The badge is shown at full alpha 255 and hidden at alpha 0.
		final BadgeView dot = (BadgeView) field(home, "noticeBadge");
		Thread.sleep(1000); // the XMPP server records the message
		app.sendBroadcast(new Intent("net.fenlalor.alert")); // as NoticeService does for each message
		until(new Callable<Boolean>() {
			public Boolean call() {
				return dot.getAlpha() == 255;
			}
		});
		JSONArray list = new org.json.JSONObject(HttpUtils.executeHttpGet("http://www.appserver.example/rest/message/list", ""))
				.getJSONArray("data");
		// Marking the first listed message read and alerting again must bring the dot back to
		// alpha 0.
		HttpUtils.executeHttpPost("http://www.appserver.example/rest/message/readstatus", "id=" + list.getJSONObject(0).get("id"));
		app.sendBroadcast(new Intent("net.fenlalor.alert"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return dot.getAlpha() == 0;
			}
		});
	}
}
