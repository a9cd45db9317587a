/*
 * Tests help requests end to end, with the app logged in as an ordinary user, the call-center
 * account CC or the expert account EXPERT. The other side acts through XMPP clients from peer and
 * Msg.peer and through backend calls via Msg. Helpers reproduce the user's paths: from
 * LoginActivity through a HomeActivity tile into MainActivity, picking from popups, and adding a
 * picture through the album dialog. post creates requests directly with a unique helpCode. next
 * decodes what a staff client receives from XML into HelpBean, and reply sends such bodies the
 * other way. Results are checked on screen and against the details the backend returns for a
 * helpCode.
 */
package net.fenlalor.cloudapp.notice;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.widget.Button;
import java.util.Arrays;
import net.fenlalor.cloudapp.models.MyHelpBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import org.robolectric.shadows.ShadowToast;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import net.fenlalor.cloudapp.home.NoticeFragment;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.RecordButton;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;
import org.json.JSONArray;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.HomeActivity;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.lrr.LoginActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageItem;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Help requests against the stubs: the staff of stubs/server/data/helpstaff answer as plain XMPP clients. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * Staff accounts as {login, password}; id and login use index 1 as the password, whereas for
	 * Msg.user pairs index 1 is the user id.
	 */
	static final String[] CC = { "kefu01@medcloud.example", "kefu0101" }, EXPERT = { "zhuanjia02@medcloud.example", "zhuanjia02" };

	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		logout();
	}

	/** A user's id, asked of the backend outside the app's session. */
	static String id(String[] user) throws Exception {
		// Posts email and password as a login form through the http helper and takes data.userId
		// from the JSON answer, leaving the app's own session alone.
		return new JSONObject(http("http://www.medcloud.example/rest/user/login", null, "email=" + user[0] + "&password=" + user[1]))
				.getJSONObject("data").getString("userId");
	}

	/** A staff member's XMPP client, online. */
	static Object[] peer(String[] user) throws Exception {
		// Staff clients log in with their own password, so the two-argument Msg.peer gets it
		// together with the id from id.
		return Msg.peer(id(user), user[1]);
	}

	/** The next help body the peer receives. */
	static HelpBean next(Object[] peer) throws Exception {
		// A one-element array because the lambda cannot assign a local. pollResult gives null
		// while nothing has arrived, so until keeps polling. The body is the XML of a
		// StreamXMLBean, of which only the help part is returned.
		Message[] m = new Message[1];
		until(() -> (m[0] = (Message) ((PacketCollector) peer[1]).pollResult()) != null);
		return XStreamUtil.convertXMLtoBean(m[0].getBody()).getHelp();
	}

	/** From the launcher to a module tab of MainActivity (HomeActivity's tile), as a logged-in user goes. */
	static MainActivity tab(int tile) throws Exception {
		// For a session already set up, LoginActivity goes on by itself; every caller logs in
		// first, and the test waits for that started intent.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Tiles are found by their tag, the tile number as a string; the click starts MainActivity
		// on that module's tab.
		home.getWindow().getDecorView().findViewWithTag(String.valueOf(tile)).performClick();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static View fragment(Activity a) {
		// Returns the first fragment that has a view, or null when none has.
		for (Fragment f : a.getFragmentManager().getFragments()) if (f.getView() != null) return f.getView();
		return null;
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Picks the row of a bottom list popup showing this text. */
	static void pick(String text) {
		// The popup's rows are plain strings; every row equal to text is clicked.
		ListView l = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bottom_lv);
		for (int i = 0; i < l.getCount(); i++) if (text.equals(l.getItemAtPosition(i))) l.performItemClick(null, i, i);
	}

	/** Adds a picture of 3 bytes from the album, as the user picks it. */
	static void addPicture(SendHelpActivity send) throws Exception {
		File pic = File.createTempFile("help", ".jpg");
		Files.write(pic.toPath(), new byte[] { 7, 7, 7 });
		// The item carries the 3-byte file. Grid cell 0 opens the picture dialog, item 1 there
		// leads to the album, and the album's answer is faked as this list under the extra data.
		ImageItem item = new ImageItem();
		item.setImagePath(pic.getPath());
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		items.add(item);
		((GridView) send.findViewById(R.id.help_images)).performItemClick(null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", items));
	}

	/** A help request sent the way SendHelpActivity sends it; returns its helpCode. */
	static String post(String title, String group) throws Exception {
		// nanoTime makes the helpCode unique per call. The content is the title plus 内容, which
		// discussion checks on screen, and the call must answer 200.
		String code = "h" + System.nanoTime();
		assertEquals("200", Msg.post("help/send", "groupId=" + group + "&title=" + title + "&content=" + title + "内容&imageUrls=&imageThumbnails=&helpCode="
				+ code + "&anonymous=0").getString("result"));
		return code;
	}

	static JSONObject detail(String code) throws Exception {
		// Reads the request as the logged-in user sees it, with the code as query.
		return Msg.get("help/helpcode/", "helpCode=" + code).getJSONObject("data");
	}

	/** From the plaza's button, a profile without a hospital is asked for one; then the request goes out, pictures uploaded, to the chosen call center. */
	@Test
	public void postHelp() throws Exception {
		String[] me = Msg.user();
		// The center's client is online before the request goes out, so it can receive it.
		Object[] staff = peer(CC);
		Msg.login(me[0]);
		View square = fragment(tab(0));
		square.findViewById(R.id.right_button).performClick();
		// A fresh user has no hospital, so the plaza's button shows this dialog instead of opening
		// SendHelpActivity.
		assertEquals("请先完善个人信息（所在医院）", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		Msg.post("user/updateProfile", "provinceId=110000&hospitalId=900001");
		// After the profile gets a hospital, the test logs in again and rebuilds the tab before
		// the button can open SendHelpActivity.
		Msg.login(me[0]);
		square = fragment(tab(0));
		square.findViewById(R.id.right_button).performClick();
		SendHelpActivity send = open(SendHelpActivity.class, shadowOf((Activity) square.getContext()).getNextStartedActivity());

		send.findViewById(R.id.view_sendto).performClick();
		Intent sel = shadowOf(send).getNextStartedActivity();
		SelectGroupActivity groups = open(SelectGroupActivity.class, sel);
		ListView list = (ListView) groups.findViewById(R.id.groupMemberList);
		until(() -> list.getCount() == 2);
		// Row 1 of the two groups offered; its name 检验科客服中心 must then show as the recipient.
		list.performItemClick(null, 1, 1);
		shadowOf(send).receiveResult(sel, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		assertEquals("检验科客服中心", text(send.getWindow().getDecorView(), R.id.send_to));

		View v = send.getWindow().getDecorView();
		type(v, R.id.ask_help_title, "嗜酸细胞增多");
		type(v, R.id.age, "36");
		send.findViewById(R.id.view_sample).performClick();
		pick("血片细胞");
		type(v, R.id.medication_history, "无");
		type(v, R.id.other_diagnosis, "过敏");
		((CheckBox) send.findViewById(R.id.anonym)).setChecked(true);
		addPicture(send);
		send.findViewById(R.id.submit_btn).performClick();

		until(() -> shadowOf(send).peekNextStartedActivity() != null);
		String code = shadowOf(send).getNextStartedActivity().getStringExtra("helpCode");
		// The center's client receives the request with the same helpCode the app passed on to its
		// next screen.
		HelpBean got = next(staff);
		assertEquals(code, got.getHelpCode());
		assertEquals("嗜酸细胞增多", got.getTitle());
		JSONObject help = detail(code);
		assertEquals("9001", help.getString("groupId"));
		// words joins the form: 男 although no sex was chosen, then age 36, the picked sample,
		// medication history and other diagnosis.
		assertEquals("性别:男,年龄:36,样本类型:血片细胞,用药史:无,其他诊断结果:过敏。", help.getString("words"));
		// The stored picture URL serves the 3 bytes written by addPicture.
		assertEquals(3, HttpUtils.executeHttpGet(help.getString("imageUrls"), "").length());
		assertTrue(send.isFinishing());
		Msg.close(staff);
	}

	/** Logs the app in as this user (with his password) and starts NoticeService, as Msg.login does. */
	static void login(String[] user) throws Exception {
		// Unlike the users from Msg.user, staff accounts log in with their own password. The
		// service is started with startId 1, and the method returns only once XmppTool reports
		// authentication.
		assertEquals(AutoLoginTask.LOGIN_SUCESS, Backend.login(user[0], user[1]));
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		until(() -> XmppTool.isAuthenticated());
	}

	static BaseAdapter rows(View list) {
		// The help lists carry a header, so their adapter is a HeaderViewListAdapter; counts and
		// items here come from the wrapped adapter and leave the header out.
		return (BaseAdapter) ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getWrappedAdapter();
	}

	/** The notice tab's help list pages in from the backend and is cached; search; delete an own request. */
	@Test
	public void helpList() throws Exception {
		String[] me = Msg.user();
		Msg.login(me[0]);
		// 16 requests, one more than a page of 15; the third is titled 贫血待查 for the search further
		// down.
		for (int i = 1; i <= 16; i++) post(i == 3 ? "贫血待查" : "求助" + i, "10000");
		MainActivity m = tab(5);
		m.findViewById(R.id.help).performClick();
		SwipeListView list = (SwipeListView) m.findViewById(R.id.listview_help);
		until(() -> rows(list).getCount() == 15);
		// Newest first: the page starts at 求助16, and onLoadMore fetches the remaining row.
		assertEquals("求助16", ((Map<?, ?>) rows(list).getItem(0)).get("helpTitle"));
		((NoticeFragment) m.getFragmentManager().getFragments().get(0)).onLoadMore();
		until(() -> rows(list).getCount() == 16);

		CloudHttpClient.resetHttpClient(); // the backend now refuses: the tab shows what it cached
		// A second MainActivity from the same intent must show all 16 rows at once, from the
		// cache.
		MainActivity again = open(MainActivity.class, m.getIntent());
		again.findViewById(R.id.help).performClick();
		assertEquals(16, rows(again.findViewById(R.id.listview_help)).getCount());
		// Logging in again restores working backend calls for the rest of the test.
		Msg.login(me[0]);

		again.findViewById(R.id.search_value).requestFocus();
		NoticeSearchActivity search = open(NoticeSearchActivity.class, shadowOf(again).getNextStartedActivity());
		type(search.getWindow().getDecorView(), R.id.search_value, "贫血");
		ListView found = (ListView) search.findViewById(R.id.search_result_list);
		until(() -> found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(HelpChatActivity.class.getName(), chat.getComponent().getClassName());

		// A row view for position 0, 求助16, made straight from the adapter. Its delete button is
		// clicked twice: first while calls are refused, then after logging in again.
		View row = rows(list).getView(0, null, list);
		CloudHttpClient.resetHttpClient(); // refused: the request stays
		row.findViewById(R.id.delete_btn).performClick();
		afterQueuedTasks(); // the delete's reply has come
		assertEquals(16, rows(list).getCount());
		Msg.login(me[0]);
		row.findViewById(R.id.delete_btn).performClick();
		until(() -> rows(list).getCount() == 15);
		JSONArray left = Msg.get("help/list", "type=0&searchKey=&pageNo=0&pageSize=50").getJSONObject("data").getJSONArray("data");
		assertEquals(15, left.length());
		// 15 remain and 求助15 is newest, so the request removed is the one at position 0.
		assertEquals("求助15", left.getJSONObject(0).getString("title"));
	}

	/** The requester reads his request, replies with text, a picture and a voice (the call center gets them), deletes an own reply, shares the request. */
	@Test
	public void discussion() throws Exception {
		String[] me = Msg.user();
		Object[] staff = peer(CC);
		Msg.login(me[0]);
		String code = post("血涂片异常", "10000");
		MainActivity m = tab(5);
		m.findViewById(R.id.help).performClick();
		SwipeListView list = (SwipeListView) m.findViewById(R.id.listview_help);
		until(() -> rows(list).getCount() == 1);
		// Position 1 is the only request, since position 0 of the list itself is the header that
		// rows leaves out.
		list.performItemClick(null, 1, 1);
		HelpChatActivity chat = open(HelpChatActivity.class, shadowOf(m).getNextStartedActivity());
		View v = chat.getWindow().getDecorView();
		until(() -> text(v, R.id.help_title).equals("血涂片异常"));
		assertEquals("血涂片异常内容", text(v, R.id.help_content));

		type(v, R.id.chat_edit, "请看图");
		chat.findViewById(R.id.send).performClick();
		assertEquals("请看图", next(staff).getText());
		File pic = File.createTempFile("pic", ".jpg");
		Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		chat.findViewById(R.id.chat_picture_btn).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filePath", pic.getPath()));
		HelpBean got = next(staff);
		assertEquals(1, got.getContentType());
		assertEquals(3, HttpUtils.executeHttpGet(got.getUrls(), "").length());
		RecordButton record = (RecordButton) chat.findViewById(R.id.record_btn);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Field path = RecordButton.class.getDeclaredField("mPath");
		path.setAccessible(true);
		Files.write(new File((String) path.get(record)).toPath(), new byte[] { 9, 9 });
		// Two seconds of main looper time give the voice length of 2 that the center receives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(2, next(staff).getVoiceLength());
		// Text, picture and voice must all be stored as replies to the request.
		until(() -> detail(code).getJSONArray("replyList").length() == 3);

		ListView replies = (ListView) chat.findViewById(R.id.help_msg_listview);
		// Child 0 is the request header, so child 1 is the first reply, the text. Its long press
		// opens a bar whose second button deletes it.
		until(() -> replies.getChildCount() > 1);
		replies.getChildAt(1).findViewById(R.id.relativeLayout1).performLongClick();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) bar.getContentView()).getChildAt(1).performClick(); // 删除
		until(() -> rows(replies).getCount() == 2);
		JSONArray left = detail(code).getJSONArray("replyList");
		assertEquals(2, left.length());
		// The text reply is gone, and the picture, contentType 1, is now first.
		assertEquals(1, left.getJSONObject(0).getInt("contentType"));

		chat.findViewById(R.id.right_button2).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareMoment).performClick();
		Intent share = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShareFriendsSayActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(detail(code).getString("id"), share.getStringExtra("shareId"));
		// The share screen gets the request's backend id and share type 12.
		assertEquals("12", share.getStringExtra("shareType"));
		Msg.close(staff);
	}

	/** A help body from a staff client, as HelpChatActivity sends it: to a user, or to a group's broadcast address. */
	static void reply(Object[] peer, String code, String to, boolean group, int role, String text) throws Exception {
		HelpBean h = new HelpBean();
		h.setFromName("客服");
		h.setTo(to);
		h.setHelpCode(code);
		h.setText(text);
		h.setTime("2024-05-01 10:00:00");
		h.setReplyToRole(role);
		// replyCode is made unique with nanoTime, so repeated replies stay distinct.
		h.setReplyCode("r" + System.nanoTime());
		StreamXMLBean xml = new StreamXMLBean();
		xml.setHelp(h);
		Message m = new Message(to + (group ? "@broadcast." : "@") + config.MESSAGE_CENTER_IP, Message.Type.chat);
		m.setBody(XStreamUtil.convertBeanToXML(xml));
		((XMPPTCPConnection) peer[0]).sendPacket(m);
	}

	/**
	 * Clicks a button of the latest dialog, such as the recipient choice that follows a send.
	 */
	static void choose(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** The call center answers the requester or (once forwarded, only once) the experts; the requester sees only what was sent to him. */
	@Test
	public void callCenterForwardsAndAnswers() throws Exception {
		String[] asker = Msg.user();
		Backend.login(asker[0], Backend.PASS);
		String code = post("寄生虫卵", "10000");
		// The asker's XMPP client receives what the center sends to him; the expert's receives
		// what goes to the expert group.
		Object[] expert = peer(EXPERT), user = Msg.peer(asker[1]);
		// From here the app runs as the call center, with NoticeService started.
		login(CC);
		HelpChatActivity chat = open(HelpChatActivity.class, new Intent().putExtra("helpCode", code));
		View v = chat.getWindow().getDecorView();
		Button forward = (Button) chat.findViewById(R.id.transToProfessorGroup);
		until(() -> text(v, R.id.help_title).equals("寄生虫卵"));
		assertEquals("转发专家团", forward.getText().toString());
		type(v, R.id.chat_edit, "请稍候");
		chat.findViewById(R.id.send).performClick();
		choose(DialogInterface.BUTTON_POSITIVE); // 专家团
		// Before any forward, sending to the experts shows only this toast.
		until(() -> ShadowToast.showedToast("尚未分配专家团"));
		chat.findViewById(R.id.send).performClick();
		choose(DialogInterface.BUTTON_NEUTRAL); // 求助者
		HelpBean got = next(user);
		assertEquals("请稍候", got.getText());
		// Messages to the asker carry replyToRole 4; those to the experts, checked below, carry 5.
		assertEquals(4, got.getReplyToRole());

		forward.performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		SelectGroupActivity groups = open(SelectGroupActivity.class, pick);
		ListView list = (ListView) groups.findViewById(R.id.groupMemberList);
		until(() -> list.getCount() == 2);
		list.performItemClick(null, 1, 1);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		// Forwarding sends the request's own content to the experts in the asker's name, and a
		// second forward through the backend must then get 505.
		got = next(expert);
		assertEquals("寄生虫卵内容", got.getText());
		assertEquals(asker[1], got.getFrom());
		assertEquals("已转发专家团", forward.getText().toString());
		assertEquals("505", Msg.post("help/transHelpToExpert", "helpCode=" + code + "&expertGroupId=9101").getString("result"));
		type(v, R.id.chat_edit, "请会诊");
		chat.findViewById(R.id.send).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);
		got = next(expert);
		assertEquals("请会诊", got.getText());
		assertEquals(5, got.getReplyToRole());
		until(() -> detail(code).getJSONArray("replyList").length() == 2);

		logout();
		Backend.login(asker[0], Backend.PASS);
		JSONArray seen = detail(code).getJSONArray("replyList");
		// The asker's replyList holds only the reply sent to him, and a forward by him must get
		// 403.
		assertEquals(1, seen.length());
		assertEquals("请稍候", seen.getJSONObject(0).getString("content"));
		assertEquals("403", Msg.post("help/transHelpToExpert", "helpCode=" + code + "&expertGroupId=9102").getString("result"));
		Msg.close(expert);
		Msg.close(user);
	}

	/** A message to the experts rings and vibrates on an expert's phone while the app is behind another, not while it is in front. */
	@Test
	public void expertAlarmOnlyInBackground() throws Exception {
		login(EXPERT);
		MainActivity m = open(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"));
		Object[] cc = peer(CC);
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = new ComponentName(m, MainActivity.class);
		// The task list is faked with MainActivity on top, so the app counts as being in front.
		shadowOf(m.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(top));
		Vibrator vibrator = m.getSystemService(Vibrator.class);
		int seen = shadowOf(m.getApplication()).getBroadcastIntents().size();
		reply(cc, "x1", "9101", true, 5, "请会诊");
		until(() -> shadowOf(m.getApplication()).getBroadcastIntents().size() > seen);
		// A new broadcast shows the message was handled; the sleep leaves time for any alarm,
		// which must not start.
		Thread.sleep(500);
		assertTrue(!shadowOf(vibrator).isVibrating());
		// The same task now has a launcher activity on top, so the next message must start the
		// vibrator.
		top.topActivity = new ComponentName("com.android.launcher", "Home");
		reply(cc, "x2", "9101", true, 5, "请会诊");
		until(() -> shadowOf(vibrator).isVibrating());
		Msg.close(cc);
	}

	/** Reopening fetches what came meanwhile, also after "no reply yet" was cached; offline the cache shows; a stranger may not reply; a deleted request says so. */
	@Test
	public void helpChatRules() throws Exception {
		String[] asker = Msg.user(), other = Msg.user();
		Backend.login(asker[0], Backend.PASS); // no NoticeService: what shows comes from the backend
		String code = post("尿沉渣", "10000");
		// One intent is reused for every open below, with chatType 2 and the request's code.
		Intent open = new Intent().putExtra("chatType", 2).putExtra("helpCode", code);
		HelpChatActivity chat = open(HelpChatActivity.class, open);
		until(() -> text(chat.getWindow().getDecorView(), R.id.help_title).equals("尿沉渣"));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.input_bar).getVisibility());
		chat.onBackPressed();
		Object[] cc = peer(CC);
		// The reply arrives while the chat is closed; the reopened chat must show it although the
		// first open found no replies.
		reply(cc, code, asker[1], false, 4, "请补充病史");
		until(() -> detail(code).getJSONArray("replyList").length() == 1);
		HelpChatActivity again = open(HelpChatActivity.class, open);
		until(() -> rows(again.findViewById(R.id.help_msg_listview)).getCount() == 1);

		ConnectivityManager cm = chat.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network this open must show the reply at once, from the cache; the
		// network is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		HelpChatActivity offline = open(HelpChatActivity.class, open);
		assertEquals("请补充病史", ((MyHelpBean) rows(offline.findViewById(R.id.help_msg_listview)).getItem(0)).getHelpBean().getText());
		shadowOf(cm).setActiveNetworkInfo(net);

		Backend.login(other[0], Backend.PASS);
		HelpChatActivity stranger = open(HelpChatActivity.class, open);
		until(() -> text(stranger.getWindow().getDecorView(), R.id.help_title).equals("尿沉渣"));
		// A user who does not own the request sees no input bar, and the backend refuses his
		// delete with 403.
		assertEquals(View.GONE, stranger.findViewById(R.id.input_bar).getVisibility());
		assertEquals("403", Msg.post("help/deletebycode", "helpCode=" + code).getString("result"));
		Backend.login(asker[0], Backend.PASS);
		assertEquals("200", Msg.post("help/deletebycode", "helpCode=" + code).getString("result"));
		HelpChatActivity gone = open(HelpChatActivity.class, open);
		// Opening a deleted request sets the result extra deleted to 1 and shows the toast checked
		// next.
		until(() -> "1".equals(shadowOf(gone).getResultIntent() == null ? null : shadowOf(gone).getResultIntent().getStringExtra("deleted")));
		assertTrue(ShadowToast.showedToast("该求助主题已被请求者删除了."));
		Msg.close(cc);
	}

	/** Posting: the required fields in order, the age limit, the picture marks toggle on long press, a refused post retried sends its picture once. */
	@Test
	public void sendHelpRules() throws Exception {
		String[] me = Msg.user();
		Msg.login(me[0]);
		SendHelpActivity send = open(SendHelpActivity.class, null);
		View v = send.getWindow().getDecorView();
		send.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		// Each step fills one field and submits again, expecting the toast for the next missing
		// field. The order is title, sample, medication history, other diagnosis, age, then the
		// other test method once 其他 is chosen. Tracing the age step: 150 passes the age check, and
		// the field then reads 120.
		Object[][] steps = { { R.id.ask_help_title, " ", "请选择样本类型" }, { R.id.view_sample, "尿液涂片细胞", "请输入用药史" },
				{ R.id.medication_history, "无", "请输入其他诊断结果" }, { R.id.other_diagnosis, "无", "请输入年龄" },
				{ R.id.view_method, "其他", "请输入年龄" }, { R.id.age, "150", "请输入其他检测方法" } };
		for (Object[] step : steps) {
			View field = send.findViewById((Integer) step[0]);
			// Text fields are typed; the others open a bottom popup, and pick chooses the value
			// there.
			if (field instanceof TextView) ((TextView) field).setText((String) step[1]);
			else {
				field.performClick();
				pick((String) step[1]);
			}
			send.findViewById(R.id.submit_btn).performClick();
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("120", text(v, R.id.age));
		type(v, R.id.method_indicator_et, "吉姆萨染色");
		GridView grid = (GridView) send.findViewById(R.id.help_images);
		addPicture(send);
		for (int shown : new int[] { View.VISIBLE, View.GONE }) {
			// Each long press on cell 0 toggles its delete mark, shown the first time and hidden
			// the second; a fresh getView reads the current state.
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
			assertEquals(shown, grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete_markView).getVisibility());
		}
		send.findViewById(R.id.submit_btn).performClick();
		until(() -> ShadowToast.showedToast("提交失败")); // a later toast may already stand over it
		// The first submit was refused; with the title set to 尿液 the retry goes through.
		type(v, R.id.ask_help_title, "尿液");
		send.findViewById(R.id.submit_btn).performClick();
		until(() -> shadowOf(send).peekNextStartedActivity() != null);
		JSONObject help = detail(shadowOf(send).getNextStartedActivity().getStringExtra("helpCode"));
		assertTrue(help.getString("words").startsWith("性别:男,年龄:120,样本类型:尿液涂片细胞,检测方法:吉姆萨染色,"));
		// Split on @@@@, imageUrls holds one URL, so the refused attempt left no second copy of
		// the picture.
		assertEquals(1, help.getString("imageUrls").split("@@@@").length);
	}

	/** Search keeps only the answer to the text now typed, and calls a request sent on to experts open. */
	@Test
	public void searchRules() throws Exception {
		String[] me = Msg.user();
		Backend.login(me[0], Backend.PASS);
		// Both requests match 贫血; the call center forwards the first to experts before the user
		// logs back in.
		String sent = post("贫血复查", "10000");
		post("贫血", "10000");
		Backend.login(CC[0], CC[1]);
		Msg.post("help/transHelpToExpert", "helpCode=" + sent + "&expertGroupId=9101");
		Backend.login(me[0], Backend.PASS);
		NoticeSearchActivity search = open(NoticeSearchActivity.class, new Intent().putExtra("type", 2));
		// 贫 and then 贫血 are typed in a row. The list must end with the two answers to 贫血 and, a
		// second later, still hold just two.
		type(search.getWindow().getDecorView(), R.id.search_value, "贫");
		type(search.getWindow().getDecorView(), R.id.search_value, "贫血");
		ListView found = (ListView) search.findViewById(R.id.search_result_list);
		until(() -> found.getCount() == 2);
		Thread.sleep(1000);
		until(() -> true);
		assertEquals(2, found.getCount());
		assertEquals("未结贴", text(found.getAdapter().getView(1, null, found), R.id.status));
	}
}
