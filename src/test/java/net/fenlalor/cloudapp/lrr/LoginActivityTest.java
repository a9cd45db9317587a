/*
 * Checks that this package's launcher entry resolves to LoginActivity. Once set up from that same
 * launcher intent, the screen must show two text fields and three visible buttons with non-empty
 * labels.
 */
package net.fenlalor.cloudapp.lrr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import net.fenlalor.cloudapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void startShowsTheLoginScreen() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The query is limited to this package, so match 0 is the app's own launcher activity; an
		// empty result would fail on get(0).
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

		// The launcher intent is handed to the activity, so it starts as it would from the home
		// screen.
		Activity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
		assertTrue(login.findViewById(R.id.username) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		for (int id : new int[] { R.id.loginBtn, R.id.registerBtn, R.id.resertpasswordBtn }) {
			Button button = (Button) login.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertTrue(button.getText().length() > 0);
		}
	}
}
