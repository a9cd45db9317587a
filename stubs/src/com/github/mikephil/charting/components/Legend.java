// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.Legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
	public enum LegendForm {
		SQUARE, CIRCLE, LINE
	}

	private LegendForm mShape = LegendForm.SQUARE;
	private float mFormSize = 8f;

	public void setForm(LegendForm shape) {
		mShape = shape;
	}

	public LegendForm getForm() {
		return mShape;
	}

	public void setFormSize(float size) {
		mFormSize = size;
	}

	public float getFormSize() {
		return mFormSize;
	}
}
