/*
 * Loads a three-level tag tree from the server and shows its top two levels as an expandable list.
 * onCreate reads refId and refType from the launching intent and starts MyAsyncTaskGetSystemTag.
 * Its onPostExecute fills groups and childs for the adapter and stores each category's leaf tag
 * names in childDatas. Tapping a category sends that category's tag names, with refId and refType,
 * to TagSelectorSystemDetailActivity. When that activity returns, this one finishes as well.
 */
package net.fenlalor.cloudapp.view.tagselect;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagSelectorSystemActivity extends ExpandableListActivity implements
		View.OnClickListener {
	private LinearLayout returnBack;
	private TextView titleName = null;
	/**
	 * One map per group row, keyed by "group", in server order; index i here must line up with
	 * index i of childs for the adapter.
	 */
	private List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	/**
	 * Child rows for each group, each a map keyed by "child"; the outer list runs parallel to
	 * groups.
	 */
	private List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
	/**
	 * Maps a category name to the names of its leaf tags; because the key is the name, a category
	 * name repeated in a later group replaces the earlier list.
	 */
	private Map<String, List<String>> childDatas = new HashMap<String, List<String>>();
	private String refId;
	private String refType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagselector_system);
		Intent intent = getIntent();
		// refId and refType are not used on this screen; they are only forwarded to the detail
		// screen on a child click.
		refId = intent.getExtras().getString("refId");
		refType = intent.getExtras().getString("refType");
		initView();
		
		//加载所有数据
		new MyAsyncTaskGetSystemTag().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the lists lets a fetch that completes after destruction see null, so
		// onPostExecute skips building an adapter.
		if (groups != null) {
			groups.clear();
			groups = null;
		}

		if (childs != null) {
			childs.clear();
			childs = null;
		}
		if (childDatas != null) {
			childDatas.clear();
			childDatas = null;
		}
	}

	private void initView() {
		// 返回键
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		// 标题信息
		titleName = (TextView) findViewById(R.id.title_value);
		titleName.setText("系统标签");
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.returnBack:
			this.finish();

			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Any return from the detail screen, whatever the request or result code, closes this
		// screen too, so the user lands back on the screen that opened this one.
		this.finish();
	}

	public boolean setSelectedChild(int groupPosition, int childPosition,
			boolean shouldExpandGroup) {
		return super.setSelectedChild(groupPosition, childPosition,
				shouldExpandGroup);
	}

	public void setSelectedGroup(int groupPosition) {

		super.setSelectedGroup(groupPosition);
	}

	public void onGroupExpand(int groupPosition) {
		super.onGroupExpand(groupPosition);
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Toast.makeText(this,
				childs.get(groupPosition).get(childPosition).get("child"),
				Toast.LENGTH_LONG).show();
		// The tapped category's display name is the key into childDatas, so the tags sent on are
		// the list stored under that name.
		String cataName = childs.get(groupPosition).get(childPosition)
				.get("child");
		List<String> tagList = childDatas.get(cataName);
		Intent i = new Intent();
		Log.i("tagList",
				String.valueOf(tagList.toArray(new String[tagList.size()]).length));
		// Sent as a String array, which the detail screen reads back with
		// getStringArray("tagNames").
		i.putExtra("tagNames",
				tagList.toArray(new String[tagList.size()]));
		i.putExtra("refId", refId);
		i.putExtra("refType", refType);
		i.setClass(TagSelectorSystemActivity.this,
				TagSelectorSystemDetailActivity.class);
		// Request code 0 is never checked; onActivityResult finishes on any result.
		startActivityForResult(i, 0);

		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	protected class MyAsyncTaskGetSystemTag extends
			AsyncTask<Void, Void, Boolean> {
		JSONObject jsonObject;
		String resultData;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String urlString = "http://www.tagserver.example/rest/tags/system/";
				Log.i("MyAsyncTaskGetSystemTag", urlString);

				resultData = HttpUtils.executeHttpGet(urlString, "");
				Log.i("MyAsyncTaskGetSystemTag", resultData);

				// Any failure in the request or the parse, such as a reply that is not JSON,
				// returns false, and onPostExecute then leaves the list empty.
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
					// Only a "result" string of "200" builds the list; any other value, or a
					// missing key that throws JSONException, leaves it empty.
					String dis_result = jsonObject.getString("result");
					if (dis_result.equals("200")) {
						// data is expected to be an array of groups, each with a name and
						// children; each child has a name and a children array of tags with names.
						// For example, one group A with categories B and C gives groups
						// [{group=A}], childs [[{child=B},{child=C}]] and childDatas {B=[tags of
						// B], C=[tags of C]}.
						JSONArray jsonArray = new JSONArray(
								jsonObject.getString("data"));
						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject json = jsonArray.getJSONObject(i);
							Map<String, String> td = new HashMap<String, String>();
							td.put("group", json.getString("name"));
							if (groups != null) {
								groups.add(td);
							}
							JSONArray jsonArrayChildren = new JSONArray(
									json.getString("children"));

							List<Map<String, String>> child = new ArrayList<Map<String, String>>();
							for (int j = 0; j < jsonArrayChildren.length(); j++) {
								JSONObject jsonChild = jsonArrayChildren
										.getJSONObject(j);
								Map<String, String> td2 = new HashMap<String, String>();
								td2.put("child", jsonChild.getString("name"));
								child.add(td2);

								JSONArray jsonArrayTag = new JSONArray(
										jsonChild.getString("children"));
								List<String> tempList = new ArrayList<String>();
								for (int k = 0; k < jsonArrayTag.length(); k++) {
									JSONObject jsonTag = jsonArrayTag
											.getJSONObject(k);
									tempList.add(jsonTag.getString("name"));
								}
								if (childDatas != null) {
									childDatas.put(jsonChild.getString("name"),
											tempList);
								}
							}

							if (childs != null) {
								childs.add(child);
							}
						}

						// Either list is null only after onDestroy, so the screen is gone and
						// there is nothing to show.
						if (groups == null || childs == null) {
							return;
						}
						// Binds the "group" key to R.id.group in each group row and the "child"
						// key to R.id.child in each child row.
						SimpleExpandableListAdapter sela = new SimpleExpandableListAdapter(
								TagSelectorSystemActivity.this, groups,
								R.layout.tagselector_system_groups,
								new String[] { "group" },
								new int[] { R.id.group }, childs,
								R.layout.tagselector_system_children,
								new String[] { "child" },
								new int[] { R.id.child });

						setListAdapter(sela);
						// Selects the first group once the adapter is attached.
						setSelectedGroup(0);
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
