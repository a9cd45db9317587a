/*
 * Shows the details of one moment, whose id arrives as the "circleId" long extra. onCreate reads
 * the id, builds the views in initView and then starts MyAsyncTaskGetContent. The task fetches the
 * moment's detail in the background. On the UI thread it copies the JSON fields into one map, adds
 * it to list and redraws the adapter. Pull-to-refresh and load-more are turned off, so this single
 * fetch at creation is the only load.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.MomentListAdapter;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.InputTextBox;
import net.fenlalor.cloudapp.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentSingleActivity extends BaseActivity implements View.OnClickListener {
	private View rootView;
	private LinearLayout returnBack = null;
	private LinearLayout groupTagView = null;
	private TextView title = null;
	private JSONObject jsonObject = null;
	private InputTextBox inputTextBox = null;
	/**
	 * Passed into MomentListAdapter as is; this class never reads or writes it.
	 */
	private String[] circleIdAndCommentId = new String[2];
	/**
	 * Shared with MomentListAdapter, which is redrawn after the fetched row is added; it is null
	 * after onDestroy.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	String[] data = null;
	private XListView xListView = null;
	private MomentListAdapter adapter = null;
	private long circleId; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept because initView and InputTextBox look up their views through it.
		rootView = LayoutInflater.from(this).inflate(R.layout.fragement_moment, null, false);  
		setContentView(rootView);
		
		Intent intent = getIntent();
		// The launching intent must carry extras, and getLong returns 0 when "circleId" is
		// missing.
		Bundle bundle = intent.getExtras();
		circleId = bundle.getLong("circleId");
		
		this.initView();
		MyAsyncTaskGetContent ta = new MyAsyncTaskGetContent();
		ta.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();// 调用父类
		if(list != null) {
			list.clear();
			list = null;
		}
	}
	
	private void initView() {
		groupTagView = (LinearLayout)rootView.findViewById(R.id.group_tag_view);
		groupTagView.setVisibility(View.GONE);
		returnBack = (LinearLayout)rootView.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		this.title = (TextView)rootView.findViewById(R.id.title_value);
		this.title.setText("动态详情");
		
		// The new-comment button is routed to onClick, but its id is not among the cases there, so
		// it reaches default.
		inputTextBox = new InputTextBox(this, rootView);
		inputTextBox.getNewCommentBtn().setOnClickListener(this);
		
	    xListView = (XListView)rootView.findViewById(R.id.refreshable_momentlist_view);
	    xListView.setPullRefreshEnable(false);
	    xListView.setPullLoadEnable(false);
	    
		adapter = new MomentListAdapter(this, list, inputTextBox, circleIdAndCommentId);
		xListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.returnBack:
				this.finish();
				break;
			default:
				break;
		}
	}
	
	protected class MyAsyncTaskGetContent extends AsyncTask<Void, Void, Boolean> {		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	            Log.i(MomentSingleActivity.this.getClass().getName(), "http://www.medcloud.example/rest/circle/list");
	            // The id goes into the path, so circleId 42 gives a path ending in
	            // /circle/42/detail.
	            String struturl = "http://www.medcloud.example/rest/circle/" + circleId +"/detail";
	            String resultData = HttpUtils.executeHttpGet(struturl, "");
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				// Any failure, whether network or JSON, returns false, and onPostExecute then does
				// nothing.
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		
		@Override
		  protected  void onPostExecute(Boolean result) {
			  if(result) {
				try {
					Log.i(getClass().getName(), jsonObject.toString());
				    // Only a "200" result builds a row; other results leave the list empty.
				    if(jsonObject.getString("result").equals("200")) {
				    	JSONObject jsonObjectTemp = jsonObject.getJSONObject("data");
	                	Map<String, String> map = new HashMap<String, String>();
	                	// Server keys are renamed for the adapter: appoint becomes convertContent,
	                	// faceUrl becomes headImgSrc, praise becomes isZan, collection becomes
	                	// isFavorite, praiseNum becomes zanCount and praiseUsers becomes
	                	// zanUsername.
	                	map.put("circleId", jsonObjectTemp.getString("id"));
	                	map.put("name", jsonObjectTemp.getString("name"));
	                	map.put("userId", jsonObjectTemp.getString("userId"));
	                	map.put("delHtmlTagContent", jsonObjectTemp.getString("delHtmlTagContent"));
	                	map.put("convertTime", jsonObjectTemp.getString("convertTime"));
	                	map.put("convertContent", jsonObjectTemp.getString("appoint"));
	                	map.put("headImgSrc", jsonObjectTemp.getString("faceUrl"));
	                	map.put("imgSrc", jsonObjectTemp.getString("imgSrc"));
	                	map.put("isZan", jsonObjectTemp.getString("praise"));
	                	map.put("isFavorite", jsonObjectTemp.getString("collection"));
	                	map.put("zanCount", jsonObjectTemp.getString("praiseNum"));
	                	map.put("zanUsername", jsonObjectTemp.getString("praiseUsers"));
	                	map.put("comments", jsonObjectTemp.getString("comments"));
	                	map.put("typeName", jsonObjectTemp.getString("typeName"));
	                	// userId is stored twice, also under commentUserId. If any key above is
	                	// missing, getString throws and the catch below skips adding the row.
	                	map.put("commentUserId", jsonObjectTemp.getString("userId"));
		                if (list != null)
			                list.add(map);
		                
				    	// The redraw happens even when the list is already null after onDestroy,
				    	// so nothing is shown.
				    	adapter.notifyDataSetChanged();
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
