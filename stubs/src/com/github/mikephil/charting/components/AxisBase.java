// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.AxisBase: grid line style.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

public abstract class AxisBase extends ComponentBase {
	protected DashPathEffect mGridDashPathEffect;

	public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
		mGridDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
	}

	public DashPathEffect getGridDashPathEffect() {
		return mGridDashPathEffect;
	}
}
