/*
 * Drives the login, registration and password-reset screens against the stub backend, with a reset
 * before each test. Screens are opened directly and given input. Outcomes are read from toasts,
 * from the next started screen or service, from the static session fields in GlobalConst and the
 * userInfo preferences, and from the profile read back through an HTTP login. Entering the app
 * means Home starts, NoticeService starts and the login screen finishes, as assertEntersHome
 * checks.
 */
package net.fenlalor.cloudapp.lrr;

import static net.fenlalor.cloudapp.lrr.Screens.*;
import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.HomeActivity;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.stubs.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, start with or without a session or network, register, reset the password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	private static void assertEntersHome(LoginActivity login) throws Exception {
		// Allows up to ten seconds for the login round trip before the started screen is read.
		Intent home = started(login, 10000);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(NoticeService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void logIn() throws Exception {
		String[] u = Backend.register();
		LoginActivity login = open(LoginActivity.class, null);
		assertNull(started(login, 1000)); // no session, nothing stored: the screen stays
		type(login, R.id.username, "12345");
		login.findViewById(R.id.loginBtn).performClick();
		// The short username is refused on the click itself: the toast is asserted without
		// waiting.
		assertEquals(str(R.string.result507), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		type(login, R.id.username, u[0]);
		type(login, R.id.password, "wrong1");
		login.findViewById(R.id.loginBtn).performClick();
		// A wrong password empties the password field and leaves the user id null, not empty.
		untilToast(str(R.string.result503));
		assertEquals("", text(login, R.id.password));
		assertNull(GlobalConst.userId);

		type(login, R.id.password, Backend.PASS);
		login.findViewById(R.id.loginBtn).performClick();
		// After a good login the static fields and the stored login and name come from the
		// account.
		assertEntersHome(login);
		assertEquals(u[1], GlobalConst.userId);
		assertEquals(Backend.PASS, GlobalConst.userPass);
		assertEquals(u[0], prefs().getString("iclinicaluser", ""));
		assertEquals("测试", prefs().getString("name", ""));
	}

	@Test
	public void startWithLiveOrExpiredSession() throws Exception {
		String[] u = Backend.register();
		Backend.login(u[0]);
		// Kept for comparison: an equal code after start means no new login was made.
		String code = GlobalConst.code;
		assertEntersHome(open(LoginActivity.class, null));
		assertEquals(code, GlobalConst.code); // the live session is kept, no new login

		reset(); // a new process: the session cookie is gone, the stored login stays
		assertEntersHome(open(LoginActivity.class, null));
		assertEquals(u[1], GlobalConst.userId);
		// After reset the stored login logs in again, which yields a different session code.
		assertTrue(!code.equals(GlobalConst.code));
	}

	@Test
	public void startOfflineWithStoredUser() throws Exception {
		String[] u = Backend.register();
		Backend.login(u[0]);
		reset();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Home is started during open without any wait, and no user id is
		// set.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = open(LoginActivity.class, null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertNull(GlobalConst.userId);
	}

	@Test
	public void registerByMobileAndCompleteProfile() throws Exception {
		// 139 plus the first eight digits of nanoTime gives an eleven-digit mobile that differs
		// per run.
		String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		RegisterActivity reg = open(RegisterActivity.class, null);
		type(reg, R.id.username, mobile);
		reg.findViewById(R.id.sendVerificationCode).performClick();
		clickInDialog("点击验证");
		untilToast(str(R.string.verifyCodeSendSuccess));
		type(reg, R.id.verificationCode, code(mobile));
		type(reg, R.id.password, "abc123");
		type(reg, R.id.name, "王医生");
		reg.findViewById(R.id.CreateAccount).performClick();
		// Creating the account starts the detail step and already sets a user id.
		Intent next = started(reg, 10000);
		assertEquals(RegisterDetailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(GlobalConst.userId.length() > 0);

		RegisterDetailActivity detail = open(RegisterDetailActivity.class, next);
		detail.findViewById(R.id.address).performClick();
		// Area, hospital and department are picked through the same choosers settings uses.
		choose(detail, "广东省", "广州市", "天河区");
		assertEquals("广东省  广州市  天河区", text(detail, R.id.province));
		detail.findViewById(R.id.hospital).performClick();
		choose(detail, "广东省人民医院");
		assertEquals("广东省人民医院", text(detail, R.id.hospitalName));
		detail.findViewById(R.id.department).performClick();
		choose(detail, "急诊科");
		assertEquals("急诊科", text(detail, R.id.keshiName));
		detail.findViewById(R.id.dataTime).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May: the label reads 1990-5-20 and the
		// profile stores month 5.
		date.updateDate(1990, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-5-20", text(detail, R.id.showTime));
		detail.findViewById(R.id.saveInfor).performClick();
		// Saving shows the welcome toast, starts NoticeService and opens Home.
		untilToast("欢迎回来！");
		assertEquals(NoticeService.class.getName(), shadowOf(detail).getNextStartedService().getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), started(detail, 1000).getComponent().getClassName());

		JSONObject p = profile(mobile, "abc123");
		assertEquals(GlobalConst.userId, p.getString("userId"));
		// The profile read with the new mobile and password holds every value entered across both
		// steps.
		assertEquals("王医生|广东省|广州市|天河区|广东省人民医院|急诊科|1990|5|20", p.getString("name") + "|"
				+ p.getString("provinceName") + "|" + p.getString("cityName") + "|" + p.getString("districtName") + "|"
				+ p.getString("hospitalName") + "|" + p.getString("departmentName") + "|" + p.getString("birthYear") + "|"
				+ p.getString("birthMonth") + "|" + p.getString("birthDay"));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		String[] u = Backend.register();
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, null);
		type(reset, R.id.username, u[0]);
		reset.findViewById(R.id.sendVerificationCode).performClick();
		// Unlike registration, the reset screen sends its code without a dialog tap.
		untilToast("验证码已经发送，请注意查收");
		type(reset, R.id.verificationCode, code(u[0]));
		type(reset, R.id.password, "newpass9");
		reset.findViewById(R.id.resetPasswordBtn).performClick();
		untilToast("重置密码成功");
		// A successful reset starts login; that intent opens the screen, and the new password
		// enters the app.
		Intent login = started(reset, 1000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEntersHome(open(LoginActivity.class, login));
		assertEquals(u[1], GlobalConst.userId);
		assertEquals("newpass9", GlobalConst.userPass);
	}

	@Test
	public void codesMustMatchTheAccount() throws Exception {
		String[] u = Backend.register();
		RegisterActivity reg = open(RegisterActivity.class, null);
		type(reg, R.id.username, u[0]);
		reg.findViewById(R.id.sendVerificationCode).performClick();
		untilToast(str(R.string.result505)); // already registered: no code
		String email = "x" + System.nanoTime() + "@test.example";
		type(reg, R.id.username, email);
		reg.findViewById(R.id.sendVerificationCode).performClick();
		untilToast(str(R.string.verifyCodeSendSuccess));
		// Picks a code sure to differ from the one sent: 000000, or 111111 when the real code is
		// 000000.
		type(reg, R.id.verificationCode, "000000".equals(code(email)) ? "111111" : "000000");
		type(reg, R.id.password, "abc123");
		type(reg, R.id.name, "赵医生");
		reg.findViewById(R.id.CreateAccount).performClick();
		untilToast("创建账号失败");

		// Reset for an address never registered is refused with this toast.
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, null);
		type(reset, R.id.username, email); // never registered
		reset.findViewById(R.id.sendVerificationCode).performClick();
		untilToast("该账号未注册");
		type(reset, R.id.username, u[0]);
		// A code issued to another address does not reset this account's password.
		type(reset, R.id.verificationCode, code(email)); // another account's code
		type(reset, R.id.password, "newpass9");
		reset.findViewById(R.id.resetPasswordBtn).performClick();
		untilToast("重置密码失败");
		Backend.login(u[0]);
	}
}
