package net.fenlalor.cloudapp.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.NoteDetailActivity;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.notice.GroupChatClient;
import net.fenlalor.cloudapp.notice.MomentSingleActivity;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.notice.SingleChatActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.XmppTool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Moments, groups, contacts and profiles as the moment tab reaches them (MainActivity with defaultFragement "moment"). */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
	static final String API = "http://www.medcloud.example/rest/";

	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		NoticeService.StopMonitorThread();
		XmppTool.closeConnection();
		CloudHttpClient.resetHttpClient();
		MainActivity.setNeedRefreshMoment(false);
	}

	/** A new user with this name: {login, userId, session}. */
	static String[] user(String name) throws Exception {
		String[] u = Backend.register();
		String s = new JSONObject(http(API + "user/login", null, "email=" + u[0] + "&password=" + Backend.PASS)).getString("code");
		String[] r = { u[0], u[1], s };
		call(r, "user/updateName", "name=" + name);
		return r;
	}

	static String http(String url, String session, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (session != null) c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** A backend call as this user (POST when there is a body). */
	static JSONObject call(String[] u, String path, String body) throws Exception {
		return new JSONObject(http(API + path, u[2], body));
	}

	static JSONObject data(String[] u, String path) throws Exception {
		return call(u, path, null).getJSONObject("data");
	}

	static JSONArray feed(String[] u) throws Exception {
		return data(u, "circle/list?pageNo=0&pageSize=100").getJSONArray("data");
	}

	/** The app logged in as this user. */
	static void login(String[] u) throws Exception {
		assertEquals("success", Backend.login(u[0], Backend.PASS));
	}

	/** Also online on XMPP, as after the login screen (NoticeService). */
	static void online(String[] u) throws Exception {
		login(u);
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		until(() -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if ("net.fenlalor.xmppready".equals(i.getAction())) return true;
			return false;
		});
	}

	static void until(Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void toast(String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static Intent next(Activity a) throws Exception {
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The moment tab's fragment, its first page of moments shown. */
	static Fragment moments() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent().putExtra("defaultFragement", "moment"));
		return main.getFragmentManager().findFragmentById(R.id.center_layout);
	}

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static View find(ListView list, String text) {
		list.measure(1000, 20000);
		list.layout(0, 0, 1000, 20000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE && texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		return null;
	}

	/** The shown row of the list that holds this text. */
	static View row(ListView list, String text) throws Exception {
		until(() -> find(list, text) != null);
		return find(list, text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	/** Taps item i of the popup shown last (the 赞/评论 bar). */
	static void popup(int i) {
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(i).performClick();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Feed: a followed user's share, like, comment (its owner is told), delete the comment; share a new note; open it from the message center; delete it. */
	@Test
	public void feed() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生");
		call(b, "circle/shareCircle", "shareType=11&shareId=201&shareContent=推荐一读");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		Fragment f = moments();
		ListView list = (ListView) f.getView().findViewById(R.id.refreshable_momentlist_view);
		assertEquals("分享了一个文章", text(row(list, "推荐一读"), R.id.shareTypeName));
		String id = feed(a).getJSONObject(0).getString("id");

		row(list, "推荐一读").findViewById(R.id.more_action).performClick();
		popup(0);
		until(() -> texts(row(list, "推荐一读")).contains("甲医生 1"));
		assertEquals("1", data(a, "circle/" + id + "/detail").getString("praise"));

		row(list, "推荐一读").findViewById(R.id.more_action).performClick();
		popup(1);
		type(f.getView(), R.id.newCommentText, "很有用");
		f.getView().findViewById(R.id.newCommentBtn).performClick();
		toast("评论成功");
		assertEquals("很有用", data(a, "circle/" + id + "/detail").getJSONArray("comments").getJSONObject(0).getString("content"));
		assertTrue(call(b, "message/list", null).toString().contains("很有用"));
		((ListView) row(list, "甲医生 : 很有用").findViewById(R.id.comment_list)).performItemClick(null, 0, 0);
		confirm();
		toast("删除成功");
		assertEquals(0, data(a, "circle/" + id + "/detail").getJSONArray("comments").length());

		f.getView().findViewById(R.id.right_button).performClick();
		Intent write = next(f.getActivity());
		assertEquals(NoteDetailActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("add", write.getStringExtra("fromPage"));
		String note = call(a, "cloud/note/new", "title=门诊&content=<p>今日血常规异常3例</p>").getJSONObject("data").getString("id");
		shadowOf(f.getActivity()).receiveResult(write, Activity.RESULT_OK, new Intent().putExtra("noteId", note));
		toast("发表成功");
		assertEquals("分享了一个笔记", text(row(list, "今日血常规异常3例"), R.id.shareTypeName));

		String mine = feed(a).getJSONObject(0).getString("id");
		call(b, "message/sendcommentmessage", "comment=赞同&toUser=" + a[1] + "&refId=" + mine + "&refType=5");
		call(b, "circle/" + mine + "/reply", "content=赞同&user=0");
		assertEquals(1, data(a, "user/messageCount/").getInt("doingNum"));
		MainActivity center = open(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"));
		row((ListView) center.findViewById(R.id.listview_normal), "赞同").findViewById(R.id.front).performClick();
		MomentSingleActivity single = open(MomentSingleActivity.class, next(center));
		row((ListView) single.findViewById(R.id.refreshable_momentlist_view), "乙医生 : 赞同");
		moments();
		until(() -> data(a, "user/messageCount/").getInt("doingNum") == 0); // seen on opening the moments

		row(list, "今日血常规异常3例").findViewById(R.id.delete).performClick();
		confirm();
		toast("删除成功");
		assertFalse(feed(a).toString().contains("今日血常规异常3例"));
	}

	/** The group tab lists the user's groups; a tap opens the group chat. */
	@Test
	public void groups() throws Exception {
		String[] a = user("甲医生");
		String g = call(a, "group/new", "groupName=检验科&desc=科室群&coverUrl=").getJSONObject("data").getString("id");
		login(a);
		Fragment f = moments();
		f.getView().findViewById(R.id.group).performClick();
		ListView groups = (ListView) f.getView().findViewById(R.id.listview_group);
		groups.performItemClick(row(groups, "检验科"), 0, 0);
		Intent chat = next(f.getActivity());
		assertEquals(GroupChatClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(g, chat.getStringExtra("groupId"));
		assertEquals("检验科", chat.getStringExtra("groupName"));
	}
}
