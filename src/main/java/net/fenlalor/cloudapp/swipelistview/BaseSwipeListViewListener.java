/*
 * Implements every SwipeListViewListener callback as a no-op, so a caller can subclass it and
 * override only the events it handles.
 */
package net.fenlalor.cloudapp.swipelistview;

/**
 * SwipeListViewListener with empty bodies: override only what is needed.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public void onMove(int position, float x) {
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	@Override
	public int onChangeSwipeMode(int position) {
		// The only callback that returns a value, and it returns -1 for every position.
		return -1;
	}
}
