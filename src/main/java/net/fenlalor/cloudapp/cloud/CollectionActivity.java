package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.swipelistview.BaseSwipeListViewListener;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.WebViewActivity;
import net.fenlalor.cloudapp.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, XListView.IXListViewListener{
	
	private static  final int DETAIL_PAGE = 1;
	private static  final int TAGLIST_PAGE = 2;
	private LinearLayout returnBack;
	private SwipeListView mSwipeList;
	private TextView list;
	private TextView tag;
	private ListView tagGridView;
	private TextView titleName;
	
	private MyAsyncTaskGetCollection mAsyncTaskGetCollection;
	private MyAsyncTaskGetTag mAsyncTaskGetTag;
	
	private List<Map<String, String>> collectionListData = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> tagList= new ArrayList<Map<String, String>>();
	
	private GridViewAdapter tagAdapter;
	private CollectionAdapter mCollectionAdapter;
	private Handler mHandler;
	
	private int pageSize=15;
	private int pageNo=0;
	private int deviceWidth=0;
	private int selectedIndex;
	private Button cancelBtn=null;
	private EditText search=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		mHandler = new Handler();
		dbManager = new DBManager(this,config.DATABASE_VERSION);
		initView();
	}
	
	@Override
	public void onResume() {
		// Gaining focus on the search field opens the search screen. Clearing focus on return lets
		// the next tap gain focus and open it again.
		search.clearFocus();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(collectionListData!=null){
			collectionListData.clear();
			collectionListData=null;
		}
		if(tagList!=null){
			tagList.clear();
			tagList=null;
		}
	}
	
	private void initView(){
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		titleName = (TextView) findViewById(R.id.title_value);
		titleName.setText(R.string.favorite);
		
		search= (EditText) findViewById(R.id.search_value);
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent(CollectionActivity.this,CommonSearchActivity.class);
					intent.putExtra("searchType",1);
					startActivity(intent);
				}
			}
		});

		deviceWidth = getDeviceWidth();
		list = (TextView) findViewById(R.id.list);
		list.setOnClickListener(this);
		tag = (TextView) findViewById(R.id.tag);
		tag.setOnClickListener(this);
		mSwipeList = (SwipeListView) findViewById(R.id.collection_listview);
		mSwipeList.setXListViewListener(this);
		mSwipeList.setPullLoadEnable(true);
		// The left offset is the screen width less 70dp. For example, 1080px wide at density 3.0
		// gives 1080 - 210 = 870px.
		mSwipeList.setOffsetLeft(deviceWidth - convertDpToPixel(70));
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
				// 点左边的简单模式
				int i = position - 1;
				selectedIndex = i;

				if (i >= 0 && i < collectionListData.size()) {
					Intent intent = new Intent();
					intent.putExtra("refId", collectionListData.get(i).get("refId"));// ID
					intent.putExtra("refType", collectionListData.get(i).get("refType"));
					intent.putExtra("isCollected", "1");
					intent.putExtra("fromPage", config.COLLECTION_PAGE);
					intent.putExtra("thumbnail", collectionListData.get(i).get("image"));// 缩略图
					intent.putExtra("title", CommonUtils.trunkContent(collectionListData.get(i).get("content")));
					intent.setClass(CollectionActivity.this, WebViewActivity.class);
					startActivityForResult(intent, DETAIL_PAGE);
				}
			}

			@Override
			public void onClickBackView(int position) {
				mSwipeList.closeOpenedItems();
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				//点右边删除整个数据
				for (int position : reverseSortedPositions) {
					mCollectionAdapter.remove(position);
				}
			}
		});
		
		tagGridView = (ListView) findViewById(R.id.tag_gridview);
		tagGridView.setOnItemClickListener(this);
		tagAdapter = new GridViewAdapter(this, tagList, 0,1,false);
		tagGridView.setAdapter(tagAdapter);
		
		setDisplayMode(0);//0表示列表模式，1标签模式
	}
	
	/**
	 * The cast truncates toward zero, so 70dp at density 1.5 gives 105px and at 1.33 gives 93px.
	 */
	private int convertDpToPixel(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (dp * metrics.density);
	}
	
	private int getDeviceWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	private void setDisplayMode(int mode){
		if(mode == 0){
			list.setBackgroundResource(R.drawable.left_border_selected);
			list.setTextColor(getResources().getColor(R.color.white));
			tag.setBackgroundResource(R.drawable.right_border_normal);
			tag.setTextColor(getResources().getColor(R.color.blue));
			// Data is fetched only while the list is empty, so switching back from tags keeps rows
			// already loaded. Online, the adapter is created when the task finishes; offline, rows
			// come from the cache at once.
			if(collectionListData==null || collectionListData.size()==0){
				boolean connected = CheckUtils.checkNetwork(this);
				if (connected) {
					collectionListData.clear();
					mAsyncTaskGetCollection = new MyAsyncTaskGetCollection();
					mAsyncTaskGetCollection.execute();
				}else{
					initDataFromDB();
					mCollectionAdapter = new CollectionAdapter(this,collectionListData, mSwipeList);
					mSwipeList.setAdapter(mCollectionAdapter);
				}
			}
			
			mSwipeList.setVisibility(View.VISIBLE);
			tagGridView.setVisibility(View.GONE);
		}else{
			list.setBackgroundResource(R.drawable.left_border_normal);
			list.setTextColor(getResources().getColor(R.color.blue));
			tag.setBackgroundResource(R.drawable.right_border_selected);
			tag.setTextColor(getResources().getColor(R.color.white));
			// Tags load once, and later switches reuse the filled list.
			if(tagList==null || tagList.size()==0){
				mAsyncTaskGetTag = new MyAsyncTaskGetTag();
				mAsyncTaskGetTag.execute();
			}
			mSwipeList.setVisibility(View.GONE);
			tagGridView.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void onLoad() {
		mSwipeList.stopRefresh();
		mSwipeList.stopLoadMore();
		mSwipeList.setRefreshTime(DateUtil.formatDateYMDHMS(new Date()));
	}
	@Override
	public void onRefresh() {
		boolean connected = CheckUtils.checkNetwork(this);
		if (!connected) {
			mSwipeList.stopRefresh();
			return;
		} else {
			mSwipeList.postDelayed(new Runnable() {

				@Override
				public void run() {
					// A refresh restarts from page 0 and clears the list before fetching, so the
					// first page is not appended after old rows; onLoadMore keeps pageNo and
					// appends. The first request is pageNo=0&pageSize=15.
					pageNo=0;
					collectionListData.clear();
					new MyAsyncTaskGetCollection().execute();
				}
			}, 0);
		}
	}

	@Override
	public void onLoadMore() {
		boolean connected = CheckUtils.checkNetwork(this);
		if (!connected) {
			mSwipeList.stopLoadMore();
			return;
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new MyAsyncTaskGetCollection().execute();
				}
			}, 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list:
			setDisplayMode(0);
			break;		
		case R.id.tag:
			setDisplayMode(1);
			break;
		case R.id.returnBack:
			finish();
			break;
		default:
			break;
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case DETAIL_PAGE:
					// A true stateFavorite means the favorite was removed on the detail page, so
					// the row at selectedIndex is dropped. The result must carry extras.
					Boolean stateFavorite = data.getExtras().getBoolean("stateFavorite");//true:取消收藏了
					if(stateFavorite){
						collectionListData.remove(selectedIndex);
						mCollectionAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent();
		// The "id" and "titleName" keys are filled by MyAsyncTaskGetTag.
		intent.putExtra("id",tagList.get(position).get("id"));
		intent.putExtra("tagName",tagList.get(position).get("titleName"));
		intent.setClass(this, CollectionByTagActivity.class);
		startActivity(intent);
	}
	
	private class  MyAsyncTaskGetCollection extends AsyncTask<Void, Void, Boolean> {  
		private JSONObject jsonObject=null;
		public MyAsyncTaskGetCollection(){}
		protected Boolean doInBackground(Void... params) {	 
			String ret = HttpUtils.executeHttpGet("http://www.medcloud.example/rest/cloud/collection/listall","pageNo="+ pageNo +"&pageSize="+pageSize);
			try {
				Log.i(this.getClass().getName(), ret);
				jsonObject = new JSONObject(ret);
			} catch (Exception e) {
				return false;				
			}
			return true;
		}  
		
		protected void onPostExecute(Boolean result) {				
			onLoad();
			try { 
				// result is false when the body was not JSON, and && stops before the then-null
				// jsonObject is read. The expected shape is result "200" with the rows as a JSON
				// array string under data.data.
				if (result &&  jsonObject.getString("result").equals("200")) {
					try {	
						JSONObject page1 = jsonObject.getJSONObject("data");
						JSONArray jsonArray = new JSONArray(page1.getString("data"));
	
						// pageNo advances only after a non-empty page, so a load-more after an
						// empty page asks for the same page again.
						if (jsonArray.length()>0) {
							pageNo++;
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, String> tempMap = new HashMap<String, String>();
							JSONObject json2 = jsonArray.getJSONObject(i);
							tempMap.put("id",json2.getString("id"));
							tempMap.put("name", json2.getString("name"));
							tempMap.put("image", json2.getString("imgSrc"));
							tempMap.put("content", json2.getString("delHtmlTagContent"));
							tempMap.put("refId",json2.getString("refId"));
							tempMap.put("refType", json2.getString("refType"));
							tempMap.put("time",CommonUtils.toShortDate(json2.getString("time")));
							// onDestroy nulls the list, and this check keeps a task that finishes
							// afterwards from adding to it.
							if (collectionListData != null) {
								collectionListData.add(tempMap);
							}
						}
						// A new adapter is built over the whole accumulated list after every page.
						mCollectionAdapter = new CollectionAdapter(CollectionActivity.this,collectionListData, mSwipeList);
						mSwipeList.setAdapter(mCollectionAdapter);
						// The cache is rewritten after every successful page, so it holds
						// everything loaded so far.
						insertIntoDB();
					} catch (Exception e) {
						System.out.println(e);
					}
				}
			} catch (JSONException e) { 
				e.printStackTrace(); 
			} 
		}
		
	} 
	private class  MyAsyncTaskGetTag extends AsyncTask<Void, Void, Boolean> {        
		private JSONObject jsonObject=null;
		public MyAsyncTaskGetTag(){}
		protected Boolean doInBackground(Void... params) {	 
			String ret = HttpUtils.executeHttpGet("http://www.medcloud.example/rest/tags/list","refType=6");
			try {
				jsonObject = new JSONObject(ret);
			} catch (Exception e) {
				return false;				
			}
			return true;
		}  
		
		protected void onPostExecute(Boolean result) {				
			try { 
				if (result &&  jsonObject.getString("result").equals("200")) {
						JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
						
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							Map<String, String> tempMap = new HashMap<String, String>();
							tempMap.put("id",json.getString("id"));
							tempMap.put("titleName", json.getString("tagName"));
							if (tagList != null) {
								tagList.add(tempMap);
							}
						}
						
						tagAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) { 
				e.printStackTrace(); 
			} 
		}			
	} 
	/**
	 * This replaces the list object itself, so any adapter must be built after this call, as
	 * setDisplayMode does.
	 */
	private void initDataFromDB(){
		Map<String, String> params = new HashMap<String, String>();
		collectionListData = dbManager.query2("table_collectionlist", params);
	}
	
	/**
	 * This deletes from the cache table with no conditions given, then inserts the full in-memory
	 * list. initDataFromDB reads this table back when offline.
	 */
	private void insertIntoDB(){
		Map<String, String> params = new HashMap<String, String>();
		dbManager.delete("table_collectionlist", params);
		dbManager.insert2("table_collectionlist",collectionListData);
	}
}
