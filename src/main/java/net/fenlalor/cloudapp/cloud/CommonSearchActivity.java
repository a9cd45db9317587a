/*
 * Searches notes or files as the user types, with five type tabs that pick what is searched.
 * searchType selects both the highlighted tab (index searchType - 1) and the task: 1 runs the note
 * search, any other value runs the file search with that value as refType. Every text change or
 * tab switch clears dataList, cancels the running task and starts a new one for a non-blank key.
 * The task parses the response into maps appended to dataList, which SearchListAdapter displays.
 * Tapping a result opens a note detail, an image pager for photos, or a picture detail, then
 * closes this screen.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonSearchActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener {

	private EditText searchValue;
	private Button cancle;

	private ListView resultListView;
	/**
	 * Rows shown by searchListAdapter; cleared before every search and filled by whichever task
	 * finishes.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	private SearchListAdapter searchListAdapter;
	
	/**
	 * Filled in the order note, photo, attachment, video, audio, so index i matches searchType i +
	 * 1 as onClick assigns it.
	 */
	private List<TextView> typeList;

	/**
	 * Never changed here, so every search asks for the first page of 15 results.
	 */
	private int pageNo = 0;
	private int pageSize = 15;
	/**
	 * Shared by both task classes: written in doInBackground and read in onPostExecute.
	 */
	private JSONObject jsonObject = null;
	
	private int searchType;
	/**
	 * Holds the latest search so a new keystroke, tab switch or onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Boolean> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_search);
		
		//获取传过来的类型信息
		searchType = this.getIntent().getIntExtra("searchType", 0);
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending search before the list it would fill is cleared and nulled.
		if (task != null) task.cancel(true);
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
		if (typeList!=null) {
			typeList.clear();
			typeList = null;
		}
		
	}

	private void initView() {
	
		searchValue = (EditText)findViewById(R.id.search_value);
		searchValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit; typing "abc" starts three searches, and each new one cancels
				// the one before.
				search(s.toString());
			}
		});
		
		
		cancle = (Button)findViewById(R.id.search_cancel);	
		cancle.setOnClickListener(this);		
		
		typeList = new ArrayList<TextView>();
		
	    TextView note = (TextView)findViewById(R.id.note);
	    note.setOnClickListener(this);
	    typeList.add(note);
	    
	    TextView photo = (TextView)findViewById(R.id.photo);
	    photo.setOnClickListener(this);
	    typeList.add(photo);
	    
	    TextView attachment = (TextView)findViewById(R.id.attachment);
	    attachment.setOnClickListener(this);
	    typeList.add(attachment);
	    
	    TextView video = (TextView)findViewById(R.id.video);
	    video.setOnClickListener(this);
	    typeList.add(video);
	    
	    TextView audio = (TextView)findViewById(R.id.audio);
	    audio.setOnClickListener(this);
	    typeList.add(audio);
		
		resultListView = (ListView) findViewById(R.id.search_result_list);
		searchListAdapter = new SearchListAdapter(this, dataList, searchType);
		resultListView.setAdapter(searchListAdapter);
		
		resultListView.setOnItemClickListener(this);
		
		// For example searchType 3 gives index 2, highlighting the attachment tab.
		setIndicator(searchType - 1);
	}
	
	private void setIndicator(int type){
		for (int i = 0; i < typeList.size(); i++) {
			if(i==type){
				// The selected tab is blue at 17sp; all others are black at 14sp.
				typeList.get(i).setTextColor(getResources().getColor(R.color.blue));
				typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
			}else{
				typeList.get(i).setTextColor(getResources().getColor(R.color.black));
				typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			}
		}
	}

	
	/*
	 * 清除数据列表中的原有数据
	 */
	private void clearData() {
		dataList.clear();
		// Notifying here empties the visible list at once, before any new results arrive.
		searchListAdapter.notifyDataSetChanged();
	}

	/*
	 * 搜索方法
	 */
	private void search(String key) {
		clearData();// 搜索先清除数据
		// Cancelling an AsyncTask makes it call onCancelled instead of onPostExecute, so stale
		// results are not appended after the clear.
		if (task != null) task.cancel(true);
		// A null, empty or whitespace-only key leaves the list empty and starts no task.
		if (!TextUtils.isBlank(key)) {
            if(searchType == 1){
            	task = new MySearchNoteAsyncTask(key);
            	task.execute();
            }else{
            	task = new MySearchFileAsyncTask(key,searchType);
            	task.execute();
            }
		}	
	}
	
	private void handleClick(int type){
		// Tapping the tab already selected does nothing; switching tabs reruns the current text
		// with the new type.
		if (searchType!=type) {
			searchType = type;
			setIndicator(searchType - 1);
			search(searchValue.getText().toString());
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
	    case R.id.search_cancel:
	    	finish();
	    	break;
	    case R.id.note:
	    	handleClick(1);
	    	break;
	    case R.id.video:
	    	handleClick(4);
	    	break;
	    case R.id.audio:
	    	handleClick(5);
	    	break;
	    case R.id.attachment:	    	
	    	handleClick(3);
	    	break;
	    case R.id.photo:
	    	handleClick(2);
	    	break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position indexes dataList directly; file rows carry "id", "level", "url" and
		// the other keys read below.
		if (searchType != 1) {
			// 文件详情
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("id", Long.parseLong(dataList.get(position).get("id").toString()));
			String thumbImgUrl = dataList.get(position).get("imageUrl");
			String url = dataList.get(position).get("url");
			bundle.putString("imgUrl", url);
			bundle.putString("thumbImgUrl", thumbImgUrl);
			bundle.putString("name", dataList.get(position).get("name"));
			bundle.putString("userId", dataList.get(position).get("userId"));
			bundle.putString("description", dataList.get(position).get("description"));
			bundle.putInt("level", Integer.parseInt(dataList.get(position).get("level").toString()));

			bundle.putInt("curType", searchType);
			
			// For photos every result's url, description and id go to the pager, opened at the
			// tapped position; the bundle built above is only attached in the other branch.
			if (searchType==2) {
				String[] imageUrls = new String[dataList.size()];
				String[] imageDescription = new String[dataList.size()];
				String[] imageIds = new String[dataList.size()];	
				for (int i = 0; i < dataList.size(); i++) {
					imageUrls[i] = dataList.get(i).get("url");
					imageDescription[i] = dataList.get(i).get("description");
					imageIds[i] = dataList.get(i).get("id");
				}

				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("image_descriptions", imageDescription);
				intent.putExtra("image_index", position);
				intent.putExtra("shareIds", imageIds);
				intent.putExtra("shareType",GlobalConst.TagRefTypeEnum.IMAGE.getValue());
				
				intent.setClass(CommonSearchActivity.this, ImagePagerActivity.class);
				startActivity(intent);
			}else{
				intent.putExtras(bundle);
				intent.setClass(CommonSearchActivity.this, PictureDetailActivity.class);
				startActivity(intent);
			}
			
		} else {
			// 笔记内容
			Intent intent = new Intent();
			// "name" holds the truncated content, while "fullTitle" and "fullContent" keep the
			// untruncated text for the detail screen.
			intent.putExtra("noteId", dataList.get(position).get("noteId").toString());
			intent.putExtra("fullTitle", dataList.get(position).get("fullTitle").toString());
			intent.putExtra("content",dataList.get(position).get("fullContent").toString());
			intent.putExtra("dateTime", dataList.get(position).get("time").toString());
			intent.putExtra("thumbImage", dataList.get(position).get("imageUrl"));
			intent.putExtra("message", dataList.get(position).get("name"));
			intent.putExtra("fromPage", "edit");	
			intent.setClass(CommonSearchActivity.this, NoteDetailActivity.class);
			startActivity(intent);

		}

		// The search screen closes whichever detail screen was opened.
		finish();

	}
	
	//搜索笔记
	private class MySearchNoteAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private String searchValue;
	
		public MySearchNoteAsyncTask(String value) {		
			this.searchValue = value;
			
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String Url = "https://www.medcloud.example/rest/cloud/note/";
				// For a key "x y" the query is "pageNo=0&pageSize=15&key=x+y".
				String queryPara = "pageNo=" + pageNo + "&pageSize=" + pageSize+"&key="+URLEncoder.encode(searchValue, "UTF-8");
				String resultData = HttpUtils.executeHttpGet(Url, queryPara);
				jsonObject = new JSONObject(resultData);
				
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						try {
							JSONObject mJsonObject = jsonObject.getJSONObject("data");
							
							JSONArray jsonArray = new JSONArray(mJsonObject.getString("data"));
							
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> tempMap = new HashMap<String, String>();
								JSONObject json = jsonArray.getJSONObject(i);
								// The list shows a truncated title while the full one is kept
								// separately for the detail view.
								tempMap.put("title", CommonUtils.trunkTitle(json.getString("title")));
								tempMap.put("name", CommonUtils.trunkContent(json.getString("delHtmlTagContent")));
								tempMap.put("time", CommonUtils.toShortDate(json.getString("time")));
								tempMap.put("imageUrl", json.getString("imgSrc"));
								tempMap.put("fullContent", json.getString("content"));
								tempMap.put("noteId", json.getString("id"));
								tempMap.put("fullTitle",json.getString("title"));
								
								dataList.add(tempMap);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called after the parse even if it failed partway, so rows parsed before the
				// error are shown.
				searchListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
	
	//搜索文件
	private class MySearchFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private String searchValue;
		/**
		 * Captured when the task is created, so a later tab switch does not change an in-flight
		 * request.
		 */
		private int searchType;
	
		public MySearchFileAsyncTask(String value,int searchType) {		
			searchValue = value;
			this.searchType = searchType;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String Url = "https://www.medcloud.example/rest/cloud/files/search";
				// refType carries the tab number, e.g. a video search sends refType=4.
				String queryPara = "pageNo=" + pageNo + "&pageSize=" + pageSize+"&refType="+searchType+"&key="+URLEncoder.encode(searchValue, "UTF-8");
				String resultData = HttpUtils.executeHttpGet(Url, queryPara);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if (jsonObject.getString("result").equals("200")) {
						JSONObject mJsonObject = jsonObject.getJSONObject("data");
						
						JSONArray jsonArray = new JSONArray(mJsonObject.getString("data"));
						
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, String> tempMap = new HashMap<String, String>();
							JSONObject json = jsonArray.getJSONObject(i);
							tempMap.put("id", json.getString("id"));
							tempMap.put("userId", json.getString("userId"));
							tempMap.put("level", json.getString("level"));
							// Both "title" and "description" are filled from the server's
							// description field.
							tempMap.put("title", json.getString("description"));
							tempMap.put("description", json.getString("description"));						
							tempMap.put("name", json.getString("fileName"));							
							tempMap.put("time", json.getString("createTime"));
							
							tempMap.put("contentValue", json.getString("id"));
							tempMap.put("imageUrl", json.getString("thumbnailUrl"));
							tempMap.put("url", json.getString("url"));
							
							dataList.add(tempMap);
						}
						// Notification happens only once the whole array has been added.
						searchListAdapter.notifyDataSetChanged();	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
}
