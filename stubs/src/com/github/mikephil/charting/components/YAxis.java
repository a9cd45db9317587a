// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.YAxis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	private Float mCustomMin;
	private Float mCustomMax;
	private boolean mLimitLinesBehindData;

	public void setAxisMinValue(float min) {
		mCustomMin = min;
	}

	public void setAxisMaxValue(float max) {
		mCustomMax = max;
	}

	/** The set minimum, or null to follow the data. */
	public Float getAxisMinValue() {
		return mCustomMin;
	}

	public Float getAxisMaxValue() {
		return mCustomMax;
	}

	public void setDrawLimitLinesBehindData(boolean enabled) {
		mLimitLinesBehindData = enabled;
	}
}
