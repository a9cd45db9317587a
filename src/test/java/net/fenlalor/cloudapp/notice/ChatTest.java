/*
 * Drives SingleChatActivity and GroupChatClient under Robolectric while other users, made by
 * Msg.user, take part as XMPP clients returned by Msg.peer. Each test logs user a into the app and
 * checks the rows the message list shows. It reads what the peer clients receive with Msg.next and
 * waits with until, since sending, uploading and delivery finish off the main thread.
 * Backend.start runs once for the class and logout runs after each test, so every test makes and
 * logs in its own users.
 */
package net.fenlalor.cloudapp.notice;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.RecordButton;
import net.fenlalor.xml.bean.ChatBean;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One-to-one chat through SingleChatActivity against the stubs; the other users are plain XMPP clients. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		logout();
	}

	/**
	 * Returns the adapter's item at position i; the chat lists hold ChatBean items, so the cast
	 * fails on any other adapter.
	 */
	static ChatBean row(ListView list, int i) {
		return (ChatBean) list.getAdapter().getItem(i);
	}

	/** Text, picture and voice go out; history (with what came while offline) and live messages come in. */
	@Test
	public void oneToOneChat() throws Exception {
		String[] a = Msg.user(), b = Msg.user(), c = Msg.user();
		Object[] pb = Msg.peer(b[1]), pc = Msg.peer(c[1]);
		// b writes to a before a logs in, and the sleep leaves time for it to be stored. It must
		// come back as history, the single row expected once the chat opens.
		Msg.send(pb, b[1], a[1], 0, "在吗");
		Thread.sleep(500);
		Msg.login(a[0]);
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
				new Intent().putExtra("toUser", b[1]).putExtra("toUserName", "乙")).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		until(() -> list.getCount() == 1);
		assertEquals("在吗", row(list, 0).getContent());

		((EditText) chat.findViewById(R.id.chat_edit)).setText("你好");
		chat.findViewById(R.id.send).performClick();
		ChatBean got = Msg.next(pb);
		assertEquals("你好", got.getContent());
		assertEquals(a[1], got.getFrom());

		File pic = File.createTempFile("pic", ".jpg");
		Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		chat.findViewById(R.id.chat_picture_btn).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("filePath", pic.getPath()));
		// Three rows: the offline message, the text just sent and the picture.
		until(() -> list.getCount() == 3);
		got = Msg.next(pb);
		assertEquals(1, got.getContentType());
		assertEquals(3, HttpUtils.executeHttpGet(got.getUrls(), "").length());

		RecordButton record = (RecordButton) chat.findViewById(R.id.record_btn);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Field path = RecordButton.class.getDeclaredField("mPath");
		path.setAccessible(true);
		// RecordButton chose the file path on ACTION_DOWN; the test reads it from mPath by
		// reflection and writes the recording itself.
		Files.write(new File((String) path.get(record)).toPath(), new byte[] { 9, 9 }); // what the microphone gave
		// Advancing the main looper clock by 3 seconds gives the voice length of 3 checked below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		until(() -> list.getCount() == 4);
		got = Msg.next(pb);
		assertEquals(2, got.getContentType());
		assertEquals(3, got.getVoiceLength());

		// c writes too, but only b's message belongs in this chat. The count must stop at 5, and
		// the sleep and second check make sure c's message does not show up late.
		Msg.send(pc, c[1], a[1], 0, "第三人");
		Msg.send(pb, b[1], a[1], 0, "收到");
		until(() -> list.getCount() == 5);
		Thread.sleep(500);
		until(() -> true);
		assertEquals(5, list.getCount());
		assertEquals("收到", row(list, 4).getContent());
		Msg.close(pb);
		Msg.close(pc);
	}

	/** Group history pages (newest page first, older ones on pull), sending to and receiving from the members. */
	@Test
	public void groupChat() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Object[] pb = Msg.peer(b[1]);
		Msg.login(a[0]);
		String group = Msg.group("会诊", b[1]);
		// 21 group messages, one more than the first page, sent while no group chat is open.
		for (int i = 0; i < 21; i++) Msg.send(pb, b[1], group, 1, "m" + i);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle(); // the live copies reach no open chat
		GroupChatClient chat = Robolectric.buildActivity(GroupChatClient.class,
				new Intent().putExtra("groupId", group).putExtra("groupName", "会诊")).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		until(() -> list.getCount() == 20);
		// The first page holds the newest 20, m1 to m20, so m0 comes only with the pull through
		// onHeaderRefresh.
		assertEquals("m1", row(list, 0).getContent());
		chat.onHeaderRefresh(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		until(() -> list.getCount() == 21);
		assertEquals("m0", row(list, 0).getContent());

		((EditText) chat.findViewById(R.id.chat_edit)).setText("大家好");
		chat.findViewById(R.id.send).performClick();
		ChatBean got = Msg.next(pb);
		assertEquals(group, got.getTo());
		assertEquals(1, got.getType());
		Msg.send(pb, b[1], group, 1, "欢迎");
		// 23 rows: the 21 history messages, a's own message and b's reply.
		until(() -> list.getCount() == 23);
		assertEquals("欢迎", row(list, 22).getContent());
		Msg.close(pb);
	}
}
