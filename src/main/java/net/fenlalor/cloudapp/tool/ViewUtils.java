/*
 * Attaches a watcher that keeps an EditText's integer value in range and shows a toast when it
 * corrects the value, and sets the activity window's alpha.
 */
package net.fenlalor.cloudapp.tool;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class ViewUtils {

	/** 限定输入的数值在[min, max]内：超过max改为max，位数达到min的位数仍小于min时清空，并提示 */
	public static void setRegion(final EditText edit, final Activity activity, final String tooLowMsg,
			final String tooHighMsg, final int max, final int min) {
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int value;
				try {
					value = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					// Empty text, text that is not a number and text past the int range are left
					// as typed.
					return;
				}
				if (value > max) {
					Toast.makeText(activity, tooHighMsg, Toast.LENGTH_SHORT).show();
					// setText runs this watcher again, but the new value equals max, so it stops
					// there; the cursor is then moved to the end.
					edit.setText(String.valueOf(max));
					edit.setSelection(edit.length());
				} else if (value < min && s.length() >= String.valueOf(min).length()) {
					Toast.makeText(activity, tooLowMsg, Toast.LENGTH_SHORT).show();
					edit.setText("");
				}
			}
		});
	}

	/** 设置窗口背景透明度 */
	public static void setBackgroundAlpha(Activity activity, float alpha) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		activity.getWindow().setAttributes(lp);
	}
}
