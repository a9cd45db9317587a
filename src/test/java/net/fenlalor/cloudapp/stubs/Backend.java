package net.fenlalor.cloudapp.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.ConcurrentModificationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.XmppTool;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helpers shared by the test classes: start the stubs, register users through the backend, log in with the app's
 * task; wait for the main looper and background tasks, open screens and read them.
 */
public class Backend {
	public static final String PASS = "secret1";
	/** How long until waits by default: the longest any test's own waiter allowed. */
	public static final long WAIT = 25000;

	/** Starts the stubs unless they run (STUB_IP, if set, picks a separate set). */
	public static void start() throws Exception {
		assertEquals(0, new ProcessBuilder("stubs/start").inheritIO().start().waitFor());
	}

	/** The backend's log, where it writes the codes the real service sends by SMS or e-mail. */
	public static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.run", "target/stubs"), "server.log")),
				StandardCharsets.UTF_8);
	}

	/** Registers through the backend (code read from its log) and drops that session; returns {login, userId}. */
	public static String[] register() throws Exception {
		String email = "u" + System.nanoTime() + "@test.example";
		HttpUtils.executeHttpPost("http://www.medapp.example/rest/user/verify/sendRegisterVerifyByEmail",
				"email=" + email + "&challenge=null&validate=null&status=null&seccode=null");
		Matcher m = Pattern.compile("verification code for " + Pattern.quote(email) + ": (\\d+)").matcher(log());
		assertTrue(m.find());
		JSONObject r = new JSONObject(HttpUtils.executeHttpPost("http://www.medapp.example/rest/user/registerwithverify",
				"email=" + email + "&verifyCode=" + m.group(1) + "&password=" + PASS + "&name=测试&registerBy=email"));
		assertEquals("200", r.getString("result"));
		CloudHttpClient.resetHttpClient();
		return new String[] { email, r.getJSONObject("data").getString("userId") };
	}

	/** Logs the app in as this user with PASS (the app's AutoLoginTask), which must succeed. */
	public static void login(String user) throws Exception {
		assertEquals(AutoLoginTask.LOGIN_SUCESS, login(user, PASS));
	}

	/** Runs the app's AutoLoginTask and returns what it hands its callback. */
	public static String login(String user, String pass) throws Exception {
		final String[] result = new String[1];
		AutoLoginTask task = new AutoLoginTask(RuntimeEnvironment.getApplication(), true, user, pass);
		task.setCallBack(new TaskCallback() {
			public void doback(String r) {
				result[0] = r;
			}
		});
		task.execute();
		for (int i = 0; i < 100 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return result[0];
	}

	/** Ends the app's background thread, XMPP connection and session. */
	public static void logout() {
		NoticeService.StopMonitorThread();
		XmppTool.closeConnection();
		CloudHttpClient.resetHttpClient();
	}

	/** A fresh process: stubs up, no session, no login in memory, no background thread or XMPP connection. */
	public static void reset() throws Exception {
		start();
		logout();
		GlobalConst.userId = GlobalConst.userPass = GlobalConst.code = null;
	}

	/** Starts NoticeService as LoginActivity does and waits (as until does) until it is online. */
	public static void online() throws Exception {
		online(false);
	}

	/** online, waiting as untilTicking does. */
	public static void onlineTicking() throws Exception {
		online(true);
	}

	private static void online(boolean tick) throws Exception {
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		poll(WAIT, () -> {
			try {
				for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
					if ("net.fenlalor.xmppready".equals(i.getAction())) return true;
			} catch (ConcurrentModificationException e) {
				// the service's thread broadcast meanwhile: look again at the next check
			}
			return false;
		}, tick);
	}

	/** A call outside the app's session, with this JSESSIONID if given (POST when there is a body). */
	public static String http(String url, String session, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (session != null) c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Idles the main looper (what is due, its clock left alone) until done holds; fails "timed out" after ms. */
	public static void until(long ms, Callable<Boolean> done) throws Exception {
		poll(ms, done, false);
	}

	/** Waits (until) for the AsyncTasks queued so far to have run their onPostExecute: one more is queued behind them. */
	public static void afterQueuedTasks() throws Exception {
		final boolean[] after = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				after[0] = true;
			}
		}.execute();
		until(() -> after[0]);
	}

	/** until, at most WAIT ms. */
	public static void until(Callable<Boolean> done) throws Exception {
		poll(WAIT, done, false);
	}

	/**
	 * Like until, but moves the main looper's clock on by 100 ms after each failed check, so delayed posts run as
	 * time passes (some screens' work waits on them); a condition already met costs no time.
	 */
	public static void untilTicking(Callable<Boolean> done) throws Exception {
		poll(WAIT, done, true);
	}

	private static void poll(long ms, Callable<Boolean> done, boolean tick) throws Exception {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(50)) {
			if (!tick) shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (tick) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits (until) for this toast, then clears the toasts. */
	public static void toast(String text) throws Exception {
		toast(text, false);
	}

	/** toast, waiting as untilTicking does. */
	public static void toastTicking(String text) throws Exception {
		toast(text, true);
	}

	private static void toast(String text, boolean tick) throws Exception {
		// among all toasts shown: NoticeService's own ("消息中心登陆成功.") may come at any time and stand over it
		poll(WAIT, () -> ShadowToast.showedToast(text), tick);
		ShadowToast.reset();
	}

	/** Waits (untilTicking) until the activity has started another, and takes that one's intent. */
	public static Intent nextTicking(Activity a) throws Exception {
		untilTicking(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The activity started next, which must be of this type. */
	public static Intent next(Activity a, Class<?> type) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	public static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
