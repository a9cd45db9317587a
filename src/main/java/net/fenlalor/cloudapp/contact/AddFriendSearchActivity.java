/*
 * Searches users by name as the user types and lists the matches. Each text change clears the
 * list. Non-empty trimmed input starts a background request, and the result fills the list that
 * was passed to the adapter. A reply is applied only if its key still equals the current input, so
 * late replies to older text are dropped. Tapping a row opens DynamicActivity with that user's id
 * and name.
 */
package net.fenlalor.cloudapp.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.ConatctListAdapter;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按姓名搜索用户, 可关注, 点击进入其动态
 */
public class AddFriendSearchActivity extends BaseActivity implements View.OnClickListener {

	private EditText searchValue;
	private ConatctListAdapter adapter;
	/**
	 * Cleared and refilled in place, never replaced, because the adapter was given this list
	 * object.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_search);

		findViewById(R.id.returnBack).setOnClickListener(this);
		findViewById(R.id.returnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.search_cancel).setOnClickListener(this);
		((TextView) findViewById(R.id.title_value)).setText("查找好友");
		searchValue = (EditText) findViewById(R.id.search_value);
		searchValue.setHint("输入姓名查找");

		ListView resultList = (ListView) findViewById(R.id.search_result_list);
		adapter = new ConatctListAdapter(this, list, false, 1);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Rows hold String values, because doInBackground stores only strings.
				intent.putExtra("userId", (String) list.get(position).get("id"));
				intent.putExtra("userName", (String) list.get(position).get("name"));
				intent.setClass(AddFriendSearchActivity.this, DynamicActivity.class);
				startActivity(intent);
			}
		});

		searchValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears old results on every edit. Empty or all-space input leaves the list empty
				// and sends no request.
				list.clear();
				adapter.notifyDataSetChanged();
				String key = s.toString().trim();
				if (!TextUtils.isEmpty(key)) {
					new MyAsyncTaskSearchUser(key).execute();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
		// Both the back and cancel buttons finish the activity.
		case R.id.search_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 搜索用户, 只显示与当前输入一致的那次结果
	 */
	protected class MyAsyncTaskSearchUser extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		private String key;

		public MyAsyncTaskSearchUser(String key) {
			this.key = key;
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			try {
				String resultData = HttpUtils.executeHttpGet("http://www.medapp.example/rest/friend/search",
						"searchKey=" + URLEncoder.encode(key, "UTF-8"));
				JSONObject jsonObject = new JSONObject(resultData);
				// Any result other than "200" gives null, which leaves the list as it was.
				if (!jsonObject.getString("result").equals("200")) {
					return null;
				}
				JSONArray array = new JSONArray(jsonObject.getString("data"));
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", obj.getString("id"));
					map.put("name", obj.getString("name"));
					// Server fields are renamed to the row keys: areaName becomes hospitalName,
					// and faceUrl becomes headImg.
					map.put("hospitalName", obj.getString("areaName"));
					map.put("headImg", obj.getString("faceUrl"));
					rows.add(map);
				}
				return rows;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> rows) {
			// For example, typing "ab" then "abc" starts two tasks. If the "ab" reply comes last,
			// "ab" no longer equals "abc", so it is ignored.
			if (rows != null && key.equals(searchValue.getText().toString().trim())) {
				list.clear();
				list.addAll(rows);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
