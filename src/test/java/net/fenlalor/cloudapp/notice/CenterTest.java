/*
 * Robolectric tests that drive the message center, background notifications, forwarding and link
 * sharing against stubbed backends, which are started once for the class. Each test makes fresh
 * users with Msg.user(), logging in with element 0 and addressing with element 1. A peer
 * connection for another user sends chat packets or receives them. Results arrive asynchronously,
 * so the tests poll with until before asserting. Every test is followed by a logout.
 */
package net.fenlalor.cloudapp.notice;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.WebViewActivity;
import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The message center (NoticeFragment), forwarding, and notifications while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class CenterTest {
	/**
	 * Runs once before any test, so every test relies on the stubbed backend already being up.
	 */
	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		// Ends the session so the next test's login does not inherit this test's user.
		logout();
	}

	/** The row of the message center list whose texts contain this text. */
	static View row(ListView list, String text) throws Exception {
		// Rows appear asynchronously. Poll until the row exists, then look it up again, because
		// the wait itself returns no view.
		until(() -> find(list, text) != null);
		return find(list, text);
	}

	static View find(ListView list, String text) {
		// A ListView has no children until it is measured and laid out, so getChildCount would be
		// 0. The 1000x4000 box is big enough to lay out the rows these tests look for.
		list.measure(1000, 4000);
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView name = (TextView) v.findViewById(R.id.name), message = (TextView) v.findViewById(R.id.message);
			// Name and message are joined with a space, so a search text such as "乙医生 关注了你" can
			// span both views. Hidden rows and rows without a name view are skipped.
			if (name != null && v.getVisibility() == View.VISIBLE && (name.getText() + " " + message.getText()).contains(text)) return v;
		}
		return null;
	}

	static int unread() throws Exception {
		// Reads the server's unread count from data.messageNum of the messageCount reply.
		return Msg.get("user/messageCount/", "").getJSONObject("data").getInt("messageNum");
	}

	/** Conversations and comments from the backend, friend messages live, open marks read, swipe deletes, cache after restart. */
	@Test
	public void messageCenter() throws Exception {
		// a receives messages, b chats with a, and c comments for a.
		String[] a = Msg.user(), b = Msg.user(), c = Msg.user();
		Object[] pb = Msg.peer(b[1]);
		Msg.send(pb, b[1], a[1], 0, "会诊结果");
		// c logs in only to post a comment addressed to a. The client is then reset so a's later
		// login starts with c's session gone.
		Backend.login(c[0], Backend.PASS);
		HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/message/sendcommentmessage",
				"comment=写得好&toUser=" + a[1] + "&refId=77&refType=5");
		CloudHttpClient.resetHttpClient();
		Msg.login(a[0]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"))
				.setup().get();
		ListView list = (ListView) main.findViewById(R.id.listview_normal);
		row(list, "评论了你的朋友圈 写得好");
		row(list, "会诊结果");
		// The chat message and the comment are both unread.
		assertEquals(2, unread());

		// Builds a friend notice as an XML bean. It is sent as the body of a plain chat message
		// over b's raw connection, and the center shows it as "乙医生 关注了你".
		AddFriendBean friend = new AddFriendBean();
		friend.setFrom(b[1]);
		friend.setFromName("乙医生");
		friend.setTo(a[1]);
		friend.setMessageCode("f1");
		StreamXMLBean xml = new StreamXMLBean();
		xml.setFriend(friend);
		Message m = new Message(a[1] + "@xmpp.example", Message.Type.chat);
		m.setBody(XStreamUtil.convertBeanToXML(xml));
		((XMPPTCPConnection) pb[0]).sendPacket(m);
		row(list, "乙医生 关注了你");

		// Tapping the row's front view opens the single chat with b and passes b's id and face URL
		// as extras.
		row(list, "会诊结果").findViewById(R.id.front).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(b[1], opened.getStringExtra("toUser"));
		assertTrue(opened.hasExtra("toUserFaceUrl"));
		// Opening the chat marks it read, so the count goes from 3 (chat, comment, friend notice)
		// to 2.
		until(() -> unread() == 2); // the comment and the friend message

		// The swipe delete button removes the comment on the server. deleteAll with isRead=true
		// then removes the read chat, which leaves the unread friend notice alone.
		row(list, "写得好").findViewById(R.id.delete_btn).performClick();
		until(() -> !Msg.get("message/list", "").toString().contains("写得好"));
		Msg.post("message/deleteAll", "isRead=true");
		assertEquals(1, Msg.get("message/list", "").getJSONArray("data").length()); // the unread friend message stays

		// After the reset the new activity cannot load from the server, so the row must come from
		// the cache.
		CloudHttpClient.resetHttpClient(); // offline now: the restarted list comes from the cache
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultFragement", "notice")).setup().get();
		row((ListView) main.findViewById(R.id.listview_normal), "会诊结果");
		Msg.close(pb);
	}

	/** A message while the app is in the background: notification, sound and vibration; its tap opens the chat. */
	@Test
	public void backgroundNotification() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Object[] pb = Msg.peer(b[1]);
		Msg.login(a[0]);
		Context app = RuntimeEnvironment.getApplication();
		// A task list whose top activity is the launcher makes the app believe it is in the
		// background, which is the case that raises a notification.
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(launcher));
		// Registers 500 ms of media info for the default notification sound so the shadow player
		// can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		Msg.send(pb, b[1], a[1], 0, "急诊请回电");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("急诊请回电", shadowOf(n).getContentText().toString());
		until(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The notification's PendingIntent wraps an intent that opens the single chat with b.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SingleChatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(b[1], tap.getStringExtra("toUser"));
		Msg.close(pb);
	}

	/** Forwarding a chat message to a group and sharing to a friend send it as a message. */
	@Test
	public void forwardAndShare() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Object[] pb = Msg.peer(b[1]);
		Msg.login(a[0]);
		String group = Msg.group("病例讨论", b[1]);
		// contentType 0 with a content string forwards that text as a chat message.
		SendToActivity send = Robolectric.buildActivity(SendToActivity.class,
				new Intent().putExtra("contentType", 0).putExtra("content", "化验单见附件")).setup().get();
		send.findViewById(R.id.group).performClick();
		ListView groups = (ListView) send.findViewById(R.id.group_list);
		// The group list loads asynchronously; a belongs only to the group just created, so one
		// entry is expected.
		until(() -> groups.getCount() == 1);
		groups.performItemClick(null, 0, 0);
		// Reads the next chat packet that b's peer connection receives; its recipient must be the
		// group id.
		net.fenlalor.xml.bean.ChatBean got = Msg.next(pb);
		assertEquals("化验单见附件", got.getContent());
		assertEquals(group, got.getTo());
		assertTrue(send.isFinishing());
		Msg.close(pb);
	}

	/** A note and a help request shared to a group open, for a member, the pages of the note and of the request. */
	@Test
	public void sharedLink() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Msg.login(a[0]);
		String group = Msg.group("分享", b[1]);
		String note = Msg.post("cloud/note/new", "title=交班记录&content=三床发热").getJSONObject("data").getString("id");
		// nanoTime gives each run a distinct helpCode. The request's id is then taken from the
		// first entry of a one-item page of the plaza list.
		Msg.post("help/send", "helpCode=h" + System.nanoTime()
				+ "&groupId=10000&title=白细胞偏低&content=如何复查&imageUrls=&imageThumbnails=&anonymous=0");
		String help = Msg.get("help/plaza/list", "type=3&pageNo=0&pageSize=1").getJSONObject("data").getJSONArray("data")
				.getJSONObject(0).getString("id");
		// Each entry holds shareType, the shared id and the title. The note and the help request
		// are shared to the group in turn.
		for (String[] s : new String[][] { { "0", note, "交班记录" }, { "12", help, "白细胞偏低" } }) {
			SendToActivity send = open(SendToActivity.class,
					new Intent().putExtra("shareId", s[1]).putExtra("shareType", s[0]).putExtra("shareTitle", s[2]));
			send.findViewById(R.id.group).performClick();
			ListView groups = (ListView) send.findViewById(R.id.group_list);
			until(() -> groups.getCount() == 1);
			groups.performItemClick(null, 0, 0);
		}
		// Switch to b, the member, and wait until the server holds both shared messages for the
		// group.
		logout();
		Msg.login(b[0]);
		until(() -> Msg.get("group/listmessages", "pageSize=20&pageNo=0&groupId=" + group).getJSONArray("data").length() == 2);
		GroupChatClient chat = open(GroupChatClient.class, new Intent().putExtra("groupId", group).putExtra("groupName", "分享"));
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		until(() -> list.getCount() >= 2);
		for (int i = 0; i < 2; i++) {
			// Tapping a shared message starts a WebViewActivity. The page it loads is fetched, and
			// its h3 must carry the content shown in that chat row.
			list.getAdapter().getView(i, null, list).findViewById(R.id.relativeLayout1).performClick();
			WebViewActivity page = open(WebViewActivity.class, next(chat, WebViewActivity.class));
			String html = http(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl(), null, null);
			assertTrue(html, html.contains("<h3>" + ChatTest.row(list, i).getContent() + "</h3>"));
		}
	}

	/** A group conversation shows in the center as its group and opens the group chat; it is unread for the others only. */
	@Test
	public void groupRow() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		// a logs in directly on the backend to create the group with b before the app login in
		// Msg.login.
		Backend.login(a[0], Backend.PASS);
		String group = Msg.group("夜班", b[1]);
		Object[] pb = Msg.peer(b[1]);
		// b sends to the group id rather than to a user, so a sees one unread group conversation.
		Msg.send(pb, b[1], group, 1, "交班");
		Msg.login(a[0]);
		assertEquals(1, unread());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"))
				.setup().get();
		row((ListView) main.findViewById(R.id.listview_normal), "交班").findViewById(R.id.front).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupChatClient.class.getName(), opened.getComponent().getClassName());
		assertEquals(group, opened.getStringExtra("groupId"));
		// Opening the group chat marks the conversation read, so a's count drops to 0.
		until(() -> unread() == 0);
		Msg.close(pb);
	}
}
