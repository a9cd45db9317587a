/*
 * Keeps ActionItems in order and rebuilds its row from them on each show, so titles changed
 * through setItemTv appear the next time. Each item becomes an equal-width white label with its
 * icon on the left; a click dismisses the popup, then passes the item and its index to the
 * listener. The width and height given at construction set both the layout and the position: the
 * popup opens 10 pixels left of the anchor, centred on it vertically.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small dark bar of ActionItems shown to the left of its anchor (e.g. 赞 / 评论).
 */
public class TitlePopup extends PopupWindow {

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	private Context mContext;
	private LinearLayout mBar;
	private List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mListener;

	public TitlePopup(Context context, int width, int height) {
		super(width, height);
		mContext = context;
		mBar = new LinearLayout(context);
		mBar.setBackgroundColor(0xEE333333);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		setContentView(mBar);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void addAction(ActionItem item) {
		mItems.add(item);
	}

	public ActionItem getAction(int position) {
		return mItems.get(position);
	}

	public void setItemOnClickListener(OnItemOnClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		// Clears the labels of an earlier show so repeated shows don't add duplicates.
		mBar.removeAllViews();
		for (int i = 0; i < mItems.size(); i++) {
			final int position = i;
			final ActionItem item = mItems.get(i);
			TextView tv = new TextView(mContext);
			tv.setText(item.mTitle);
			tv.setTextColor(0xFFFFFFFF);
			tv.setGravity(Gravity.CENTER);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.mDrawableId, 0, 0, 0);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mListener != null) {
						mListener.onItemClick(item, position);
					}
				}
			});
			// Zero width with weight 1 splits the popup width evenly among the items.
			mBar.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getWidth() - 10,
				location[1] + (anchor.getHeight() - getHeight()) / 2);
	}
}
