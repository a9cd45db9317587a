// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.LineChart: draws its lines, no gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart<LineData> {
	private XAxis mXAxis = new XAxis();
	private YAxis mAxisLeft = new YAxis();
	private YAxis mAxisRight = new YAxis();
	private boolean mDrawGridBackground = true;
	private boolean mDrawBorders = false;
	private int mGridBackgroundColor = Color.rgb(240, 240, 240);
	private boolean mDragEnabled = true;
	private boolean mScaleEnabled = true;
	private boolean mPinchZoom = false;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setGridBackgroundColor(int color) {
		mGridBackgroundColor = color;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		mScaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	/** No animation here: the chart is drawn in full at once. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	@Override
	protected void drawChart(Canvas c) {
		List<String> xVals = mData.getXVals();
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (LineDataSet set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		if (mAxisLeft.getAxisMinValue() != null) {
			min = mAxisLeft.getAxisMinValue();
		}
		if (mAxisLeft.getAxisMaxValue() != null) {
			max = mAxisLeft.getAxisMaxValue();
		}
		if (min > max) {
			min = 0;
			max = 1;
		} else if (min == max) {
			max = min + 1;
		}
		float left = dp(36), top = dp(12), right = getWidth() - dp(12), bottom = getHeight() - dp(44);
		float stepX = (right - left) / Math.max(1, xVals.size() - 1);
		if (mDrawGridBackground) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mGridBackgroundColor);
			c.drawRect(left, top, right, bottom, mPaint);
		}
		mPaint.setStrokeWidth(1);
		DecimalFormat df = new DecimalFormat("#.#");
		for (int i = 0; i <= 5; i++) {
			float y = bottom - (bottom - top) * i / 5;
			if (mAxisLeft.isEnabled()) {
				c.drawText(df.format(min + (max - min) * i / 5), left - dp(4), y + dp(4),
						text(mAxisLeft.getTextColor(), 10, Paint.Align.RIGHT));
			}
			line(c, left, y, right, y, mAxisLeft);
		}
		int every = Math.max(1, (int) Math.ceil(xVals.size() * dp(30) / Math.max(1, right - left)));
		for (int i = 0; i < xVals.size(); i += every) {
			float x = left + i * stepX;
			c.drawText(xVals.get(i), x, bottom + dp(14), text(mXAxis.getTextColor(), 10, Paint.Align.CENTER));
			line(c, x, top, x, bottom, mXAxis);
		}
		if (mDrawBorders) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.BLACK);
			c.drawRect(left, top, right, bottom, mPaint);
		}
		List<String> labels = new ArrayList<String>();
		List<Integer> colors = new ArrayList<Integer>();
		for (LineDataSet set : mData.getDataSets()) {
			Path path = new Path();
			List<Entry> vals = set.getYVals();
			for (int i = 0; i < vals.size(); i++) {
				float x = left + vals.get(i).getXIndex() * stepX;
				float y = bottom - (vals.get(i).getVal() - min) / (max - min) * (bottom - top);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(dp(set.getLineWidth()));
			mPaint.setColor(set.getColor(0));
			c.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(set.getCircleColor());
			for (Entry e : vals) {
				c.drawCircle(left + e.getXIndex() * stepX,
						bottom - (e.getVal() - min) / (max - min) * (bottom - top), dp(set.getCircleSize()), mPaint);
			}
			if (mData.isDrawValues()) {
				for (Entry e : vals) {
					c.drawText(df.format(e.getVal()), left + e.getXIndex() * stepX,
							bottom - (e.getVal() - min) / (max - min) * (bottom - top) - dp(6),
							text(set.getColor(0), 9, Paint.Align.CENTER));
				}
			}
			labels.add(set.getLabel());
			colors.add(set.getColor(0));
		}
		drawLegend(c, labels, colors);
	}

	private void line(Canvas c, float x1, float y1, float x2, float y2, AxisBase axis) {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setPathEffect(axis.getGridDashPathEffect());
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		c.drawPath(p, mPaint);
		mPaint.setPathEffect(null);
	}
}
