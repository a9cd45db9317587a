package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull container of the chat screens: pulling down at the top of the messages loads older
 * ones. Same behaviour as PullToRefreshView, with listeners typed for this view.
 */
public class PullToLoadMoreView extends PullToRefreshView {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToLoadMoreView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToLoadMoreView view);
	}

	public PullToLoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(final OnHeaderRefreshListener listener) {
		setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				listener.onHeaderRefresh(PullToLoadMoreView.this);
			}
		});
	}

	public void setOnFooterRefreshListener(final OnFooterRefreshListener listener) {
		setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				listener.onFooterRefresh(PullToLoadMoreView.this);
			}
		});
	}
}
