/*
 * Lists the districts for the city passed in and, when one is picked, saves the full province,
 * city and district choice into the "userInfo" preferences. onCreate reads the province and city
 * ids and names from the extras set by CityIdChoiceActivity, then a background GET fills parallel
 * name and id arrays behind the list. Tapping a district commits all six values and starts
 * MyAsyncUpdateProfile. It then returns RESULT_OK, which makes the city picker close as well.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 区县地址选择页面
 *
 */
public class DistrictIdChoiceActivity extends BaseActivity {

	private String result = "";
	private TextView listChoiceTitle = null;
	private JSONObject jsonObject = null;
	private ListView listView = null;
	private Button returnBack = null;

	/**
	 * chooseDistrictId and chooseDistrictName are set only by a click; the other four values come
	 * from the intent.
	 */
	private String chooseProvniceId = "";
	private String chooseCityId = "";
	private String chooseDistrictId = "";
	private String chooseProvniceName = "";
	private String chooseCityName = "";
	private String chooseDistrictName = "";

	private MyAsyncTask mTask = null;
	String[] data = null;
	String[] id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listchoice);

		Intent intent = getIntent();
		chooseProvniceId = intent.getStringExtra("ProvniceId");
		chooseCityId = intent.getStringExtra("CityId");
		chooseCityName = intent.getStringExtra("CityName");
		chooseProvniceName = intent.getStringExtra("ProvniceName");
		listChoiceTitle = (TextView) findViewById(R.id.ListChoiceTitle);
		listChoiceTitle.setText("请选择区县");
		mTask = new MyAsyncTask();
		mTask.execute();

		// 返回
		returnBack = (Button) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DistrictIdChoiceActivity.this.finish();
			}
		});
	}

	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// This is the same endpoint the city picker uses, but it is requested with the
				// city id in place of the province id.
				String httpUrl = "https://www.medarea.example/rest/area/city/" + chooseCityId + "/list";
				String httpArg = "";
				result = HttpUtils.executeHttpGet(httpUrl, httpArg);
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the list stays empty with no message. Back finishes without RESULT_OK, so
			// the city picker stays open.
			if (!result) {
				return;
			} else {
				try {
					// Only result "200" fills the list. data[i] and id[i] come from the same
					// element, so a clicked position always picks a matching pair.
					if (jsonObject.getString("result").equals("200")) {
						int jsonObjectLen = jsonObject.getJSONArray("data").length();
						data = new String[jsonObjectLen];
						id = new String[jsonObjectLen];
						for (int i = 0; i < jsonObjectLen; i++) {
							data[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("name");
							id[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("id");
						}
						listView = (ListView) findViewById(R.id.List);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(DistrictIdChoiceActivity.this,
								R.layout.listview_listchoice, data);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long lid) {
								chooseDistrictName = data[position];
								chooseDistrictId = id[position];

								// All six region values are written together, and commit() stores
								// them synchronously before the profile task starts, so any screen
								// that reads them afterwards sees the new region.
								SharedPreferences settings = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("provinceId", chooseProvniceId);
								editor.putString("provinceName", chooseProvniceName);
								editor.putString("districtName", chooseDistrictName);
								editor.putString("cityName", chooseCityName);
								editor.putString("districtId", chooseDistrictId);
								editor.putString("cityId", chooseCityId);
								editor.commit();
								new MyAsyncUpdateProfile(DistrictIdChoiceActivity.this).execute();

								// No data intent is attached, so callers must read the choice from
								// the preferences.
								setResult(Activity.RESULT_OK);
								DistrictIdChoiceActivity.this.finish();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
