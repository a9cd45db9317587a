package net.fenlalor.cloudapp.lrr;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers for the account screens: waiting, picking from the choosers, reading the backend. */
class Screens {
	static void untilToast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The next screen the activity started, once it has (null if none within the time). */
	static Intent started(final Activity a, long timeout) throws Exception {
		try {
			until(timeout, new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(a).peekNextStartedActivity() != null;
				}
			});
		} catch (AssertionError e) {
			return null;
		}
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks the view showing this text inside the latest dialog (e.g. the captcha's), once it shows. */
	static void clickInDialog(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
			}
		});
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Opens the screen the caller started for a result, taps the row items[0] of its list (the next
	 * items on the screens that one opens), then hands each result back; returns the opened screen.
	 */
	static Activity choose(Activity caller, final String... items) throws Exception {
		ShadowActivity.IntentForResult f = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(f);
		final Activity a = open(Class.forName(f.intent.getComponent().getClassName()).asSubclass(Activity.class), f.intent);
		int listId = a instanceof SearchActivity ? R.id.search_result_list : R.id.List;
		final ListView l = (ListView) a.findViewById(listId);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return row(l, items[0]) >= 0;
			}
		});
		int pos = row(l, items[0]);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		if (items.length > 1) {
			String[] rest = new String[items.length - 1];
			System.arraycopy(items, 1, rest, 0, rest.length);
			choose(a, rest);
		}
		back(caller, f, a);
		return a;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity caller, ShadowActivity.IntentForResult f, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(f.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static int row(ListView l, String item) {
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (item.equals(l.getAdapter().getItem(i))) return i;
		return -1;
	}

	/** The last verification code the backend "sent" to this mobile or e-mail. */
	static String code(String login) throws Exception {
		Matcher m = Pattern.compile("verification code for " + Pattern.quote(login) + ": (\\d+)").matcher(Backend.log());
		String code = null;
		while (m.find()) code = m.group(1);
		assertNotNull(code);
		return code;
	}

	/** The user object the backend holds, read through a login (which replaces the app's session). */
	static JSONObject profile(String login, String pass) throws Exception {
		JSONObject r = new JSONObject(HttpUtils.executeHttpPost("http://www.medlearn.example/rest/user/login",
				"password=" + pass + "&email=" + login));
		assertEquals("200", r.getString("result"));
		return r.getJSONObject("data");
	}
}
