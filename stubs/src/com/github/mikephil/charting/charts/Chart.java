// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.Chart: base view of the charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
	protected T mData;
	protected String mDescription = "Description";
	protected String mNoDataTextDescription;
	protected boolean mTouchEnabled = true;
	protected Legend mLegend = new Legend();
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setNoDataTextDescription(String text) {
		mNoDataTextDescription = text;
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public Legend getLegend() {
		return mLegend;
	}

	protected float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	/** Text paint in the given colour and size (dp). */
	protected Paint text(int color, float size, Paint.Align align) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
		mPaint.setTextSize(dp(size));
		mPaint.setTextAlign(align);
		return mPaint;
	}

	/** Legend entries in one row along the bottom edge. */
	protected void drawLegend(Canvas c, List<String> labels, List<Integer> colors) {
		if (!mLegend.isEnabled()) {
			return;
		}
		float x = dp(8), y = getHeight() - dp(8), s = dp(mLegend.getFormSize());
		for (int i = 0; i < labels.size(); i++) {
			mPaint.setColor(colors.get(i));
			if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
				c.drawCircle(x + s / 2, y - s / 2, s / 2, mPaint);
			} else {
				c.drawRect(x, y - s, x + s, y, mPaint);
			}
			x += s + dp(4);
			String label = labels.get(i) == null ? "" : labels.get(i);
			c.drawText(label, x, y, text(mLegend.getTextColor(), 11, Paint.Align.LEFT));
			x += mPaint.measureText(label) + dp(12);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mData == null) {
			canvas.drawText("No chart data available.", getWidth() / 2, getHeight() / 2,
					text(Color.rgb(247, 189, 51), 12, Paint.Align.CENTER));
			if (mNoDataTextDescription != null) {
				canvas.drawText(mNoDataTextDescription, getWidth() / 2, getHeight() / 2 + dp(16), mPaint);
			}
			return;
		}
		drawChart(canvas);
		if (mDescription != null && mDescription.length() > 0) {
			canvas.drawText(mDescription, getWidth() - dp(8), getHeight() - dp(8),
					text(Color.BLACK, 9, Paint.Align.RIGHT));
		}
	}

	protected abstract void drawChart(Canvas canvas);
}
