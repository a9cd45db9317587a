// Stand-in for AChartEngine org.achartengine.chart.PointStyle: how the points of a series are marked.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, POINT
}
