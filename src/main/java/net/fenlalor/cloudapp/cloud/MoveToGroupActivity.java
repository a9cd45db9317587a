/*
 * Shows the user's file groups in a list and lets them either pick a group for an upload or move a
 * set of files into it. At start it reads three Intent extras and fetches the group list, filling
 * the parallel name and ids arrays and binding them to the ListView. The title-bar button asks for
 * a new group name, posts it, and on success fetches the list again. A click on a group either
 * returns that group to the caller (when fromPage is "upload") or posts a move request. Any result
 * code in the move response other than "200" keeps the screen open. All three background tasks
 * pass their response through the shared jsonObject field.
 */
package net.fenlalor.cloudapp.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class MoveToGroupActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Written by each task's doInBackground and read by the same task's onPostExecute.
	 */
	private JSONObject jsonObject = null;
	private ListView listView = null;
	private LinearLayout returnBack = null;
	private TextView title = null;
	
	private LinearLayout more = null;
	/**
	 * Intent extra "type", 0 if absent; it is appended to the group-list URL path and sent as the
	 * type field when adding a group.
	 */
	private int type;
	/**
	 * name[i] and ids[i] describe the same group; both arrays are rebuilt from each group-list
	 * response.
	 */
	String[] name = null;
	String[] ids = null;
	/**
	 * Sent as-is as the id field of the move request.
	 */
	String choiceArr = null;
	
	/**
	 * The value "upload" makes a group click return the choice instead of moving files.
	 */
	private String fromPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_addgroup);
		initView();
		Intent intent = getIntent();
		fromPage = intent.getStringExtra("fromPage");
		type = intent.getIntExtra("type", 0);
		choiceArr = intent.getStringExtra("choiceArr");
		// Loads the groups as soon as the extras are read, because type is part of the request
		// URL.
		new MyAsyncTaskGetGroupList().execute();
	}
	
	
	private void initView() {
		returnBack = (LinearLayout) this.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(LinearLayout.VISIBLE);
		
		title = (TextView) this.findViewById(R.id.title_value);
		title.setText("选择分组");

		more = (LinearLayout) this.findViewById(R.id.right_button);
		more.setOnClickListener(this);
		more.getChildAt(0).setBackgroundResource(R.drawable.selector_title_right_button);
		more.setVisibility(LinearLayout.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.right_button:
			final EditText groupName = new EditText(this);
			// The positive button hands the EditText's current text to the add-group task; the
			// negative button just closes the dialog.
			Dialog dialog = new AlertDialog.Builder(this). setTitle("请输入新组名").setIcon(R.drawable.group_blue).setView(groupName).setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new MyAsyncTaskAddGroup(groupName.getText().toString()).execute();
				}
			}).setNegativeButton("取消", null).show();
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	

	protected class MyAsyncTaskAddGroup extends AsyncTask<Void, Void, Boolean> {
		private String groupName;
		public MyAsyncTaskAddGroup(String name) {
			this.groupName = name;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The name is URL-encoded as UTF-8 so that characters such as '&', '=' or
				// non-ASCII letters cannot break the form body.
				String resultData = HttpUtils.executeHttpPost("http://www.service.example/rest/cloud/files/addgroup","name=" + URLEncoder.encode(groupName, "UTF-8") + "&type=" + type);
				jsonObject = new JSONObject(resultData);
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
			if (result) {
				try {
					// Only a "200" result reloads the list so that the new group appears; other
					// codes are ignored silently.
					if (jsonObject.getString("result").equals("200")) {
						new MyAsyncTaskGetGroupList().execute();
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
	};
	
	
	protected class MyAsyncTaskGetGroupList extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				resultData = HttpUtils.executeHttpGet("http://www.service.example/rest/cloud/files/grouping/" + type,"key=");
				jsonObject = new JSONObject(resultData);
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
					if (jsonObject.getString("result").equals("200")) {
						// "data" holds the array as a JSON string, so it is read with getString
						// and parsed a second time.
						JSONArray data = new JSONArray(
								jsonObject.getString("data"));

						int dataLen = data.length();
						// The arrays take the response's length; for example, 3 groups give
						// indices 0 to 2 in both arrays.
						name = new String[dataLen];
						ids = new String[dataLen];
						for (int i = 0; i < dataLen; i++) {
							JSONObject object = data.getJSONObject(i);
							ids[i] = object.getString("id");
							name[i] = object.getString("name");
						}
						// A new adapter is built on every load, so a reload after adding a group
						// replaces the whole list.
						listView = (ListView)MoveToGroupActivity.this.findViewById(R.id.List);
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								MoveToGroupActivity.this, R.layout.listview_listchoice, name);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// When picking a group for an upload, return the choice instead of moving files
								if (fromPage != null && "upload".equals(fromPage)) {
									Intent intent = new Intent();
									intent.putExtra("groupId", ids[position]);
									intent.putExtra("groupName", name[position]);
									// -1 is Activity.RESULT_OK; the caller reads the extras
									// groupId and groupName.
									setResult(-1, intent);
									finish();
								} else {
									// Moves the files in choiceArr into the clicked group, using
									// the id stored at the same index as the clicked name.
									new MyAsyncTaskMoveToGroup(ids[position]).execute();
								}
								
							}
						});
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
	};

	protected class MyAsyncTaskMoveToGroup extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		private String id;

		public MyAsyncTaskMoveToGroup(String id) {
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				resultData = HttpUtils.executeHttpPost("http://www.service.example/rest/cloud/files/move","id=" + choiceArr + "&toGroup=" + id);
				jsonObject = new JSONObject(resultData);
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
					// Only "200" shows the success message, sets RESULT_OK and closes the screen;
					// any other code, a failed request or a JSON error shows the failure toast and
					// stays open.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(MoveToGroupActivity.this, R.string.move_success,Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(MoveToGroupActivity.this, R.string.move_fail,Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MoveToGroupActivity.this, R.string.move_fail,Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(MoveToGroupActivity.this, R.string.move_fail,Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	};
}
