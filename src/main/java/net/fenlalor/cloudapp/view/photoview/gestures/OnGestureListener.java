/*
 * Callbacks a gesture detector fires with drag deltas, a fling's start point and velocity, or a
 * scale factor around a focus point.
 */
package net.fenlalor.cloudapp.view.photoview.gestures;

public interface OnGestureListener {
	public void onDrag(float dx, float dy);

	public void onFling(float startX, float startY, float velocityX, float velocityY);

	public void onScale(float scaleFactor, float focusX, float focusY);
}
