/*
 * Exercises the moment tab and the screens it reaches against the stub backend, which is started
 * once for the class. Each test makes its own users through the REST API with call, data and feed,
 * logs the app in as one of them, and drives the real screens. It then checks both the views and
 * the backend state read back as that user. Waits use the ticking helpers so background loads and
 * posted work can land. tearDown logs out and clears the static refresh flag, which outlives a
 * single test.
 */
package net.fenlalor.cloudapp.moment;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.NoteDetailActivity;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.notice.GroupChatClient;
import net.fenlalor.cloudapp.notice.MomentSingleActivity;
import net.fenlalor.cloudapp.contact.AddFriendActivity;
import net.fenlalor.cloudapp.contact.AddFriendSearchActivity;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.notice.SendToActivity;
import net.fenlalor.cloudapp.notice.SingleChatActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;
import net.fenlalor.cloudapp.view.WebViewActivity;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSelectedActivity;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSystemActivity;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSystemDetailActivity;
import net.fenlalor.cloudapp.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Moments, groups, contacts and profiles as the moment tab reaches them (MainActivity with defaultFragement "moment"). */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
	/**
	 * The base that every call and data path is appended to.
	 */
	static final String API = "http://www.medcloud.example/rest/";

	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		logout();
		// needRefreshMoment is static and detail leaves it true, so it is cleared for the next
		// test.
		MainActivity.setNeedRefreshMoment(false);
	}

	/** A new user with this name: {login, userId, session}. */
	static String[] user(String name) throws Exception {
		String[] u = Backend.register();
		// Logs in over HTTP only to read the session code; the app itself is not logged in here.
		String s = new JSONObject(http(API + "user/login", null, "email=" + u[0] + "&password=" + Backend.PASS)).getString("code");
		// A fourth entry holds the name; discover reads it as index 3.
		String[] r = { u[0], u[1], s, name };
		// The rename uses that session, so the user appears under the given name in feeds and
		// lists.
		call(r, "user/updateName", "name=" + name);
		return r;
	}

	/** A backend call as this user (POST when there is a body). */
	static JSONObject call(String[] u, String path, String body) throws Exception {
		// u[2], the session code from user, goes along with each request.
		return new JSONObject(http(API + path, u[2], body));
	}

	static JSONObject data(String[] u, String path) throws Exception {
		return call(u, path, null).getJSONObject("data");
	}

	static JSONArray feed(String[] u) throws Exception {
		// Asks for up to 100 moments of page 0; tests take entry 0 as the latest share.
		return data(u, "circle/list?pageNo=0&pageSize=100").getJSONArray("data");
	}

	/** The app logged in as this user. */
	static void login(String[] u) throws Exception {
		Backend.login(u[0]);
	}

	/** Also online on XMPP, as after the login screen (NoticeService). */
	static void online(String[] u) throws Exception {
		login(u);
		onlineTicking();
	}

	/** The moment tab's fragment, its first page of moments shown. */
	static Fragment moments() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent().putExtra("defaultFragement", "moment"));
		// The fragment sits in center_layout of the opened MainActivity.
		return main.getFragmentManager().findFragmentById(R.id.center_layout);
	}

	static String texts(View v) {
		// Each TextView adds its text and a space in view order, so a name view and a count of 1
		// read as "X 1 ", which the praise check matches.
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static View find(ListView list, String text) {
		// Measuring and laying out on a 1000 by 20000 area makes the list create child rows; only
		// those children, and only visible ones, are searched.
		list.measure(1000, 20000);
		list.layout(0, 0, 1000, 20000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE && texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		return null;
	}

	/** The shown row of the list that holds this text. */
	static View row(ListView list, String text) throws Exception {
		// Waits until a laid-out row holds the text, then returns that row.
		untilTicking(() -> find(list, text) != null);
		return find(list, text);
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

	static View popupView(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Page i of a contact pager (0 experts, 1 friends, 2 following, 3 fans). */
	@SuppressWarnings("unchecked")
	static ListView page(View root, int i) throws Exception {
		// The pager adapter keeps its page views in a private field, read by reflection; each
		// page's list has id addFriendList.
		Object pages = ((ViewPager) root.findViewById(R.id.contact_viewpager)).getAdapter();
		Field f = pages.getClass().getDeclaredField("mListViews");
		f.setAccessible(true);
		return (ListView) ((List<View>) f.get(pages)).get(i).findViewById(R.id.addFriendList);
	}

	static String names(ListView list) {
		// Called with an empty text only to lay the list out, since every row contains the empty
		// string.
		find(list, "");
		String s = "";
		// Joins each laid-out row's name with a trailing comma: two rows give "A,B,", none gives
		// the empty string.
		for (int i = 0; i < list.getChildCount(); i++) s += text(list.getChildAt(i), R.id.addFriendName) + ",";
		return s;
	}

	/** An article's detail page as the article list opens it. */
	static Intent article(String id, String title) {
		// Carries the extras the article list passes, with refType 11 and a read count of 0.
		return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("refId", id).putExtra("refType", "11")
				.putExtra("readCount", "0").putExtra("fromPage", config.STUDYARTICLE_PAGE).putExtra("thumbnail", "").putExtra("title", title);
	}

	/** Feed: a followed user's share, like, comment (its owner is told), delete the comment; share a new note; open it from the message center; delete it. */
	@Test
	public void feed() throws Exception {
		// b shares and a follows b, so b's share is in a's feed.
		String[] a = user("甲医生"), b = user("乙医生");
		call(b, "circle/shareCircle", "shareType=11&shareId=201&shareContent=推荐一读");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		Fragment f = moments();
		ListView list = (ListView) f.getView().findViewById(R.id.refreshable_momentlist_view);
		assertEquals("分享了一个文章", text(row(list, "推荐一读"), R.id.shareTypeName));
		// The share's id, read as a, addresses its detail for the praise and comment checks.
		String id = feed(a).getJSONObject(0).getString("id");

		row(list, "推荐一读").findViewById(R.id.more_action).performClick();
		// Item 0 of the action bar praises; the row then shows the praiser's name with a count of
		// 1.
		popup(0);
		untilTicking(() -> texts(row(list, "推荐一读")).contains("甲医生 1"));
		assertEquals("1", data(a, "circle/" + id + "/detail").getString("praise"));

		row(list, "推荐一读").findViewById(R.id.more_action).performClick();
		// Item 1 opens the comment box under the fragment.
		popup(1);
		type(f.getView(), R.id.newCommentText, "很有用");
		f.getView().findViewById(R.id.newCommentBtn).performClick();
		toastTicking("评论成功");
		assertEquals("很有用", data(a, "circle/" + id + "/detail").getJSONArray("comments").getJSONObject(0).getString("content"));
		// The share's owner receives a message holding the comment text.
		assertTrue(call(b, "message/list", null).toString().contains("很有用"));
		((ListView) row(list, "甲医生 : 很有用").findViewById(R.id.comment_list)).performItemClick(null, 0, 0);
		// Position 0 of the row's comment list is its only comment; tapping one's own comment asks
		// to delete it.
		confirm();
		toastTicking("删除成功");
		assertEquals(0, data(a, "circle/" + id + "/detail").getJSONArray("comments").length());

		f.getView().findViewById(R.id.right_button).performClick();
		// The add button starts the note editor in add mode. The test plays the editor by creating
		// a note through the API and returning its id.
		Intent write = nextTicking(f.getActivity());
		assertEquals(NoteDetailActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("add", write.getStringExtra("fromPage"));
		String note = call(a, "cloud/note/new", "title=门诊&content=<p>今日血常规异常3例</p>").getJSONObject("data").getString("id");
		shadowOf(f.getActivity()).receiveResult(write, Activity.RESULT_OK, new Intent().putExtra("noteId", note));
		toastTicking("发表成功");
		assertEquals("分享了一个笔记", text(row(list, "今日血常规异常3例"), R.id.shareTypeName));

		String mine = feed(a).getJSONObject(0).getString("id");
		call(b, "message/sendcommentmessage", "comment=赞同&toUser=" + a[1] + "&refId=" + mine + "&refType=5");
		call(b, "circle/" + mine + "/reply", "content=赞同&user=0");
		// b's comment message raises a's pending count to 1; the message center row then opens the
		// single-moment screen showing the reply.
		assertEquals(1, data(a, "user/messageCount/").getInt("doingNum"));
		MainActivity center = open(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"));
		row((ListView) center.findViewById(R.id.listview_normal), "赞同").findViewById(R.id.front).performClick();
		MomentSingleActivity single = open(MomentSingleActivity.class, nextTicking(center));
		row((ListView) single.findViewById(R.id.refreshable_momentlist_view), "乙医生 : 赞同");
		moments();
		untilTicking(() -> data(a, "user/messageCount/").getInt("doingNum") == 0); // seen on opening the moments

		// a's own moment carries a delete button; once confirmed, the moment leaves the feed.
		row(list, "今日血常规异常3例").findViewById(R.id.delete).performClick();
		confirm();
		toastTicking("删除成功");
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
		// The found row is passed with position 0, the only group.
		groups.performItemClick(row(groups, "检验科"), 0, 0);
		Intent chat = nextTicking(f.getActivity());
		assertEquals(GroupChatClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(g, chat.getStringExtra("groupId"));
		assertEquals("检验科", chat.getStringExtra("groupName"));
	}

	/** Contacts: the four tabs (tap or swipe), search, follow a fan (who gets a friend message), unfollow; discover users, scan a user's code. */
	@Test
	public void contacts() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生"), c = user("丙医生");
		// The first expert a does not follow yet; a follows it below.
		String e = data(a, "friend/experts?type=0").getJSONArray("nofocus").getJSONObject(0).getString("id"); // 李主任
		// Follow graph: a and b follow each other, c follows a, a follows the expert. The
		// following tab then shows the expert and b, the expert tab the expert, friends b and fans
		// c.
		call(a, "friend/add", "friendsId=" + b[1]);
		call(b, "friend/add", "friendsId=" + a[1]);
		call(c, "friend/add", "friendsId=" + a[1]);
		call(a, "friend/add", "friendsId=" + e);
		online(a);
		Fragment f = moments();
		View v = f.getView();
		v.findViewById(R.id.contact).performClick();
		untilTicking(() -> names(page(v, 2)).equals("李主任,乙医生,"));
		v.findViewById(R.id.professor_page).performClick();
		untilTicking(() -> names(page(v, 0)).equals("李主任,"));
		v.findViewById(R.id.friends_page).performClick();
		untilTicking(() -> names(page(v, 1)).equals("乙医生,"));
		((ViewPager) v.findViewById(R.id.contact_viewpager)).setCurrentItem(3);
		// Page 3 is reached by setting the pager directly, as a swipe would.
		untilTicking(() -> names(page(v, 3)).equals("丙医生,"));
		// Following the fan sends c a message naming a; that message is awaited, since it may come
		// after the toast.
		page(v, 3).getChildAt(0).findViewById(R.id.addFriendBtn).performClick();
		toastTicking("关注成功");
		assertEquals("true", data(a, "user/detail?userId=" + c[1]).getString("focus"));
		untilTicking(() -> call(c, "message/list", null).toString().contains("甲医生"));

		v.findViewById(R.id.focus_page).performClick();
		// Typing on the following tab narrows it to b.
		type(v, R.id.search_value, "乙");
		untilTicking(() -> names(page(v, 2)).equals("乙医生,"));
		page(v, 2).getChildAt(0).findViewById(R.id.addFriendBtn).performClick();
		toastTicking("取消关注成功");
		assertEquals("false", data(a, "user/detail?userId=" + b[1]).getString("focus"));

		v.findViewById(R.id.right_button).performClick();
		// Discovery's expert page lists the experts a does not follow yet.
		AddFriendActivity add = open(AddFriendActivity.class, nextTicking(f.getActivity()));
		View root = add.findViewById(android.R.id.content);
		untilTicking(() -> names(page(root, 0)).equals("陈教授,")); // the experts not followed yet
		add.findViewById(R.id.right_button).performClick();
		Intent scan = nextTicking(add);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner answers with the QR text userId:<id>; the screen then starts one with that
		// user id.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "userId:" + c[1]));
		assertEquals(c[1], nextTicking(add).getStringExtra("userId"));
	}

	/** A profile from a moment's avatar: the user's shares, follow and unfollow, message him, open a share. */
	@Test
	public void profile() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生");
		call(b, "circle/shareCircle", "shareType=11&shareId=202&shareContent=周末读物");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		Fragment f = moments();
		// Tapping the avatar on b's moment opens b's profile.
		row((ListView) f.getView().findViewById(R.id.refreshable_momentlist_view), "周末读物").findViewById(R.id.headImg).performClick();
		DynamicActivity d = open(DynamicActivity.class, nextTicking(f.getActivity()));
		untilTicking(() -> text(d.findViewById(android.R.id.content), R.id.userName).equals("姓名：乙医生"));
		ListView shares = (ListView) d.findViewById(R.id.refreshable_dynamic_list);
		Button follow = (Button) d.findViewById(R.id.isFocusBtn);
		// a follows b, so the button starts with the unfollow label and toggles with each tap.
		assertEquals("取消关注", follow.getText().toString());
		follow.performClick();
		toastTicking("取消关注成功");
		assertEquals("false", data(a, "user/detail?userId=" + b[1]).getString("focus"));
		follow.performClick();
		toastTicking("关注成功");
		assertEquals("取消关注", follow.getText().toString());
		d.findViewById(R.id.sendMessageBtn).performClick();
		Intent chat = nextTicking(d);
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b[1], chat.getStringExtra("toUser"));
		assertEquals("乙医生", chat.getStringExtra("toUserName"));
		// Tapping one of b's shares opens it with the moment id as refId.
		row(shares, "周末读物").findViewById(R.id.circleContent).performClick();
		assertEquals(feed(b).getJSONObject(0).getString("id"), nextTicking(d).getStringExtra("refId"));
	}

	/** A moment's detail page: served by the backend, praise, favourite and unfavourite. */
	@Test
	public void detail() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生");
		call(b, "circle/shareCircle", "shareType=11&shareId=203&shareContent=值得收藏");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		Fragment f = moments();
		row((ListView) f.getView().findViewById(R.id.refreshable_momentlist_view), "值得收藏").performClick();
		String id = feed(a).getJSONObject(0).getString("id");
		WebViewActivity w = open(WebViewActivity.class, nextTicking(f.getActivity()));
		assertEquals("文章详情", text(w.findViewById(android.R.id.content), R.id.title_value));
		// The URL the web view loaded is fetched again over HTTP, so the served page can be
		// checked for the share text and the article title.
		String html = http(shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl(), null, null);
		assertTrue(html, html.contains("值得收藏") && html.contains("异型淋巴细胞的形态识别"));
		w.findViewById(R.id.articleZan).performClick();
		toastTicking("赞成功");
		// Praise, favourite and unfavourite are each checked on the backend; the static refresh
		// flag ends up set.
		assertEquals("1", data(a, "circle/" + id + "/detail").getString("praiseNum"));
		w.findViewById(R.id.articleFavorite).performClick();
		toastTicking("收藏成功");
		assertEquals("1", data(a, "cloud/collection/status?refType=5&refId=" + id).getString("isCollected"));
		w.findViewById(R.id.articleFavorite).performClick();
		toastTicking("取消收藏成功");
		assertEquals("0", data(a, "cloud/collection/status?refType=5&refId=" + id).getString("isCollected"));
		assertTrue(MainActivity.needRefreshMoment);
	}

	/** The share menu of a detail page: to moments with a remark (at most 100 characters), to a friend or group, to other apps. */
	@Test
	public void share() throws Exception {
		String[] a = user("甲医生");
		login(a);
		// Opened straight from an article intent, with no feed around it.
		WebViewActivity w = open(WebViewActivity.class, article("204", "尿沉渣结晶"));
		w.findViewById(R.id.right_button).performClick();
		popupView(R.id.shareMoment).performClick();
		ShareFriendsSayActivity say = open(ShareFriendsSayActivity.class, nextTicking(w));
		assertEquals("尿沉渣结晶", text(say.findViewById(android.R.id.content), R.id.share_content));
		// 101 copies of one character, one over the 100 limit, are refused with a toast; a short
		// remark is then shared.
		type(say.findViewById(android.R.id.content), R.id.share_words, new String(new char[101]).replace('\0', '字'));
		say.findViewById(R.id.right_button).performClick();
		toastTicking("评论内容不能超过100个字");
		type(say.findViewById(android.R.id.content), R.id.share_words, "好文 推荐");
		say.findViewById(R.id.right_button).performClick();
		toastTicking("分享成功");
		assertTrue(say.isFinishing());
		JSONObject m = feed(a).getJSONObject(0);
		assertEquals("好文 推荐", m.getString("appoint"));
		assertEquals("文章", m.getString("typeName"));

		w.findViewById(R.id.right_button).performClick();
		popupView(R.id.shareFriend).performClick();
		Intent send = nextTicking(w);
		assertEquals(SendToActivity.class.getName(), send.getComponent().getClassName());
		// Sharing to a friend hands SendToActivity the article's id and type from the intent.
		assertEquals("204", send.getStringExtra("shareId"));
		assertEquals("11", send.getStringExtra("shareType"));

		w.findViewById(R.id.right_button).performClick();
		popupView(R.id.shareOther).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toastTicking("分享成功");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareSDK");
		// The last log line under that tag ends with the page path built from refId 204 and
		// refType 11.
		assertTrue(logs.get(logs.size() - 1).msg.endsWith("/clinic/PageView.action?refId=204&refType=11"));
	}

	/** System tags for an article, chosen group - category - tags, are kept and shown with the favourites. */
	@Test
	public void tags() throws Exception {
		String[] a = user("甲医生");
		call(a, "cloud/collection/add", "refId=205&refType=11");
		login(a);
		WebViewActivity w = open(WebViewActivity.class, article("205", "文章"));
		w.findViewById(R.id.articleTag).performClick();
		TagSelectorSelectedActivity sel = open(TagSelectorSelectedActivity.class, nextTicking(w));
		TagSelectorSystemActivity sys = open(TagSelectorSystemActivity.class, nextTicking(sel));
		// The groups arrive from the backend, so the adapter is awaited.
		untilTicking(() -> sys.getExpandableListAdapter() != null);
		ExpandableListView groups = sys.getExpandableListView();
		groups.expandGroup(0);
		// With group 0 expanded, flat position 1 is its first child, because position 0 is the
		// group row.
		groups.performItemClick(null, 1, 0); // 血液学
		Intent i = nextTicking(sys);
		assertEquals("205", i.getStringExtra("refId"));
		TagSelectorSystemDetailActivity tags = open(TagSelectorSystemDetailActivity.class, i);
		ListView list = (ListView) tags.findViewById(R.id.list);
		// Rows 0 and 2 are tapped on freshly built views, choosing the two tags asserted below,
		// ids 1 and 2.
		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(2, null, list).performClick();
		tags.findViewById(R.id.right_button).performClick();
		untilTicking(tags::isFinishing);
		// Handing back OK with no data finishes the category screen as well.
		shadowOf(sys).receiveResult(i, Activity.RESULT_OK, null);
		assertTrue(sys.isFinishing());
		// The tags are kept as system tags, and one of them finds the favourite.
		assertEquals("[{\"id\":\"1\",\"tagName\":\"血常规\"},{\"id\":\"2\",\"tagName\":\"骨髓细胞\"}]",
				call(a, "tags/list?refType=6", null).getJSONArray("data").toString());
		assertEquals("205", data(a, "cloud/collection/tags/list?pageNo=0&pageSize=15&tagName=" + URLEncoder.encode("骨髓细胞", "UTF-8")).getJSONArray("data")
				.getJSONObject(0).getString("refId"));
	}

	/** Leaving the system tags before they arrive: the late answer is dropped, nothing crashes. */
	@Test
	public void tagsLeftBeforeLoaded() throws Exception {
		login(user("甲医生"));
		// The screen is created and destroyed before its load returns; settle lets the late answer
		// arrive, and the test passes if nothing throws.
		Robolectric.buildActivity(TagSelectorSystemActivity.class, new Intent().putExtra("refId", "205").putExtra("refType", "11"))
				.create().destroy();
		settle();
	}

	static void settle() throws Exception {
		// Runs twenty rounds of advancing main-looper time by 100 ms and sleeping 50 ms. That
		// gives two seconds of looper time over about one second of wall time for background work
		// to post back.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	static int rows(ListView list) {
		// The list's adapter is a HeaderViewListAdapter; the wrapped count leaves out header and
		// footer rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void offline() {
		// Removes the active network, so screens take their offline path.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The feed holds the followed users' moments only, 15 a page, the next page once; offline it is the cached one. */
	@Test
	public void feedPagesAndCache() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生"), c = user("丙医生");
		// Seventeen shares by b, plus one by c, whom a does not follow.
		for (int i = 1; i <= 17; i++) call(b, "circle/shareCircle", "shareType=11&shareId=201&shareContent=第" + i + "条");
		call(c, "circle/shareCircle", "shareType=11&shareId=201&shareContent=未关注");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		Fragment f = moments();
		ListView list = (ListView) f.getView().findViewById(R.id.refreshable_momentlist_view);
		row(list, "第17条");
		// The first page holds 15 of the 17; the first child of the load-more row fetches the
		// other 2.
		assertEquals(15, rows(list));
		((ViewGroup) row(list, "查看更多")).getChildAt(0).performClick();
		untilTicking(() -> rows(list) == 17);
		row(list, "第1条");
		assertFalse(texts(list).contains("未关注"));
		// Returning note id 999 from the editor makes publishing fail.
		shadowOf(f.getActivity()).receiveResult(nextTicking(clickAdd(f)), Activity.RESULT_OK, new Intent().putExtra("noteId", "999"));
		toastTicking("发表失败"); // no such note

		offline();
		// Offline, a new moment tab shows the 17 rows loaded before.
		assertEquals(17, rows((ListView) moments().getView().findViewById(R.id.refreshable_momentlist_view)));
	}

	static Activity clickAdd(Fragment f) {
		// Taps add and returns the activity whose next started screen the caller reads.
		f.getView().findViewById(R.id.right_button).performClick();
		return f.getActivity();
	}

	/** Each contact row keeps its own follow state; the lists are cached per tab. */
	@Test
	public void contactRows() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生"), c = user("丙医生");
		call(a, "friend/add", "friendsId=" + b[1]);
		call(a, "friend/add", "friendsId=" + c[1]);
		login(a);
		Fragment f = moments();
		View v = f.getView();
		v.findViewById(R.id.contact).performClick();
		v.findViewById(R.id.professor_page).performClick(); // while the following tab loads
		ListView focus = page(v, 2);
		untilTicking(() -> names(focus).equals("乙医生,丙医生,"));
		focus.getChildAt(0).findViewById(R.id.addFriendBtn).performClick();
		toastTicking("取消关注成功");
		((BaseAdapter) focus.getAdapter()).notifyDataSetChanged();
		// After notifyDataSetChanged the rows are laid out again, so each child shows the state
		// bound from its own item.
		names(focus);
		focus.getChildAt(1).findViewById(R.id.addFriendBtn).performClick(); // still followed: unfollows
		toastTicking("取消关注成功");
		focus.getChildAt(0).findViewById(R.id.addFriendBtn).performClick(); // no longer followed: follows again
		toastTicking("关注成功");
		// In the end b is followed again and c is not.
		assertEquals("true", data(a, "user/detail?userId=" + b[1]).getString("focus"));
		assertEquals("false", data(a, "user/detail?userId=" + c[1]).getString("focus"));

		offline();
		View off = moments().getView();
		off.findViewById(R.id.contact).performClick();
		// Offline, the following tab shows its earlier list while the expert tab shows no rows.
		assertEquals("乙医生,丙医生,", names(page(off, 2)));
		off.findViewById(R.id.professor_page).performClick();
		assertEquals("", names(page(off, 0)));
	}

	/** Own profile has no follow or message button; a refused unfollow is not reported as done; an unknown user gives the retry view. */
	@Test
	public void profileRules() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生");
		call(a, "friend/add", "friendsId=" + b[1]);
		login(a);
		// On one's own profile both the follow and message buttons are hidden.
		DynamicActivity own = open(DynamicActivity.class, new Intent().putExtra("userId", a[1]));
		untilTicking(() -> text(own.findViewById(android.R.id.content), R.id.userName).equals("姓名：甲医生"));
		assertEquals(View.GONE, own.findViewById(R.id.isFocusBtn).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.sendMessageBtn).getVisibility());

		DynamicActivity d = open(DynamicActivity.class, new Intent().putExtra("userId", b[1]));
		Button follow = (Button) d.findViewById(R.id.isFocusBtn);
		untilTicking(() -> follow.getText().toString().equals("取消关注"));
		call(a, "friend/delete", "friendsId=" + b[1]); // meanwhile, elsewhere
		// The unfollow is refused, so no toast appears and the label stays unchanged.
		follow.performClick();
		settle();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("取消关注", follow.getText().toString());

		// User id 1 yields the failure toast.
		open(DynamicActivity.class, new Intent().putExtra("userId", "1"));
		toastTicking("获取信息失败");
	}

	/** Leaving a profile within the second after pulling it to refresh. */
	@Test
	public void leaveProfileRightAfterPullingIt() throws Exception {
		String[] a = user("甲医生");
		login(a);
		ActivityController<DynamicActivity> page = Robolectric.buildActivity(DynamicActivity.class,
				new Intent().putExtra("userId", a[1])).setup();
		untilTicking(() -> text(page.get().findViewById(android.R.id.content), R.id.userName).equals("姓名：甲医生"));
		// Calls the header refresh directly, then tears the screen down before the answer; settle
		// runs whatever comes back.
		page.get().onHeaderRefresh(null);
		page.pause().stop().destroy();
		settle();
	}

	/** A reply to someone's comment names both, the replied-to name opens his profile; an empty comment fails; others' moments and comments are not theirs to delete. */
	@Test
	public void comments() throws Exception {
		String[] a = user("甲医生"), b = user("乙医生"), c = user("丙医生");
		call(a, "circle/shareCircle", "shareType=11&shareId=201&shareContent=讨论");
		String id = feed(a).getJSONObject(0).getString("id");
		// b's reply returns the comment id that the delete checks at the end use.
		String cid = call(b, "circle/" + id + "/reply", "content=先看&user=0").getJSONObject("data").getString("commentId");
		login(a);
		Fragment f = moments();
		ListView list = (ListView) f.getView().findViewById(R.id.refreshable_momentlist_view);
		((ListView) row(list, "乙医生 : 先看").findViewById(R.id.comment_list)).performItemClick(null, 0, 0);
		// Tapping another user's comment turns the box into a reply, with the name as hint.
		assertEquals("回复乙医生", ((EditText) f.getView().findViewById(R.id.newCommentText)).getHint().toString());
		type(f.getView(), R.id.newCommentText, "谢谢");
		f.getView().findViewById(R.id.newCommentBtn).performClick();
		toastTicking("评论成功");
		// The reply is comment 1 and names b as toUser.
		assertEquals(b[1], data(a, "circle/" + id + "/detail").getJSONArray("comments").getJSONObject(1).getString("toUser"));
		TextView reply = (TextView) ((ListView) row(list, "甲医生 回复 乙医生 : 谢谢").findViewById(R.id.comment_list)).getChildAt(1)
				.findViewById(R.id.comment_name);
		Spanned text = (Spanned) reply.getText();
		// Span 1 of the reply's name line covers the replied-to name; clicking it opens that
		// user's profile.
		ClickableSpan to = text.getSpans(0, text.length(), ClickableSpan.class)[1];
		assertEquals("乙医生", text.subSequence(text.getSpanStart(to), text.getSpanEnd(to)).toString());
		to.onClick(reply);
		assertEquals(b[1], nextTicking(f.getActivity()).getStringExtra("userId"));

		row(list, "讨论").findViewById(R.id.more_action).performClick();
		popup(1);
		// An empty comment is refused.
		type(f.getView(), R.id.newCommentText, "");
		f.getView().findViewById(R.id.newCommentBtn).performClick();
		toastTicking("评论失败");

		// Only the moment's owner may delete: c gets 503 for b's comment, b gets 503 for a's
		// moment, and a gets 200.
		assertEquals("503", call(c, "circle/deleteComment", "id=" + cid + "&circleId=" + id).getString("result"));
		assertEquals("503", call(b, "circle/deleteCircle", "id=" + id).getString("result"));
		assertEquals("200", call(a, "circle/deleteComment", "id=" + cid + "&circleId=" + id).getString("result")); // the owner may
	}

	/** Of two comments just written, deleting the first deletes that one and leaves the other. */
	@Test
	public void deleteFirstOfTwoNewComments() throws Exception {
		String[] a = user("甲医生");
		call(a, "circle/shareCircle", "shareType=11&shareId=201&shareContent=讨论");
		String id = feed(a).getJSONObject(0).getString("id");
		login(a);
		Fragment f = moments();
		ListView list = (ListView) f.getView().findViewById(R.id.refreshable_momentlist_view);
		// Two comments are added in order; deleting position 0 must remove the first and keep the
		// second.
		for (String c : new String[] { "第一条", "第二条" }) {
			row(list, "讨论").findViewById(R.id.more_action).performClick();
			popup(1);
			type(f.getView(), R.id.newCommentText, c);
			f.getView().findViewById(R.id.newCommentBtn).performClick();
			toastTicking("评论成功");
		}
		((ListView) row(list, "甲医生 : 第一条").findViewById(R.id.comment_list)).performItemClick(null, 0, 0);
		confirm();
		toastTicking("删除成功");
		JSONArray left = data(a, "circle/" + id + "/detail").getJSONArray("comments");
		assertEquals(1, left.length());
		assertEquals("第二条", left.getJSONObject(0).getString("content"));
	}

	/** Discovery: each tab shows its own kind even when switched during a load; search by name. */
	@Test
	public void discover() throws Exception {
		// d's name ends in nanoTime, so searching it matches one user only.
		String[] a = user("甲医生"), b = user("乙医生"), c = user("丙医生"), d = user("丁" + System.nanoTime());
		call(a, "friend/add", "friendsId=" + b[1]);
		call(b, "friend/add", "friendsId=" + d[1]);
		call(c, "friend/add", "friendsId=" + a[1]);
		login(a);
		AddFriendActivity add = open(AddFriendActivity.class, null);
		View root = add.findViewById(android.R.id.content);
		add.findViewById(R.id.friends_page).performClick();
		// Discovery's expert page lists two experts.
		untilTicking(() -> names(page(root, 0)).equals("李主任,陈教授,"));
		untilTicking(() -> { // everyone not followed: read the adapter, since only the first rows are laid out
			ListAdapter rows = page(root, 1).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) if (d[3].equals(((Map<?, ?>) rows.getItem(i)).get("name"))) return true;
			return false;
		});
		add.findViewById(R.id.focus_page).performClick();
		untilTicking(() -> names(page(root, 2)).equals(d[3] + ","));
		add.findViewById(R.id.fan_page).performClick();
		untilTicking(() -> names(page(root, 3)).equals("丙医生,"));

		AddFriendSearchActivity search = open(AddFriendSearchActivity.class, null);
		type(search.findViewById(android.R.id.content), R.id.search_value, d[3]);
		untilTicking(() -> names((ListView) search.findViewById(R.id.search_result_list)).equals(d[3] + ","));
	}

	/** Leaving discovery while a tab's list loads does not crash. */
	@Test
	public void discoverLeftWhileLoading() throws Exception {
		login(user("甲医生"));
		ActivityController<AddFriendActivity> add = Robolectric.buildActivity(AddFriendActivity.class).setup();
		untilTicking(() -> names(page(add.get().findViewById(android.R.id.content), 0)).equals("李主任,陈教授,"));
		// Counts the pieces the log splits into at the recommend path; a later request to it
		// raises the count.
		int calls = Backend.log().split("friend/recommend").length;
		add.get().findViewById(R.id.friends_page).performClick();
		add.destroy(); // left before that list comes
		untilTicking(() -> Backend.log().split("friend/recommend").length > calls);
		// Gives the answer time to arrive, then runs what it posted for the destroyed screen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Detail pages: an article, a help request (its link opens the discussion), a note only with its owner's session, a moment without one. */
	@Test
	public void pages() throws Exception {
		String[] a = user("甲医生");
		String page = "http://www.medcloud.example/clinic/PageView.action?";
		// Article pages are served without a session.
		assertTrue(http(page + "refType=11&refId=206", null, null).contains("<h3>"));
		String code = "help" + System.nanoTime();
		call(a, "help/send", "helpCode=" + code + "&groupId=10000&title=白细胞偏低&content=如何复查&imageUrls=&imageThumbnails=&anonymous=0");
		String help = data(a, "help/plaza/list?type=3&pageNo=0&pageSize=15").getJSONArray("data").getJSONObject(0).getString("id");
		// The help page is read with a's session code; the greedy regex then keeps the last href
		// in it.
		String html = http(page + "refType=12&refId=" + help + "&code=" + a[2], null, null);
		assertTrue(html.contains("白细胞偏低") && html.contains("如何复查"));
		String link = html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");

		login(a);
		WebViewActivity w = open(WebViewActivity.class, new Intent().putExtra("refId", help).putExtra("refType", "12").putExtra("fromPage", config.HELP_PAGE));
		WebView web = (WebView) w.findViewById(R.id.webview);
		// Handing that link to the web view client starts the discussion screen with the help
		// code.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals(code, nextTicking(w).getStringExtra("helpCode"));

		String note = call(a, "cloud/note/new", "title=私人笔记&content=<b>只给自己</b>").getJSONObject("data").getString("id");
		assertTrue(http(page + "refType=0&refId=" + note + "&code=" + a[2], null, null).contains("<b>只给自己</b>"));
		// Without the owner's session the note page holds a 404 result. Shared as a moment with
		// refType 5, it shows without one.
		assertTrue(http(page + "refType=0&refId=" + note, null, null).contains("\"404\""));
		call(a, "circle/shareCircle", "shareType=0&shareId=" + note + "&shareContent=公开");
		assertTrue(http(page + "refType=5&refId=" + feed(a).getJSONObject(0).getString("id"), null, null).contains("只给自己"));
	}

	/** Tags chosen again are added to those an item has; choosing none changes nothing. */
	@Test
	public void tagsAdd() throws Exception {
		String[] a = user("甲医生");
		call(a, "cloud/collection/add", "refId=207&refType=11");
		login(a);
		// Picks row 0, then row 1, then none; each screen is given the two tag names the item
		// already has.
		for (int pick : new int[] { 0, 1, -1 }) {
			TagSelectorSystemDetailActivity t = open(TagSelectorSystemDetailActivity.class, new Intent().putExtra("refId", "207")
					.putExtra("refType", "11").putExtra("tagNames", new String[] { "血常规", "凝血" }));
			ListView list = (ListView) t.findViewById(R.id.list);
			if (pick >= 0) list.getAdapter().getView(pick, null, list).performClick();
			t.findViewById(R.id.right_button).performClick();
			untilTicking(t::isFinishing);
		}
		// The item ends with two tags in all.
		assertEquals(2, call(a, "tags/list?refType=6", null).getJSONArray("data").length());
	}
}
