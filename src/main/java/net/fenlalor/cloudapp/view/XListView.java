/*
 * Adds one header whose inner block's height is the downward pull, and one footer whose bottom
 * padding is the upward pull. onTouchEvent tracks the raw Y change between moves; at the list's
 * top or bottom it grows the header or the padding by that change divided by 1.8. On release it
 * starts a refresh or a load through the listener, or collapses. mPullRefreshing and mPullLoading
 * block new pulls until stopRefresh and stopLoadMore. Loading stays off until
 * setPullLoadEnable(true), and the footer is added on the first setAdapter.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header (always list position 0) and a "more" footer that loads
 * the next page when tapped or pulled up.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private boolean mFooterAdded;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mLastY = -1;
	private int mThreshold;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 60dp threshold is shared by header and footer; the footer hint's vertical padding is
		// a fifth of it.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(12);
		mHeaderContent.addView(mHeaderHint);
		mHeaderContent.addView(mHeaderTime);
		// The header item stays in the list; only its inner block's height changes, and it starts
		// at 0, hidden.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header);

		mFooterView = new LinearLayout(context);
		mFooterHint = new TextView(context);
		mFooterHint.setGravity(Gravity.CENTER);
		int pad = mThreshold / 5;
		mFooterHint.setPadding(0, pad, 0, pad);
		mFooterHint.setText("查看更多");
		mFooterHint.setVisibility(View.GONE);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag keeps repeated setAdapter calls from adding a second footer.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Clears any pending load, so toggling the setting also ends the loading state.
		mPullLoading = false;
		mFooterHint.setText("查看更多");
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新: " + time);
	}

	private int headerHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		// While a refresh runs the hint keeps its refreshing text instead of the pull labels.
		if (!mPullRefreshing) {
			mHeaderHint.setText(lp.height >= mThreshold ? "释放刷新" : "下拉刷新");
		}
	}

	private void setFooterPull(int pulled) {
		mFooterView.setPadding(0, 0, 0, Math.max(pulled, 0));
		if (!mPullLoading) {
			mFooterHint.setText(pulled >= mThreshold ? "松开载入更多" : "查看更多");
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is the change since the last move, not since the down; an mLastY of -1 means no
			// earlier point and gives 0.
			float dy = mLastY == -1 ? 0 : y - mLastY;
			mLastY = y;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (headerHeight() > 0 || dy > 0)) {
				// Once the header is open, upward moves shrink it too, so the user can push it
				// back; a 90-pixel drag adds 50 pixels. setSelection(0) keeps the list pinned at
				// the top while the header grows.
				setHeaderHeight(headerHeight() + (int) (dy / 1.8f));
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || dy < 0)) {
				setFooterPull(mFooterView.getPaddingBottom() - (int) (dy / 1.8f));
			}
			break;
		// Up, cancel and any other action end the pull.
		default:
			mLastY = -1;
			if (!mPullRefreshing && headerHeight() > 0) {
				// A header at or past the threshold starts a refresh and stays at threshold height
				// until stopRefresh; otherwise it collapses.
				if (mEnablePullRefresh && headerHeight() >= mThreshold) {
					mPullRefreshing = true;
					setHeaderHeight(mThreshold);
					mHeaderHint.setText("正在刷新...");
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			// The footer always springs back; padding at or past the threshold first calls
			// startLoadMore, which does nothing while loading is off or already running.
			if (mFooterView.getPaddingBottom() > 0) {
				if (mFooterView.getPaddingBottom() >= mThreshold) {
					startLoadMore();
				}
				setFooterPull(0);
			}
			break;
		}
		// super always gets the event, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}
}
