package net.fenlalor.cloudapp.view;

import android.content.Context;

/**
 * One entry of a TitlePopup: a title with an icon.
 */
public class ActionItem {

	CharSequence mTitle;
	int mDrawableId;

	public ActionItem(Context context, String title, int drawableId) {
		mTitle = title;
		mDrawableId = drawableId;
	}

	public void setItemTv(String title) {
		mTitle = title;
	}
}
