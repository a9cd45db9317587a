/*
 * Drives the cloud module's notes, search, favourites and new-item screens under Robolectric
 * against a stub backend started once for the class, with a newly registered user logged in before
 * each test and the shared HTTP client reset after it. One group of helpers (call, note, upload,
 * rows by path) seeds or checks server state directly through HttpUtils. The other group (rows and
 * row by ListView, button, pull, network, picture) reads or drives the UI. Tests seed data on the
 * server, reach screens by clicking as a user would and opening the captured intent, then check
 * both the shown rows and the server's answer. Offline cache paths are reached by clearing the
 * active network through the shadow ConnectivityManager.
 */
package net.fenlalor.cloudapp.cloud;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.notice.SendToActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageItem;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;
import net.fenlalor.cloudapp.view.WebViewActivity;
import net.fenlalor.cloudapp.view.XListView;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSelectedActivity;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes, search, favourites and new-item jobs against the stubs, each from the screen its caller opens. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	/**
	 * Base of every call() path, so "note/new" is posted to this prefix followed by note/new.
	 */
	static final String CLOUD = "http://www.medcloud.example/rest/cloud/";

	/**
	 * Static and run once, so all tests share one backend; they stay apart because each registers
	 * its own user, and the last test checks that notes and favourites are scoped to their owner.
	 */
	@BeforeClass
	public static void startStubs() throws Exception {
		Backend.start();
	}

	/**
	 * Result of Backend.register(): the first entry is the login name passed to Backend.login, and
	 * the second is compared with the userId extra a file search hands on.
	 */
	String[] me;

	/**
	 * Runs before each test, so every test starts with an empty note list and no favourites, which
	 * the exact row counts below rely on.
	 */
	@Before
	public void login() throws Exception {
		me = Backend.register();
		Backend.login(me[0]);
	}

	@After
	public void logout() {
		// Dropping the client drops the session; failedRefreshLetsTheListBePulledAgain uses the
		// same call mid-test to make fetches fail.
		CloudHttpClient.resetHttpClient();
	}

	/**
	 * Chooses POST or GET, prefixes CLOUD and parses the whole body as one JSON object, so a
	 * non-JSON answer throws and fails the test. The params string is sent as given, so callers
	 * must URL-encode values themselves.
	 */
	static JSONObject call(boolean post, String path, String params) throws Exception {
		return new JSONObject(post ? HttpUtils.executeHttpPost(CLOUD + path, params) : HttpUtils.executeHttpGet(CLOUD + path, params));
	}

	static String note(String title, String html) throws Exception {
		// Title and HTML are URL-encoded in UTF-8 so Chinese text, angle brackets and quotes
		// survive the form body; images is sent empty and the new id is read from data.id.
		return call(true, "note/new", "title=" + URLEncoder.encode(title, "UTF-8") + "&content=" + URLEncoder.encode(html, "UTF-8") + "&images=")
				.getJSONObject("data").getString("id");
	}

	/** Uploads a file of a type (2 picture, 3 attachment) through the backend; returns its id. */
	static String upload(String type, File f) throws Exception {
		// Browser-compatible mode with a UTF-8 charset keeps a file name such as 胸片.png intact,
		// which the search test relies on; groupId is sent empty.
		return new JSONObject(HttpUtils.uploadFiles("http://www.medcloud.example/rest/fileUpload/upload", MultipartEntityBuilder.create()
				.setCharset(java.nio.charset.StandardCharsets.UTF_8).setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addTextBody("type", type).addTextBody("groupId", "").addPart("file", new FileBody(f)).build())).getJSONObject("data").getString("id");
	}

	/**
	 * Returns the data.data array of a list endpoint. pageNo is zero-based as used here: with 16
	 * notes and pageSize 15, pageNo=0 gives 15 rows and pageNo=1 gives 1.
	 */
	static JSONArray rows(String path, String params) throws Exception {
		return call(false, path, params).getJSONObject("data").getJSONArray("data");
	}

	/**
	 * Counts the wrapped adapter when headers or footers wrap it, so the pull header and the
	 * "more" footer are never counted; before the first load there is no adapter and the count is
	 * 0.
	 */
	static int rows(ListView list) {
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
				: list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/**
	 * Builds a new view for data position i with no convertView, so the result is not an on-screen
	 * child. Clicks on it reach only listeners the adapter sets on that view, which is why the
	 * favourites tests use getChildAt for the front area.
	 */
	static View row(ListView list, int i) {
		return (list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
				: list.getAdapter()).getView(i, null, list);
	}

	/**
	 * Title-bar mode as text: the tests expect 保存 while a note is being edited and 更多 while it is
	 * only viewed.
	 */
	static String button(Activity a) {
		return ((TextView) ((ViewGroup) a.findViewById(R.id.right_button)).getChildAt(0)).getText().toString();
	}

	/** Pulls the list down by the finger, as a user starts a refresh. */
	static void pull(ListView list) {
		// downTime and eventTime of every event are this same uptime.
		long t = SystemClock.uptimeMillis();
		// Feeds onTouchEvent directly: down at y 50, move to y 350, up at y 350, all at x 100, so
		// the list sees one 300 pixel downward drag and a release.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 50 }, { MotionEvent.ACTION_MOVE, 350 }, { MotionEvent.ACTION_UP, 350 } })
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
	}

	/** Taps the list's "more" footer. */
	static void more(ListView list) {
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	/** Sets the active network (null: offline) and returns the one before. */
	static NetworkInfo network(NetworkInfo info) {
		// The service is taken from the application, so the change applies to every activity
		// opened afterwards in the test.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the caller can restore the earlier network, as the favourites test does with
		// network(before).
		NetworkInfo before = cm.getActiveNetworkInfo();
		// With null, getActiveNetworkInfo returns null; the new-item test shows the app then
		// refuses network actions with a toast.
		shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	static File picture(String name, int color) throws Exception {
		// A tiny 8 by 6 bitmap filled with one colour; different colours give different PNG bytes,
		// so the byte comparison after upload shows which file came back.
		Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// The parent directory must exist before FileOutputStream opens the file, or the open
		// fails.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the quality argument has no effect on the written bytes.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static MainActivity cloud() {
		// Opens the main screen with the cloud fragment chosen through the extra; the tests then
		// click its note, favorite, search and right_button views.
		Intent i = new Intent();
		i.putExtra("defaultFragement", "cloud");
		return open(MainActivity.class, i);
	}

	static NoteListActivity noteList() {
		// Reaches the list the way a user does, so the list activity sees exactly the extras the
		// cloud page puts on its intent.
		MainActivity main = cloud();
		main.findViewById(R.id.note).performClick();
		return open(NoteListActivity.class, next(main, NoteListActivity.class));
	}

	@Test
	public void noteListPagesRefreshesOpensAndCaches() throws Exception {
		// Sixteen notes are one more than the page size of 15, so the first load fills a page and
		// "more" must add exactly one row.
		for (int i = 1; i <= 16; i++) note("笔记" + i, "<p>内容" + i + "</p>");
		final NoteListActivity list = noteList();
		final XListView view = (XListView) list.findViewById(R.id.refreshable_notelist_view);
		until(() -> rows(view) == 15);
		// Newest first, and the list shows the body with its p tags removed: 内容16 from
		// <p>内容16</p>.
		assertEquals("笔记16", text(row(view, 0), R.id.noteTitle));
		assertEquals("内容16", text(row(view, 0), R.id.word));
		more(view);
		until(() -> rows(view) == 16);
		assertEquals("笔记1", text(row(view, 15), R.id.noteTitle));
		// pageNo=1 holds only the oldest note, 笔记1, and the edit below moves it to the top of a
		// refreshed list.
		String id = rows("note", "pageNo=1&pageSize=15&key=").getJSONObject(0).getString("id");
		call(true, "note/edit", "id=" + id + "&title=" + URLEncoder.encode("改过的笔记", "UTF-8") + "&content=x&images=");
		pull(view);
		// A pull starts over from the first page: the edited note is at row 0 and the count drops
		// back from 16 to 15.
		until(() -> text(row(view, 0), R.id.noteTitle).equals("改过的笔记"));
		assertEquals(15, rows(view));
		row(view, 0).performClick();
		Intent detail = next(list, NoteDetailActivity.class);
		assertEquals(id, detail.getStringExtra("noteId"));
		assertEquals("edit", detail.getStringExtra("fromPage"));
		// The detail intent carries the edited body x, so the list hands the row's content to the
		// detail screen along with its id.
		assertEquals("x", detail.getStringExtra("content"));
		network(null);
		// Offline, the reopened list shows the 15 rows of the last refresh, with the edited title.
		XListView cached = (XListView) open(NoteListActivity.class, new Intent()).findViewById(R.id.refreshable_notelist_view);
		assertEquals(15, rows(cached));
		assertEquals("改过的笔记", text(row(cached, 0), R.id.noteTitle));
	}

	@Test
	public void createNoteWithAlbumPicture() throws Exception {
		MainActivity main = cloud();
		main.findViewById(R.id.note).performClick();
		// Built through a controller so the list can later be paused and resumed to force a
		// reload.
		ActivityController<NoteListActivity> ctl = Robolectric.buildActivity(NoteListActivity.class, next(main, NoteListActivity.class)).setup();
		final XListView view = (XListView) ctl.get().findViewById(R.id.refreshable_notelist_view);
		ctl.get().findViewById(R.id.right_button).performClick();
		final NoteDetailActivity add = open(NoteDetailActivity.class, next(ctl.get(), NoteDetailActivity.class));
		assertEquals("保存", button(add));
		((EditText) add.findViewById(R.id.edit_title)).setText("查房记录");
		final EditText body = (EditText) add.findViewById(R.id.edit_text);
		body.setText("今日查房");
		body.setSelection(body.length());
		add.findViewById(R.id.insert_img).performClick();
		Intent album = next(add, ImageSelectActivity.class);
		// The picker is told not to upload; the result checks show the detail screen sends the
		// picture itself when the note is saved.
		assertEquals("false", album.getStringExtra("isUploadNeeded"));
		ImageItem item = new ImageItem();
		File red = picture("album.png", 0xFFFF0000);
		item.setImagePath(red.getPath());
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		items.add(item);
		// Delivers the picker's answer as the detail screen would receive it: a list of ImageItem
		// under "data".
		shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", items));
		// One ImageSpan means the chosen picture is embedded in the body text.
		until(() -> body.getText().getSpans(0, body.length(), ImageSpan.class).length == 1);
		add.findViewById(R.id.right_button).performClick();
		until(add::isFinishing);
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		JSONObject saved = rows("note", "pageNo=0&pageSize=15&key=").getJSONObject(0);
		// The add screen finishes and returns the new note's id, which must match the first row on
		// the server.
		assertEquals(saved.getString("id"), shadowOf(add).getResultIntent().getStringExtra("noteId"));
		assertEquals("查房记录", saved.getString("title"));
		String html = saved.getString("content");
		assertTrue(html, html.contains("今日查房"));
		// split takes a regular expression, so the question mark is escaped; one embedded image
		// yields exactly two parts.
		String[] pics = html.split("<img src=\"/clinic/Image.action\\?url=");
		assertEquals(html, 2, pics.length);
		// The url parameter runs up to the closing quote of src; fetching it must return the very
		// bytes of the red PNG.
		InputStream in = new URL("http://www.medcloud.example/clinic/Image.action?url=" + pics[1].substring(0, pics[1].indexOf('"'))).openStream();
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(red.toPath()), readAll(in)));
		// Resuming the list reloads it, so the new note shows without a pull.
		ctl.pause().resume();
		until(() -> rows(view) == 1);
		assertEquals("查房记录", text(row(view, 0), R.id.noteTitle));
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies until read returns no bytes, then closes the stream.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void editSaveOfflineReadFromTransfersAndDelete() throws Exception {
		note("交班记录", "<p>原来的内容</p>");
		final NoteListActivity list = noteList();
		final XListView view = (XListView) list.findViewById(R.id.refreshable_notelist_view);
		until(() -> rows(view) == 1);
		row(view, 0).performClick();
		// Keeps the request code so the list's onActivityResult can be replayed after the delete.
		ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
		final NoteDetailActivity detail = open(NoteDetailActivity.class, opened.intent);
		// A note opened from the list starts in view mode; focusing the body switches to edit mode
		// and hides the footer.
		assertEquals("更多", button(detail));
		EditText body = (EditText) detail.findViewById(R.id.edit_text);
		assertTrue(body.getText().toString().contains("原来的内容"));
		body.requestFocus();
		assertEquals("保存", button(detail));
		assertEquals(View.GONE, detail.findViewById(R.id.noteDetailFooter).getVisibility());
		body.setText("改后的内容");
		detail.findViewById(R.id.right_button).performClick();
		// Saving an existing note, unlike adding one, leaves the screen open and returns it to
		// view mode.
		until(() -> "保存成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("更多", button(detail));
		assertTrue(rows("note", "pageNo=0&pageSize=15&key=").getJSONObject(0).getString("content").contains("改后的内容"));
		assertFalse(detail.isFinishing());

		// The first local save just saves; the second asks for confirmation, and one row in
		// table_download after confirming shows that saving again replaces the entry and does not
		// add another.
		detail.findViewById(R.id.detailSavelocal).performClick();
		assertEquals("笔记保存成功", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.detailSavelocal).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(1, new DBManager(detail, config.DATABASE_VERSION).query("table_download", null).size());
		MainActivity main = cloud();
		main.findViewById(R.id.right_button).performClick();
		AddNewActivity hub = open(AddNewActivity.class, next(main, AddNewActivity.class));
		hub.findViewById(R.id.upDownLoad).performClick();
		UpDownLoadActivity transfers = open(UpDownLoadActivity.class, next(hub, UpDownLoadActivity.class));
		// The download tab lists locally saved notes; opening one shows the edited body in a
		// disabled, read-only editor.
		transfers.findViewById(R.id.download_tag).performClick();
		ListView downloads = (ListView) transfers.findViewById(R.id.download_listview);
		assertEquals("交班记录", text(row(downloads, 0), R.id.name));
		downloads.performItemClick(row(downloads, 0), 0, 0);
		NoteDetailActivity offline = open(NoteDetailActivity.class, next(transfers, NoteDetailActivity.class));
		assertEquals("交班记录", ((EditText) offline.findViewById(R.id.edit_title)).getText().toString());
		EditText read = (EditText) offline.findViewById(R.id.edit_text);
		assertTrue(read.getText().toString().contains("改后的内容"));
		assertFalse(read.isEnabled());

		detail.findViewById(R.id.detailDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(detail::isFinishing);
		assertEquals("笔记删除成功", ShadowToast.getTextOfLatestToast());
		// The list and detail activities were built separately, so the list sees the detail's
		// result only when the test replays it with the captured request code; it then drops the
		// row.
		shadowOf(list).callOnActivityResult(opened.requestCode, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(0, rows(view));
		assertEquals(0, rows("note", "pageNo=0&pageSize=15&key=").length());
	}

	@Test
	public void shareAndTagNote() throws Exception {
		// The single-quoted img src is expected back as the moment share's thumbUrl.
		String id = note("病例讨论", "<p>讨论内容</p><img src='/clinic/Image.action?url=t.png'>");
		NoteListActivity list = noteList();
		final XListView view = (XListView) list.findViewById(R.id.refreshable_notelist_view);
		until(() -> rows(view) == 1);
		row(view, 0).performClick();
		NoteDetailActivity detail = open(NoteDetailActivity.class, next(list, NoteDetailActivity.class));
		Intent[] sent = new Intent[2];
		int[] ways = { R.id.shareFriend, R.id.shareMoment, R.id.shareOther };
		Class<?>[] targets = { SendToActivity.class, ShareFriendsSayActivity.class };
		// Each share way is picked from a new popup opened by right_button: friend and moment
		// start an activity, while the third way opens a list dialog.
		for (int i = 0; i < 3; i++) {
			detail.findViewById(R.id.right_button).performClick();
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			pop.getContentView().findViewById(ways[i]).performClick();
			if (i < 2) {
				sent[i] = next(detail, targets[i]);
				assertEquals(id, sent[i].getStringExtra("shareId"));
				// Notes are shared as type 0; tags and favourites also use 0 as the note kind.
				assertEquals("0", sent[i].getStringExtra("shareType"));
				// The title is the body text without tags, 讨论内容, not the note's title.
				assertEquals("讨论内容", sent[i].getStringExtra("shareTitle"));
			}
		}
		assertEquals("/clinic/Image.action?url=t.png", sent[1].getStringExtra("thumbUrl"));
		assertEquals("微信好友", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		detail.findViewById(R.id.detailTag).performClick();
		Intent tag = next(detail, TagSelectorSelectedActivity.class);
		assertEquals(id, tag.getStringExtra("refId"));
		assertEquals("0", tag.getStringExtra("refType"));
	}

	@Test
	public void searchNotesFromCloudHub() throws Exception {
		String id = note("血常规报告", "<p>白细胞偏高</p>");
		note("尿常规", "<p>蛋白阴性</p>");
		MainActivity main = cloud();
		main.findViewById(R.id.search_value).requestFocus();
		// Focusing the search field on the cloud page starts the search screen with searchType 1
		// for notes.
		Intent i = next(main, CommonSearchActivity.class);
		assertEquals(1, i.getIntExtra("searchType", 0));
		CommonSearchActivity search = open(CommonSearchActivity.class, i);
		final ListView results = (ListView) search.findViewById(R.id.search_result_list);
		EditText key = (EditText) search.findViewById(R.id.search_value);
		key.setText("常规");
		// Typing alone starts the search: 常规 matches both notes.
		until(() -> rows(results) == 2);
		key.setText("血"); // typed one character after another: only the last search's rows stay
		key.setText("血常");
		until(() -> rows(results) == 1);
		// Waits and drains the main looper so late answers from the 血 search would have landed;
		// both searches match one note, so appended stale rows would make the count 2.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(results));
		assertEquals("血常规报告", text(row(results, 0), R.id.title));
		assertEquals("白细胞偏高", text(row(results, 0), R.id.content_value));
		results.performItemClick(row(results, 0), 0, 0);
		Intent note = next(search, NoteDetailActivity.class);
		assertEquals(id, note.getStringExtra("noteId"));
		assertEquals("edit", note.getStringExtra("fromPage"));
		// Opening a note result closes the search screen and opens the detail in edit mode.
		assertTrue(search.isFinishing());

		// Upload type 2 is a picture and 3 an attachment; the attachment's description is then set
		// on the server.
		String pic = upload("2", picture("胸片.png", 0xFF00FF00)), doc = upload("3", picture("病历附件.png", 0xFF000000));
		call(true, "files/description/" + doc, "description=" + URLEncoder.encode("出院小结", "UTF-8"));
		int[] tabs = { R.id.photo, R.id.attachment };
		for (int t = 0; t < 2; t++) {
			// The same intent reopens the search screen each time, and the tab click switches it
			// to photos or attachments.
			search = open(CommonSearchActivity.class, i);
			final ListView files = (ListView) search.findViewById(R.id.search_result_list);
			((EditText) search.findViewById(R.id.search_value)).setText(t == 0 ? "胸片" : "病历");
			search.findViewById(tabs[t]).performClick();
			until(() -> rows(files) == 1);
			files.performItemClick(row(files, 0), 0, 0);
			if (t == 0) {
				Intent pager = next(search, ImagePagerActivity.class);
				assertEquals(pic, pager.getStringArrayExtra("shareIds")[0]);
				// The pager's URL ends in the file id plus .png, so it is built from the id and
				// the file's extension.
				assertTrue(pager.getStringArrayExtra("image_urls")[0].endsWith(pic + ".png"));
			} else {
				Bundle b = next(search, PictureDetailActivity.class).getExtras();
				assertEquals(Long.parseLong(doc), b.getLong("id"));
				assertEquals(me[1], b.getString("userId"));
				assertEquals("出院小结", b.getString("description"));
				// curType repeats the upload type of the attachment, 3.
				assertEquals(3, b.getInt("curType"));
			}
		}
	}

	@Test
	public void favouritesPageCacheOpenAndRemove() throws Exception {
		// Sixteen notes are favourited with refType 0, then one item of refType 11 is added last
		// and so is listed first.
		for (int i = 1; i <= 16; i++) call(true, "collection/add", "refId=" + note("收藏笔记" + i, "<p>正文" + i + "</p>") + "&refType=0");
		call(true, "collection/add", "refId=201&refType=11");
		MainActivity main = cloud();
		main.findViewById(R.id.favorite).performClick();
		CollectionActivity fav = open(CollectionActivity.class, next(main, CollectionActivity.class));
		final ListView list = (ListView) fav.findViewById(R.id.collection_listview);
		until(() -> rows(list) == 15);
		// That first row's name comes from the backend stub for refId 201, not from a note.
		assertEquals("血涂片制备与染色的质量控制", text(row(list, 0), R.id.collection_item_name));
		assertEquals("收藏笔记16", text(row(list, 1), R.id.collection_item_name));
		assertEquals("正文16", text(row(list, 1), R.id.collection_item_content));
		more(list);
		until(() -> rows(list) == 17);
		NetworkInfo before = network(null);
		// Offline, the reopened favourites show all 17 rows, so here the cache keeps the page
		// added by "more".
		assertEquals(17, rows((ListView) open(CollectionActivity.class, new Intent()).findViewById(R.id.collection_listview)));
		network(before);
		shadowOf(Looper.getMainLooper()).idle();
		// Adapter position 1 is the first data row behind the list header; subtracting the first
		// visible position gives its on-screen child, whose front area opens the item.
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.front).performClick();
		Intent page = next(fav, WebViewActivity.class);
		assertEquals("201", page.getStringExtra("refId"));
		assertEquals("11", page.getStringExtra("refType"));
		assertEquals(config.COLLECTION_PAGE, page.getIntExtra("fromPage", 0));
		// row() counts data rows only, so index 0 is the refType 11 item; removing it leaves 16,
		// which the server splits into pages of 15 and 1.
		row(list, 0).findViewById(R.id.cancel_btn).performClick();
		until(() -> rows(list) == 16);
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏笔记16", rows("collection/listall", "pageNo=0&pageSize=15").getJSONObject(0).getString("name"));
		assertEquals(1, rows("collection/listall", "pageNo=1&pageSize=15").length());
	}

	@Test
	public void leavingFavouritesWhileARemovalRuns() throws Exception {
		call(true, "collection/add", "refId=" + note("甲", "<p>一</p>") + "&refType=0");
		ActivityController<CollectionActivity> ctl = Robolectric.buildActivity(CollectionActivity.class, new Intent()).setup();
		final ListView list = (ListView) ctl.get().findViewById(R.id.collection_listview);
		until(() -> rows(list) == 1);
		row(list, 0).findViewById(R.id.cancel_btn).performClick();
		// The activity is destroyed while the removal runs; the expected toast and the empty
		// server list are checked only afterwards.
		ctl.pause().stop().destroy();
		toast("取消收藏成功");
		assertEquals(0, rows("collection/listall", "pageNo=0&pageSize=15").length());
	}

	@Test
	public void newItemHubOffersEachKindAndNeedsNetwork() throws Exception {
		MainActivity main = cloud();
		main.findViewById(R.id.right_button).performClick();
		AddNewActivity hub = open(AddNewActivity.class, next(main, AddNewActivity.class));
		hub.findViewById(R.id.note).performClick();
		assertEquals("add", next(hub, NoteDetailActivity.class).getStringExtra("fromPage"));
		hub.findViewById(R.id.picture).performClick();
		// The picture entry offers a choice dialog whose second item picks from the album.
		assertEquals("从相册选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
		int[] pickers = { R.id.video, R.id.audio, R.id.attachment };
		String[] types = { "video/*", "audio/*", "*/*" };
		// Video, audio and attachment each start a system content picker filtered by MIME type.
		for (int i = 0; i < 3; i++) {
			hub.findViewById(pickers[i]).performClick();
			Intent pick = shadowOf(hub).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals(types[i], pick.getType());
		}
		hub.findViewById(R.id.upDownLoad).performClick();
		next(hub, UpDownLoadActivity.class);
		network(null);
		// Offline, creating a note starts nothing and shows the network toast, while the transfers
		// screen still opens.
		hub.findViewById(R.id.note).performClick();
		assertNull(shadowOf(hub).getNextStartedActivity());
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		hub.findViewById(R.id.upDownLoad).performClick();
		next(hub, UpDownLoadActivity.class);
		hub.findViewById(R.id.closeBtn).performClick();
		assertTrue(hub.isFinishing());
	}

	@Test
	public void favouritesByTagOpenTheTappedRow() throws Exception {
		String a = note("甲", "<p>一</p>"), b = note("乙", "<p>二</p>");
		for (String id : new String[] { a, b }) {
			call(true, "collection/add", "refId=" + id + "&refType=0");
			// Both favourites get the same tag name, so the tag tab shows a single row.
			HttpUtils.executeHttpPost("http://www.tagserver.example/rest/tags/addtags/", "refId=" + id + "&refType=0&tagName=" + URLEncoder.encode("血液", "UTF-8"));
		}
		CollectionActivity fav = open(CollectionActivity.class, new Intent());
		fav.findViewById(R.id.tag).performClick();
		final ListView tags = (ListView) fav.findViewById(R.id.tag_gridview);
		until(() -> rows(tags) == 1);
		tags.performItemClick(row(tags, 0), 0, 0);
		Intent byTag = next(fav, CollectionByTagActivity.class);
		assertEquals("血液", byTag.getStringExtra("tagName"));
		CollectionByTagActivity act = open(CollectionByTagActivity.class, byTag);
		final ListView list = (ListView) act.findViewById(R.id.collection_listview);
		until(() -> rows(list) == 2);
		assertEquals("乙", text(row(list, 0), R.id.collection_item_name));
		// Position 2 behind the header is the second data row, the older note 甲, since 乙 is listed
		// first.
		list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.front).performClick();
		assertEquals(a, next(act, WebViewActivity.class).getStringExtra("refId"));
	}

	@Test
	public void failedRefreshLetsTheListBePulledAgain() throws Exception {
		note("一", "<p>1</p>");
		final XListView view = (XListView) noteList().findViewById(R.id.refreshable_notelist_view);
		until(() -> rows(view) == 1);
		CloudHttpClient.resetHttpClient(); // the session is gone: the fetch answers 504
		pull(view);
		// First child of the list is the pull header; its nested first children reach the hint
		// label.
		TextView hint = (TextView) ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// The hint returns to its idle text after the failed fetch, so the header is reset and can
		// be pulled again.
		until(() -> hint.getText().toString().equals("下拉刷新"));
		Backend.login(me[0], Backend.PASS);
		note("二", "<p>2</p>");
		pull(view);
		// Two rows after logging in again and adding a note show that a refresh after a failed one
		// loads normally.
		until(() -> rows(view) == 2);
	}

	@Test
	public void leavingTheNoteListWhileItLoadsKeepsTheCache() throws Exception {
		note("一", "<p>1</p>");
		ActivityController<NoteListActivity> ctl = Robolectric.buildActivity(NoteListActivity.class, new Intent()).setup();
		final XListView view = (XListView) ctl.get().findViewById(R.id.refreshable_notelist_view);
		until(() -> rows(view) == 1);
		pull(view);
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is destroyed while the pulled fetch may still be running.
		ctl.pause().stop().destroy();
		TextView hint = (TextView) ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getChildAt(0);
		until(() -> hint.getText().toString().equals("下拉刷新"));
		network(null);
		// Offline, a new list still shows the one cached row, so the interrupted load does not
		// wipe the cache.
		assertEquals(1, rows((XListView) open(NoteListActivity.class, new Intent()).findViewById(R.id.refreshable_notelist_view)));
	}

	@Test
	public void notesAndFavouritesBelongToTheirOwner() throws Exception {
		String id = note("私人笔记", "<p>只给自己</p>");
		// The key matches the body text: 自己 is found, 别人 is not, and the second page of one note
		// is empty.
		assertEquals(1, rows("note", "pageNo=0&pageSize=15&key=" + URLEncoder.encode("自己", "UTF-8")).length());
		assertEquals(0, rows("note", "pageNo=0&pageSize=15&key=" + URLEncoder.encode("别人", "UTF-8")).length());
		assertEquals(0, rows("note", "pageNo=1&pageSize=15&key=").length());
		// Adding the same favourite twice leaves one row and marks it collected.
		for (int i = 0; i < 2; i++) call(true, "collection/add", "refId=201&refType=11");
		assertEquals(1, rows("collection/listall", "pageNo=0&pageSize=15").length());
		assertEquals("1", call(false, "collection/status/", "refId=201&refType=11").getJSONObject("data").getString("isCollected"));
		CloudHttpClient.resetHttpClient();
		// A second user sees none of the first user's notes or favourites, and changes to them
		// answer result 404.
		Backend.login(Backend.register()[0], Backend.PASS);
		assertEquals(0, rows("note", "pageNo=0&pageSize=15&key=").length());
		assertEquals(0, rows("collection/listall", "pageNo=0&pageSize=15").length());
		assertEquals("0", call(false, "collection/status/", "refId=201&refType=11").getJSONObject("data").getString("isCollected"));
		assertEquals("404", call(true, "note/edit", "id=" + id + "&title=x&content=y&images=").getString("result"));
		assertEquals("404", call(true, "note/recycle", "&id=" + id).getString("result"));
		assertEquals("404", call(true, "collection/add", "refId=" + id + "&refType=0").getString("result"));
		assertEquals("404", call(true, "collection/remove", "refId=201&refType=11").getString("result"));
	}
}
