/*
 * Fetches the quality-control records of one lot over a date range and shows one line chart per
 * cell in a swipeable pager. onCreate reads lotCode, startTime and endTime from the intent and
 * starts MyAsyncTaskGetRecordList. That task's onPostExecute turns each cell of the response into
 * date and value arrays, calls setLineY to set the shared minY and maxY fields, then calls
 * getGraphicalView, which reads those fields for the y range, so setLineY must run first for each
 * chart. Each chart is wrapped in an inflated layout, collected in viewPaperList and handed to
 * MyViewPagerAdapter once every cell has been processed.
 */
package net.fenlalor.cloudapp.equip;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description: 在线质控的质控图显示
 * @ClassName   OnlineChartActivity.java
 */
public class OnlineChartActivity extends BaseActivity {

	private ViewPager chartViewPager;
	private String lotCode;
	private String startTime;
	private String endTime;
	/**
	 * Series names in drawing order; getGraphicalView builds exactly this many series, so the
	 * values, colors and styles arrays there must keep the same three entries in the same order.
	 */
	private String[] titles = new String[] { "测量值", "最低限值", "最高限值" };
	/**
	 * Y-axis range of the chart being built; setLineY overwrites it for every cell before
	 * getGraphicalView reads it.
	 */
	private double maxY = 100;
	private double minY = 0;
	/**
	 * Pages for the pager, filled in onPostExecute and shared with MyViewPagerAdapter by
	 * reference.
	 */
	private List<View> viewPaperList = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_chart);
		lotCode = getIntent().getStringExtra("lotCode");
		startTime = getIntent().getStringExtra("startTime");
		endTime = getIntent().getStringExtra("endTime");
		chartViewPager = (ViewPager)findViewById(R.id.viewpager);
		new MyAsyncTaskGetRecordList().execute();
	}
	/**
	 * Builds a time chart with three series: the measured values, and two flat lines at the low
	 * and high limits repeated once per date. Requires xLineValues to be non-empty and as long as
	 * yLineValues, and uses its first and last entries as the time span, so records are expected
	 * in date order.
	 */
	private GraphicalView getGraphicalView(String type, Date[] xLineValues, double[] yLineValues, double minLimitValue, double maxLimitValue) {
		//设置横坐标的值
		List<Date[]> xLineValueList = new ArrayList<Date[]>();
		// All three series share the same date array as their x values.
		for (int i = 0; i < titles.length; i++) {
			xLineValueList.add(xLineValues);
		}
		//设置纵坐标的值，包括real（点的值）、max（最大限值）、min（最小限值）
		List<double[]> values = new ArrayList<double[]>();
		values.add(yLineValues);
		double[] minLimitArray = new double[xLineValues.length];
		double[] maxLimitArray = new double[xLineValues.length];
		for (int i = 0; i < xLineValues.length; i++) {
			minLimitArray[i] = minLimitValue;
			maxLimitArray[i] = maxLimitValue;
		}
		values.add(minLimitArray);
		values.add(maxLimitArray);
		//设置颜色
		int[] colors = new int[] { Color.GREEN, Color.RED, Color.RED };
		//设置图样
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.POINT,PointStyle.POINT };
		//设置图表标题
		String title = type;
		//设置x,y轴的标题
		String xTitle = "日期";
		String yTitle = "";
		//设置坐标范围
		double[] axisArray = new double[] { xLineValues[0].getTime() - 10000000, xLineValues[xLineValues.length - 1].getTime() + 10000000,minY, maxY };
		XYMultipleSeriesRenderer renderer = ChartUtils.buildRenderer(colors,
				styles, title, xTitle, yTitle, axisArray, Color.LTGRAY,Color.BLACK, getResources().getDisplayMetrics());
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setFillPoints(true);
		}
		// The cast binds to maxY before the division, so integer division follows: maxY 95.7
		// becomes 95, giving 9 y labels.
		renderer.setYLabels((int) maxY / 10);
		renderer.setXLabels(getXLabels(xLineValues[0], xLineValues[xLineValues.length - 1]));//横坐标按天显示标签
		renderer.setShowGrid(true);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		//只允许横向放大缩小
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true, false);
		// Panning is limited to the unpadded first and last dates, which is narrower than the
		// padded axis range set above.
		renderer.setPanLimits(new double[] { xLineValues[0].getTime(),xLineValues[xLineValues.length - 1].getTime(), minY, maxY });

		XYMultipleSeriesDataset dataset = ChartUtils.buildDateDataset(titles, xLineValueList, values);
		 
		// The x values are epoch milliseconds, and the "MM-dd" pattern formats the date labels.
		GraphicalView mChartView = ChartFactory.getTimeChartView(this, dataset, renderer, "MM-dd");
		 
		return mChartView;

	}
	/**
	 * 设置转换后的纵坐标的值和限值的最大最小值
	 * 
	 * @param yLineValues
	 * @param minLimitValue
	 * @param maxLimitValue
	 */
	private void setLineY(double[] yLineValues, double minLimitValue,double maxLimitValue) {
		// The limits widened by 10 on each side give the starting range, which then grows to cover
		// any measured value outside it. For limits 40 and 60 the range starts at 30..70; a value
		// of 75 raises maxY to 75 and a value of 25 lowers minY to 25.
		Double min = minLimitValue;
		Double max = maxLimitValue;
		minY = min-10;
		maxY = max+10;
		for (int i = 0; i < yLineValues.length; i++) {
			double temp = yLineValues[i];
			if (temp > maxY) {
				maxY = temp;
			} else if (temp < minY) {
				minY = temp;
			}
		}
	}
	/**
	 * 设置横坐标显示的多少
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	private int getXLabels(Date start, Date end) {
		int day = 0;
		if (start != null && end != null) {

			// Counts whole days between the two dates plus one, one label per day: timestamps 72
			// hours apart give 3 + 1 = 4 labels. Integer division drops a partial day, and a null
			// date gives 0.
			day = (int) ((end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24)) + 1;
		}
		return day;
	}
	
	/**
	 * Loads the records for lotCode in the background, then builds the chart pages on the UI
	 * thread.
	 */
	protected class MyAsyncTaskGetRecordList extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the parsed response from doInBackground for onPostExecute, which later reuses it
		 * for each cell object.
		 */
		private JSONObject jsonObject; 
		public MyAsyncTaskGetRecordList() {
			super();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String path = "http://www.qc-service.example/rest/lot/record";
			// The query is built from the lot code and day range read in onCreate.
			String params1 = "lotCode="+ lotCode + "&startDay=" +startTime+ "&endDay=" +endTime;
			String resultData = HttpUtils.executeHttpGet(path, params1);
			boolean flag;
			try {
				System.out.println(resultData);
				// Only a JSON parse failure turns into false; onPostExecute then does nothing and
				// the pager stays empty.
				jsonObject = new JSONObject(resultData);
				flag = true;
			} catch (JSONException e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				try {
					// Pages are built only for a result code of "200". The data field holds the
					// cell list as a JSON string, which is parsed a second time.
					if(jsonObject.getString("result").equals("200")) {
						JSONArray cellArray = new JSONArray(jsonObject.getString("data"));
						for(int i = 0; i < cellArray.length(); i++) {
							// From here jsonObject points at the current cell, since the top-level
							// response is no longer needed.
							jsonObject = cellArray.getJSONObject(i);
							String seriesName = "";            					//标签名
							Date[] xLineValues = null;           			//横坐标数组
							double[] yLineValues = null;             			//纵坐标数组
							double minLimitValue = 0.0;            				//最低限值
							double maxLimitValue = 0.0;             			//最高限值
							seriesName = jsonObject.getString("cellName");
							// A missing or non-numeric limit throws outside the inner try, so the
							// outer catch ends the loop and the adapter is never set, leaving the
							// pages built so far unshown.
							minLimitValue = Double.valueOf(jsonObject.getString("minValue"));
							maxLimitValue = Double.valueOf(jsonObject.getString("maxValue"));
							try {
								JSONArray recordArray = new JSONArray(jsonObject.getString("recordList"));
								xLineValues = new Date[recordArray.length()];
								yLineValues = new double[recordArray.length()];
								for (int j = 0; j < recordArray.length(); j++) {
									JSONObject record = recordArray.getJSONObject(j);
									// Each record's qcDate is parsed as a yyyy-MM-dd day and its
									// cellValue as a double; a failure in any record skips the
									// whole cell.
									xLineValues[j] = DateUtil.convertDateAll("yyyy-MM-dd", record.getString("qcDate"));
									yLineValues[j] = Double.valueOf(record.getString("cellValue"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							// A cell whose recordList could not be read, or that has no records,
							// gets no page.
							if (xLineValues.length == 0) {
								continue;
							}
							// Sets minY and maxY for this cell; it must come before
							// getGraphicalView, which reads them.
							setLineY(yLineValues, minLimitValue, maxLimitValue);
							LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chart_layout_view, null);
							GraphicalView chartView = getGraphicalView(seriesName, xLineValues, yLineValues, minLimitValue, maxLimitValue);
							layout.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							viewPaperList.add(layout);
						}
						// The adapter is set once after the loop, so pages appear only when every
						// cell has been processed.
						chartViewPager.setAdapter(new MyViewPagerAdapter(viewPaperList));
						chartViewPager.setCurrentItem(0);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * ViewPagerAdapter 管理来显示chart的view
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		/**
		 * The same list as viewPaperList; pages are prebuilt and never recreated.
		 */
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * parama container: View of the ViewPager. parama position: Position
		 * of the view to remove. parama object: The same object that was
		 * returned by instantiateItem(View, int).
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in the list, and instantiateItem adds it again when
			// the page comes back into range.
			container.removeView(mListViews.get(position));
		}

		/**
		 * * @param container View of the ViewPager. @param position Position
		 * of the View to return. @return Returns View of the ViewPager.
		 */
		public Object instantiateItem(ViewGroup container, int position) {

			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
