// Stand-in for AChartEngine org.achartengine.GraphicalView: a view that draws a time chart (axes, date
// labels, one line per series with its point marks, legend) from its dataset and renderer; no gestures.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private String mFormat;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mFormat = format;
	}

	@Override
	protected void onDraw(Canvas c) {
		XYMultipleSeriesRenderer r = mRenderer;
		double[] range = r.getRange();
		float ts = r.getLabelsTextSize(), left = ts * 4, top = ts * 3, right = getWidth() - ts;
		float bottom = getHeight() - ts * 5;
		mPaint.setTextSize(ts);
		mPaint.setColor(r.getLabelsColor());
		mPaint.setTextAlign(Paint.Align.CENTER);
		c.drawText(r.getChartTitle(), getWidth() / 2, ts * 1.5f, mPaint);
		c.drawText(r.getXTitle(), (left + right) / 2, bottom + ts * 3, mPaint);
		c.drawText(r.getYTitle(), ts, (top + bottom) / 2, mPaint);
		int yLabels = Math.max(1, r.getYLabels());
		DecimalFormat df = new DecimalFormat("#.##");
		for (int i = 0; i <= yLabels; i++) {
			float y = bottom - (bottom - top) * i / yLabels;
			mPaint.setColor(r.getLabelsColor());
			mPaint.setTextAlign(r.getYLabelsAlign());
			c.drawText(df.format(range[2] + (range[3] - range[2]) * i / yLabels),
					r.getYLabelsAlign() == Paint.Align.RIGHT ? left - 4 : left / 2, y + ts / 3, mPaint);
			if (r.isShowGrid()) {
				mPaint.setColor(0x40808080);
				c.drawLine(left, y, right, y, mPaint);
			}
		}
		int xLabels = Math.max(1, Math.min(r.getXLabels(), (int) ((right - left) / (ts * 4))));
		SimpleDateFormat sdf = new SimpleDateFormat(mFormat);
		for (int i = 0; i <= xLabels; i++) {
			float x = left + (right - left) * i / xLabels;
			mPaint.setColor(r.getLabelsColor());
			mPaint.setTextAlign(Paint.Align.CENTER);
			c.drawText(sdf.format(new Date((long) (range[0] + (range[1] - range[0]) * i / xLabels))), x,
					bottom + ts * 1.5f, mPaint);
			if (r.isShowGrid()) {
				mPaint.setColor(0x40808080);
				c.drawLine(x, top, x, bottom, mPaint);
			}
		}
		mPaint.setColor(r.getAxesColor());
		c.drawLine(left, top, left, bottom, mPaint);
		c.drawLine(left, bottom, right, bottom, mPaint);
		float legendX = left;
		for (int s = 0; s < mDataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer sr = (XYSeriesRenderer) r.getSeriesRendererAt(s);
			mPaint.setColor(sr.getColor());
			Path path = new Path();
			float[] xs = new float[series.getItemCount()], ys = new float[series.getItemCount()];
			for (int i = 0; i < series.getItemCount(); i++) {
				xs[i] = (float) (left + (series.getX(i) - range[0]) / (range[1] - range[0]) * (right - left));
				ys[i] = (float) (bottom - (series.getY(i) - range[2]) / (range[3] - range[2]) * (bottom - top));
				if (i == 0) {
					path.moveTo(xs[i], ys[i]);
				} else {
					path.lineTo(xs[i], ys[i]);
				}
			}
			c.save();
			c.clipRect(left, top, right, bottom);
			mPaint.setStyle(Paint.Style.STROKE);
			c.drawPath(path, mPaint);
			mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < xs.length; i++) {
				c.drawCircle(xs[i], ys[i], sr.getPointStyle() == PointStyle.CIRCLE ? ts / 3 : 1.5f, mPaint);
			}
			c.restore();
			mPaint.setStyle(Paint.Style.FILL);
			c.drawRect(legendX, getHeight() - ts * 1.2f, legendX + ts, getHeight() - ts * 0.4f, mPaint);
			mPaint.setTextAlign(Paint.Align.LEFT);
			c.drawText(series.getTitle(), legendX + ts * 1.3f, getHeight() - ts * 0.4f, mPaint);
			legendX += ts * 2 + mPaint.measureText(series.getTitle());
		}
	}
}
