/*
 * Shows the collection items filed under one tag in a swipeable list. onCreate reads the "id" and
 * "tagName" extras, then initView wires the back button and list callbacks, binds a
 * CollectionAdapter to collectionListData and starts MyAsyncTaskGetCollection. That task fetches
 * one page for the tag off the UI thread, then parses it on the UI thread into string maps
 * appended to the shared list. Tapping a row opens WebViewActivity for that item's reference, and
 * a swipe-dismiss removes rows through the adapter.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.swipelistview.BaseSwipeListViewListener;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionByTagActivity extends BaseActivity implements View.OnClickListener{
	
	private SwipeListView mSwipeList;
	private CollectionAdapter mCollectionAdapter;
	private MyAsyncTaskGetCollection mAsyncTaskGetCollection;
	/**
	 * Backing list shared by the adapter, the fetch task (which appends) and onDestroy (which
	 * clears and nulls it); the task checks for null before adding.
	 */
	private List<Map<String, String>> collectionListData = new ArrayList<Map<String,String>>();
	
	private LinearLayout returnBack;
	
	private TextView titleName;
	
	private String id,tagName;
	
	//组，标签按钮
    private View groupAndView;	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (collectionListData!=null) {
			collectionListData.clear();
			collectionListData = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
       
		Intent intent = this.getIntent();
		// getExtras() is dereferenced directly, so this screen must be started with extras
		// present.
		id = intent.getExtras().getString("id");
		tagName = intent.getExtras().getString("tagName");
		
		initView();
	}

	private void initView(){
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		titleName = (TextView)findViewById(R.id.title_value);
		titleName.setText(R.string.favorite);
		
		groupAndView = findViewById(R.id.view_groupandtag);
		groupAndView.setVisibility(View.GONE);
		
		
		mSwipeList = (SwipeListView) findViewById(R.id.collection_listview);
		mSwipeList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}
			@Override
			public void onClosed(int position, boolean fromRight) {
			}
			@Override
			public void onListChanged() {
			}
			@Override
			public void onMove(int position, float x) {
			}
			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}
			@Override
			public void onStartClose(int position, boolean right) {
			}
			@Override
			public void onClickFrontView(int position) {
				
				// The list position is shifted down by one before indexing the data, so position 1
				// maps to the first loaded entry at index 0.
				Log.i(getClass().getName(), "item:" + position + " clicked");
				Intent intent = new Intent();
				intent.putExtra("refId", collectionListData.get(position - 1).get("refId"));
				intent.putExtra("refType", collectionListData.get(position - 1).get("refType"));
				// Every row here comes from the collection list, so the target screen is always
				// told the item is already collected.
				intent.putExtra("isCollected", "1");
				intent.setClass(CollectionByTagActivity.this, WebViewActivity.class);
				startActivity(intent);
			}
			@Override
			public void onClickBackView(int position) {
				mSwipeList.closeOpenedItems();
			}
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions arrive highest first, so each removal leaves the lower indices still
				// to be removed unchanged.
				for (int position : reverseSortedPositions) {
					mCollectionAdapter.remove(position);
				}
			}

		});
		
		mCollectionAdapter = new CollectionAdapter(this, collectionListData, mSwipeList);
		mSwipeList.setAdapter(mCollectionAdapter);
		
		// Only the tag is passed, so the default first page (pageNo 0) of 15 items is requested.
		mAsyncTaskGetCollection = new MyAsyncTaskGetCollection(tagName);
		mAsyncTaskGetCollection.execute();

		mSwipeList.setVisibility(View.VISIBLE);
	}
	


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBack:
			finish();
			break;
		default:
			break;	
		}
		
	}


	
	private class MyAsyncTaskGetCollection extends AsyncTask<Void, Void, Boolean> {
		
		private String tagName;
		private int pageNo = 0;
		private int pageSize = 15;
		private JSONObject jsonObject = null ;
		
		public MyAsyncTaskGetCollection(){}
		
		public MyAsyncTaskGetCollection(String tagName){
			this.tagName = tagName;
		}
		
		public MyAsyncTaskGetCollection(String tagName,int pageNo,int pageSize){
			this.tagName = tagName;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
			
		@Override
		protected Boolean doInBackground(Void... params) {
		
			String url = "http://www.medcloud.example/rest/cloud/collection/tags/list";
			String queryPara;
			try {
				// String.valueOf turns a null tag into the text "null" instead of throwing; for a
				// tag "a b" the query becomes "tagName=a+b&pageNo=0&pageSize=15".
				queryPara = "tagName="+URLEncoder.encode(String.valueOf(tagName), "UTF-8")+"&pageNo="+pageNo+"&pageSize="+pageSize;
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			String result = HttpUtils.executeHttpGet(url, queryPara);
			try {
				// Any exception from logging or parsing the response makes the task report false,
				// and onPostExecute then does nothing.
				Log.i(getClass().getName(), result);
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}	
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// Only a "result" of "200" adds rows; any other code leaves the list as it
					// was.
					if (jsonObject.getString("result").equals("200")) {
						try {
						 
							JSONObject mJsonObject= jsonObject.getJSONObject("data");
							
							// The array sits under data.data; getString returns its JSON text
							// either way, which is then re-parsed into a JSONArray.
							JSONArray jsonArray = new JSONArray(mJsonObject.getString("data"));
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> tempMap = new HashMap<String, String>();
								JSONObject json = jsonArray.getJSONObject(i);
								tempMap.put("id", json.getString("id"));
								tempMap.put("name", json.getString("name"));
								tempMap.put("image", json.getString("imgSrc"));
								tempMap.put("content", json.getString("delHtmlTagContent"));
								tempMap.put("refId",json.getString("refId"));
								tempMap.put("refType", json.getString("refType"));
								tempMap.put("time", CommonUtils.toShortDate(json.getString("time")));
								if (collectionListData != null) {
									collectionListData.add(tempMap);
								}
							}

							mCollectionAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							mCollectionAdapter.notifyDataSetChanged();
							System.out.println(e);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}
