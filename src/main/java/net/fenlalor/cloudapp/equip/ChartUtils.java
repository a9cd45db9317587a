/*
 * Builds the achartengine renderer and dataset for date-based charts. buildRenderer makes one
 * series renderer per colour and buildDateDataset makes one TimeSeries per title, so the two are
 * paired by index.
 */
package net.fenlalor.cloudapp.equip;

import android.util.DisplayMetrics;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 质控图的渲染器和数据集
 */
public class ChartUtils {

	/**
	 * One series renderer per colour and point style. range is {xMin, xMax, yMin, yMax}.
	 */
	public static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, String chartTitle,
			String xTitle, String yTitle, double[] range, int axesColor, int labelsColor, DisplayMetrics dm) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// Label size follows the user's font scale: for example, scaledDensity 2 gives 24.
		renderer.setLabelsTextSize(12 * dm.scaledDensity);
		// styles needs at least as many entries as colors. Extra styles are ignored.
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		renderer.setChartTitle(chartTitle);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setRange(range);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		return renderer;
	}

	/**
	 * One time series per title, from the dates and values at the same index.
	 */
	public static XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
			List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// xValues and yValues need an entry for each title, and each y array must be at least as
		// long as its date array.
		for (int i = 0; i < titles.length; i++) {
			TimeSeries series = new TimeSeries(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			for (int k = 0; k < xV.length; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
