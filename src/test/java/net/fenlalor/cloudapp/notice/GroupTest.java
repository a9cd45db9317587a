/*
 * Exercises group management through the app's screens and, in groupRules, through the backend
 * calls directly. The main test walks one group through its life: a creates it with a cover, edits
 * it and invites b, c finds it and asks to join, a approves from the notice tab, then removes c
 * and dismisses the group. Each screen is built from the intent the previous one started, and
 * results go back with receiveResult. Backend state is read with detail and with as, which
 * switches the session to another user before each call.
 */
package net.fenlalor.cloudapp.notice;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.stubs.Backend;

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

/** Groups through their screens: create, detail, edit, invite, find and ask to join, approve, remove a member, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		logout();
	}

	/**
	 * GET of group/detail/<id> as whoever is logged in at the time; the tests read data.groupName,
	 * data.coverUrl, data.memberList, data.role and the top-level result from it.
	 */
	static JSONObject detail(String group) throws Exception {
		return Msg.get("group/detail/" + group, "");
	}

	@Test
	public void groups() throws Exception {
		String[] a = Msg.user(), b = Msg.user(), c = Msg.user();
		Msg.login(a[0]);
		AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
		((EditText) add.findViewById(R.id.groupName)).setText("心内科");
		((EditText) add.findViewById(R.id.groupIntroduce)).setText("病例讨论");
		add.findViewById(R.id.addImgBtn).performClick();
		// Item 1 of the picture dialog leads to the album, whose answer is then faked with
		// receiveResult carrying filePath.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		File cover = File.createTempFile("cover", ".jpg");
		Files.write(cover.toPath(), new byte[] { 7 });
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("filePath", cover.getPath()));
		// The cover is uploaded as soon as it is picked, so the test waits for uploadGroupCover in
		// Backend.log before submitting; that is how the group gets a coverUrl.
		until(() -> Backend.log().contains("uploadGroupCover"));
		Thread.sleep(300);
		until(() -> true); // the cover's preview is shown
		add.findViewById(R.id.submitBtn).performClick();
		until(() -> shadowOf(add).peekNextStartedActivity() != null);
		Intent opened = shadowOf(add).getNextStartedActivity();
		// The groupId extra of the started detail screen is the test's only handle on the new
		// group.
		String group = opened.getStringExtra("groupId");
		assertTrue(detail(group).getJSONObject("data").getString("coverUrl").startsWith("http"));

		GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, opened).setup().get();
		until(() -> text(detail, R.id.group_name).equals("心内科"));
		assertEquals("解散该群", text(detail, R.id.AuthorityBtn));
		assertEquals("1", text(detail, R.id.GroupMemberNum));
		detail.findViewById(R.id.edit_groupinfo).performClick();
		// peekNextStartedActivity leaves the edit intent queued, so the getNextStartedActivity
		// inside receiveResult below still returns it as the request being answered.
		AddGroupActivity edit = Robolectric.buildActivity(AddGroupActivity.class, shadowOf(detail).peekNextStartedActivity())
				.setup().get();
		((EditText) edit.findViewById(R.id.groupName)).setText("心内科" + a[1]);
		edit.findViewById(R.id.submitBtn).performClick();
		until(edit::isFinishing);
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("心内科" + a[1], text(detail, R.id.group_name));
		assertEquals("心内科" + a[1], detail(group).getJSONObject("data").getString("groupName"));

		detail.findViewById(R.id.right_button).performClick(); // 邀请
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("selectIds", new ArrayList<String>(Collections.singleton(b[1]))));
		until(() -> detail(group).getJSONObject("data").getJSONArray("memberList").length() == 2);
		logout();

		Msg.login(c[0]);
		// The search is opened with type 1 and groupMode searchNewGroup; the text typed is a[1],
		// part of the renamed group's name.
		NoticeSearchActivity search = Robolectric.buildActivity(NoticeSearchActivity.class,
				new Intent().putExtra("type", 1).putExtra("groupMode", "searchNewGroup")).setup().get();
		((EditText) search.findViewById(R.id.search_value)).setText(a[1]);
		ListView found = (ListView) search.findViewById(R.id.search_result_list);
		until(() -> found.getCount() > 0);
		found.performItemClick(null, 0, 0);
		GroupDetailActivity join = Robolectric.buildActivity(GroupDetailActivity.class, shadowOf(search).getNextStartedActivity())
				.setup().get();
		// For c, not a member, the button reads 申请加入 and must switch to 等待批准 after the request.
		until(() -> text(join, R.id.AuthorityBtn).equals("申请加入"));
		join.findViewById(R.id.AuthorityBtn).performClick();
		until(() -> text(join, R.id.AuthorityBtn).equals("等待批准"));
		logout();

		Msg.login(a[0]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"))
				.setup().get();
		ListView center = (ListView) main.findViewById(R.id.listview_normal);
		// The request row is found by its text, which names the group. Its noticeBtn1 approves,
		// shown by the member count rising to 3 and the row's result reading 已批准.
		CenterTest.row(center, "申请加入群【心内科" + a[1] + "】").findViewById(R.id.noticeBtn1).performClick();
		until(() -> detail(group).getJSONObject("data").getJSONArray("memberList").length() == 3);
		until(() -> ((TextView) CenterTest.find(center, "心内科" + a[1]).findViewById(R.id.resultTxt)).getText().toString().equals("已批准"));

		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class,
				new Intent().putExtra("groupId", group).putExtra("isCreateUser", true)).setup().get();
		ListView list = (ListView) members.findViewById(R.id.groupMemberList);
		until(() -> list.getCount() == 3);
		members.findViewById(R.id.right_button).performClick(); // 更多 -> 删除成员
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.studyPictureTagListView);
		menu.performItemClick(null, 0, 0);
		// Measuring and laying out on a 1000 by 3000 area makes the list create its row views, so
		// getChildAt(i) matches adapter position i below; without layout there are no children to
		// click.
		list.measure(1000, 3000);
		list.layout(0, 0, 1000, 3000);
		// Rows are maps; only the row whose userId is c[1] is clicked, marking c for removal.
		for (int i = 0; i < list.getCount(); i++)
			if (c[1].equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("userId"))) list.getChildAt(i).performClick();
		((LinearLayout) members.findViewById(R.id.returnBack)).performClick(); // 完成
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> list.getCount() == 2); // the app drops the member once the backend said yes
		assertEquals(2, detail(group).getJSONObject("data").getJSONArray("memberList").length());

		detail.findViewById(R.id.AuthorityBtn).performClick(); // 解散该群
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// After dismissal the detail call for the group must answer with result 502.
		assertEquals("502", detail(group).getString("result"));
	}

	/** A name and introduction with & and + are stored as typed. */
	@Test
	public void groupNameAsTyped() throws Exception {
		// Typed values with & and + must come back unchanged; in a form body an unencoded & would
		// split the field and + would read as a space.
		Backend.login(Msg.user()[0], Backend.PASS);
		AddGroupActivity add = open(AddGroupActivity.class, new Intent());
		((EditText) add.findViewById(R.id.groupName)).setText("内科&外科");
		((EditText) add.findViewById(R.id.groupIntroduce)).setText("1+1会诊");
		add.findViewById(R.id.submitBtn).performClick();
		until(() -> shadowOf(add).peekNextStartedActivity() != null);
		JSONObject data = detail(shadowOf(add).getNextStartedActivity().getStringExtra("groupId")).getJSONObject("data");
		assertEquals("内科&外科", data.getString("groupName"));
		assertEquals("1+1会诊", data.getString("groupdesc"));
	}

	/** The creator removes a member and leaves the member list before the backend answers. */
	@Test
	public void leaveWhileRemoving() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Backend.login(a[0], Backend.PASS);
		String group = Msg.group("g", b[1]);
		// The controller is kept so the screen can be paused, stopped and destroyed later, in the
		// middle of the removal.
		ActivityController<GroupMemberActivity> screen = Robolectric.buildActivity(GroupMemberActivity.class,
				new Intent().putExtra("groupId", group).putExtra("isCreateUser", true)).setup();
		GroupMemberActivity members = screen.get();
		ListView list = (ListView) members.findViewById(R.id.groupMemberList);
		until(() -> list.getCount() == 2);
		members.findViewById(R.id.right_button).performClick(); // 更多 -> 删除成员
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.studyPictureTagListView)).performItemClick(null, 0, 0);
		list.measure(1000, 3000);
		list.layout(0, 0, 1000, 3000);
		for (int i = 0; i < list.getCount(); i++)
			if (b[1].equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("userId"))) list.getChildAt(i).performClick();
		members.findViewById(R.id.returnBack).performClick(); // 完成
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (confirm.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask(); // the click starts the removal
		// Polls Backend.log up to 200 times at 50 ms, about 10 seconds, for the removemember call
		// of this group; past that the assertion fails the test.
		for (int i = 0; !Backend.log().contains("removemember/" + group); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
		}
		Thread.sleep(500);
		// The screen is destroyed with the backend's answer still to be handled. The test then
		// expects no failure and a member list holding only a.
		screen.pause().stop().destroy(); // left before the answer is handled
		until(() -> true);
		assertEquals(1, Msg.get("group/memberlist/" + group, "").getJSONArray("data").length());
	}

	/** The 群 tab's search lists the user's own groups whose name holds the text; a row opens the group's chat. */
	@Test
	public void searchOwnGroups() throws Exception {
		String[] a = Msg.user(), b = Msg.user();
		Backend.login(b[0], Backend.PASS);
		// b's group name also holds 血液, so a single result shows the search keeps to a's own
		// groups; a's 心内科 shows it also filters by name.
		Msg.post("group/new", "groupName=血液科会诊&desc=&coverUrl=null");
		Backend.login(a[0], Backend.PASS);
		String mine = Msg.post("group/new", "groupName=血液科&desc=&coverUrl=null").getJSONObject("data").getString("id");
		Msg.post("group/new", "groupName=心内科&desc=&coverUrl=null");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultFragement", "notice"))
				.setup().get();
		main.findViewById(R.id.group).performClick();
		main.findViewById(R.id.search_value).requestFocus();
		NoticeSearchActivity search = open(NoticeSearchActivity.class, shadowOf(main).getNextStartedActivity());
		((EditText) search.findViewById(R.id.search_value)).setText("血液");
		ListView found = (ListView) search.findViewById(R.id.search_result_list);
		until(() -> found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		assertEquals(mine, next(search, GroupChatClient.class).getStringExtra("groupId"));
	}

	/**
	 * Logs out, logs in as login with Backend.PASS, then calls path. A null body means a GET with
	 * the part after '?' as query; any other body means a POST of the whole path. Example:
	 * group/listmessages?pageSize=20&pageNo=0&groupId=g with null becomes a GET of
	 * group/listmessages with that query. Returns the result field of the JSON answer.
	 */
	static String as(String login, String path, String body) throws Exception {
		logout();
		Backend.login(login, Backend.PASS);
		String[] p = path.split("\\?");
		return (body == null ? Msg.get(p[0], p.length > 1 ? p[1] : "") : Msg.post(path, body)).getString("result");
	}

	/** Only the creator edits, removes, dismisses or decides requests; the creator can't quit; outsiders read no history. */
	@Test
	public void groupRules() throws Exception {
		String[] a = Msg.user(), b = Msg.user(), c = Msg.user();
		Backend.login(a[0], Backend.PASS);
		String g = Msg.group("g", b[1]);
		// a created g, and the creator's quit must get 503.
		assertEquals("503", as(a[0], "group/quit/" + g, ""));
		for (String call : new String[] { "group/update|groupId=" + g + "&groupName=x", "group/removemember/" + g + "|members=" + a[1],
				"group/dismiss/" + g + "|", "group/dealJoinGroup|groupId=" + g + "&joinUser=" + c[1] + "&agree=true" }) {
			// Each entry is path|body. The limit -1 keeps the empty body after group/dismiss/g| as
			// p[1] = "", so that call is a POST with an empty body; without -1 the trailing empty
			// string is dropped and p[1] is out of range.
			String[] p = call.split("\\|", -1);
			// b is a member but not the creator, so each of the four calls must get 503; the call
			// string serves as the failure message.
			assertEquals(call, "503", as(b[0], p[0], p[1]));
		}
		assertEquals("503", as(c[0], "group/listmessages?pageSize=20&pageNo=0&groupId=" + g, null));
		assertEquals("200", as(c[0], "group/join/" + g, ""));
		// The session is still c's from the last as call, so this reads the group as c while the
		// join request is pending.
		assertEquals(-1, Msg.get("group/detail/" + g, "").getJSONObject("data").getInt("role"));
		assertEquals("200", as(a[0], "group/dealJoinGroup", "groupId=" + g + "&joinUser=" + c[1] + "&agree=false"));
		// Once refused, the same request cannot be accepted: 502, and the member list stays at a
		// and b.
		assertEquals("502", as(a[0], "group/dealJoinGroup", "groupId=" + g + "&joinUser=" + c[1] + "&agree=true"));
		assertEquals(2, Msg.get("group/memberlist/" + g, "").getJSONArray("data").length());
		assertEquals("200", as(b[0], "group/quit/" + g, ""));
		// The session is b's from the quit call, and b's own group list is now empty.
		assertEquals(0, Msg.get("group/list", "").getJSONArray("data").length());
	}
}
