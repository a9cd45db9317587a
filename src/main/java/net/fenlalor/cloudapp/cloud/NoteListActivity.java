/*
 * Lists the user's notes page by page in a pull-to-refresh XListView, using a local database table
 * as a cache. On creation it shows the cached rows first and then, if the network is up, fetches
 * page 0 from the server. A refresh resets the page counter and replaces the list, while load-more
 * appends the next page. After each successful page the whole in-memory list is written back to
 * the cache. The list object is shared with NoteListAdapter and changed in place, so
 * notifyDataSetChanged is enough to redraw it. Rows removed on the detail screen come back through
 * onActivityResult.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{

	/**
	 * The same List instance is passed to NoteListAdapter in initView. Later code must clear, add
	 * and remove on this object rather than assign a new one.
	 */
	List<Map<String, String>> list = null;
	private XListView noteListView = null;
	private LinearLayout returnBack = null;
	private LinearLayout titleRightButton = null;
	private EditText searchTxt = null;
	
	private Handler mHandler;
	
	private NoteListAdapter adapter = null;
	private TextView title = null;
	/**
	 * The next page to request. It goes back to 0 on refresh and rises only when a page returns
	 * rows.
	 */
	private int pageNo = 0;
	private int pageSize = 15;
	private String key = "";
	private int selectPosition = -1;
	/**
	 * Kept so that onRefresh can cancel a task still running before it starts a new one.
	 */
	private MyAsyncTask currentTask = null;
	
	/**
	 * A static flag that other code can set; onResume checks it and reloads from page 0.
	 */
	public static Boolean needRefreshNote = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notelist);
		mHandler = new Handler();
		list = new ArrayList<Map<String, String>>();
		// Must be created before initView, because initView reads the cache through it.
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		initView();
		
		// With no network, only the cached rows are shown until the user refreshes.
		if (CheckUtils.checkNetwork(this)) {
			(new MyAsyncTask(true)).execute();
		}
	}
	
	@Override
	public void onResume() {
		searchTxt.clearFocus();
		if (needRefreshNote) {
			pageNo = 0;
			(new MyAsyncTask(true)).execute();	
			// Cleared right after the reload starts, so each time the flag is set only one reload
			// runs.
			needRefreshNote = false;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list.clear();
			list = null;
		}
	}
	
	public void initView() {
		returnBack = (LinearLayout) this.findViewById(R.id.returnBack);
		searchTxt = (EditText) this.findViewById(R.id.search_value);
		
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(LinearLayout.VISIBLE);
		
		title = (TextView) this.findViewById(R.id.title_value);
		title.setText("笔记列表");

		titleRightButton = (LinearLayout) this.findViewById(R.id.right_button);
		((Button)titleRightButton.getChildAt(0)).setBackgroundResource(R.drawable.selector_title_right_button);
		titleRightButton.setVisibility(LinearLayout.VISIBLE);
		titleRightButton.setOnClickListener(this);
		
		searchTxt = (EditText) this.findViewById(R.id.search_value);
		searchTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent(NoteListActivity.this, CommonSearchActivity.class);
					intent.putExtra("searchType", 1);
					startActivity(intent);
				}
			}
		});
		
		// Must run before the adapter is built, because it assigns a new object to list and the
		// adapter keeps the reference it is given.
		initDataFromDB();
		
		noteListView = (XListView)this.findViewById(R.id.refreshable_notelist_view);
		adapter = new NoteListAdapter(this, list);
		noteListView.setAdapter(adapter);
		noteListView.setAdapter(adapter);
		noteListView.setXListViewListener(this);
		noteListView.setPullLoadEnable(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one NoteListAdapter uses to open a note. The row at the returned
		// removePosition is dropped, so that position has to be the note's current index in list.
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (data != null) {
				int i = data.getExtras().getInt("removePosition");
				list.remove(i);
				adapter.notifyDataSetChanged();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called at the start of every task result, so the pull indicators stop whether the load
	 * worked or not.
	 */
	private void onLoad() {
		noteListView .stopRefresh();
		noteListView .stopLoadMore();
		noteListView .setRefreshTime("刚刚");
	}
	
	
	@Override
	public void onRefresh() {
		// A zero delay still runs the work later on the main thread, after the list view has
		// finished its own callback.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentTask != null) {
					// cancel(false) lets the request finish, but AsyncTask then calls onCancelled
					// instead of onPostExecute, so the old response is never merged into the list.
					currentTask.cancel(false);
				}
				pageNo = 0;
				currentTask = new MyAsyncTask(true);
				currentTask.execute();
			}
		}, 0);
	}
	
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Load-more keeps pageNo and does not clear the list; the new page is appended.
				currentTask = new MyAsyncTask(false);
				currentTask.execute();
			}
		}, 0);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.layoutview: {
				InputMethodManager imm = (InputMethodManager) getSystemService(
			              Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(
			                v.getWindowToken(), 0);
				break;
			}
			case R.id.returnBack: {
				this.finish();
				break;
			}
			
			case R.id.right_button:
				Intent intent = new Intent(NoteListActivity.this,NoteDetailActivity.class);
				intent.putExtra("fromPage", "add");
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * Calls query2 with an empty parameter map and assigns the rows it returns to list.
	 */
	private void initDataFromDB() {
		Map<String, String> params = new HashMap<String, String>();
		list = dbManager.query2("table_notelist", params);
    }
	
	private void insertIntoDB() {
		// list is null after onDestroy; a task that finishes late then skips the cache write.
		if (list == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// delete is called with an empty map before insert2, so the stored rows follow the
		// in-memory list instead of adding to it.
		dbManager.delete("table_notelist", params);
		dbManager.insert2("table_notelist", list);
    }
	
	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject = null;
		
		private boolean needClear;
	    public MyAsyncTask(boolean needClear) {
	      this.needClear = needClear;
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String resultData = HttpUtils.executeHttpGet("http://www.service.example/rest/cloud/note", "pageNo=" + pageNo + "&pageSize=" + pageSize + "&key=" + key);
			try {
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
			onLoad();
			try {
				if (result) {
					if (jsonObject.getString("result").equals("200")) {
						try {
					        JSONObject page = jsonObject.getJSONObject("data");
							// The rows are two levels down: the response's data object holds
							// another data field whose string is the JSON array.
							JSONArray jsonArray = new JSONArray(page.getString("data"));
							synchronized (NoteListActivity.this) {
								List<Map<String, String>> items = new ArrayList<Map<String, String>>();
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									// NoteListAdapter and its click handler read these keys, so
									// both places must use the same names.
									map.put("noteTitle", CommonUtils.trunkTitle(jsonObject.getString("title")));
									map.put("message", CommonUtils.trunkContent(jsonObject.getString("delHtmlTagContent")));
									map.put("dateTime", CommonUtils.toShortDate(jsonObject.getString("time")));
									map.put("headImg", jsonObject.getString("imgSrc"));
									map.put("fullContent", jsonObject.getString("content"));
									map.put("noteId", jsonObject.getString("id"));
									map.put("fullTitle", jsonObject.getString("title"));
									items.add(map);
								}
								// The list is cleared only after every row has parsed. If a row
								// fails, the exception skips this step and the old rows stay.
								if (this.needClear && list != null) {
									list.clear();
								}
								// Example: after a refresh pageNo is 0; a 15-row page sets it to
								// 1, so the next load-more requests page 1. An empty page leaves
								// pageNo unchanged.
								if (jsonArray.length() > 0) {
									pageNo++;
								}
								if (list != null) {
									list.addAll(items);
								}
								adapter.notifyDataSetChanged();
								// The cache is rewritten from the full list after every page.
								insertIntoDB();
							}
						} catch (Exception e) {
							System.out.println(e);
						} 
					}
				}else {
					Toast.makeText(NoteListActivity.this, "加载失败", Toast.LENGTH_SHORT)
					.show();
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

}
