/*
 * Drives the settings screen against the stub backend, starting each test from one newly
 * registered user logged into the app. Each test opens SettingActivity and taps a row. The screens
 * that row starts for a result are opened from the recorded intent, and their results are handed
 * back innermost first. The test then checks the settings views, the userInfo preferences, the
 * static session fields in GlobalConst and the profile read back through a separate login.
 */
package net.fenlalor.cloudapp.lrr;

import static net.fenlalor.cloudapp.lrr.Screens.*;
import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.headimage.HeadImageActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen reached from Home's avatar, and the choosers it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Holds what Backend.register returned: index 0 is the login used for profile reads, index 1
	 * the user id that the QR code carries.
	 */
	private String[] user;

	@Before
	public void setUp() throws Exception {
		reset();
		user = Backend.register();
		Backend.login(user[0]);
	}

	private static SettingActivity settings() {
		// Opens the screen with an empty list under existedShortcut in its intent; no other extra
		// is given.
		return open(SettingActivity.class, new Intent().putExtra("existedShortcut", new ArrayList<Object>()));
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button's handler posted, so toasts and started
		// screens are in place before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickAreaHospitalUnitAndDepartment() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.address).performClick();
		// Each name is tapped on the next level's chooser in turn, and results go back innermost
		// first; the label joins the three with two spaces.
		choose(s, "北京市", "北京市", "海淀区");
		assertEquals("北京市  北京市  海淀区", text(s, R.id.province));

		s.findViewById(R.id.hospital).performClick();
		ShadowActivity.IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
		// The hospital row starts a search screen for a result; it is opened by hand from the
		// recorded intent so its list can be watched.
		SearchActivity search = open(SearchActivity.class, f.intent);
		final ListView list = (ListView) search.findViewById(R.id.search_result_list);
		type(search, R.id.search_value, "协和");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("北京协和医院", list.getAdapter().getItem(0));
		search.findViewById(R.id.right_button).performClick();
		ShadowActivity.IntentForResult f2 = shadowOf(search).getNextStartedActivityForResult();
		// The suffix is nanoTime modulo 100000, so 0 to 99999; a nanoTime of 987654321 gives the
		// suffix 54321.
		String unit = "海淀社区卫生服务中心" + System.nanoTime() % 100000; // a new unit on every run
		AddHospitalActivity add = open(AddHospitalActivity.class, f2.intent);
		// The add screen carries over the area chosen above, in the same double-spaced form.
		assertEquals("北京市  北京市  海淀区", text(add, R.id.province));
		type(add, R.id.hospital_name, unit);
		add.findViewById(R.id.right_button).performClick();
		until(add::isFinishing);
		// Results go back in the reverse of the opening order: the add screen to search, then
		// search to settings, each already finishing as back asserts.
		back(search, f2, add);
		back(s, f, search);
		assertEquals(unit, text(s, R.id.hospitalName));
		assertEquals(unit, prefs().getString("hospitalName", ""));

		s.findViewById(R.id.department).performClick();
		choose(s, "检验科");
		assertEquals("检验科", text(s, R.id.keshiName));
		Thread.sleep(500); // the last profile update
		JSONObject p = profile(user[0], Backend.PASS);
		// Joining the four fields with a bar makes one assertion show every field that differs.
		assertEquals("北京市|海淀区|" + unit + "|检验科", p.getString("provinceName") + "|" + p.getString("districtName")
				+ "|" + p.getString("hospitalName") + "|" + p.getString("departmentName"));
		// Searching area 110000 by the URL-encoded unit name must return the id the profile holds
		// as hospitalId.
		JSONObject found = new JSONObject(HttpUtils.executeHttpGet("http://www.app-server.example/rest/area/110000/search",
				"key=" + java.net.URLEncoder.encode(unit, "UTF-8")));
		assertEquals(p.getString("hospitalId"), found.getJSONArray("data").getJSONObject(0).getString("id"));
		// A second create of the same name under the same parent is answered with result 505.
		assertEquals("505", new JSONObject(HttpUtils.executeHttpPost("https://www.medarea.example/rest/area/create",
				"type=10&parent=110000&name=" + java.net.URLEncoder.encode(unit, "UTF-8"))).getString("result"));
	}

	@Test
	public void showProfileEditNameAndPassword() throws Exception {
		SettingActivity s = settings();
		// The new account's name and its login are shown before any edit.
		assertEquals("测试", text(s, R.id.userName));
		assertEquals(user[0], text(s, R.id.email));
		s.findViewById(R.id.userName).performClick();
		ShadowActivity.IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
		EditUserInfoActivity edit = open(EditUserInfoActivity.class, f.intent);
		assertEquals("测试", text(edit, R.id.edit_value));
		type(edit, R.id.edit_value, "李医生");
		edit.findViewById(R.id.right_button).performClick();
		// The edit screen is awaited until it is finishing before its result is handed back.
		until(edit::isFinishing);
		back(s, f, edit);
		assertEquals("李医生", text(s, R.id.userName));

		s.findViewById(R.id.editPassword).performClick();
		// The password screen is started without a result, so it is opened from the plain next
		// started intent.
		EditPasswordActivity pw = open(EditPasswordActivity.class, shadowOf(s).getNextStartedActivity());
		// In the first attempt both the original password and the confirmation are wrong, yet the
		// toast names the original password, so that check comes first.
		type(pw, R.id.oriPassword, "wrong1");
		type(pw, R.id.newPassword, "pass222");
		type(pw, R.id.confirmPassword, "pass223");
		pw.findViewById(R.id.right_button).performClick();
		untilToast("原始密码输入不正确，请重新输入！");
		// In the second attempt only the mismatch is left; the third attempt has all fields
		// agreeing.
		type(pw, R.id.oriPassword, Backend.PASS);
		pw.findViewById(R.id.right_button).performClick();
		untilToast("新密码与确认密码不一致");
		type(pw, R.id.confirmPassword, "pass222");
		pw.findViewById(R.id.right_button).performClick();
		untilToast("密码更新成功");
		assertEquals("pass222", prefs().getString("iclinicalpass", ""));
		assertEquals("pass222", GlobalConst.userPass);
		assertEquals("李医生", profile(user[0], "pass222").getString("name"));
		// After the change the old password is refused, and the profile is read with the new one.
		assertEquals("failure", Backend.login(user[0], Backend.PASS));
	}

	@Test
	public void changePhoneAndEmail() throws Exception {
		SettingActivity s = settings();
		// Both values differ per run: the mobile is 138 plus the first eight digits of nanoTime,
		// e.g. 1234567890123 gives 13812345678.
		String mobile = "138" + String.valueOf(System.nanoTime()).substring(0, 8), email = "n" + System.nanoTime() + "@test.example";
		// Here v == mobile compares references; it holds because v is the very string put into the
		// array from mobile.
		for (String v : new String[] { mobile, email }) {
			// Clearing toasts keeps the wait for the sent-code toast from matching the one left by
			// the previous pass.
			ShadowToast.reset();
			s.findViewById(v == mobile ? R.id.phoneLayout : R.id.emailLayout).performClick();
			ShadowActivity.IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
			ModifyPhoneOrEmailActivity m = open(ModifyPhoneOrEmailActivity.class, f.intent);
			assertEquals(v == mobile ? "修改手机号" : "修改邮箱", text(m, R.id.title_value));
			type(m, R.id.username, v);
			m.findViewById(R.id.sendVerificationCode).performClick();
			// The send button shows a dialog that must be tapped before the code goes out; the
			// code is then read from the backend log.
			clickInDialog("点击验证");
			untilToast(str(R.string.verifyCodeSendSuccess));
			type(m, R.id.verificationCode, code(v));
			m.findViewById(R.id.right_button).performClick();
			until(m::isFinishing);
			back(s, f, m);
			assertEquals(v, text(s, v == mobile ? R.id.phone : R.id.email));
		}
		// Logging in with the new mobile shows that it now works as a login.
		JSONObject p = profile(mobile, Backend.PASS);
		assertEquals(mobile + "|" + email, p.getString("phoneNum") + "|" + p.getString("email"));
		assertEquals(email, prefs().getString("iclinicaluser", ""));
	}

	@Test
	public void verifyIdentityAsStudentThenDoctor() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.userAuth).performClick();
		// Without area information the verify row answers with this toast.
		assertEquals("请完善地区信息", ShadowToast.getTextOfLatestToast());
		// Sets area, hospital and department ids through the app's HTTP client; a new login and a
		// new settings screen then load them.
		HttpUtils.executeHttpPost("http://www.medapp.example/rest/user/updateProfile",
				"provinceId=320000&cityId=320100&districtId=320102&hospitalId=900022&departmentId=8");
		Backend.login(user[0]);
		s = settings();
		// String literals are interned, so job == "学生" matches the array's literal.
		for (String job : new String[] { "学生", "医生" }) {
			s.findViewById(R.id.userAuth).performClick();
			ShadowActivity.IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
			UserInfoAuthActivity auth = open(UserInfoAuthActivity.class, f.intent);
			assertEquals("南京医科大学", text(auth, R.id.tv_hospital));
			auth.findViewById(R.id.job).performClick();
			choose(auth, job);
			// Only the student choice shows the number field; a first request without number and
			// name is refused with a toast.
			assertEquals(job == "学生" ? View.VISIBLE : View.GONE, auth.findViewById(R.id.num).getVisibility());
			if (job == "学生") {
				auth.findViewById(R.id.request_verify).performClick();
				assertEquals("请输入信息^v^", ShadowToast.getTextOfLatestToast());
				type(auth, R.id.num, "2019001");
				type(auth, R.id.name, "王同学");
			}
			auth.findViewById(R.id.request_verify).performClick();
			back(s, f, auth);
			// verifyType is 1 after the student request and 2 after the doctor's, awaited in the
			// stored preferences.
			final String type = job == "学生" ? "1" : "2";
			until(new Callable<Boolean>() {
				public Boolean call() {
					return type.equals(prefs().getString("verifyType", ""));
				}
			});
			// The icon is checked by the resource it was created from: auth after the student
			// request, authing after the doctor's.
			assertEquals(job == "学生" ? R.drawable.auth : R.drawable.authing,
					shadowOf(((ImageView) s.findViewById(R.id.userAuth)).getDrawable()).getCreatedFromResId());
			assertEquals(type, profile(user[0], Backend.PASS).getString("verifyType"));
		}
	}

	/** The media store, which hands the camera a content Uri for the app's file Uri. */
	public static class Media extends android.content.ContentProvider {
		/**
		 * Whatever method is named, this answers with a bundle holding one fixed content Uri under
		 * EXTRA_STREAM.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		/**
		 * The other members accept creation and return empty answers: no cursor, type or Uri, and
		 * zero rows changed.
		 */
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(android.net.Uri u) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(android.net.Uri u, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void avatarQrCodeCacheAndFeedback() throws Exception {
		// Registers Media under the authority media, so calls the screen makes to that authority
		// reach the stub above.
		org.robolectric.Robolectric.setupContentProvider(Media.class, "media");
		SettingActivity s = settings();
		s.findViewById(R.id.headImg).performClick();
		// Avatar dialog item 0 asks for a camera capture; after an OK result the next screen gets
		// the temporary capture file's path.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(shadowOf(s).getNextStartedActivityForResult().intent.getStringExtra("filePath").endsWith("capture_tmpimage.jpg"));

		s.findViewById(R.id.headImg).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent album = shadowOf(s).getNextStartedActivityForResult().intent;
		// Item 1 picks from the album: a real 300 by 200 PNG is written to the cache so the next
		// screen gets a decodable file.
		File photo = new File(s.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(s).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
		ShadowActivity.IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
		HeadImageActivity head = open(HeadImageActivity.class, f.intent);
		head.findViewById(R.id.right_button).performClick();
		until(head::isFinishing);
		back(s, f, head);
		// The uploaded image's address is stored locally, matches the profile and can be fetched.
		String url = prefs().getString("headImageUrl", "");
		assertEquals(url, profile(user[0], Backend.PASS).getString("headImageUrl"));
		assertNotNull(HttpUtils.executeHttpGet(url, ""));

		s.findViewById(R.id.erwei).performClick();
		// The QR dialog's view is the image itself. Its pixels are copied one int each with a row
		// stride equal to the width, so a w by h code fills w*h entries.
		Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView())
				.getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("userId:" + user[1], new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

		// Clearing the cache and sending feedback each ask for confirmation first.
		s.findViewById(R.id.settingClear).performClick();
		confirm();
		assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.feedback).performClick();
		confirm();
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutAndTheNextStartAsksAgain() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.exitUser).performClick();
		confirm();
		// Signing out starts login, finishes settings, empties the userInfo preferences and sets
		// the static user id to an empty string.
		Intent login = shadowOf(s).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
		assertEquals("", GlobalConst.userId);
		LoginActivity l = open(LoginActivity.class, login);
		// With nothing stored, the new login screen starts no other screen within two seconds and
		// shows an empty username.
		assertNull(started(l, 2000));
		assertEquals("", text(l, R.id.username));
	}
}
