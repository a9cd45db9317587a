/*
 * Base for the app's activities. Each one registers with XXApp when created and is removed before
 * the framework destroys it. hideSoftInput closes the keyboard for a window token.
 */
package net.fenlalor.cloudapp.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.notice.XXApp;

public class BaseActivity extends Activity {

	protected DBManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XXApp.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		XXApp.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected void hideSoftInput(IBinder token) {
		// A null token, such as from a view that is not attached, is ignored.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
