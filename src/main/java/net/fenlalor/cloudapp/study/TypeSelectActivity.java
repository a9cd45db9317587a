/*
 * Shows a list of categories fetched over HTTP for the mode passed in the launching intent, and
 * opens ExamSelectActivity for the tapped one. initView sets up the title bar and wraps the list
 * in a LoadingAndRetryManager, then refreashView shows the loading state and starts
 * MyAsyncTaskGetTypeList. The task's background step only fetches and parses the reply into the
 * jsonObject field. onPostExecute, on the main thread, either fills getTypeList and binds it to
 * the list or switches to the retry view, whose button calls refreashView again.
 */
package net.fenlalor.cloudapp.study;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeSelectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Rows for the list, one map per category holding the keys id and name; the click handler
	 * indexes it by list position.
	 */
	private List<Map<String, Object>> getTypeList=new ArrayList<Map<String,Object>>();
	private TextView title=null;
	private LinearLayout returnBack=null;
	private ListView typeSelectList = null;
	
	/**
	 * Written by doInBackground and read by onPostExecute, so it carries the parsed reply between
	 * the two threads of one task run.
	 */
	private JSONObject jsonObject = null;
	private LoadingAndRetryManager mLoadingAndRetryManager;
	private Intent intent = null;
	private String mode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_select);
		// Forwarded both as the style query parameter and as an extra to ExamSelectActivity.
		mode = getIntent().getStringExtra("mode");
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the list lets a task that finishes after destruction skip adding rows; see the
		// null check in onPostExecute.
		if(getTypeList!=null){
			getTypeList.clear();
			getTypeList=null;
		}
	}

	public void initView(){
		title=(TextView) findViewById(R.id.title_value);
		title.setText("分类选择");
		returnBack=(LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		typeSelectList = (ListView) findViewById(R.id.type_select_list);
		// The manager swaps the list for loading, content or retry views; the listener hands over
		// the retry view so its button can be wired.
		mLoadingAndRetryManager = LoadingAndRetryManager.generate(typeSelectList, 
               new OnLoadingAndRetryListener() {
                   @Override
                   public void setRetryEvent(View retryView) {
                       retryRefreashView(retryView);
                   }
               });
		refreashView();
	}

	//点击重试刷新
	private void refreashView() {
		mLoadingAndRetryManager.showLoading();
		new MyAsyncTaskGetTypeList().execute();
	}
	private void retryRefreashView(View retryView) { 
		View btn_reTry = retryView.findViewById(R.id.id_btn_retry);
   	 	btn_reTry.setOnClickListener(new View.OnClickListener() {
   	 		@Override
            public void onClick(View v) {
                Toast.makeText(TypeSelectActivity.this, "重新获取内容", Toast.LENGTH_SHORT).show();
                refreashView();
            }
        });
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;

		default:
			break;
		}
	}
	
	protected class MyAsyncTaskGetTypeList extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// The query asks only for exam types in the given style, e.g. mode "1" gives
			// style=1&type=isExam.
			String result = HttpUtils.executeHttpGet("http://www.medlearn.example/rest/study/studytype",  "style="+mode+"&type=isExam");
			try {
				jsonObject = new JSONObject(result);
				Log.i("cjl", "分类选择\n"+jsonObject.toString());
			} catch (Exception e) {
				// Any exception while parsing makes the task report false, which shows the retry
				// view and a toast.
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
					// Only the string "200" in result counts as success; any other value shows the
					// retry view.
					if(jsonObject.getString("result").equals("200")){
						mLoadingAndRetryManager.showContent();
						// getString returns the data value as text, which is parsed again as an
						// array, so data must hold a JSON array.
						JSONArray data = new JSONArray(jsonObject.getString("data"));
						for (int i = 0; i < data.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", data.getJSONObject(i).getString("id"));
							map.put("name", data.getJSONObject(i).getString("name"));
							// Null once onDestroy has run, in which case the rows are dropped.
							if(getTypeList!=null)
								getTypeList.add(map);
						}
						
						// Only name is bound to R.id.name; id stays in the map for the click
						// handler.
						SimpleAdapter adapter=new SimpleAdapter(TypeSelectActivity.this, getTypeList, R.layout.study_select_list_item,  
						         new String[]{"name"}, new int[]{R.id.name});
						
						typeSelectList.setAdapter(adapter);
						
						typeSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								intent = new Intent();
								// position indexes getTypeList directly because the adapter was
								// built from that same list.
								intent.putExtra("typeId", getTypeList.get(position).get("id").toString());
								intent.putExtra("mode", mode);
								intent.setClass(TypeSelectActivity.this, ExamSelectActivity.class);
								startActivity(intent);
							}
							
						});
						
					}else{
						mLoadingAndRetryManager.showRetry();
						Toast.makeText(TypeSelectActivity.this, "获取分类失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A missing or mistyped key shows the retry view without a toast, unlike the
					// other failure paths.
					mLoadingAndRetryManager.showRetry();
					e.printStackTrace();
				}
			} else {
				mLoadingAndRetryManager.showRetry();
				Toast.makeText(TypeSelectActivity.this, "获取分类失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
}
