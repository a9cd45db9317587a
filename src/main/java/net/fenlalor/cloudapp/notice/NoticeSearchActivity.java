/*
 * Searches either help requests or groups as the user types. The integer "type" extra read at
 * creation picks the mode: 2 for help requests, which is the default, and 1 for groups. Every text
 * change clears the shown rows and, for non-blank text, starts a background task that fetches
 * matches over HTTP GET. On the main thread, the task parses the reply, appends rows to the list
 * the adapter reads and refreshes the adapter. Tapping a row opens a help chat or a group screen,
 * passing that row's identifiers. The two row lists are shared by the activity, its adapters and
 * the tasks, and are set to null when the activity is destroyed.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the cancel button and the back view, and both of them just
 * finish the activity.
 */
public class NoticeSearchActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout returnBack = null;
	private TextView title = null;
	private Button finishBtn = null;
	private EditText searchValue;
	private Button cancle;
	private SearchHelpListAdapter adapter;
	private GroupListAdapter groupListAdapter;
	private ListView searchResultList;
	/**
	 * 2 selects help-request search and 1 selects group search; any other value leaves the list
	 * without an adapter and starts no searches.
	 */
	private int mode;
	/**
	 * Rows for help-request mode; each map holds string fields copied from one JSON item, and the
	 * click handler reads helpCode from it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows for group mode; the click handler reads groupID and name from each map.
	 */
	private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	private JSONObject jsonObject = null;
	// "searchNewGroup" searches recommended groups to join
	private String groupMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_search);
		// Defaults to 2, so an intent without the extra searches help requests.
		mode = getIntent().getIntExtra("type", 2);
		// May be null, which the group task and the click handler treat like any value other than
		// searchNewGroup.
		groupMode = getIntent().getStringExtra("groupMode");
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tasks that finish after the activity closes see a null list and skip adding rows,
		// through their own null checks.
		if (list != null) {
			list.clear();
			list = null;
		}
		if (groupList != null) {
			groupList.clear();
			groupList = null;
		}
	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		searchValue = (EditText) findViewById(R.id.search_value);
		title = (TextView) findViewById(R.id.title_value);
		if (mode == 2) {
			title.setText("搜索求助信息");
		} else if (mode == 1) {
			title.setText("查找群");
			searchValue.setHint("查找群");
		}

		// An exception while wiring the views is printed and swallowed, so the setup steps after
		// it are left undone.
		try {
			cancle = (Button) findViewById(R.id.search_cancel);
			cancle.setOnClickListener(this);
			searchResultList = (ListView) findViewById(R.id.search_result_list);
			searchResultList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent();
							// The position indexes the same list the adapter shows, so it matches
							// the row order the tasks build.
							if (mode == 2) {
								intent.putExtra("chatType", 2);
								intent.putExtra("helpCode", list.get(position)
										.get("helpCode").toString());
								intent.setClass(NoticeSearchActivity.this,
										HelpChatActivity.class);
							} else if (mode == 1) {
								// searchNewGroup rows open a group detail screen with only the id;
								// other group rows open the group chat with both id and name.
								if (groupMode != null
										&& "searchNewGroup".equals(groupMode)) {
									intent.putExtra("groupId",
											groupList.get(position)
													.get("groupID").toString());
									intent.setClass(NoticeSearchActivity.this,
											GroupDetailActivity.class);
								} else {
									intent.putExtra("groupId",
											groupList.get(position)
													.get("groupID").toString());
									intent.putExtra("groupName",
											groupList.get(position).get("name")
													.toString());
									intent.setClass(NoticeSearchActivity.this,
											GroupChatClient.class);
								}
							}
							startActivity(intent);
						}
					});
			if (mode == 2) {
				adapter = new SearchHelpListAdapter(NoticeSearchActivity.this,
						list);
				searchResultList.setAdapter(adapter);
			} else if (mode == 1) {
				groupListAdapter = new GroupListAdapter(
						NoticeSearchActivity.this, groupList);
				searchResultList.setAdapter(groupListAdapter);
			}
			searchValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Old rows are cleared on every edit, including when the text becomes blank,
					// so a blank box shows an empty list.
					if (mode == 2) {
						list.clear();
						adapter.notifyDataSetChanged();
					} else if (mode == 1) {
						groupList.clear();
						groupListAdapter.notifyDataSetChanged();
					}
					// Each non-blank edit starts a separate task, so several requests can run at
					// once, each carrying the text it was started with.
					if (!TextUtils.isBlank(s)) {
						if (mode == 2) {
							new MyAsyncTaskGetHelpList(s.toString())
									.execute();
						} else if (mode == 1) {
							new MyAsyncTaskGetMyGroupList(s.toString())
									.execute();
						}
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel:
			finish();
			break;

		case R.id.returnBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches help requests matching the text as a single request for page 0 with a page size of
	 * 500 and type 0.
	 */
	protected class MyAsyncTaskGetHelpList extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		private String searchValue;

		public MyAsyncTaskGetHelpList(String searchValue) {
			this.searchValue = searchValue;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// For the text "ab" the query string passed to executeHttpGet is
			// type=0&searchKey=ab&pageNo=0&pageSize=500.
			String resultData = HttpUtils.executeHttpGet(
					"http://www.sample-host.example/rest/help/list", "type=" + "0"
							+ "&searchKey=" + searchValue + "&pageNo=" + "0"
							+ "&pageSize=" + "500");
			try {
				// The parsed response goes into this task's own field; unparsable text returns
				// false, and no rows are added.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Success means "result" is the string "200"; the rows sit under data.data. Replies to
				// an earlier keystroke's text are dropped.
				if (result && searchValue.equals(NoticeSearchActivity.this.searchValue.getText().toString())
						&& jsonObject.getString("result").equals("200")) {
					// The top-level data field holds an object whose own data field is read as a
					// string and parsed again as an array.
					JSONObject json = jsonObject.getJSONObject("data");
					JSONArray ja = new JSONArray(json.getString("data"));
					// Each array element becomes one row; a missing key throws JSONException,
					// which stops the loop, keeps the rows already added and skips the adapter
					// refresh.
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jobj = ja.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("fromUserName", jobj.getString("sendUserName"));
						map.put("fromUserId", jobj.getString("sendUser"));
						map.put("helpTitle", jobj.getString("title"));
						map.put("helpContent", jobj.getString("words"));
						map.put("thumbnailUrls",
								jobj.getString("imageThumbnails"));
						map.put("originalUrls", jobj.getString("imageUrls"));
						map.put("helpStatus", jobj.getString("status"));
						map.put("headImg", jobj.getString("sendFaceUrl"));
						map.put("helpId", jobj.getString("id"));
						map.put("helpCode", jobj.getString("helpcode"));
						if (list != null) {
							list.add(map);
						}
					}
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches groups matching the text and turns each one into a row for the group list.
	 */
	protected class MyAsyncTaskGetMyGroupList extends
			AsyncTask<Void, Void, Boolean> {
		private JSONObject json;
		private String searchValue;

		public MyAsyncTaskGetMyGroupList(String searchValue) {
			this.searchValue = searchValue;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// searchNewGroup mode searches the recommended groups to join; other modes search the
			// user's own groups.
			String resultData = HttpUtils.executeHttpGet(
					"http://www.sample-host.example/rest/group/"
							+ ("searchNewGroup".equals(groupMode) ? "recommend" : "list"),
					"key=" + Uri.encode(searchValue));
			try {
				// The raw reply is printed to standard output before parsing.
				System.out.println(resultData);
				json = new JSONObject(resultData);
			} catch (JSONException e) {
				// An unparsable reply returns false without printing the exception, so
				// onPostExecute adds nothing.
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed parse, or text that no longer matches the box, skips both parsing and the
			// refresh.
			if (result && searchValue.equals(NoticeSearchActivity.this.searchValue.getText().toString())) {

				try {
					if (json.getString("result").equals("200")) {
						// Here data is read straight off the top level as an array string, unlike
						// the nested data.data of the help reply.
						JSONArray ja = new JSONArray(json.getString("data"));
						for (int i = 0; i < ja.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject obj = ja.getJSONObject(i);
							map.put("groupID", obj.getString("id"));
							map.put("headImg", obj.getString("coverUrl"));
							map.put("members", obj.getString("members"));
							map.put("name", obj.getString("groupName"));
							map.put("groupdesc", obj.getString("groupdesc"));
							if (groupList != null) {
								groupList.add(map);
							}
						}
					}
				} catch (Exception e) {
					// Rows added before a failing item stay in the list, and the adapter is still
					// refreshed below.
					e.printStackTrace();
				}

				groupListAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}
	}
}
