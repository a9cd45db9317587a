/*
 * Shows the warning list for one device, whose serial comes from the "equipCode" extra, and loads
 * it once on creation. The filter button opens SetSearchValueActivity with request code 10; when
 * it returns RESULT_OK, the list is cleared and reloaded with that screen's start time, end time
 * and code. Rows are maps in detaList, a list shared with WarningListAdapter that the task appends
 * to before notifying the adapter. Tapping a row opens WarningDetailActivity with that row's
 * fields.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.WarningListAdapter;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备告警列表
 *
 */
public class EquipWarningActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout moreBtn = null;
	
	private ListView warningList;
	/**
	 * Shared by reference with the adapter, so rows added here appear after notifyDataSetChanged.
	 * It is set to null on destroy, and onPostExecute checks for that.
	 */
	private List<Map<String, Object>> detaList = new ArrayList<Map<String, Object>>();
	
	private WarningListAdapter warningListAdapter;

	private String equipId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equip_warning);
		
		Intent getIntent = getIntent();
		// Stored as equipId and sent to the server as the serial parameter.
		equipId = getIntent.getStringExtra("equipCode");
		
		initView();
		new MyAsyncTaskGetWarningList().execute();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if (detaList != null) {
			detaList.clear();
			detaList = null;
		}
		
	}
	
	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title  = (TextView) findViewById(R.id.title_value);
		title.setText("告警列表");
		
		moreBtn = (LinearLayout) findViewById(R.id.right_button);
		moreBtn.setOnClickListener(this);
		((Button)moreBtn.getChildAt(0)).setText("筛选");
		((Button)moreBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		moreBtn.setVisibility(View.VISIBLE);
		
		warningList =(ListView)findViewById(R.id.listview);
		warningListAdapter = new WarningListAdapter(this, detaList);
		warningList.setAdapter(warningListAdapter);
		warningList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(EquipWarningActivity.this, WarningDetailActivity.class);
				intent.putExtra("equipId", equipId);
				// These keys must match the ones onPostExecute puts into each row map.
				intent.putExtra("warningId", detaList.get(position).get("warningId").toString());
				intent.putExtra("time", detaList.get(position).get("time").toString());
				intent.putExtra("code", detaList.get(position).get("warningCode").toString());
				intent.putExtra("reason", detaList.get(position).get("reason").toString());
				EquipWarningActivity.this.startActivity(intent);
			}
		});
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.right_button:
			Intent it = new Intent(EquipWarningActivity.this, SetSearchValueActivity.class);
			it.putExtra("pageName", "EquipWarning");
			// Request code 10 is the value onActivityResult checks.
			EquipWarningActivity.this.startActivityForResult(it, 10);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 10){
			// Cleared first because the task appends rows instead of replacing them; without this,
			// filtered rows would be added after the old ones.
			detaList.clear();
			String startTime = data.getStringExtra("startTime");
			String endTime = data.getStringExtra("endTime");
			String code = data.getStringExtra("code");
			new MyAsyncTaskGetWarningList(startTime, endTime, code).execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected class MyAsyncTaskGetWarningList extends AsyncTask<Void, Void, Boolean> {
		
		private String startTime;
		private String endTime;
		private String code;
		private JSONObject jsonObject;
		
		public MyAsyncTaskGetWarningList(){
		}
		
		public MyAsyncTaskGetWarningList(String startTime, String endTime, String code){
			this.startTime = startTime;
			this.endTime = endTime;
			this.code = code;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String params1 = "serial=" + equipId;
			// The filter parameters are added only when startTime is set. For example, a filtered
			// request sends "serial=S&startDay=A&endDay=B&code=C", while the first load sends only
			// "serial=S".
			if (startTime != null) {
				params1 += "&startDay=" + startTime + "&endDay=" + endTime + "&code=" + code;
			}
			try {
				jsonObject = new JSONObject(HttpUtils.executeHttpGet("http://www.devicecloud.example/rest/device/warnings", params1));
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			
			// The null check means a task that finishes after onDestroy does nothing.
			if (jsonBoolean && detaList != null) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						// The "data" value is read as a string and parsed again into an array.
						JSONArray array = new JSONArray(jsonObject.getString("data"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject temp = array.getJSONObject(i);
							Map<String, Object> detail = new HashMap<String, Object>();
							detail.put("warningId", temp.getString("warningId"));
							detail.put("time", temp.getString("time"));
							detail.put("warningCode", temp.getString("warningCode"));
							detail.put("reason", temp.getString("reason"));
							detaList.add(detail);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when "result" is not "200" or parsing stops partway, so any rows added
				// before the error are still shown.
				warningListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(jsonBoolean);
		}
	}
}
