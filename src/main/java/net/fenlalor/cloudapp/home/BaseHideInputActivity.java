/*
 * Closes the soft keyboard when a touch starts outside the focused EditText's visible area.
 */
package net.fenlalor.cloudapp.home;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/** Hides the soft keyboard when the user touches outside the focused EditText. */
public class BaseHideInputActivity extends BaseActivity {

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				Rect r = new Rect();
				v.getGlobalVisibleRect(r);
				if (!r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					hideSoftInput(v.getWindowToken());
				}
			}
		}
		// The event is always passed on, so the touch still reaches its target.
		return super.dispatchTouchEvent(ev);
	}
}
