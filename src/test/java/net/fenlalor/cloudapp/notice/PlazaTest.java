/*
 * Drives the help plaza screen of MainActivity through the stub backend and checks both what it
 * shows and what the backend then holds. answered posts a request and has the call-center peer
 * reply three times. row, list and menu reach into the moment list and its popup, and plaza reads
 * the backend's list for comparison. Each test logs a user in first; tearDown logs out so the next
 * test starts with no session, XMPP connection or service thread.
 */
package net.fenlalor.cloudapp.notice;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.square.SquareFragment;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.view.WebViewActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The help plaza (square.SquareFragment, square.MomentListAdapter) against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class PlazaTest {
	@BeforeClass
	public static void stubs() throws Exception {
		Backend.start();
	}

	@After
	public void tearDown() {
		logout();
	}

	/** Posts a request as the logged-in user, with three answers from the call center; returns {helpCode, id}. */
	static String[] answered(String title, String anonymous, String asker) throws Exception {
		// A help code unique to this call, so detail(code) finds this request and not one from an
		// earlier run.
		String code = "p" + System.nanoTime();
		Msg.post("help/send", "groupId=10000&title=" + title + "&content=" + title + "&imageUrls=u1@@@@u2&imageThumbnails=t1@@@@t2&helpCode="
				+ code + "&anonymous=" + anonymous);
		Object[] cc = HelpTest.peer(HelpTest.CC);
		for (int i = 1; i <= 3; i++) HelpTest.reply(cc, code, asker, false, 4, "答复" + i);
		Msg.close(cc);
		// Replies arrive over XMPP asynchronously; detail is read only once all three are stored.
		until(() -> HelpTest.detail(code).getJSONArray("replyList").length() == 3);
		return new String[] { code, HelpTest.detail(code).getString("id") };
	}

	static ListView list(MainActivity m) {
		return (ListView) m.findViewById(R.id.refreshable_momentlist_view);
	}

	static View row(MainActivity m, int i) throws Exception {
		// Waits for the row to be laid out: childCount counts built row views, not adapter items.
		until(() -> list(m).getChildCount() > i);
		return list(m).getChildAt(i);
	}

	static void menu(MainActivity m, int item) throws Exception {
		row(m, 0).findViewById(R.id.more_action).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
	}

	static JSONArray plaza(String type) throws Exception {
		// A page of 500 so a single call returns the whole list to compare against.
		return Msg.get("help/plaza/list", "pageSize=500&pageNo=0&type=" + type).getJSONObject("data").getJSONArray("data");
	}

	/** Pages and tabs of the plaza, its cache, praise and unpraise, a comment and a reply to one, expert replies shown all or two, pictures and detail. */
	@Test
	public void plaza() throws Exception {
		String[] asker = Msg.user(), me = Msg.user();
		Backend.login(asker[0], Backend.PASS);
		// Fifteen unanswered requests plus the answered one make sixteen, more than the first page
		// of 15.
		for (int i = 1; i <= 15; i++) HelpTest.post("求助" + i, "10000");
		String[] help = answered("有答复", "1", asker[1]);
		Msg.post("help/plaza/reply", "id=" + help[1] + "&content=请帮忙&user=0");
		logout();
		Msg.login(me[0]);
		MainActivity m = HelpTest.tab(0);
		until(() -> list(m).getAdapter().getCount() == 15);
		// The answered request was posted last with anonymous=1, so it is row 0 and its name is
		// hidden.
		assertEquals("匿名", text(row(m, 0), R.id.name));
		((SquareFragment) m.getFragmentManager().getFragments().get(0)).onFooterRefresh(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two pages of 15 are 30 rows, or fewer if the backend holds fewer.
		int two = Math.min(30, plaza("0").length());
		until(() -> list(m).getAdapter().getCount() == two);
		// Dropping the session makes the new activity's list come from the cache, so it still
		// shows the two pages; the login after it restores the session.
		CloudHttpClient.resetHttpClient();
		MainActivity cached = open(MainActivity.class, m.getIntent());
		assertEquals(two, list(cached).getAdapter().getCount());
		Msg.login(me[0]);

		ListView replies = (ListView) row(m, 0).findViewById(R.id.reply_list);
		// Three expert replies, but a collapsed row shows two.
		assertEquals(2, replies.getAdapter().getCount());
		row(m, 0).findViewById(R.id.ispart).performClick();
		assertEquals(3, replies.getAdapter().getCount());
		assertEquals("收起", text(row(m, 0), R.id.ispartTV));

		menu(m, 0);
		// The second popup tap at 201 undoes this praise, which 203 confirms on the backend.
		until(() -> text(row(m, 0), R.id.choiceGoodNum).equals("1"));
		assertEquals("测试", text(row(m, 0), R.id.choiceGoodName));
		menu(m, 0);
		until(() -> row(m, 0).findViewById(R.id.view_zan).getVisibility() == View.GONE);
		assertEquals("0", plaza("0").getJSONObject(0).getString("praiseNum"));

		menu(m, 1);
		HelpTest.type(m.getWindow().getDecorView(), R.id.newCommentText, "同意");
		m.findViewById(R.id.newCommentBtn).performClick();
		until(() -> ShadowToast.showedToast("评论成功"));
		ShadowToast.reset();
		ListView comments = (ListView) row(m, 0).findViewById(R.id.comment_list);
		// Tapping comment 0, the asker's "请帮忙" from 177, makes the next comment a reply to it, so
		// entry 2 gets toUser asker.
		comments.performItemClick(null, 0, 0);
		HelpTest.type(m.getWindow().getDecorView(), R.id.newCommentText, "谢谢");
		m.findViewById(R.id.newCommentBtn).performClick();
		until(() -> ShadowToast.showedToast("评论成功"));
		JSONArray all = plaza("0").getJSONObject(0).getJSONArray("commonList");
		assertEquals("同意", all.getJSONObject(1).getString("content"));
		assertEquals(asker[1], all.getJSONObject(2).getString("toUser"));

		((ViewGroup) row(m, 0).findViewById(R.id.detailPic)).getChildAt(1).performClick();
		Intent pager = shadowOf(m).getNextStartedActivity();
		// The second thumbnail opens the pager on the second of the image URLs u1@@@@u2.
		assertEquals("u2", pager.getStringArrayExtra("image_urls")[1]);
		assertEquals(1, pager.getIntExtra("image_index", -1));
		row(m, 0).findViewById(R.id.circleContent).performClick();
		Intent detail = shadowOf(m).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(help[1], detail.getStringExtra("refId"));

		Object[][] tabs = { { R.id.replied, "有答复" }, { R.id.noreplied, "求助15" }, { R.id.myhelp, null } };
		for (Object[] tab : tabs) {
			m.findViewById((Integer) tab[0]).performClick();
			// An expected null means the tab must stay empty: "me" has posted nothing.
			until(() -> list(m).getAdapter().getCount() == 0 ? tab[1] == null
					: ((Map<?, ?>) list(m).getAdapter().getItem(0)).get("convertContent").equals(tab[1]));
		}
	}

	/** The sender and the call center see an anonymous sender's name; "全文" expands a row in one tap after another row was expanded. */
	@Test
	public void plazaRules() throws Exception {
		String[] asker = Msg.user();
		Msg.login(asker[0]);
		answered("甲", "1", asker[1]);
		answered("乙", "1", asker[1]);
		MainActivity m = open(MainActivity.class, new Intent().putExtra("defaultFragement", "square"));
		until(() -> list(m).getAdapter().getCount() > 1);
		// A row view built directly from the adapter, as the list would show it off screen.
		View second = list(m).getAdapter().getView(1, null, list(m));
		assertEquals("测试", text(second, R.id.name));
		row(m, 0).findViewById(R.id.ispart).performClick();
		// Row 0 was expanded first; one tap must still expand this row.
		second.findViewById(R.id.ispart).performClick();
		assertEquals(3, ((ListView) second.findViewById(R.id.reply_list)).getAdapter().getCount());
		logout();
		HelpTest.login(HelpTest.CC);
		MainActivity cc = open(MainActivity.class, new Intent().putExtra("defaultFragement", "square"));
		// The call center, like the sender, sees the real name of an anonymous request.
		assertEquals("测试", text(row(cc, 0), R.id.name));
	}
}
