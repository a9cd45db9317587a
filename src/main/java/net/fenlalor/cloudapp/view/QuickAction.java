package net.fenlalor.cloudapp.view;

import android.content.Context;

/**
 * One choice of a QuickActionWidget, by its title.
 */
public class QuickAction {

	final CharSequence mTitle;

	public QuickAction(Context context, int titleResId) {
		mTitle = context.getText(titleResId);
	}
}
