package net.fenlalor.cloudapp.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers over the stubs: start them, register users through the backend, log in with the app's task. */
public class Backend {
	public static final String PASS = "secret1";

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
}
