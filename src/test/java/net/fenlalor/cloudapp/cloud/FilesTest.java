/*
 * Drives the cloud file screens end to end under Robolectric against the Backend stubs, which
 * start once for the class. Each test registers and logs in a new user, opens screens with the
 * intents their callers would pass, clicks and types into them, and checks both what the screens
 * show and what the server holds through direct REST calls. Activity results are handed back to
 * callers by hand, and DownloadService runs on the test thread. Helpers wait on conditions with
 * until before they read lists or dialogs.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.DownloadService;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cloud file jobs against the stubs: each screen is built with the intent its caller gives it. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Base of every direct REST call the helpers below make.
	 */
	static final String API = "http://www.medcloud.example/rest/";
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Index 0 is the login passed to as; index 1 is compared with a comment's userId in
	 * fileDetail.
	 */
	String[] me;

	@BeforeClass
	public static void stubs() throws Exception {
		// Started once for the whole class; login then registers a new user before each test.
		Backend.start();
	}

	@Before
	public void login() throws Exception {
		// Mounted so the app's file writes and the write helper go to the shadow SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		Robolectric.buildContentProvider(Media.class).create("media"); // scans the camera's output file
		me = Backend.register();
		// as drops the current HTTP client before logging in, so the login starts from a client
		// with no session.
		as(me[0]);
	}

	@After
	public void logout() {
		// Drops the client after each test, so the next test's login does not reuse this one's
		// session.
		CloudHttpClient.resetHttpClient();
	}

	static void as(String login) throws Exception {
		CloudHttpClient.resetHttpClient();
		Backend.login(login);
	}

	static void count(final AdapterView<?> v, final int n) throws Exception {
		// Waits until the adapter exists and holds exactly n rows; the tests use this both to wait
		// for loading and to check the count.
		until(() -> v.getAdapter() != null && v.getAdapter().getCount() == n);
	}

	static AlertDialog dialog() throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Reset after taking it, so the next dialog() call waits for a new dialog instead of
		// returning this one again.
		ShadowAlertDialog.reset();
		return d;
	}

	/** Types into the dialog's text field (when given) and confirms it. */
	static void confirm(String text) throws Exception {
		AlertDialog d = dialog();
		// The dialog's custom view must be the EditText itself, or the cast fails; null skips
		// typing for plain yes/no dialogs.
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the caller checks its outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(AdapterView<?> v, int pos) {
		// Builds a new row view from the adapter with no convertView, so the values read come from
		// the adapter's current data.
		return v.getAdapter().getView(pos, null, (ViewGroup) v);
	}

	static String name(AdapterView<?> v, int pos) {
		return ((TextView) row(v, pos).findViewById(R.id.name)).getText().toString();
	}

	/** Long-press to enter selection mode, then tick these cells. */
	static void tick(AdapterView<?> v, int... pos) {
		// Position and id 0 with a null view: only the listener's call matters, to switch
		// selection mode on; tick(grid) with no positions selects nothing, as emptyOrRefusedInput
		// needs.
		v.getOnItemLongClickListener().onItemLongClick(v, null, 0, 0);
		// The row is thrown away after this, so the tick only sticks if the checkbox's change
		// updates the adapter.
		for (int p : pos) ((CheckBox) row(v, p).findViewById(R.id.cloudContentCheckBox)).setChecked(true);
	}

	static boolean shown(View v, String text) {
		// A hidden view and all its children count as not shown; a TextView matches only on its
		// exact text.
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity caller, IntentForResult f, Activity done) throws Exception {
		// Waits until done is finishing, then delivers its result code and intent to caller for
		// the request recorded in f, as the system would.
		until(done::isFinishing);
		shadowOf(caller).receiveResult(f.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static File write(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		byte[] b = new byte[size];
		// Bytes depend only on the index and the name's length: "a.jpg" (5 characters) starts 5,
		// 36, 67. The same name and size always give the same content, so a later write can serve
		// as the expected copy.
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + name.length());
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	static JSONObject get(String call) throws Exception {
		// Uses the app's own HttpUtils, so the call runs as whoever as last logged in.
		return new JSONObject(HttpUtils.executeHttpGet(API + call, ""));
	}

	static JSONObject post(String call, String body) throws Exception {
		return new JSONObject(HttpUtils.executeHttpPost(API + call, body));
	}

	static String group(String name, int type) throws Exception {
		// Returns the new group's id from "data"; the name is URL-encoded so characters such as &
		// and + do not split or change the form field.
		return post("cloud/files/addgroup", "name=" + Uri.encode(name) + "&type=" + type).getString("data");
	}

	static JSONObject upload(String type, String groupId, File f) throws Exception {
		// Multipart upload with the type and groupId text fields; an empty groupId uploads into no
		// group. The returned "data" object carries the id, url and fileName used later.
		return new JSONObject(HttpUtils.uploadFiles(API + "fileUpload/upload", MultipartEntityBuilder.create()
				.setCharset(Charset.forName("UTF-8")).setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addTextBody("type", type)
				.addTextBody("groupId", groupId).addPart("file", new FileBody(f)).build())).getJSONObject("data");
	}

	static JSONArray files(String groupId) throws Exception {
		// One page of 500 rows, so a test's whole group comes back at once.
		return get("cloud/files/fieldslist/" + groupId + "?pageNo=0&pageSize=500").getJSONObject("data").getJSONArray("data");
	}

	static JSONArray search(int type, String key) throws Exception {
		// First page of up to 15 hits for a file type and key.
		return get("cloud/files/search?pageNo=0&pageSize=15&refType=" + type + "&key=" + Uri.encode(key)).getJSONObject("data")
				.getJSONArray("data");
	}

	/** ContentShowActivity as PhotoActivity opens it for a group (mode 0) or a tag (mode 1). */
	static ContentShowActivity show(int type, int mode, String id, String title) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("mode", mode);
		b.putString("id", id);
		b.putString("titleName", title);
		// open builds and shows the activity with this intent.
		return open(ContentShowActivity.class, new Intent().putExtras(b));
	}

	/** Camera capture as the photo dialog starts it (request 99), handed back with a picture. */
	static void capture(Activity a, String name) throws Exception {
		// The right button opens the photo dialog, and item 0 is the camera.
		a.findViewById(R.id.right_button).performClick();
		shadowOf(dialog()).clickOnItem(0);
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, f.intent.getAction());
		// The app reads the camera's picture from the fixed capture_tmpimage.jpg path, so the
		// upload keeps that name, as later checks expect.
		Files.copy(write(name, 3000).toPath(), new File(Environment.getExternalStorageDirectory(), "capture_tmpimage.jpg").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// An empty result intent is enough, because the picture is found by its path.
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void browseAddRenameDeleteGroupsAndTags() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent().putExtra("defaultFragement", "cloud")); // the home's cloud tile
		main.findViewById(R.id.picture).performClick();
		PhotoActivity p = open(PhotoActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("我的图片", ((TextView) p.findViewById(R.id.title_value)).getText().toString());
		GridView grid = (GridView) p.findViewById(R.id.group_gridview);
		// Before any group exists only the add tile is there, and tapping it asks for a name.
		count(grid, 1); // only the add tile
		tap(grid, 0);
		confirm("病例");
		// The new group sits before the add tile, so it is at position 0 and the count is 2.
		count(grid, 2);
		assertEquals("病例", name(grid, 0));

		tick(grid, 0);
		p.findViewById(R.id.rename).performClick();
		IntentForResult f = shadowOf(p).getNextStartedActivityForResult();
		// Rename opens EditActivity for a result, prefilled with the group's current name.
		EditActivity e = open(EditActivity.class, f.intent);
		assertEquals("病例", ((TextView) e.findViewById(R.id.edit_value)).getText().toString());
		((TextView) e.findViewById(R.id.edit_value)).setText("病例&影像+1");
		e.findViewById(R.id.right_button).performClick();
		back(p, f, e);
		assertEquals("病例&影像+1", name(grid, 0));
		// grouping/2 lists the groups of type 2; the name with & and + must come back unchanged.
		assertEquals("病例&影像+1", get("cloud/files/grouping/2?key=").getJSONArray("data").getJSONObject(0).getString("name"));

		tick(grid, 0);
		p.findViewById(R.id.cloudDelete).performClick();
		// Deleting a group asks for confirmation; null just presses OK.
		confirm(null);
		toast(p.getString(R.string.delete_success));
		// Only the add tile is left.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(0, get("cloud/files/grouping/2?key=").getJSONArray("data").length());

		// a tagged picture: its tag is listed and opens the pictures carrying it
		String id = upload("2", "", write("胸片.jpg", 2000)).getString("id");
		// The tag is added straight through REST; refType 1 is also what the detail screen passes
		// for a file.
		assertEquals("200", post("tags/addtags", "refId=" + id + "&refType=1&tagName=" + Uri.encode("影像&检验")).getString("result"));
		p.findViewById(R.id.tag).performClick();
		ListView tags = (ListView) p.findViewById(R.id.tag_gridview);
		count(tags, 1);
		assertEquals("影像&检验", name(tags, 0));
		tap(tags, 0);
		// Tapping a tag opens ContentShowActivity, which lists the one picture carrying it.
		ContentShowActivity c = open(ContentShowActivity.class, shadowOf(p).getNextStartedActivity());
		GridView shown = (GridView) c.findViewById(R.id.gridview_show_cloud_content);
		count(shown, 1);
		assertEquals("胸片.jpg", name(shown, 0));
	}

	@Test
	public void uploadWithoutGroupShowsInTransferList() throws Exception {
		// The intent flags carry the file type: 2 here, and the upload is then found by search
		// type 2.
		PhotoActivity p = open(PhotoActivity.class, new Intent().setFlags(2));
		capture(p, "x.jpg");
		// A progress dialog is shown while the picture uploads.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		toast("上传成功");
		assertEquals(1, search(2, "capture_tmpimage").length());

		AddNewActivity hub = open(AddNewActivity.class, new Intent()); // the cloud hub's right button
		hub.findViewById(R.id.attachment).performClick();
		IntentForResult f = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, f.intent.getAction());
		// The picked file comes back as a file Uri and is uploaded as type 3, where the search
		// finds it.
		shadowOf(hub).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write("化验单.pdf", 5000))));
		toast("上传成功");
		JSONArray found = search(3, "化验单");
		assertEquals("化验单.pdf", found.getJSONObject(0).getString("fileName"));

		hub.findViewById(R.id.upDownLoad).performClick();
		UpDownLoadActivity u = open(UpDownLoadActivity.class, shadowOf(hub).getNextStartedActivity());
		ListView ups = (ListView) u.findViewById(R.id.upload_listview);
		// Both uploads appear in the order they were made; a finished row hides its confirm
		// button.
		assertEquals(2, ups.getAdapter().getCount());
		assertEquals("capture_tmpimage.jpg", name(ups, 0));
		assertEquals("化验单.pdf", name(ups, 1));
		assertEquals(View.GONE, row(ups, 1).findViewById(R.id.confirm).getVisibility());
	}

	@Test
	public void groupFilesUploadDeleteAndMove() throws Exception {
		String g = group("门诊", 2);
		ContentShowActivity c = show(2, 0, g, "门诊");
		final GridView grid = (GridView) c.findViewById(R.id.gridview_show_cloud_content);
		// An empty group shows its empty-state text before anything is uploaded.
		until(() -> shown(grid.getRootView(), "暂无数据"));
		capture(c, "a.jpg");
		// A capture made from the group screen is uploaded into that group.
		count(grid, 1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, files(g).length());

		upload("2", g, write("b.jpg", 100));
		upload("2", g, write("c.jpg", 100));
		c = show(2, 0, g, "门诊");
		final GridView all = (GridView) c.findViewById(R.id.gridview_show_cloud_content);
		count(all, 3);
		// Newest first: c, then b, then the capture.
		assertEquals("c.jpg", name(all, 0)); // newest first
		tick(all, 0);
		// No dialog is answered here: deleting files from the group screen goes straight to the
		// server.
		c.findViewById(R.id.cloudDelete).performClick();
		toast(c.getString(R.string.delete_success));
		assertEquals(2, all.getAdapter().getCount());
		assertEquals(2, files(g).length());

		tick(all, 0);
		c.findViewById(R.id.cloudMove).performClick();
		IntentForResult f = shadowOf(c).getNextStartedActivityForResult();
		// The move picker opens for a result and lists the existing groups.
		MoveToGroupActivity m = open(MoveToGroupActivity.class, f.intent);
		ListView groups = (ListView) m.findViewById(R.id.List);
		count(groups, 1);
		m.findViewById(R.id.right_button).performClick();
		// The picker's right button creates a new group; it appears as row 1, which is then tapped
		// as the target.
		confirm("复诊");
		count(groups, 2);
		tap(groups, 1);
		back(c, f, m);
		assertEquals(c.getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, all.getAdapter().getCount());
		// After c was deleted and b moved, only the capture is left in the old group.
		assertEquals("capture_tmpimage.jpg", name(all, 0));
		// The group made in the picker is the second in the list, and b.jpg is in it.
		String moved = get("cloud/files/grouping/2?key=").getJSONArray("data").getJSONObject(1).getString("id");
		assertEquals("b.jpg", files(moved).getJSONObject(0).getString("fileName"));
	}

	/** Opens the file at this cell of the group screen (for result 0, as ContentShowActivity does). */
	static IntentForResult detail(ContentShowActivity c, int pos) throws Exception {
		GridView grid = (GridView) c.findViewById(R.id.gridview_show_cloud_content);
		// Waits until the cell at pos exists.
		count(grid, pos + 1);
		tap(grid, pos);
		return shadowOf(c).getNextStartedActivityForResult();
	}

	@Test
	public void fileDetail() throws Exception {
		String g = group("门诊", 2), id = upload("2", g, write("a.jpg", 100)).getString("id");
		String[] other = Backend.register();
		as(other[0]);
		// A second user comments, so the detail screen shows someone else's comment to reply to.
		post("cloud/files/replycomment/" + id, "comment=" + Uri.encode("请问是哪天拍的？") + "&toUser=0");
		as(me[0]);
		ContentShowActivity c = show(2, 0, g, "门诊");
		IntentForResult f = detail(c, 0);
		PictureDetailActivity d = open(PictureDetailActivity.class, f.intent);
		assertEquals(View.VISIBLE, d.findViewById(R.id.pictureDetailFooter).getVisibility());
		ListView comments = (ListView) d.findViewById(R.id.commentList);
		count(comments, 1);

		((RatingBar) d.findViewById(R.id.ratingbar)).setRating(4);
		// Setting the rating alone sends it; the server then holds level 4.
		toast("评级成功");
		assertEquals(4, files(g).getJSONObject(0).getInt("level"));

		d.findViewById(R.id.edit_detail).performClick();
		IntentForResult fe = shadowOf(d).getNextStartedActivityForResult();
		EditActivity e = open(EditActivity.class, fe.intent);
		((TextView) e.findViewById(R.id.edit_value)).setText("术后 50%");
		e.findViewById(R.id.right_button).performClick();
		// Handing the editor's result back updates both the screen and the stored description.
		back(d, fe, e);
		assertEquals("术后 50%", ((TextView) d.findViewById(R.id.detail)).getText().toString());
		assertEquals("术后 50%", files(g).getJSONObject(0).getString("description"));

		// Tapping another user's comment opens the reply field.
		tap(comments, 0); // someone else's comment: reply to them
		assertEquals(View.VISIBLE, d.findViewById(R.id.newCommentLayout).getVisibility());
		((TextView) d.findViewById(R.id.newCommentText)).setText("昨天");
		d.findViewById(R.id.newCommentBtn).performClick();
		toast("发送评论成功");
		count(comments, 2);
		assertEquals("测试", ((TextView) row(comments, 1).findViewById(R.id.reply_name)).getText().toString());
		((TextView) d.findViewById(R.id.comment_text)).setText("已归档");
		d.findViewById(R.id.comment).performClick();
		count(comments, 3);
		// Row 2 is this user's own comment, so tapping it asks whether to delete it.
		tap(comments, 2); // my own comment: delete it
		confirm(null);
		toast("删除成功");
		assertEquals(2, comments.getAdapter().getCount());
		JSONArray left = get("cloud/files/commentlist/" + id + "?pageNo=0&pageSize=15").getJSONObject("data").getJSONArray("data");
		assertEquals(2, left.length());
		// Comments come back oldest first: the other user's, then the reply.
		assertEquals(other[1], left.getJSONObject(0).getString("userId"));
		assertEquals("昨天", left.getJSONObject(1).getString("comment"));

		d.findViewById(R.id.detailTag).performClick();
		Intent tag = shadowOf(d).getNextStartedActivity();
		// The tag button starts TagSelectorSelectedActivity with the file id and refType "1",
		// which that screen passes on to the system tag list.
		assertEquals(TagSelectorSelectedActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals(id, tag.getStringExtra("refId"));
		assertEquals("1", tag.getStringExtra("refType"));
		d.findViewById(R.id.right_button).performClick();
		// Reads the private popup fields by reflection, because the screen exposes no other way to
		// tell the share popup is showing.
		SharePopwindow share = ReflectionHelpers.getField(d, "sharePopupWindow");
		assertTrue(((PopupWindow) ReflectionHelpers.getField(share, "popupWindow")).isShowing());
		assertEquals(id, share.getShareId());
		d.findViewById(R.id.imageDetailImg).performClick();
		Intent pager = shadowOf(d).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// The pager opens with the file's thumbnail url as its first image.
		assertEquals(files(g).getJSONObject(0).getString("thumbnailUrl"), pager.getStringArrayExtra("image_urls")[0]);

		d.findViewById(R.id.deleteBtn).performClick();
		// Deleting ends the detail screen, and its result makes the group screen drop the file.
		back(c, f, d);
		assertEquals(0, ((GridView) c.findViewById(R.id.gridview_show_cloud_content)).getAdapter().getCount());
		assertEquals(0, files(g).length());
	}

	/** Runs the download service the screen started, as Android would. */
	static void run(Intent service) throws Exception {
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The service is only created; onHandleIntent is called directly on the test thread, so
		// the download has finished by the time it returns.
		DownloadService s = Robolectric.buildService(DownloadService.class, service).create().get();
		ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, service));
		// Runs what the service posted to the main thread, such as closing the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadOpensFileThenOpensAtOnce() throws Exception {
		// Robolectric's MimeTypeMap starts empty, so the pdf mapping has to be added before the
		// open intent can carry a type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		String g = group("报告", 3);
		upload("3", g, write("报告.pdf", 200000));
		PictureDetailActivity d = open(PictureDetailActivity.class, detail(show(3, 0, g, "报告"), 0).intent);
		d.findViewById(R.id.downfile).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Runs the service PictureDetailActivity started.
		run(shadowOf(d).getNextStartedService());
		assertFalse(progress.isShowing());
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("报告.pdf", n.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification opens the transfer list.
		assertEquals(UpDownLoadActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Documents are saved under fenlalorCloud/doc with their original name.
		File saved = new File(Environment.getExternalStorageDirectory(), "fenlalorCloud/doc/报告.pdf");
		// write produces the same bytes for the same name and size, so this checks the download is
		// byte-for-byte the upload.
		assertTrue(Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(write("报告.pdf", 200000).toPath())));
		Intent open = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("application/pdf", open.getType());

		// The second click finds the saved file and opens it without starting the service.
		d.findViewById(R.id.downfile).performClick(); // already downloaded: opens at once
		assertEquals(Uri.fromFile(saved), shadowOf(d).getNextStartedActivity().getData());
		assertNull(shadowOf(d).getNextStartedService());
	}

	/** The download PictureDetailActivity starts for this file (without its progress dialog). */
	Intent download(JSONObject file, int type) throws Exception {
		// The extras are copied from the file's JSON, with type as downloadType.
		return new Intent(ctx, DownloadService.class).putExtra("id", file.getString("id")).putExtra("url", file.getString("url"))
				.putExtra("fileName", file.getString("fileName")).putExtra("downloadType", type);
	}

	@Test
	public void transferListRetryOpenAndClear() throws Exception {
		// Dropped with no login after it, so this upload fails and its row offers a retry.
		CloudHttpClient.resetHttpClient(); // no session: this upload fails
		PhotoActivity p = open(PhotoActivity.class, new Intent().setFlags(4));
		p.findViewById(R.id.right_button).performClick();
		IntentForResult f = shadowOf(p).getNextStartedActivityForResult();
		shadowOf(p).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write("查房.mp4", 3000))));
		// Waits for the progress dialog to close after the failed upload.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		as(me[0]);
		JSONObject doc = upload("3", group("报告", 3), write("报告.pdf", 1000));
		JSONObject audio = upload("5", group("心音", 5), write("心音.mp3", 100000));
		File blocked = new File(Environment.getExternalStorageDirectory(), "fenlalorCloud/audio/心音.mp3");
		// mkdirs returns true only if it created the folder, which proves the path was free
		// before.
		assertTrue(blocked.mkdirs()); // a folder where the file goes: its first download fails
		run(download(doc, 3));
		run(download(audio, 5));

		UpDownLoadActivity u = open(UpDownLoadActivity.class, new Intent());
		ListView ups = (ListView) u.findViewById(R.id.upload_listview);
		// Row 0 is the failed video upload.
		TextView retry = (TextView) row(ups, 0).findViewById(R.id.confirm);
		assertEquals("重新上传", retry.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		toast("上传成功");
		assertEquals("查房.mp4", search(4, "查房").getJSONObject(0).getString("fileName"));

		u.findViewById(R.id.download_tag).performClick();
		ListView downs = (ListView) u.findViewById(R.id.download_listview);
		// Download rows follow run order: row 0 is the document and row 1 the blocked audio.
		View failed = row(downs, 1);
		assertEquals("重新下载", ((TextView) failed.findViewById(R.id.confirm)).getText().toString());
		// Passes the failed row as convertView, checking the adapter hides the confirm button on a
		// recycled view where it had been shown.
		assertEquals(View.GONE, downs.getAdapter().getView(0, failed, downs).findViewById(R.id.confirm).getVisibility());
		// Builds row 1 again, because its old view was just reused for row 0.
		row(downs, 1).findViewById(R.id.confirm).performClick();
		Intent again = shadowOf(u).getNextStartedService();
		assertEquals(audio.getString("url"), again.getStringExtra("url"));
		run(again);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		assertEquals(100000, blocked.length());
		tap(downs, 1);
		Intent play = shadowOf(u).getNextStartedActivity();
		assertEquals(Uri.fromFile(blocked), play.getData());
		assertEquals("audio/*", play.getType());
		tap(downs, 0);
		assertEquals("file", shadowOf(u).getNextStartedActivity().getData().getScheme());

		u.findViewById(R.id.right_button).performClick();
		// Clearing a list asks for confirmation; both tables must then be empty in the database.
		confirm(null);
		assertEquals(0, downs.getAdapter().getCount());
		u.findViewById(R.id.upload_tag).performClick();
		u.findViewById(R.id.right_button).performClick();
		confirm(null);
		DBManager db = new DBManager(ctx, config.DATABASE_VERSION);
		assertTrue(db.query("table_download", null).isEmpty() && db.query("table_upload", null).isEmpty());
	}

	/** The media provider: scans a file into a content Uri, and gives a shared picture's path (its DATA column). */
	public static class Media extends ContentProvider {
		/**
		 * Returns the same media Uri for any method, as the app's scan result.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()).getPath() });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void sharedPicturesAreUploadedAndTextBecomesANote() throws Exception {
		// Registered under share.test, so the shared content Uris below go through Media.
		Robolectric.buildContentProvider(Media.class).create("share.test");
		ArrayList<Uri> two = new ArrayList<Uri>();
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			write(n, 500);
			two.add(Uri.parse("content://share.test/" + n));
		}
		// remove(0) takes a.jpg for the single share and leaves b.jpg and c.jpg in the list for
		// the multiple one.
		Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, two.remove(0));
		// Checks the manifest routes a shared image to this activity.
		assertEquals(ReceiveShareCloudActivity.class.getName(), ctx.getPackageManager().resolveActivity(one, 0).activityInfo.name);
		Activity r = open(ReceiveShareCloudActivity.class, one);
		until(r::isFinishing);
		r = open(ReceiveShareCloudActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
		until(r::isFinishing);
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" }) assertEquals(1, search(2, n).length());

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "查房记录\n三床发热");
		assertEquals(ReceiveShareNoteActivity.class.getName(), ctx.getPackageManager().resolveActivity(text, 0).activityInfo.name);
		r = open(ReceiveShareNoteActivity.class, text);
		until(r::isFinishing);
		// A share without text finishes at once and creates no note, so only one note exists.
		assertTrue(open(ReceiveShareNoteActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).isFinishing());
		JSONArray notes = get("cloud/note?key=&pageNo=0&pageSize=15").getJSONObject("data").getJSONArray("data");
		assertEquals(1, notes.length());
		// The note's title is the first line of the shared text.
		assertEquals("查房记录", notes.getJSONObject(0).getString("title"));
		assertEquals("查房记录\n三床发热", notes.getJSONObject(0).getString("delHtmlTagContent"));
	}

	@Test
	public void pictureSharedToMomentsShowsInTheFeedByName() throws Exception {
		String g = group("门诊", 2);
		upload("2", g, write("胸片.jpg", 100));
		PictureDetailActivity d = open(PictureDetailActivity.class, detail(show(2, 0, g, "门诊"), 0).intent);
		d.findViewById(R.id.right_button).performClick(); // 更多
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareMoment).performClick();
		ShareFriendsSayActivity say = open(ShareFriendsSayActivity.class, shadowOf(d).getNextStartedActivity());
		say.findViewById(R.id.right_button).performClick();
		toast("分享成功");
		MainActivity main = open(MainActivity.class, new Intent().putExtra("defaultFragement", "moment"));
		ListView feed = (ListView) main.findViewById(R.id.refreshable_momentlist_view);
		// Row 1 of the feed is expected to carry the shared picture's name.
		untilTicking(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1 && shown(row(feed, 1), "胸片.jpg"));
	}

	@Test
	public void emptyOrRefusedInput() throws Exception {
		// Flags 3: the document type.
		PhotoActivity p = open(PhotoActivity.class, new Intent().setFlags(3));
		GridView grid = (GridView) p.findViewById(R.id.group_gridview);
		count(grid, 1);
		tap(grid, 0);
		// An empty name is refused with a toast and creates no group.
		confirm("");
		toast("分组名不能为空");
		group("甲", 3);
		group("乙", 3);
		p = open(PhotoActivity.class, new Intent().setFlags(3));
		grid = (GridView) p.findViewById(R.id.group_gridview);
		// Two groups plus the add tile.
		count(grid, 3);
		// Selection mode with nothing ticked, so rename and delete both ask for a group.
		tick(grid);
		p.findViewById(R.id.rename).performClick();
		toast("请选择分组");
		p.findViewById(R.id.cloudDelete).performClick();
		toast("请选择分组");
		tick(grid, 0, 1);
		p.findViewById(R.id.rename).performClick();
		toast("一次只能重命名一个分组");

		String g = group("门诊", 2);
		upload("2", g, write("a.jpg", 100));
		PictureDetailActivity d = open(PictureDetailActivity.class, detail(show(2, 0, g, "门诊"), 0).intent);
		d.findViewById(R.id.comment).performClick();
		toast("请输入评论内容");
		// 101 characters, one more than the limit.
		char[] long101 = new char[101];
		Arrays.fill(long101, '好');
		((TextView) d.findViewById(R.id.comment_text)).setText(new String(long101));
		d.findViewById(R.id.comment).performClick();
		toast("评论内容不能超过100个字");

		d.findViewById(R.id.edit_name).performClick();
		EditActivity e = open(EditActivity.class, shadowOf(d).getNextStartedActivityForResult().intent);
		((TextView) e.findViewById(R.id.edit_value)).setText("");
		e.findViewById(R.id.right_button).performClick();
		toast("内容不可为空!");
		// The file is removed on the server while the editor is open, so the save fails and the
		// editor stays open.
		post("cloud/files/removefile", "id=" + e.getIntent().getStringExtra("id")); // gone meanwhile: the save is refused
		((TextView) e.findViewById(R.id.edit_value)).setText("新名");
		e.findViewById(R.id.right_button).performClick();
		toast("保存失败");
		assertFalse(e.isFinishing());
	}

	@Test
	public void failedCallsShowRetryOrTheServersState() throws Exception {
		String g = group("门诊", 2);
		String a = upload("2", g, write("a.jpg", 100)).getString("id");
		upload("2", g, write("b.jpg", 100));
		// Dropped with no login after it, so the list call fails and the retry button appears.
		CloudHttpClient.resetHttpClient(); // no session: the list call fails
		ContentShowActivity c = show(2, 0, g, "门诊");
		GridView grid = (GridView) c.findViewById(R.id.gridview_show_cloud_content);
		final View retry = c.findViewById(R.id.id_btn_retry);
		until(retry::isShown);
		as(me[0]);
		// After logging in again, retry reloads both files and hides the button.
		retry.performClick();
		count(grid, 2);
		assertFalse(retry.isShown());

		// With a already gone on the server, deleting both is refused, yet the grid reloads and
		// shows b alone.
		post("cloud/files/removefile", "id=" + a); // gone meanwhile: deleting both is refused
		tick(grid, 0, 1);
		c.findViewById(R.id.cloudDelete).performClick();
		toast(c.getString(R.string.delete_fail));
		count(grid, 1);
		assertEquals("b.jpg", name(grid, 0));

		// the album screen uploads by itself: the group screen reloads, the picture screen uploads nothing more
		c.findViewById(R.id.right_button).performClick();
		// Item 1 of the photo dialog starts the album screen for a result, with the group id in
		// its intent.
		shadowOf(dialog()).clickOnItem(1);
		IntentForResult f = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(g, f.intent.getStringExtra("groupId"));
		// Stands in for the album screen's own upload; the group screen only reloads on RESULT_OK.
		upload("2", g, write("c.jpg", 100));
		shadowOf(c).receiveResult(f.intent, Activity.RESULT_OK, new Intent());
		count(grid, 2);
		PhotoActivity p = open(PhotoActivity.class, new Intent().setFlags(2));
		p.findViewById(R.id.right_button).performClick();
		shadowOf(dialog()).clickOnItem(1);
		f = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(ImageSelectActivity.class.getName(), f.intent.getComponent().getClassName());
		// From the picture screen with no group, an OK result uploads nothing: no progress dialog
		// and an empty upload table.
		shadowOf(p).receiveResult(f.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(new DBManager(ctx, config.DATABASE_VERSION).query("table_upload", null).isEmpty());
	}
}
