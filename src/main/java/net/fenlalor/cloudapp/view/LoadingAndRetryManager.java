/*
 * Wraps a content view in a FrameLayout that takes its place in the parent. A spinner, an inflated
 * retry layout and an empty-text view are stacked over the content, and generate is the only way
 * in. All show methods go through one helper, so exactly one of the four views is visible at a
 * time, starting with the content. The listener receives the retry view once, during construction,
 * to attach its clicks.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;

/**
 * Puts a content view in a frame with a loading view, a retry view (R.layout.view_retry, holding
 * id_btn_retry) and an empty view, and shows one of the four at a time.
 */
public class LoadingAndRetryManager {

	private View mContent;
	private View mLoading;
	private View mRetry;
	private View mEmpty;

	private LoadingAndRetryManager(View content, OnLoadingAndRetryListener listener) {
		Context context = content.getContext();
		FrameLayout frame = new FrameLayout(context);
		ViewGroup parent = (ViewGroup) content.getParent();
		// Puts the frame into the content's slot with the same index and layout params, so the
		// surrounding layout is unchanged; without a parent the frame is not attached here.
		if (parent != null) {
			int index = parent.indexOfChild(content);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			parent.removeView(content);
			parent.addView(frame, index, lp);
		}
		mContent = content;
		frame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mLoading = new ProgressBar(context);
		frame.addView(mLoading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mRetry = LayoutInflater.from(context).inflate(R.layout.view_retry, frame, false);
		frame.addView(mRetry);
		TextView empty = new TextView(context);
		empty.setText("暂无数据");
		empty.setGravity(Gravity.CENTER);
		mEmpty = empty;
		frame.addView(mEmpty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		if (listener != null) {
			// Runs only after the retry view is inflated and added, so the listener can look up
			// id_btn_retry inside it.
			listener.setRetryEvent(mRetry);
		}
		showContent();
	}

	public static LoadingAndRetryManager generate(View content, OnLoadingAndRetryListener listener) {
		return new LoadingAndRetryManager(content, listener);
	}

	private void show(View view) {
		// The content becomes INVISIBLE rather than GONE, so it keeps its size and the frame does
		// not collapse around the overlay.
		mContent.setVisibility(view == mContent ? View.VISIBLE : View.INVISIBLE);
		mLoading.setVisibility(view == mLoading ? View.VISIBLE : View.GONE);
		mRetry.setVisibility(view == mRetry ? View.VISIBLE : View.GONE);
		mEmpty.setVisibility(view == mEmpty ? View.VISIBLE : View.GONE);
	}

	public void showLoading() {
		show(mLoading);
	}

	public void showRetry() {
		show(mRetry);
	}

	public void showContent() {
		show(mContent);
	}

	public void showEmpty() {
		show(mEmpty);
	}
}
