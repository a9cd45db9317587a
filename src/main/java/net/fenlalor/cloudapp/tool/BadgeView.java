/*
 * Draws a small red dot on a target view's overlay, so the target's layout and children are
 * untouched. The drawable is added to the overlay once, in the constructor. Every show, hide,
 * position change and target layout change goes through place(). place() recomputes the bounds
 * from the target's current size and switches visibility by setting the alpha to 255 or 0, without
 * removing the drawable.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 目标视图上的小红点。画在目标的浮层(ViewOverlay)上，不改动布局。
 */
public class BadgeView extends GradientDrawable {

	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final int POSITION_CENTER = 5;

	private final View target;
	/**
	 * Dot diameter in pixels, converted once from 8dp at construction.
	 */
	private final int size;
	private int position = POSITION_TOP_RIGHT;
	/**
	 * Starts false, so a new badge is fully transparent until show() is called.
	 */
	private boolean shown = false;

	public BadgeView(Context context, View target) {
		this.target = target;
		size = ResolutionUtils.dip2px(context, 8);
		setShape(OVAL);
		setColor(Color.RED);
		target.getOverlay().add(this);
		// The target is 0x0 before its first layout, so the bounds have to be recomputed whenever
		// it is laid out again.
		target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				place();
			}
		});
		place();
	}

	public void show() {
		shown = true;
		place();
	}

	public void hide() {
		shown = false;
		place();
	}

	/** 1左上 2右上 3左下 4右下 5居中 */
	public void setBadgePosition(int position) {
		this.position = position;
		place();
	}

	private void place() {
		int w = target.getWidth(), h = target.getHeight();
		// Any value outside 1 to 5 leaves both left and top false, so the dot falls to the
		// bottom-right corner.
		boolean left = position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT;
		boolean top = position == POSITION_TOP_LEFT || position == POSITION_TOP_RIGHT;
		// Example for a 100x60 target with size 16: top-right gives x 84 and y 0, and center gives
		// x 42 and y 22.
		int x = position == POSITION_CENTER ? (w - size) / 2 : left ? 0 : w - size;
		int y = position == POSITION_CENTER ? (h - size) / 2 : top ? 0 : h - size;
		setBounds(x, y, x + size, y + size);
		setAlpha(shown ? 255 : 0);
		// Overlay drawables are redrawn with the target, so invalidating it makes the new bounds
		// and alpha visible.
		target.invalidate();
	}
}
