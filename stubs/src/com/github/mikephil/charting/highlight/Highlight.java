// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.highlight.Highlight: the touched value.
package com.github.mikephil.charting.highlight;

public class Highlight {
	private int mXIndex;

	public Highlight(int xIndex) {
		mXIndex = xIndex;
	}

	public int getXIndex() {
		return mXIndex;
	}
}
