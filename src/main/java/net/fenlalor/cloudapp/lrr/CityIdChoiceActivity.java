/*
 * Lists the cities of the province passed in the "ProvniceId" extra and forwards the picked city
 * to the district picker. onCreate reads the province id and name and starts a background GET. The
 * GET's JSON reply fills parallel name and id arrays, and the names are bound to the list. Tapping
 * a city starts DistrictIdChoiceActivity with the province and city extras. When that screen
 * returns RESULT_OK, this one also returns RESULT_OK and finishes, so a completed choice closes
 * both pickers.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.Activity;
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

/**
 * 城市ID获取页面
 *
 */
public class CityIdChoiceActivity extends BaseActivity {

	private String result = "";
	private TextView listChoiceTitle = null;
	private JSONObject jsonObject = null;
	private ListView listView = null;
	private Button returnBack = null;

	/**
	 * Only the province and city values are used here; they are forwarded unchanged to the
	 * district picker.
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
	String[] hasNext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listchoice);

		Intent intent = getIntent();
		chooseProvniceId = intent.getStringExtra("ProvniceId");
		chooseProvniceName = intent.getStringExtra("ProvniceName");
		listChoiceTitle = (TextView) findViewById(R.id.ListChoiceTitle);
		listChoiceTitle.setText("请选择城市");
		mTask = new MyAsyncTask();
		mTask.execute();

		// 返回
		returnBack = (Button) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CityIdChoiceActivity.this.finish();
			}
		});
	}

	/**
	 * Any other child result, such as backing out of the district picker, keeps this list open for
	 * another pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * doInBackground runs off the UI thread and leaves the parsed reply in jsonObject for
	 * onPostExecute, which runs on the UI thread.
	 */
	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The province id is placed in the path with no query arguments; for example, id 5
				// gives ".../area/city/5/list".
				String httpUrl = "https://www.medarea.example/rest/area/city/" + chooseProvniceId + "/list";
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
			// On a network or parse failure the list stays empty and no message is shown; the back
			// button still finishes the screen.
			if (!result) {
				return;
			} else {
				try {
					// Only result "200" fills the list. Each element of "data" supplies the name
					// shown at row i and the id stored at the same index. An empty array gives an
					// empty list.
					if (jsonObject.getString("result").equals("200")) {
						int jsonObjectLen = jsonObject.getJSONArray("data").length();
						data = new String[jsonObjectLen];
						id = new String[jsonObjectLen];
						for (int i = 0; i < jsonObjectLen; i++) {
							data[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("name");
							id[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("id");
						}
						listView = (ListView) findViewById(R.id.List);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(CityIdChoiceActivity.this,
								R.layout.listview_listchoice, data);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long lid) {
								// position indexes both arrays, which were built in the same order
								// the adapter shows, so the name and id always match.
								chooseCityName = data[position];
								chooseCityId = id[position];

								Intent intent = new Intent();// 创建Intent对象
								intent.putExtra("ProvniceId", chooseProvniceId);
								intent.putExtra("CityId", chooseCityId);
								intent.putExtra("CityName", chooseCityName);
								intent.putExtra("ProvniceName", chooseProvniceName);
								intent.setClass(CityIdChoiceActivity.this, DistrictIdChoiceActivity.class);
								startActivityForResult(intent, 1);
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
