/*
 * Lets the user pick either a province and then a hospital, or a device model, and hands the
 * choice back to the calling screen through setResult. The "type" extra sets the starting mode:
 * "provnice" loads top-level areas and "model" loads device types. Tapping a province switches the
 * mode to "hospital", shows the search box and loads that province's hospitals, and typing in the
 * box queries hospitals by keyword. Each background task replaces the shared data and id arrays
 * with new index-aligned copies, and the item-click handler reads both arrays by the tapped
 * position.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseEquipInfoActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack = null;
	private TextView title = null;
	private EditText search = null;
	private View searchView;
	private ListView listView;
	/**
	 * Current selection mode; it starts from the intent extra and changes from "provnice" to
	 * "hospital" after a province is tapped, so the same list serves both steps.
	 */
	private String type;

	/**
	 * Parallel arrays: data[i] is the name shown by the adapter and id[i] is the server id of the
	 * same row. Both are reassigned together in every onPostExecute, so a position from the list
	 * indexes both.
	 */
	String[] data = new String[0];
	String[] id = null;
	ArrayAdapter<String> adapter;
	/**
	 * Set when a province is tapped and inserted into the hospital and search URLs, so it must be
	 * set before a hospital task is started.
	 */
	private String provinceId;
	private String provinceName;
	private String hospitalId;
	private String hospitalName;
	private String equipeModelId;
	private String equipeModelName;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_equip_info);
		
		Intent getIntent = getIntent();
		type = getIntent.getStringExtra("type");
		
		initView();
		
	}
	
	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title  = (TextView) findViewById(R.id.title_value);
		searchView = findViewById(R.id.search_view);
		search = (EditText) findViewById(R.id.search_value);
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke starts its own request; whichever task
				// finishes last sets the list shown.
				new MyAsyncTaskGetHospital(s.toString()).execute();
				
			}
		});
		listView = (ListView) findViewById(R.id.result_list);
		//设置某一项区域被点击的触发事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent it = new Intent();

				// Must match the caller's extra exactly, including this spelling.
				if("provnice".equals(type)){
					provinceId = ChooseEquipInfoActivity.this.id[position];
					provinceName = ChooseEquipInfoActivity.this.data[position];
					// Empties the list before the hospital request so that province rows can't be
					// tapped while the hospital request is pending.
					data = new String[0];
					adapter = new ArrayAdapter<String>(ChooseEquipInfoActivity.this, R.layout.listview_listchoice, data);
					listView.setAdapter(adapter);
					// Switching the mode sends the next tap to the hospital branch below.
					type = "hospital";
					title.setText("选择医院");
					searchView.setVisibility(View.VISIBLE);
					// The no-argument constructor leaves searchValue null, which requests the full
					// hospital list.
					new MyAsyncTaskGetHospital().execute();
				} else if("hospital".equals(type)){
					hospitalId =	ChooseEquipInfoActivity.this.id[position]; 
					hospitalName = data[position];
					it = new Intent();
					it.putExtra("provinceId", provinceId);
					it.putExtra("provinceName", provinceName);
					it.putExtra("hospitalId", hospitalId);
					it.putExtra("hospitalName", hospitalName);
					// -1 is Activity.RESULT_OK; the province chosen in the first step is returned
					// together with the hospital.
					ChooseEquipInfoActivity.this.setResult(-1, it);
					ChooseEquipInfoActivity.this.finish();
				} else if("model".equals(type)){
					equipeModelId = ChooseEquipInfoActivity.this.id[position];
					equipeModelName = ChooseEquipInfoActivity.this.data[position];
					it = new Intent();
					it.putExtra("equipeModelId", equipeModelId);
					it.putExtra("equipeModelName", equipeModelName);
					ChooseEquipInfoActivity.this.setResult(-1, it);
					ChooseEquipInfoActivity.this.finish();
				}

			}
		});
		// Only these two modes load anything at start; any other extra value leaves the list
		// empty.
		if("provnice".equals(type)){
			title.setText("选择省份");
			new MyAsyncTaskGetArea().execute();
		}else if("model".equals(type)){
			title.setText("选择设备型号");
			new MyAsyncTaskGetModel().execute();
		}

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the top-level area list for province mode.
	 */
	protected class MyAsyncTaskGetArea extends AsyncTask<Void, Void, Boolean> {
		
		private String result;
		private JSONObject jsonObject;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				result = HttpUtils.executeHttpGet("http://www.devicecloud.example/rest/area/topArea", "");
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				// Any failure, whether network or JSON parsing, becomes false, and onPostExecute
				// then leaves the list unchanged.
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			try{
				// When the flag is false the && stops before jsonObject is read, so a failed parse
				// never reaches it; a "result" other than "200" also leaves the list as it was.
				if (jsonBoolean && jsonObject.getString("result").equals("200")){
					// For example, a "data" array of 3 objects gives arrays of length 3, with each
					// name and id at the same index.
					int jsonObjectLen = jsonObject.getJSONArray("data").length();
					data = new String[jsonObjectLen];
					id = new String[jsonObjectLen];
					for(int i=0;i<jsonObjectLen;i++){
						data[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("name");
						id[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("id");
					}
		            adapter = new ArrayAdapter(ChooseEquipInfoActivity.this, R.layout.listview_listchoice, data);
					// 将适配器加载到控件
					listView.setAdapter(adapter);
					
				}
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Loads hospitals for provinceId, either in full or filtered by a search keyword.
	 */
	protected class MyAsyncTaskGetHospital extends AsyncTask<Void, Void, Boolean> {
		
		private String result;
		private JSONObject jsonObject;
		private String searchValue = null;
		

		public MyAsyncTaskGetHospital(){
			searchValue = null;
		}
		
		public MyAsyncTaskGetHospital(String searchAreaValue){
			this.searchValue = searchAreaValue;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Null or whitespace-only input uses the full hospital endpoint. Otherwise the
				// search endpoint is called with the keyword URL-encoded as UTF-8, so "a b" is
				// sent as "key=a+b".
				if(searchValue == null || "".equals(searchValue.trim())){
					result = HttpUtils.executeHttpGet("http://www.devicecloud.example/rest/area/"+provinceId+"/hospital", "");
					jsonObject = new JSONObject(result);
				}else{
					result = HttpUtils.executeHttpGet("http://www.devicecloud.example/rest/area/"+provinceId+"/search", "key="+URLEncoder.encode(searchValue, "UTF-8"));
					jsonObject = new JSONObject(result);
				}
			} catch (Exception e) {
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			JSONArray jsonData;
			try{
				if (jsonBoolean && jsonObject.getString("result").equals("200")){
					jsonData =jsonObject.getJSONArray("data");
					// 最多显示20家医院
					int maxSize ;
					// Caps the list at 20 rows: 35 results show the first 20, and 7 results show
					// all 7.
					if(jsonData.length() < 20){
						maxSize = jsonData.length();
					}else{
						maxSize = 20;
					}
					data = new String[maxSize];
					id = new String[maxSize];
					for(int i=0;i<maxSize;i++){
						data[i] = jsonData.getJSONObject(i).getString("name");
						id[i] = jsonData.getJSONObject(i).getString("id");
					}
					adapter = new ArrayAdapter(ChooseEquipInfoActivity.this, R.layout.listview_listchoice, data);
					// 将适配器加载到控件
					listView.setAdapter(adapter);
				}
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Loads device types for model mode, parsed the same way as the area list.
	 */
	protected class MyAsyncTaskGetModel extends AsyncTask<Void, Void, Boolean> {
			
		private String result;
		private JSONObject jsonObject;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				result = HttpUtils.executeHttpGet("http://www.devicecloud.example/rest/device/types", "");
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			try{
				if (jsonBoolean && jsonObject.getString("result").equals("200")){
					int jsonObjectLen = jsonObject.getJSONArray("data").length();
					data = new String[jsonObjectLen];
					id = new String[jsonObjectLen];
					for(int i=0;i<jsonObjectLen;i++){
						data[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("name");
						id[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("id");
					}
		            adapter = new ArrayAdapter(ChooseEquipInfoActivity.this, R.layout.listview_listchoice, data);
					// 将适配器加载到控件
					listView.setAdapter(adapter);
					
				}
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
