/*
 * Shows either expert teams or customer service centers for a help request, fetched from a REST
 * endpoint, and returns the one picked to the caller. onCreate reads the type and helpCode extras,
 * binds the list to listGetMember and starts MyAsyncTaskGetSelectGroup. The task's background step
 * does the HTTP GET and parses the JSON, and its onPostExecute, on the UI thread, turns the data
 * array into id/name maps, appends them and refreshes the adapter. Tapping a row sets RESULT_OK
 * with groupId and groupName extras and finishes, while the back control finishes with no result.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class SelectGroupActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout returnBack = null;
	private TextView title = null;

	/**
	 * Only the exact value "expert" switches the title and the endpoint to the expert list, and
	 * any other value of the extra behaves like this default.
	 */
	private String type = "callcenter";
	private ListView selectGroup = null;
	private SelectGroupAdapter adapter = null;

	/**
	 * Stays null when the extra is absent, and in either case it is appended as is to the query
	 * string of the request.
	 */
	private String helpCode = null;
	/**
	 * The adapter, the click handler and the task all share this one instance, so rows must be
	 * added to it rather than replacing it.
	 */
	List<Map<String, Object>> listGetMember = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_mumber);
		if (getIntent().getStringExtra("type") != null) {
			type = getIntent().getStringExtra("type");
		}

		if (getIntent().getStringExtra("helpCode") != null) {
			helpCode = getIntent().getStringExtra("helpCode");
		}

		initView();

		// Starts after initView, so the adapter exists when onPostExecute calls
		// notifyDataSetChanged.
		new MyAsyncTaskGetSelectGroup().execute();

	}

	protected void onDestroy() {
		super.onDestroy();
		// After this the list is null, and onPostExecute checks for null before adding, so a
		// result arriving late is dropped.
		if (listGetMember != null) {
			listGetMember.clear();
			listGetMember = null;
		}
	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		if ("expert".equals(type)) {
			title.setText("选择专家团");
		} else {
			title.setText("选择客服中心");
		}

		selectGroup = (ListView) findViewById(R.id.groupMemberList);
		adapter = new SelectGroupAdapter(this, listGetMember);
		selectGroup.setAdapter(adapter);
		selectGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The extras come from the server row's id and groupName, stored under "id" and
				// "name" in onPostExecute.
				intent.putExtra("groupId",
						(String) listGetMember.get(position).get("id"));
				intent.putExtra("groupName",
						(String) listGetMember.get(position).get("name"));
				setResult(RESULT_OK, intent);
				finish();
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		default:
			break;
		}
	}

	protected class MyAsyncTaskGetSelectGroup extends
			AsyncTask<Void, Void, Boolean> {

		private String resultData;
		private JSONObject jsonObject;

		public MyAsyncTaskGetSelectGroup() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				if ("expert".equals(type)) {
					resultData = HttpUtils
							.executeHttpGet(
									"http://www.medportal.example/rest/help/expertlist",
									"helpCode=" + helpCode);
				} else {
					resultData = HttpUtils
							.executeHttpGet(
									"http://www.medportal.example/rest/help/grouplist",
									"helpCode=" + helpCode);
				}
				// A body that is not a JSON object throws here and is reported as false.
				jsonObject = new JSONObject(resultData);
				Log.i("SelectGroupActivity", jsonObject.toString());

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
				if (result) {

					// Only a result code of "200" fills the list, and any other code leaves it
					// unchanged with no message to the user.
					if (jsonObject.getString("result").equals("200")) {

						JSONArray dataList = new JSONArray(jsonObject
								.getString("data"));
						// Rows are collected in a separate list first, so a JSONException partway
						// through adds none of them.
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < dataList.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObjectTemp = dataList.getJSONObject(i);
							map.put("name",
									jsonObjectTemp.getString("groupName"));
							map.put("id", jsonObjectTemp.getString("id"));
							// Every entry gets the same fixed default avatar path rather than a
							// per-group image.
							map.put("headImg", "/UserFace/default/pic16.gif");
							rows.add(map);

						}
						if (listGetMember != null) {
							listGetMember.addAll(rows);
						}
						adapter.notifyDataSetChanged();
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
}
