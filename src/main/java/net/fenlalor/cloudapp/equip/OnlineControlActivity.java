/*
 * Lists the quality-control lots of one piece of equipment for a date range, split into low and
 * high lots. These are shown in two ListViews, with a pair of tabs choosing which one is visible.
 * The equipment code comes from the intent and the range defaults to the last month; startLoad
 * runs MyAsyncTaskGetOnlineList, which appends parsed lots to dataListLow and dataListHigh, the
 * same list objects the two OnlineListAdapter instances read. Pull-to-refresh and a range picked
 * in SetSearchValueActivity both clear those lists before calling startLoad again, because the
 * task only appends. Tapping a lot opens OnlineChartActivity with its lotCode and the current
 * range.
 */
package net.fenlalor.cloudapp.equip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineControlActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	
	/**
	 * Selects which list setDisplayMode shows; currentMode keeps the last choice across reloads.
	 */
	private static final int MODE_LOW = 0;
	private static final int MODE_HIGH =1;
	
	private LinearLayout returnBack = null ;
    private TextView title = null ;
    private TextView chooseDate;
    
    private PullToRefreshView mRefreshView;
    
    private View onlineTagView;
    private TextView onlineLow;
    private TextView onlineHigh;
    private ListView onlineListLow;
    private ListView onlineListHigh;
    private String equipCode;
    
    private OnlineListAdapter onlineListLowAdapter;
    private OnlineListAdapter onlineListHighAdapter;
    /**
     * Owned here and shared by reference with the adapters, so every change must be followed by
     * notifyDataSetChanged on the matching adapter.
     */
    private List<Map<String,Object>> dataListLow=new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> dataListHigh=new ArrayList<Map<String,Object>>();
    private String startTime;
    private String endTime;
    private int currentMode = MODE_LOW;
    /**
     * The most recent load, kept so startLoad can cancel it before starting another.
     */
    private MyAsyncTaskGetOnlineList loadTask;
    
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_online_control);
    	equipCode = getIntent().getStringExtra("equipCode");
    	initView();
    	startLoad();
    }
	/**
	 * Cancelling the previous task means its onPostExecute does not run, so two loads cannot both
	 * append into the lists. The new task captures the range as it stands at this moment.
	 */
	private void startLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new MyAsyncTaskGetOnlineList(startTime, endTime);
		loadTask.execute();
	}
	protected void onDestroy() {
		super.onDestroy();
		// The lists are nulled after destroy; the delayed refresh runnable checks for this before
		// touching them.
		if (dataListLow != null) {
			dataListLow.clear();
			dataListLow = null;
		}
		if (dataListHigh != null) {
			dataListHigh.clear();
			dataListHigh = null;
		}
	}
	/**
     * 初始化界面控件
     */
    private void initView() {
    	
    	returnBack = (LinearLayout)findViewById(R.id.returnBack);
    	returnBack.setOnClickListener(this);
    	returnBack.setVisibility(View.VISIBLE);
        title = (TextView)findViewById(R.id.title_value);
        title.setText("在线质控");
        
        chooseDate = (TextView)findViewById(R.id.choose_date);
        
        chooseDate.setOnClickListener(this);
        
        Calendar c = Calendar.getInstance();
       
        // The default range ends today and starts one calendar month earlier, both as yyyy-MM-dd
        // strings that are sent to the service.
        endTime = DateUtil.convertDate("yyyy-MM-dd", c.getTime());
        c.add(Calendar.MONTH, -1);
        startTime = DateUtil.convertDate("yyyy-MM-dd", c.getTime());
        
        chooseDate.setText(startTime + "~" + endTime);
        
        mRefreshView = (PullToRefreshView) findViewById(R.id.online_pull_refresh_view);
    	mRefreshView.setOnHeaderRefreshListener(this);
        
    	onlineListLow = (ListView) findViewById(R.id.online_control_list_low);
    	onlineListLowAdapter = new OnlineListAdapter(this,dataListLow);
    	onlineListLow.setAdapter(onlineListLowAdapter);
    	onlineListLow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(OnlineControlActivity.this, OnlineChartActivity.class);
				// position indexes the same list the adapter renders, so it picks the tapped lot;
				// the chart screen gets the range currently shown.
				intent.putExtra("lotCode", dataListLow.get(position).get("lotCode").toString());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				startActivity(intent);
			}
		});
    	
    	onlineListHigh = (ListView) findViewById(R.id.online_control_list_high);
    	onlineListHighAdapter = new OnlineListAdapter(this,dataListHigh);
    	onlineListHigh.setAdapter(onlineListHighAdapter);
    	onlineListHigh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(OnlineControlActivity.this, OnlineChartActivity.class);
				intent.putExtra("lotCode", dataListHigh.get(position).get("lotCode").toString());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				startActivity(intent);
			}
		});
    	
    	onlineTagView = findViewById(R.id.online_tag_view);
    	onlineLow = (TextView) findViewById(R.id.online_low);
    	onlineLow.setOnClickListener(this);
    	onlineHigh = (TextView) findViewById(R.id.online_high);
    	onlineHigh.setOnClickListener(this);
    	
    	
    }
    
    /**
     * Records the mode so onPostExecute can reapply it after each load. It also makes the tag view
     * visible, which first happens once a load completes or a tab is tapped.
     */
    private void setDisplayMode(int mode) {
    	currentMode = mode;
    	onlineTagView.setVisibility(View.VISIBLE);
    	if(mode == MODE_LOW) {
    		onlineLow.setBackgroundResource(R.drawable.left_border_selected);
    		onlineLow.setTextColor(getResources().getColor(R.color.white));
    		onlineHigh.setBackgroundResource(R.drawable.right_border_normal);
    		onlineHigh.setTextColor(getResources().getColor(R.color.blue));

    		onlineListLow.setVisibility(View.VISIBLE);
    		onlineListHigh.setVisibility(View.GONE);
    		
    	} else {
    		onlineLow.setBackgroundResource(R.drawable.left_border_normal);
    		onlineLow.setTextColor(getResources().getColor(R.color.blue));
    		onlineHigh.setBackgroundResource(R.drawable.right_border_selected);
    		onlineHigh.setTextColor(getResources().getColor(R.color.white));
    		
    		onlineListLow.setVisibility(View.GONE);
    		onlineListHigh.setVisibility(View.VISIBLE);
    		
    	}
    	
    }
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
		
		// Runs after a 1.5 second delay. The refresh header is closed right after the new load
		// starts, not when its data arrives.
		mRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dataListLow == null || dataListHigh == null) {
					return;
				}
				dataListLow.clear();
				dataListHigh.clear();
				onlineListLowAdapter.notifyDataSetChanged();
				onlineListHighAdapter.notifyDataSetChanged();
				startLoad();
				mRefreshView.onHeaderRefreshComplete("更新于:" + DateUtil.formatDateYMDHMS(new Date()));
			}
		}, 1500);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.choose_date:
			// Request code 10 is the one onActivityResult checks; the picker receives the current
			// range to start from.
			Intent intent = new Intent(this,SetSearchValueActivity.class);
			intent.putExtra("pageName", "onlineControl");
			intent.putExtra("startTime", startTime);
			intent.putExtra("endTime", endTime);
			startActivityForResult(intent, 10);
			break;
		case R.id.online_low:
			setDisplayMode(MODE_LOW);
			break;
		case R.id.online_high:
			setDisplayMode(MODE_HIGH);
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 10 changes the range. The old rows are cleared first
		// because the new task appends.
		if(resultCode==Activity.RESULT_OK && requestCode==10){
			dataListLow.clear();
			dataListHigh.clear();
			onlineListLowAdapter.notifyDataSetChanged();
			onlineListHighAdapter.notifyDataSetChanged();
			
			startTime = data.getStringExtra("startTime");
			endTime = data.getStringExtra("endTime");
			chooseDate.setText(startTime+" ~ "+endTime);
			startLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches lots for equipCode in a given range. The range is passed in rather than read from
	 * the activity, so a later change in the activity does not affect a running task.
	 */
	protected class MyAsyncTaskGetOnlineList extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject; 
		private String startTime;
		private String endTime;
		public MyAsyncTaskGetOnlineList(String startTime, String endTime) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String path = "http://www.qc-service.example/rest/lot/";
			String params1 = "serial="+ equipCode+"&startDay="+startTime+"&endDay="+endTime;
			String resultData = HttpUtils.executeHttpGet(path, params1);
			boolean flag;
			try {
				System.out.println(resultData);
				// Only a JSON parse failure returns false, in which case onPostExecute leaves the
				// lists and tabs untouched.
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
					// A non-200 result fills nothing, but the adapters are still notified and the
					// tabs still shown. lowLot and highLot are JSON strings inside data, parsed a
					// second time.
					if(jsonObject.getString("result").equals("200")) {
						JSONArray lowLotArray = new JSONArray(jsonObject.getJSONObject("data").getString("lowLot"));
						JSONArray highLotArray = new JSONArray(jsonObject.getJSONObject("data").getString("highLot"));
						createDataList(lowLotArray, dataListLow);
						createDataList(highLotArray, dataListHigh);
					} 
					onlineListLowAdapter.notifyDataSetChanged();
					onlineListHighAdapter.notifyDataSetChanged();
					setDisplayMode(currentMode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
		/**
		 * Appends one map per lot with the keys OnlineListAdapter reads; statistics keeps the raw
		 * statList string, which the adapter parses on each bind. If parsing fails partway, the
		 * lots already added stay and the rest are dropped.
		 */
		private void createDataList(JSONArray array, List<Map<String,Object>> dataList) {
			if(array != null) {
				try {
					for(int i = 0; i < array.length(); i++) {
						
						JSONObject temp = array.getJSONObject(i);
						Map<String,Object> detail = new HashMap<String,Object>();
						detail.put("lotCode", temp.getString("lotCode"));
						// time joins the two date strings with "~" for display.
						detail.put("time", temp.getString("startDateStr") + "~" + temp.getString("endDateStr"));
						detail.put("type", temp.getString("type"));
						detail.put("batchNum", temp.getString("lotNumber"));
						detail.put("totalCount", temp.getString("totalTests"));
						detail.put("statistics", temp.getString("statList"));
						dataList.add(detail);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
}
