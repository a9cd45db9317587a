/*
 * Keeps the added actions in order and builds new content from them on every show, through the
 * subclass's createContent. The content is measured unconstrained so the popup can be centred over
 * the anchor with its bottom edge at the anchor's top. Clicks come back through onActionClicked,
 * which dismisses the popup before it notifies the listener.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup of QuickActions shown above an anchor view; a tap dismisses it and reports the choice's
 * position in the order the actions were added.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	protected final Context mContext;
	private final List<QuickAction> mActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Context context) {
		super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContext = context;
		// Focusable and outside-touchable, with a background drawable set, let a tap outside or
		// the back key dismiss the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/** Builds the content view from the actions; each choice calls onActionClicked(position). */
	protected abstract View createContent(List<QuickAction> actions);

	protected void onActionClicked(int position) {
		dismiss();
		if (mListener != null) {
			mListener.onQuickActionClicked(this, position);
		}
	}

	public void addQuickAction(QuickAction action) {
		mActions.add(action);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		View content = createContent(mActions);
		setContentView(content);
		// The measured size is needed before showing to work out the position.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2,
				location[1] - content.getMeasuredHeight());
	}
}
