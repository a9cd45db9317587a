/*
 * Contract for a touch gesture detector that takes motion events, reports whether a scale is in
 * progress, and notifies one listener.
 */
package net.fenlalor.cloudapp.view.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public void setOnGestureListener(OnGestureListener listener);
}
