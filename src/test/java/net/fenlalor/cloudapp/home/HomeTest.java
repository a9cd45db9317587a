/*
 * Drives the home screen under Robolectric through the stub backend, walking the user's path from
 * the launcher. setUp resets the backend, registers one user and logs them in. Most tests then
 * start through home(), which goes from the login screen to Home and waits until the tile grid is
 * filled and a dialog is shown, keeping that dialog in update. The tests cover the header and
 * shortcut tiles, editing and choosing tiles, module tabs, scanning a code, browsing credits and
 * the update offer. Helpers read state back from the views, the local shortcut table and the
 * backend's request log, so assertions check both what the screen shows and what reached the
 * backend.
 */
package net.fenlalor.cloudapp.home;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.NoteListActivity;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.lrr.LoginActivity;
import net.fenlalor.cloudapp.lrr.SettingActivity;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.notice.SendHelpActivity;
import net.fenlalor.cloudapp.study.StudyPictureActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.InputTextBox;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.cloudapp.zxing.CaptureActivity;
import net.fenlalor.cloudapp.zxing.EncodingHandler;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Home from the launcher: header, shortcut grid and its editing, module tabs, QR scan, credits, update check, start-up. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Base of the REST calls the test sends itself with HttpUtils, as the logged-in user, to
	 * upload the avatar and to read or set the saved shortcuts.
	 */
	private static final String URL = "http://www.medcloud.example/rest/";
	private Application app;
	/**
	 * Filled by Backend.register() in setUp; me[0] is what Backend.login takes, and me[1] is the
	 * id compared with user ids, extras and message senders and recipients.
	 */
	private String[] me;
	/**
	 * Stays null until home() runs, so only tests that open Home through it may read this.
	 */
	private AlertDialog update; // the offer every start shows: the backend's newest release is 1.1, the app is 1.0

	@Before
	public void setUp() throws Exception {
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		me = Backend.register();
		Backend.login(me[0]);
	}

	/** The app from its launcher: with the live session it goes on to Home; waits for the tiles and the update offer. */
	private HomeActivity home() throws Exception {
		// The launcher screen is opened with no intent; the intent it starts next must target
		// HomeActivity, because the session from setUp is live.
		Intent i = nextTicking(open(LoginActivity.class, null));
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		final HomeActivity h = open(HomeActivity.class, i);
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed: the grid fills once the shortcut list arrives and
				// the update dialog appears on its own schedule, so waiting for only one could
				// leave update null or holding another dialog.
				return grid(h).getCount() > 0 && ShadowDialog.getLatestDialog() != null;
			}
		});
		update = (AlertDialog) ShadowDialog.getLatestDialog();
		return h;
	}

	private static GridView grid(Activity h) {
		return (GridView) h.findViewById(R.id.shortcut_view);
	}

	private static List<Object> names(Activity h) {
		List<Object> l = new ArrayList<Object>();
		// Takes the shortcutName entry of each adapter item in grid order, so tests assert tile
		// order and not just the set.
		for (int i = 0; i < grid(h).getCount(); i++) l.add(((Map<?, ?>) grid(h).getAdapter().getItem(i)).get("shortcutName"));
		return l;
	}

	private static void click(Activity h, int tile) {
		// Clicks a tile by position, passing the position as the id too; the view argument is
		// null.
		grid(h).performItemClick(null, tile, tile);
	}

	private static void edit(Activity h, int removed) {
		GridView g = grid(h);
		// Edit mode is entered by a long click at position 0, whatever tile is later removed; the
		// removed tile's view is then built fresh from the adapter and its delete control clicked,
		// and the caller saves with edit_cancel.
		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		g.getAdapter().getView(removed, null, g).findViewById(R.id.shortcut_delete).performClick();
	}

	private static String mine() throws Exception {
		JSONArray a = new JSONObject(HttpUtils.executeHttpGet(URL + "user/myshortcut", "")).getJSONArray("data");
		String ids = "";
		// Ids are joined with no separator, so saved ids 1, 3 and 4 give "134"; this reads
		// unambiguously only while each id is one digit.
		for (int i = 0; i < a.length(); i++) ids += a.getJSONObject(i).getString("id");
		return ids;
	}

	private static int cached(Context c) {
		// Opens and closes its own DBManager and queries with an empty filter, so the count is
		// every row in the local shortcut table.
		DBManager db = new DBManager(c, config.DATABASE_VERSION);
		int n = db.query("table_shortcut_list", new HashMap<String, String>()).size();
		db.closeDB();
		return n;
	}

	private static void tab(Activity m, int id) {
		m.findViewById(R.id.radiogroup).findViewById(id).performClick();
		// Draining the main looper lets the fragment switch run before the caller inspects
		// fragments.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records a <fenlalor> body as the XMPP server does when a message passes. */
	private static void record(String from, String to, String body) throws Exception {
		// The body holds quotes, spaces and angle brackets, so it is URL-encoded; from and to go
		// unencoded and must be plain ids.
		HttpUtils.executeHttpPost("http://www.medcloud.example/stub/record", "from=" + from + "&to=" + to + "&body="
				+ URLEncoder.encode("<fenlalor>" + body + "</fenlalor>", "UTF-8"));
	}

	private static int calls(String path) throws Exception {
		// Counts occurrences of path in the request log: Pattern.quote makes it literal and limit
		// -1 keeps trailing empty pieces, so "a/x b/x" split on "/x" gives three pieces, two
		// calls.
		return Backend.log().split(java.util.regex.Pattern.quote(path), -1).length - 1;
	}

	private static <T> T fragment(Activity m, Class<T> c) {
		// Returns the first attached fragment of class c, or null if none is attached.
		for (Fragment f : m.getFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		return null;
	}

	@Test
	public void homeShowsUserAndTilesCachedThenFromBackendEachOpeningItsScreen() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40×30 PNG is uploaded as the avatar, so a header bitmap 40 wide later proves this
		// image is shown and not a default.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpUtils.uploadFiles(URL + "fileUpload/uploadHeadImage",
				MultipartEntityBuilder.create().addBinaryBody("file", png.toByteArray()).build());
		// Dropping the HTTP client ends the session used for the upload, so the login below starts
		// a fresh one.
		CloudHttpClient.resetHttpClient();
		Backend.login(me[0]); // the stored profile now has the avatar
		final HomeActivity h = home();
		assertEquals("测试", ((TextView) h.findViewById(R.id.userName)).getText().toString());
		// The avatar arrives after the name, so it is polled for: a bitmap drawable exactly 40
		// pixels wide.
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) h.findViewById(R.id.headImg)).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) h.findViewById(R.id.headImg)).getDrawable()).getBitmap().getWidth() == 40;
			}
		});
		assertEquals(Arrays.asList("一键求助", "笔记", "细胞图谱", "扫一扫"), names(h));
		// The same four default tiles are written to the local table.
		assertEquals(4, cached(h));

		click(h, 0); // no hospital known yet: asked for first
		assertEquals("请先完善个人信息（所在医院）", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(h).getNextStartedActivity());
		// With a hospital name stored in userInfo, the same tile opens the help screen instead of
		// the dialog.
		app.getSharedPreferences("userInfo", 0).edit().putString("hospitalName", "北京协和医院").commit();
		click(h, 0);
		assertEquals(SendHelpActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		click(h, 1);
		assertEquals(NoteListActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		click(h, 2);
		Intent study = shadowOf(h).getNextStartedActivity();
		assertEquals(StudyPictureActivity.class.getName(), study.getComponent().getClassName());
		assertEquals("1", study.getStringExtra("type"));
		click(h, 3);
		IntentForResult scan = shadowOf(h).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scan tile waits for a result under request code 30; scan() later hands that result
		// back through receiveResult.
		assertEquals(30, scan.requestCode);

		// The backend now holds ids 5 and 8, but with no active network a fresh Home must show the
		// same tiles as before, read from the local table.
		HttpUtils.executeHttpPost(URL + "user/setmyshortcut", "ids=5,8");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(names(h), names(open(HomeActivity.class, null))); // offline: the cached tiles
	}

	@Test
	public void editOnHomeAndChooseInSettingsAreSavedAndCached() throws Exception {
		HomeActivity h = home();
		edit(h, 1); // 笔记
		click(h, 1); // tiles open nothing while editing
		assertNull(shadowOf(h).getNextStartedActivity());
		// The add control is hidden while editing and shown again once the edit is saved.
		assertEquals(View.GONE, h.findViewById(R.id.shortcut_add).getVisibility());
		h.findViewById(R.id.edit_cancel).performClick();
		toastTicking("保存常用功能成功.");
		assertEquals(View.VISIBLE, h.findViewById(R.id.shortcut_add).getVisibility());
		// Leaving edit mode saves the three remaining ids to the backend.
		assertEquals("134", mine());

		h.findViewById(R.id.headImg).performClick();
		// Settings is opened for a result; its intent is kept so the result can be handed back to
		// Home at the end.
		IntentForResult toSettings = shadowOf(h).getNextStartedActivityForResult();
		SettingActivity s = open(SettingActivity.class, toSettings.intent);
		s.findViewById(R.id.settingShortcut).performClick();
		IntentForResult toChooser = shadowOf(s).getNextStartedActivityForResult();
		ShortcutActivity c = open(ShortcutActivity.class, toChooser.intent);
		final ListView l = (ListView) c.findViewById(R.id.shortcut_list);
		// The chooser's adapter is set only after its list arrives, so the test waits before
		// counting nine entries.
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				return l.getAdapter() != null;
			}
		});
		assertEquals(9, l.getAdapter().getCount());
		l.getAdapter().getView(1, null, l).performClick(); // 笔记 again: four chosen
		// A fifth choice is refused with the limit toast and leaves the selection unchanged, as
		// "1234" below shows.
		l.getAdapter().getView(6, null, l).performClick();
		assertEquals("最多只能选择四个", ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.right_button).performClick();
		// The chooser's result is delivered to settings by hand, which then saves it and shows the
		// success toast.
		shadowOf(s).receiveResult(toChooser.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		toastTicking("保存常用功能成功.");
		assertEquals("1234", mine());
		s.onBackPressed();
		// Home receives the settings result and must show the saved tiles and the user's name
		// again.
		shadowOf(h).receiveResult(toSettings.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(Arrays.asList("一键求助", "笔记", "细胞图谱", "扫一扫"), names(h));
		assertEquals("测试", ((TextView) h.findViewById(R.id.userName)).getText().toString());

		edit(h, 3); // the tiles chosen in settings, edited on Home, are cached as saved
		h.findViewById(R.id.edit_cancel).performClick();
		toastTicking("保存常用功能成功.");
		assertEquals("123", mine());
		// After the save, the local table holds three rows, matching the backend.
		assertEquals(3, cached(h));

		CloudHttpClient.resetHttpClient(); // the session is gone: nothing saved, the cache kept
		edit(h, 0);
		h.findViewById(R.id.edit_cancel).performClick();
		toastTicking("保存常用功能失败!");
		// The failed save leaves the table at three rows, not the two shown after the edit.
		assertEquals(3, cached(h));
	}

	@Test
	public void moduleTilesOpenTabsThatKeepStateMoveToUnreadAndTakeBackFirst() throws Exception {
		String[] peer = Backend.register();
		// The chat from another registered user is recorded before Home opens, so the notice tab
		// has exactly one unread row to find.
		record(peer[1], me[1], "<chat from='" + peer[1] + "' to='" + me[1] + "' type='0' fromName='李医生' content='你好'/>");
		HomeActivity h = home();
		String[] tabs = { "square", "equip", "study", "moment", "cloud", "notice" };
		Intent tab = null;
		for (int t = 0; t < 6; t++) {
			// Each module tile is tagged with its index as a string, and tile t must send the t-th
			// name as defaultFragement; the last intent, for notice, is the one opened.
			h.getWindow().getDecorView().findViewWithTag(String.valueOf(t)).performClick();
			tab = shadowOf(h).getNextStartedActivity();
			assertEquals(tabs[t], tab.getStringExtra("defaultFragement"));
		}
		MainActivity m = open(MainActivity.class, tab);
		final NoticeFragment notice = fragment(m, NoticeFragment.class);
		assertTrue(notice.isVisible());
		// The notice list fills asynchronously and must end with one row and an unread count of 1.
		untilTicking(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((List<?>) field(notice, "normalList")).size() == 1 && field(notice, "unReadSize").equals(1);
			}
		});
		// Tab switches hide and show fragments instead of recreating them: the same notice
		// instance returns visible while cloud is hidden.
		tab(m, R.id.cloud);
		CloudFragment cloud = fragment(m, CloudFragment.class);
		assertTrue(cloud.isVisible() && notice.isHidden());
		tab(m, R.id.notice);
		assertSame(notice, fragment(m, NoticeFragment.class));
		assertTrue(notice.isVisible() && cloud.isHidden());
		assertEquals(0, field(notice, "jumpItem"));
		tab(m, R.id.notice); // the open tab again: on to the next unread row
		assertEquals(1, field(notice, "jumpItem"));

		tab(m, R.id.moment);
		InputTextBox box = (InputTextBox) field(fragment(m, MomentFragment.class), "inputTextBox");
		box.showInputTextBox(); // a comment being written
		// The first back only closes the comment box and keeps the screen open; the second
		// finishes it.
		m.onBackPressed();
		assertFalse(box.getNewCommentBtn().isShown());
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	/** Opens the scanner from the tile, shows the camera an empty frame, then one with this code, and hands the result back. */
	private static void scan(HomeActivity h, String code) throws Exception {
		click(h, 3);
		IntentForResult f = shadowOf(h).getNextStartedActivityForResult();
		// The scan start is also taken off the plain started-activity queue, so the caller's later
		// getNextStartedActivity sees only what the result triggers.
		shadowOf(h).getNextStartedActivity();
		final CaptureActivity c = open(CaptureActivity.class, f.intent);
		SurfaceView sv = (SurfaceView) c.findViewById(R.id.preview_view);
		// Each registered callback is told the surface exists, which the capture screen needs
		// before mCamera can be read.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
		Camera camera = (Camera) field(c, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is a luminance plane of w×h bytes plus half that for colour; for a 640×480
		// preview that is 460800 bytes, and n = 460 leaves a 10-pixel margin on each side.
		int w = size.width, n = Math.min(w, size.height) - 20;
		byte[] frame = new byte[w * size.height * 3 / 2];
		// An all-white frame is sent first and holds no code; a clone is sent because the array is
		// drawn into next.
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame.clone());
		Bitmap qr = EncodingHandler.createQRCode(code, n);
		int[] px = new int[n * n];
		qr.getPixels(px, 0, n, 0, 0, n, n);
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) frame[(y + 10) * w + x + 10] = (byte) px[y * n + x];
		shadowOf(camera).invokePreviewCallback(frame);
		// The capture screen finishes once a frame decodes, and its result extra must equal the
		// encoded text.
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				return c.isFinishing();
			}
		});
		assertEquals(code, shadowOf(c).getResultIntent().getStringExtra("result"));
		shadowOf(h).receiveResult(f.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	@Test
	public void scanningAUsersCodeOpensTheirPageAnyOtherFails() throws Exception {
		String[] peer = Backend.register();
		HomeActivity h = home();
		// Text with the userId: prefix opens that user's page with the id as an extra.
		scan(h, "userId:" + peer[1]);
		Intent page = shadowOf(h).getNextStartedActivity();
		assertEquals(DynamicActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(peer[1], page.getStringExtra("userId"));
		scan(h, "DeviceLogin:4821,DeviceSerial:UA2000-0001");
		// Any other text shows the failure toast and starts nothing.
		assertEquals("扫描失败!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h).getNextStartedActivity());
	}

	@Test
	public void creditsShowTotalAndPageThroughObtainedSpentAndRules() throws Exception {
		record(me[1], "", "<help helpCode='h1' title='发热待查' text='请会诊'/>");
		// One help request and sixteen replies give seventeen credit records.
		for (int i = 0; i < 16; i++) record(me[1], "", "<help helpCode='h2' replyCode='r" + i + "' text='建议复查血常规'/>");
		HomeActivity h = home();
		h.findViewById(R.id.headImg).performClick();
		final SettingActivity s = open(SettingActivity.class, shadowOf(h).getNextStartedActivityForResult().intent);
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) s.findViewById(R.id.score)).getText().toString().equals("37"); // 5 + 16 * 2
			}
		});
		s.findViewById(R.id.scoreLayout).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(me[1], i.getStringExtra("userId"));
		ScoreActivity sc = open(ScoreActivity.class, i);
		assertEquals("积分(37)", ((TextView) sc.findViewById(R.id.title_value)).getText().toString());
		final BaseAdapter got = (BaseAdapter) field(sc, "obtainAdapter");
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				// The first page holds 15 of the 17 records, with a reply first.
				return got.getCount() == 15;
			}
		});
		assertEquals("回复求助", ((Map<?, ?>) got.getItem(0)).get("rulename"));
		assertEquals("2", ((Map<?, ?>) got.getItem(0)).get("credit"));
		PullToRefreshView pull = (PullToRefreshView) field(sc, "mPullToRefreshViewObtain");
		// A footer pull loads the next page, bringing the list to 17 with the request last.
		sc.onFooterRefresh(pull);
		untilTicking(new Callable<Boolean>() {
			public Boolean call() {
				return got.getCount() == 17;
			}
		});
		assertEquals("发布求助", ((Map<?, ?>) got.getItem(16)).get("rulename"));
		final int asked = calls("/rest/credit/obtain");
		// Once all 17 are loaded, another pull still queries the backend, as the log count shows.
		sc.onFooterRefresh(pull); // past the end: nothing more
		untilTicking(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls("/rest/credit/obtain") > asked;
			}
		});
		// The sleep and idle let that reply land before the count is checked to stay 17.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(17, got.getCount());

		// The spent tab queries consume; this user spent nothing, so after its reply is handled
		// the list stays empty.
		sc.findViewById(R.id.expense).performClick();
		untilTicking(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls("/rest/credit/consume") > 0;
			}
		});
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((BaseAdapter) field(sc, "expenseAdapter")).getCount()); // nothing spent
		sc.findViewById(R.id.rule).performClick();
		// The rule tab selects the pager's third page, index 2.
		assertEquals(2, ((android.support.v4.view.ViewPager) sc.findViewById(R.id.score_viewpager)).getCurrentItem());
	}

	@Test
	public void creditsLeftWhileTheFirstPageLoads() throws Exception {
		record(me[1], "", "<help helpCode='h1' title='发热待查' text='请会诊'/>");
		final int asked = calls("/rest/credit/obtain");
		// The credits screen is destroyed right after it is created, while its first page request
		// is still out.
		Robolectric.buildActivity(ScoreActivity.class, new Intent().putExtra("userId", me[1]).putExtra("totalCredit", "5"))
				.create().start().resume().pause().stop().destroy(); // back at once, the first page still on its way
		untilTicking(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls("/rest/credit/obtain") > asked;
			}
		});
		// The sleep gives the reply time to arrive, and idling runs its callback against the
		// destroyed screen; the test passes if nothing throws.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle(); // its reply comes to a closed screen
	}

	@Test
	public void updateOfferedOnlyWhenTheBackendHasANewerVersion() throws Exception {
		HomeActivity h = home();
		assertEquals("发现新版本 1.1", shadowOf(update).getTitle().toString());
		assertEquals("新增扫码添加好友；常用功能可自定义；修复已知问题", shadowOf(update).getMessage().toString());
		// Accepting starts a view intent on the 1.1 package address.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent get = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, get.getAction());
		assertEquals("http://www.medcloud.example/download/cloudapp-1.1.apk", get.getDataString());

		// A versionCode of 2 makes the installed app current, so a new Home checks the version but
		// must show no new dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		final int asked = calls("/rest/app/version");
		open(HomeActivity.class, null);
		untilTicking(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls("/rest/app/version") > asked;
			}
		});
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the earlier offer, so no second one appeared.
		assertSame(update, ShadowDialog.getLatestDialog());
	}

	@Test
	public void startClearsNotificationsAndReportsTabVisits() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before start must be gone once Home is up.
		nm.notify(7, new Notification());
		HomeActivity h = home();
		assertEquals(0, shadowOf(nm).size());
		// Tile tag "4" opens the cloud module; picking the notice tab afterwards should log both
		// tab visits.
		h.getWindow().getDecorView().findViewWithTag("4").performClick();
		MainActivity m = open(MainActivity.class, shadowOf(h).getNextStartedActivity());
		tab(m, R.id.notice);
		List<String> events = new ArrayList<String>();
		// Gathers the messages logged under this tag; the list is printed if the check fails.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MobclickAgent")) events.add(i.msg);
		assertTrue(events.toString(), events.contains("onEvent cloud") && events.contains("onEvent notice"));
	}
}
