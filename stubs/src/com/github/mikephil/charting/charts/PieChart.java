// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.PieChart: draws its slices and
// reports a tapped slice to the OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
	private float mHoleRadius = 50f;
	private float mTransparentCircleRadius = 55f;
	private float mCenterTextSize = 12f;
	private boolean mUsePercentValues = false;
	private boolean mDrawHole = true;
	private boolean mDrawSliceText = true;
	private OnChartValueSelectedListener mSelectionListener;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHoleRadius(float percent) {
		mHoleRadius = percent;
	}

	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadius = percent;
	}

	public void setCenterTextSize(float size) {
		mCenterTextSize = size;
	}

	public void setUsePercentValues(boolean enabled) {
		mUsePercentValues = enabled;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		mDrawHole = enabled;
	}

	public void setDrawSliceText(boolean enabled) {
		mDrawSliceText = enabled;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		mSelectionListener = l;
	}

	/** No animation here: the chart is drawn in full at once. */
	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}

	private float total() {
		float sum = 0;
		for (Entry e : mData.getDataSet().getYVals()) {
			sum += e.getVal();
		}
		return sum;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f - mData.getDataSet().getSelectionShift();
	}

	@Override
	protected void drawChart(Canvas c) {
		PieDataSet set = mData.getDataSet();
		List<Entry> vals = set.getYVals();
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius(), sum = total(), angle = 270f;
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		List<String> labels = new ArrayList<String>();
		List<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < vals.size(); i++) {
			float sweep = sum == 0 ? 0 : vals.get(i).getVal() / sum * 360f;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(set.getColor(i));
			c.drawArc(oval, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, mPaint);
			double mid = Math.toRadians(angle + sweep / 2);
			float tr = mDrawHole ? r * (1 + mHoleRadius / 100f) / 2 : r * 0.6f;
			float tx = cx + (float) Math.cos(mid) * tr, ty = cy + (float) Math.sin(mid) * tr;
			String label = mData.getXVals().get(vals.get(i).getXIndex());
			if (mDrawSliceText) {
				c.drawText(label, tx, ty, text(Color.WHITE, 12, Paint.Align.CENTER));
			}
			if (mData.isDrawValues()) {
				String v = mUsePercentValues ? String.format("%.1f %%", sweep / 3.6f) : String.valueOf(vals.get(i).getVal());
				c.drawText(v, tx, ty + dp(set.getValueTextSize()), text(Color.WHITE, set.getValueTextSize(), Paint.Align.CENTER));
			}
			labels.add(label);
			colors.add(set.getColor(i));
			angle += sweep;
		}
		if (mDrawHole) {
			mPaint.setColor(Color.argb(100, 255, 255, 255));
			c.drawCircle(cx, cy, r * mTransparentCircleRadius / 100f, mPaint);
			mPaint.setColor(Color.WHITE);
			c.drawCircle(cx, cy, r * mHoleRadius / 100f, mPaint);
		}
		drawLegend(c, labels, colors);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled || mData == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP && mSelectionListener != null) {
			float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
			double dist = Math.sqrt(dx * dx + dy * dy);
			float r = radius();
			if (dist > r || (mDrawHole && dist < r * mHoleRadius / 100f) || total() == 0) {
				mSelectionListener.onNothingSelected();
				return true;
			}
			float deg = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 450) % 360), angle = 0;
			List<Entry> vals = mData.getDataSet().getYVals();
			for (int i = 0; i < vals.size(); i++) {
				angle += vals.get(i).getVal() / total() * 360f;
				if (deg < angle) {
					// Only the listener is told of a tapped slice; the slice is not highlighted or
					// shifted out, and dragging never rotates the pie, while MPAndroidChart does
					// both.
					mSelectionListener.onValueSelected(vals.get(i), 0, new Highlight(vals.get(i).getXIndex()));
					break;
				}
			}
		}
		return true;
	}
}
