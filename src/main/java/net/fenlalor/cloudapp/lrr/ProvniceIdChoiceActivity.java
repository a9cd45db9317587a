/*
 * Shows a list of provinces loaded from the topArea endpoint and passes the chosen one to
 * CityIdChoiceActivity. onCreate starts MyAsyncTask, whose onPostExecute fills the parallel name
 * and id arrays, binds the names to the list and installs the click handler. A tap starts the city
 * screen for a result, with the province id and name as extras. When that screen returns
 * RESULT_OK, this screen also finishes with RESULT_OK, so both close together.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Intent;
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

public class ProvniceIdChoiceActivity extends BaseActivity {
	private String result = "";
	private TextView listChoiceTitle = null;
	private JSONObject jsonObject = null;
	private ListView listView = null;
	private String chooseProvniceName = "";
	private String chooseProvniceId = "";
	private Button returnBack = null;
	private MyAsyncTask mTask = null;
	/**
	 * Parallel arrays: entry n of data and of id both come from the nth element of the reply's
	 * data array, which is how a tapped position maps to an id.
	 */
	String[] data = null;
	String[] id = null;
	String[] hasNext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listchoice);
		listChoiceTitle = (TextView) findViewById(R.id.ListChoiceTitle);
		listChoiceTitle.setText("请选择省份");
		mTask = new MyAsyncTask();
		mTask.execute();
		returnBack = (Button) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 异步获取省份数据
	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Any network or parse failure becomes false, and onPostExecute then leaves the
				// list empty.
				result = HttpUtils.executeHttpGet("https://www.medcloud.example/rest/"
						+ "area/topArea", "");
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
			try {
				// This result is the Boolean parameter, which hides the String field of the same
				// name.
				if (result) {
					if (jsonObject.getString("result").equals("200")) {
						int jsonObjectLen = jsonObject.getJSONArray("data")
								.length();
						hasNext = new String[jsonObjectLen];
						data = new String[jsonObjectLen];
						id = new String[jsonObjectLen];
						// A missing name or id key in any element throws; the exception is caught
						// below and the list stays unbound.
						for (int i = 0; i < jsonObjectLen; i++) {
							data[i] = jsonObject.getJSONArray("data")
									.getJSONObject(i).getString("name");
							id[i] = jsonObject.getJSONArray("data")
									.getJSONObject(i).getString("id");
						}
						listView = (ListView) findViewById(R.id.List);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								ProvniceIdChoiceActivity.this,
								R.layout.listview_listchoice, data);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();

						// 设置监听事件
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long lid) {
								// position indexes the adapter built from data, so it matches the
								// same entry in id.
								chooseProvniceName = data[position];
								chooseProvniceId = id[position];
								Intent intent = new Intent();
								intent.putExtra("ProvniceId", chooseProvniceId);
								intent.putExtra("ProvniceName",
										chooseProvniceName);
								intent.setClass(ProvniceIdChoiceActivity.this,
										CityIdChoiceActivity.class);
								// Uses request code 1, but onActivityResult checks only the result
								// code, not the request code.
								startActivityForResult(intent, 1);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Any other result code, such as the one a back press on the city screen produces, keeps
		// this list open for another choice.
		if (resultCode == RESULT_OK) {
			// No intent is passed on, so the caller receives only RESULT_OK from this screen.
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
