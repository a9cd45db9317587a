/*
 * Extends XListView with horizontal swiping per row. handleSwipe drags a row's front view left,
 * snaps it open or shut on release, and records at most one open row. Because rows are recycled
 * views, layoutChildren reapplies that open position and sets click listeners on each row's front
 * and back views. Events go to the optional SwipeListViewListener, with positions as given by
 * pointToPosition.
 */
package net.fenlalor.cloudapp.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.fenlalor.cloudapp.view.XListView;

/**
 * XListView whose rows slide left to show what lies behind them. A row layout holds a back view
 * (id "back", e.g. a delete button) and over it a front view (id "front"). Positions given to the
 * listener count the header row, so the first data row is 1.
 */
public class SwipeListView extends XListView {

	private SwipeListViewListener mSwipeListener;
	private float mOffsetLeft;
	private int mTouchSlop;
	private int mFrontId;
	private int mBackId;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private View mFront;
	private int mDownPosition = INVALID_POSITION;
	private int mOpenedPosition = INVALID_POSITION;
	private View mOpenedFront;

	private final OnClickListener mFrontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOpenedPosition != INVALID_POSITION) {
				closeOpenedItems();
			} else if (mSwipeListener != null) {
				mSwipeListener.onClickFrontView(getPositionForView(v));
			}
		}
	};

	private final OnClickListener mBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSwipeListener != null) {
				mSwipeListener.onClickBackView(getPositionForView(v));
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The ids are looked up by name in the app package at runtime. A result of 0 means no such
		// id exists; findFront then returns null and no row can be swiped.
		mFrontId = getResources().getIdentifier("front", "id", context.getPackageName());
		mBackId = getResources().getIdentifier("back", "id", context.getPackageName());
	}

	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mSwipeListener = listener;
	}

	public void closeOpenedItems() {
		if (mOpenedFront != null) {
			mOpenedFront.setTranslationX(0);
			if (mSwipeListener != null) {
				// Reports fromRight as true. The open state is cleared even when no front view was
				// recorded.
				mSwipeListener.onClosed(mOpenedPosition, true);
			}
		}
		mOpenedFront = null;
		mOpenedPosition = INVALID_POSITION;
	}

	/** How far a row slides: all but offsetLeft of the list width. */
	private int openDistance() {
		// Example: a width of 1080 and an offsetLeft of 300 give 780. The result is never
		// negative, so an offset wider than the list gives no slide.
		return Math.max(0, getWidth() - (int) mOffsetLeft);
	}

	private View findFront(View row) {
		return mFrontId == 0 || row == null ? null : row.findViewById(mFrontId);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = findFront(row);
			if (front == null) {
				continue;
			}
			// first + i maps the child to its adapter position, so the open offset follows the
			// position rather than the recycled view. mOpenedFront is updated to the view that now
			// shows that position.
			boolean opened = first + i == mOpenedPosition;
			front.setTranslationX(opened ? -openDistance() : 0);
			if (opened) {
				mOpenedFront = front;
			}
			// Listeners are set on every layout pass, so rows created or recycled since the last
			// pass also get them.
			front.setOnClickListener(mFrontClick);
			View back = mBackId == 0 ? null : row.findViewById(mBackId);
			if (back != null) {
				back.setOnClickListener(mBackClick);
			}
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// rows without a front view are tapped as a whole
		if (mSwipeListener != null && findFront(view) == null && position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount()) {
			mSwipeListener.onClickFrontView(position);
		}
		// The super call still runs, so an ordinary OnItemClickListener fires as well.
		return super.performItemClick(view, position, id);
	}

	private boolean handleSwipe(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			// DOWN returns false, so the list keeps its normal press and scroll handling until a
			// drag is recognized.
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			mFront = mDownPosition == INVALID_POSITION ? null
					: findFront(getChildAt(mDownPosition - getFirstVisiblePosition()));
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mFront == null) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			if (!mSwiping) {
				// A move counts as a swipe only once the horizontal distance passes the touch slop
				// and exceeds the vertical distance. Before that, vertical scrolling is left
				// alone.
				if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
					return false;
				}
				mSwiping = true;
				if (mDownPosition != mOpenedPosition) {
					closeOpenedItems();
					if (mSwipeListener != null) {
						mSwipeListener.onStartOpen(mDownPosition, 0, false);
					}
				} else if (mSwipeListener != null) {
					mSwipeListener.onStartClose(mDownPosition, false);
				}
				// Once swiping starts, the parent may no longer take the gesture. The list also
				// receives a cancel, which drops any pressed row or scroll in progress.
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			float base = mDownPosition == mOpenedPosition ? -openDistance() : 0;
			// Clamped to [-openDistance, 0]. Example: with a distance of 780 and the row already
			// open, a drag right by 200 gives -780 + 200 = -580.
			float x = Math.max(-openDistance(), Math.min(0, base + dx));
			mFront.setTranslationX(x);
			if (mSwipeListener != null) {
				mSwipeListener.onMove(mDownPosition, x);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSwiping) {
				return false;
			}
			mSwiping = false;
			// Past halfway the row snaps open: with a distance of 780, -580 < -390 stays open,
			// while -280 closes. Closing the row that was open also clears the saved open state.
			if (mFront.getTranslationX() < -openDistance() / 2f) {
				mFront.setTranslationX(-openDistance());
				mOpenedPosition = mDownPosition;
				mOpenedFront = mFront;
				if (mSwipeListener != null) {
					mSwipeListener.onOpened(mDownPosition, false);
				}
			} else {
				mFront.setTranslationX(0);
				if (mDownPosition == mOpenedPosition) {
					closeOpenedItems();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both entry points run handleSwipe, so a drag is caught whether the touch starts on a
		// child view or on the list. Once interception returns true, later events arrive through
		// onTouchEvent.
		return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onTouchEvent(ev);
	}
}
