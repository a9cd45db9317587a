/*
 * Shows a fixed list of twelve sample types in a grid and returns the chosen one to the calling
 * activity. onCreate builds the views with an adapter bound to dataList, then starts an AsyncTask.
 * The task fills its own list in the background and appends it to dataList on the UI thread, then
 * refreshes the adapter. Tapping an item returns RESULT_OK with the item's id and name and
 * finishes. The back button finishes without setting a result.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

import org.json.JSONObject;

public class SampleListActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout returnBack = null;
	private TextView title = null;
	/**
	 * 显示GridView
	 */
	private GridView sampleList = null;
	private SampleListAdapter adapter = null;
	/**
	 * The adapter and the click handler share this list, so grid positions match indexes here. It
	 * is filled only in onPostExecute on the UI thread, and onDestroy clears it and sets it to
	 * null.
	 */
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample_list);
		initView();
		new MyAsyncTaskGetSelectGroup().execute();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
	}

	/**
	 * 初始化布局
	 */
	private void initView(){
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("选择样本类型");
		sampleList = (GridView) findViewById(R.id.sample_list);
		// The adapter gets the same list object that onPostExecute appends to later, which is why
		// notifyDataSetChanged alone is enough to show the items.
		adapter = new SampleListAdapter(this, dataList);
		sampleList.setAdapter(adapter);
		sampleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();
				// The position arg2 indexes dataList directly. The id goes out under the key
				// "samoleId" exactly as spelled, so callers must read that key.
				intent.putExtra("samoleId", (String)dataList.get(arg2).get("id"));
				intent.putExtra("sampleName", (String)dataList.get(arg2).get("name"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * 控件点击事件响应方法
	 */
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
	
	/**
	 * 加载样本类型数据
	 */
	protected class MyAsyncTaskGetSelectGroup extends AsyncTask<Void, Void, Boolean> {
		private String resultData;
		private JSONObject jsonObject;
		/**
		 * The list is built off the UI thread and only handed over in onPostExecute, so the
		 * adapter's list changes only on the UI thread.
		 */
		private List<Map<String, Object>> loadedList = new ArrayList<Map<String, Object>>();
		public MyAsyncTaskGetSelectGroup() {
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// This local name shadows the activity's dataList, so the adds below go to loadedList.
			List<Map<String, Object>> dataList = loadedList;
			try {
				Map<String, Object> detail1 = new HashMap<String, Object>();
				// Ids run from "1" to "12" as strings, in display order.
				detail1.put("id", "1");
				detail1.put("name", "血液");
				dataList.add(detail1);
				Map<String, Object> detail2 = new HashMap<String, Object>();
				detail2.put("id", "2");
				detail2.put("name", "尿液");
				dataList.add(detail2);
				Map<String, Object> detail3 = new HashMap<String, Object>();
				detail3.put("id", "3");
				detail3.put("name", "骨髓");
				dataList.add(detail3);
				Map<String, Object> detail4 = new HashMap<String, Object>();
				detail4.put("id", "4");
				detail4.put("name", "粪");
				dataList.add(detail4);
				Map<String, Object> detail5 = new HashMap<String, Object>();
				detail5.put("id", "5");
				detail5.put("name", "胸液");
				dataList.add(detail5);
				Map<String, Object> detail6 = new HashMap<String, Object>();
				detail6.put("id", "6");
				detail6.put("name", "脑脊液");
				dataList.add(detail6);
				Map<String, Object> detail7 = new HashMap<String, Object>();
				detail7.put("id", "7");
				detail7.put("name", "肺泡灌洗液");
				dataList.add(detail7);
				Map<String, Object> detail8 = new HashMap<String, Object>();
				detail8.put("id", "8");
				detail8.put("name", "关节腔积液");
				dataList.add(detail8);
				Map<String, Object> detail9 = new HashMap<String, Object>();
				detail9.put("id", "9");
				detail9.put("name", "腹透液");
				dataList.add(detail9);
				Map<String, Object> detail10 = new HashMap<String, Object>();
				detail10.put("id", "10");
				detail10.put("name", "腹液");
				dataList.add(detail10);
				Map<String, Object> detail11 = new HashMap<String, Object>();
				detail11.put("id", "11");
				detail11.put("name", "心包积液");
				dataList.add(detail11);
				Map<String, Object> detail12 = new HashMap<String, Object>();
				detail12.put("id", "12");
				detail12.put("name", "其他");
				dataList.add(detail12);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		// onPostExecute方法实在doInBackground方法之后调用，是UI线程操作
		@Override
		protected void onPostExecute(Boolean result) {
			// Items are appended to whatever dataList already holds rather than replacing it, and
			// then the adapter is told to redraw.
			if (result) {
				try {
					dataList.addAll(loadedList);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
