// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.data.ChartData: x labels and data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
	protected List<String> mXVals;
	protected List<T> mDataSets;
	protected boolean mDrawValues = true;

	public ChartData(List<String> xVals, List<T> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	/**
	 * The flag is kept on the data only, while MPAndroidChart passes it on to each data set.
	 */
	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public boolean isDrawValues() {
		return mDrawValues;
	}
}
