/*
 * Tracks a vertical drag with a state machine. A gesture starts IDLE and becomes PULL_DOWN or
 * PULL_UP once it passes the touch slop, provided the matching listener is set and the content
 * can't scroll that way. The header or footer bar then grows by half the finger travel. Releasing
 * at or past the threshold sets REFRESHING, holds the bar at threshold height and calls the
 * listener. The caller must then call the matching complete method, which returns to IDLE and
 * collapses the bar.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container around one scrolling child (ListView, GridView, ScrollView): pulling down at
 * the child's top shows a header and refreshes, pulling up at its bottom shows a footer and loads
 * more.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * REFRESHING blocks new pulls until onHeaderRefreshComplete or onFooterRefreshComplete resets
	 * mMode.
	 */
	private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3;
	private TextView mHeader;
	private TextView mFooter;
	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterRefreshListener mFooterListener;
	private CharSequence mLastUpdated;
	private int mMode = IDLE;
	private float mStartY;
	private int mThreshold;
	private int mTouchSlop;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The trigger height is 60dp: at density 2 that is 120 pixels of bar, i.e. 240 pixels of
		// finger travel.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = newBar(Gravity.BOTTOM);
		mFooter = newBar(Gravity.TOP);
		// The header is added with zero height before any inflated children, so it stays first.
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private TextView newBar(int gravity) {
		TextView bar = new TextView(getContext());
		bar.setGravity(gravity | Gravity.CENTER_HORIZONTAL);
		bar.setTextColor(0xFF666666);
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// the content takes the room left by the header and the footer
		for (int i = 1; i < getChildCount(); i++) {
			LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
		}
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mFooterListener = listener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		mLastUpdated = lastUpdated;
	}

	public void onHeaderRefreshComplete() {
		mMode = IDLE;
		show(mHeader, 0, "下拉刷新");
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onHeaderRefreshComplete();
	}

	public void onFooterRefreshComplete() {
		mMode = IDLE;
		show(mFooter, 0, "上拉加载更多");
	}

	private void show(TextView bar, int height, String text) {
		LayoutParams lp = (LayoutParams) bar.getLayoutParams();
		if (lp != null) {
			// Negative heights clamp to zero; lp is null while the bar is not attached.
			lp.height = Math.max(height, 0);
			bar.setLayoutParams(lp);
		}
		// Only the header shows the last-updated text, on a second line.
		if (bar == mHeader && mLastUpdated != null && mLastUpdated.length() > 0) {
			bar.setText(text + "\n" + mLastUpdated);
		} else {
			bar.setText(text);
		}
	}

	private int pulled(TextView bar) {
		return bar.getLayoutParams() == null ? 0 : bar.getLayoutParams().height;
	}

	private boolean canPull(float dy) {
		// A pull down needs a header listener. A pull up needs a footer listener and a footer
		// attached by onFinishInflate, which runs only when the view is inflated.
		if (dy > 0 ? mHeaderListener == null : mFooterListener == null || mFooter.getParent() == null) {
			return false;
		}
		// Skips the header and the footer. Any content child, or visible view inside it, that can
		// still scroll against the drag blocks the pull; direction -1 tests upward scrolling for a
		// downward drag.
		for (int i = 1; i < getChildCount() - 1; i++) {
			if (canScroll(getChildAt(i), dy > 0 ? -1 : 1)) {
				return false;
			}
		}
		return true;
	}

	/** Whether a shown view, or a view inside it, can still scroll that way. */
	private static boolean canScroll(View view, int direction) {
		if (view.getVisibility() != VISIBLE) {
			return false;
		}
		if (view.canScrollVertically(direction)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (canScroll(((ViewGroup) view).getChildAt(i), direction)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean startPull(float y) {
		float dy = y - mStartY;
		// A pull starts only from IDLE after the drag exceeds the slop; mStartY moves to that
		// point, so the bar grows from zero instead of jumping by the slop.
		if (mMode == IDLE && Math.abs(dy) > mTouchSlop && canPull(dy)) {
			mMode = dy > 0 ? PULL_DOWN : PULL_UP;
			mStartY = y;
		}
		// Also true for a pull already under way, so later moves keep counting as pull moves.
		return mMode == PULL_DOWN || mMode == PULL_UP;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Records the start in screen coordinates and leaves the down to the child.
			mStartY = e.getRawY();
			return false;
		}
		// Once a move turns into a pull this returns true, so the child gets a cancel and the rest
		// of the gesture comes to onTouchEvent.
		return e.getAction() == MotionEvent.ACTION_MOVE && startPull(e.getRawY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float y = e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = y;
			// Taking the down is needed to receive the moves that follow; during a refresh the
			// gesture is declined.
			return mMode != REFRESHING;
		case MotionEvent.ACTION_MOVE:
			if (startPull(y)) {
				// The bar height is half the travel: a 200-pixel drag down gives a 100-pixel
				// header, and the label changes once the height reaches mThreshold.
				int pulled = (int) ((mMode == PULL_DOWN ? y - mStartY : mStartY - y) / 2);
				if (mMode == PULL_DOWN) {
					show(mHeader, pulled, pulled >= mThreshold ? "释放刷新" : "下拉刷新");
				} else {
					show(mFooter, pulled, pulled >= mThreshold ? "释放加载更多" : "上拉加载更多");
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Uses the bar height set by the last move, not the finger position at release.
			if (mMode == PULL_DOWN && pulled(mHeader) >= mThreshold) {
				mMode = REFRESHING;
				show(mHeader, mThreshold, "正在刷新...");
				mHeaderListener.onHeaderRefresh(this);
			} else if (mMode == PULL_UP && pulled(mFooter) >= mThreshold) {
				mMode = REFRESHING;
				show(mFooter, mThreshold, "正在加载...");
				mFooterListener.onFooterRefresh(this);
			} else if (mMode != REFRESHING) {
				onHeaderRefreshComplete();
				onFooterRefreshComplete();
			}
			return true;
		}
		return super.onTouchEvent(e);
	}
}
