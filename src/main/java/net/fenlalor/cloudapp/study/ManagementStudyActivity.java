/*
 * Lists the user's study records for one of three modes taken from the launching Intent: "0" and
 * "1" show unfinished or finished exams in a list, and any other value shows a score line chart
 * instead. One background GET fetches the records, requesting mode 1 when the mode is "2". It
 * fills listGetManagementStudyQuestion with one map per record and, in mode "2", plots each
 * record's score on the chart. The list adapter is bound in every mode.
 */
package net.fenlalor.cloudapp.study;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementStudyActivity extends BaseActivity  implements View.OnClickListener{
	
	/**
	 * Each map holds id, questionType, questionName, questionIndicator ("finished/total") and
	 * questionScore, all strings. The list is nulled in onDestroy so a late task result returns
	 * early.
	 */
	List<Map<String , Object>> listGetManagementStudyQuestion = new ArrayList<Map<String,Object>>();
	
	private LinearLayout returnBack = null;
	private TextView title = null;
	private ListView managementStudyQuestionList = null;
	private LineChart lineChart;
	private String mode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_management_study);	
		// The mode extra must be present, because initView and the task both call equals on it.
		mode = getIntent().getStringExtra("mode");
		
		//初始化内容
		this.initView();
		//启动异步任务获取数据
		new MyAsyncTaskGetStudyList().execute();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(listGetManagementStudyQuestion != null){
			listGetManagementStudyQuestion.clear();
			listGetManagementStudyQuestion = null;
		}		
	}

	/**
	 * 初始化许多页面
	 */
	public void initView(){
		this.title = (TextView) findViewById(R.id.title_value);
		this.managementStudyQuestionList = (ListView) findViewById(R.id.management_study_list);
		//画折线图
		lineChart = (LineChart) findViewById(R.id.lineChart);
		lineChart.setDrawGridBackground(false);
        //网格
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        //得到MPAndroidChart包里的y轴
        YAxis leftAxis = lineChart.getAxisLeft();
        // The left axis is fixed to 0–100 and the right axis is disabled, so every score is read
        // against that one scale.
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setAxisMinValue(0f);
        lineChart.getAxisRight().setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawLimitLinesBehindData(true);
		
		//改变SHowTitle值
		if(mode.equals("0")){
			this.title.setText("未完成学习");
		}else if(mode.equals("1")){
			this.title.setText("已完成学习");
		}else{
			// Any mode other than "0" or "1" is the score view: the chart is shown and the list
			// hidden.
			this.title.setText("成绩");
			lineChart.setVisibility(View.VISIBLE);
			managementStudyQuestionList.setVisibility(View.GONE);
		}
		
		this.returnBack = (LinearLayout) findViewById(R.id.returnBack);
		this.returnBack.setOnClickListener(this);
		this.returnBack.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBack: //返回键
				this.finish();
				break;
		}
	}
	
	/** 折线图展开
	 *
	 */
	private LineData getLineData(int count, List<Map<String, Object>> listGetManagementStudyQuestion) {
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// x轴显示的数据
			xValues.add("" + i);
		}
		// y轴的数据
		ArrayList<Entry> yValues = new ArrayList<Entry>();
		/* 
		 * 每一个LineDataSet代表一条线；每一个Entry在坐标上显示一个点，Y值就是该点数值的大小
		 */
		for(int i = 0; i < count - 5; i++) {
			String s = (String)listGetManagementStudyQuestion.get(i).get("questionScore");
			float score = Float.valueOf(s);
			yValues.add(new Entry(score, i));
		}
		LineDataSet lineDataSet = new LineDataSet(yValues, "历史成绩");
		lineDataSet.setLineWidth(1.75f);
		lineDataSet.setCircleSize(3f);
		lineDataSet.setColor(Color.WHITE);
		lineDataSet.setCircleColor(Color.WHITE);
		lineDataSet.setHighLightColor(Color.WHITE);
		ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();
		lineDataSets.add(lineDataSet);
		// 用y轴的集合来设置参数
		LineData lineData = new LineData(xValues, lineDataSets);
		return lineData;
	}	
	/**
	 * 显示折线图
	 *@param lineChart 折线图控件
	 *@param lineData 线的数据
	 *@param color 背景颜色
	 */
	private void showChart(LineChart lineChart, LineData lineData, int color) {
		lineChart.setDrawBorders(false); //  在折线图上添加边框  
		lineChart.setDescription("");// 数据描述  
		// 如果没有数据的时候，会显示这个，类似listview的emptyview  
		lineChart.setNoDataTextDescription("You need to provide data for the chart.");  
		lineChart.setDrawGridBackground(false); // 是否显示表格颜色  
		lineChart.setGridBackgroundColor(0x70FFFFFF); // 表格的的颜色，在这里是是给颜色设置一个透明度 
		lineChart.setTouchEnabled(true); // 设置是否可以触摸  
		lineChart.setDragEnabled(true);// 是否可以拖拽  
		lineChart.setScaleEnabled(true);// 是否可以缩放  
		lineChart.setPinchZoom(false);
		lineChart.setBackgroundColor(color);// 设置背景  
		lineChart.setData(lineData); // 设置数据   
		Legend mLegend = lineChart.getLegend(); // 设置比例图标示，就是那个一组y的value的  
		mLegend.setForm(Legend.LegendForm.CIRCLE);// 样式  
		mLegend.setFormSize(6f);// 图例形状大小  
		mLegend.setTextColor(Color.WHITE);// 颜色  
		lineChart.animateX(2500); // 立即执行的动画,x轴  
	}  
	
	
	/**
	 * 异步任务，获取用户答题的情况
	 */
	protected class MyAsyncTaskGetStudyList extends AsyncTask<Void,Void,Boolean>
	{
		private JSONObject jsonObject = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			String resultData = "";
			// The score view reuses the mode=1 request rather than sending its own mode value.
			if ( mode.equals("2")) {
				resultData = HttpUtils.executeHttpGet("http://www.studyserver.example/rest/study/finishexamlist", "mode=1");
			} else {
				resultData = HttpUtils.executeHttpGet("http://www.studyserver.example/rest/study/finishexamlist", "mode="+mode);
			}
			
			try {
				// A parse failure or an empty response gives false and the failure toast.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}	
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {	
			// The list is null only after onDestroy, so this stops a late result from touching the
			// destroyed screen.
			if(listGetManagementStudyQuestion == null){
				return;
			}
			if(result){
				try {
					if(jsonObject.getString("result").equals("200")){
						JSONArray datalist = new JSONArray(jsonObject.getString("data"));
						for(int i = 0; i < datalist.length(); i++){
							JSONObject data = datalist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", data.getString("id"));
							map.put("questionType", data.getString("typeName"));
							map.put("questionName", data.getString("examName"));
							map.put("questionIndicator", data.getString("finishedQuestion")+"/"+data.getString("totalQuestion"));
							// The response key is spelled "scroe"; in mode "2" its value must be
							// numeric for the chart.
							map.put("questionScore", data.getString("scroe"));
							
							//添加到List
							if(listGetManagementStudyQuestion != null){
								listGetManagementStudyQuestion.add(map);
							}
						}
						
						if(mode.equals("2")){
							// 显示图表的函数
							LineData mLineData = getLineData(datalist.length()+5, listGetManagementStudyQuestion);
							showChart(lineChart, mLineData, Color.rgb(114, 188, 223));
						}
						
						//绑定data
						ManagementStudyApater adapter = new ManagementStudyApater(ManagementStudyActivity.this, listGetManagementStudyQuestion);
						managementStudyQuestionList.setAdapter(adapter);
					}else{
						Toast.makeText(ManagementStudyActivity.this, "获取题库失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ManagementStudyActivity.this, "获取题库失败", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ManagementStudyActivity.this, "获取题库失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	
	}
	
}
