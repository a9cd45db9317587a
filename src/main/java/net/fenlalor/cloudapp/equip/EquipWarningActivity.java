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

/**
 * 设备告警列表
 *
 */
public class EquipWarningActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout moreBtn = null;
	
	private ListView warningList;
	private List<Map<String, Object>> detaList = new ArrayList<Map<String, Object>>();
	
	private WarningListAdapter warningListAdapter;

	private String equipId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equip_warning);
		
		Intent getIntent = getIntent();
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
			EquipWarningActivity.this.startActivityForResult(it, 10);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 10){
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
		private Map<String, Object> detail = new HashMap<String, Object>();
		
		public MyAsyncTaskGetWarningList(){
		}
		
		public MyAsyncTaskGetWarningList(String startTime, String endTime, String code){
			this.startTime = startTime;
			this.endTime = endTime;
			this.code = code;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			detail.put("warningId", "1");
			detail.put("time","2015-03-10 09:12:48");
			detail.put("warningCode","15456465xx5854");
			detail.put("reason","起火了！起火了！");
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			
			if (jsonBoolean && detaList != null) {
				detaList.add(detail);
				warningListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(jsonBoolean);
		}
	}
}
