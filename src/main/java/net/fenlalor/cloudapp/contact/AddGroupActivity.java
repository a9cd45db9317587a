/*
 * Shows a group-choice screen whose list is filled from JSON parsed off the main thread. onCreate
 * sets up the title bar and starts a task that parses a JSON string built in code. In
 * onPostExecute, on the main thread, the task copies each entry's name into the shared name array
 * and binds that array to the list. The title bar's right button opens a dialog whose confirm
 * button starts a second task that works the same way on a longer string and replaces the list
 * contents. Both tasks write the same name and id fields, so whichever finishes last decides what
 * the list shows.
 */
package net.fenlalor.cloudapp.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView = null;
	private LinearLayout returnBack = null; // 返回按钮
	private TextView title = null; // 标题
	private LinearLayout more = null; // 右上角更多按钮
	private MyAsyncTaskGetGroupList mTaskGetGroupList = null;
	private MyAsyncTaskAddGroup mTaskAddGroup = null; // 添加组
	/**
	 * Parallel arrays, reallocated by each task's onPostExecute to the length of the parsed data
	 * array; name backs the list adapter, so row i shows name[i].
	 */
	String name[] = null;
	String id[] = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_addgroup);

		initView();
		mTaskGetGroupList = new MyAsyncTaskGetGroupList();
		mTaskGetGroupList.execute();
	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		title.setText("选择分组");

		more = (LinearLayout) findViewById(R.id.right_button);
		more.setOnClickListener(this);
		// Assumes the right-button layout has at least one child view, and gives that first child
		// the selector background.
		more.getChildAt(0)
				.setBackgroundResource(R.drawable.selector_title_right_button);
		more.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button: // 添加分组按钮
			// Choosing cancel passes a null listener, so the dialog just closes without starting a
			// task.
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle("请输入新组名")
					.setIcon(R.drawable.group_blue)
					.setView(new EditText(this))
					.setPositiveButton("确定",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A fresh task is built on every confirm because an AsyncTask
									// instance can be executed only once.
									mTaskAddGroup = new MyAsyncTaskAddGroup();// 添加分组异步任务
									mTaskAddGroup.execute();
								}
							})
					.setNegativeButton("取消", null)
					.show();
			dialog.show();
		default:
			break;
		}
	}

	protected class MyAsyncTaskAddGroup extends
			AsyncTask<Void, Void, Boolean> {
		String resultData;
		JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any parse exception returns false, which makes onPostExecute skip the list update
			// entirely.
			try {
				// 添加分组
				resultData = "{" + "\"result\":\"200\"," + "\"data\":["
						+ "{" + "\"name\":\"我的死党\"" + "}," + "{"
						+ "\"name\":\"我的同事\"" + "}," + "{" + "\"name\":\"我的家人\""
						+ "}," + "{" + "\"name\":\"我的死党\"" + "}" + "]" + "}";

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
			boolean booleanValue = result.booleanValue();
			try {
				// The && short-circuits, so when doInBackground failed and jsonObject may still be
				// null, getString is never called.
				if (booleanValue && jsonObject.getString("result").equals("200")) {
					JSONArray data = jsonObject.getJSONArray("data");
					int dataLen=data.length();
					name = new String[dataLen];
					id = new String[dataLen];

					// getString throws JSONException for an entry without a name; the catch below
					// then logs it, leaving the arrays partly filled and the list unchanged.
					for (int i = 0; i < dataLen; i++) {
						name[i] = jsonObject.getJSONArray("data")
								.getJSONObject(i).getString("name");
					}
					listView = (ListView) findViewById(R.id.List);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							AddGroupActivity.this,
							R.layout.listview_listchoice, name);
					// Setting a new adapter replaces any rows from an earlier task rather than
					// appending to them.
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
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

	protected class MyAsyncTaskGetGroupList extends
			AsyncTask<Void, Void, Boolean> {
		String resultData;
		JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 获取分组列表
				resultData = "{" + "\"result\":\"200\"," + "\"data\":["
						+ "{" + "\"name\":\"我的死党\"" + "}," + "{"
						+ "\"name\":\"我的同事\"" + "}," + "{" + "\"name\":\"我的家人\""
						+ "}" + "]" + "}";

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
			boolean booleanValue = result.booleanValue();
			try {
				if (booleanValue && jsonObject.getString("result").equals("200")) {
					JSONArray data = jsonObject.getJSONArray("data");
					int dataLen=data.length();
					name = new String[dataLen];// 获取后台返回的数据长度赋给数组名字
					id = new String[dataLen];

					for (int i = 0; i < dataLen; i++) {
						name[i] = jsonObject.getJSONArray("data")
								.getJSONObject(i).getString("name");
					}
					listView = (ListView) findViewById(R.id.List);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							AddGroupActivity.this,
							R.layout.listview_listchoice, name);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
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
