/*
 * Lets the user pick friends from a list loaded from the server and, in group-invite mode, returns
 * the ids picked. initView binds MyAdapter to dataList and then starts MyAsyncTaskGetFriendList,
 * which fills that same list and notifies the adapter. A tap on a row toggles its checkbox and
 * updates two records: the adapter's isCheckMap, used to redraw recycled rows, and selectedList.
 * The tick button returns selectedList as the "selectIds" extra with RESULT_OK.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFriendsActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout shareBtn = null;
	
	/**
	 * Mode read from the launching intent's "type" extra. Only "groupInvite" makes the tick button
	 * return a result.
	 */
	private String type;

	private MyAdapter mAdapter;
	private ListView friendListView;

	private List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	/**
	 * Selected friend ids, in the order they were ticked. Unticking a row removes its id again.
	 */
	private ArrayList<String> selectedList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friends);
		
		Intent intent = getIntent();
		type =  intent.getStringExtra("type");
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting dataList to null here means a friend-list response that arrives after
		// destruction adds no rows, because onPostExecute checks dataList for null.
		if(dataList != null){
			dataList.clear();
			dataList = null;
		}
	}

	private void initView(){
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(SelectFriendsActivity.this);
		title = (TextView)findViewById(R.id.title_value);
		title.setText("选择好友");
		
		shareBtn = (LinearLayout)findViewById(R.id.right_button);
		shareBtn.setVisibility(View.VISIBLE);
		((Button)shareBtn.getChildAt(0)).setBackgroundResource(R.drawable.tick_white);
		shareBtn.setOnClickListener(this);		
		
		friendListView = (ListView)findViewById(R.id.friends_list);
		// The adapter holds the same list object as dataList, so rows the task adds appear once
		// notifyDataSetChanged is called.
		mAdapter = new MyAdapter(this,dataList);
		friendListView.setAdapter(mAdapter);
		
		new MyAsyncTaskGetFriendList().execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
            finish();
            break;
		case R.id.right_button:
			// For any other type the tick button does nothing.
			if("groupInvite".equals(type)){
				Intent intent = new Intent();
				intent.putStringArrayListExtra("selectIds", selectedList);
			    setResult(RESULT_OK, intent);
			    this.finish();
			}
			break;
		default:
			break;
		}
	}
	
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		private List<Map<String, String>> dataList;
		/**
		 * Ids of the friends currently checked. getView reads it because a recycled row may still
		 * show another position's checkbox state.
		 */
		private Map<String, Boolean> isCheckMap = new HashMap<String, Boolean>();
		
		public MyAdapter(Context context, List<Map<String,String>> dataList) {
			this.context = context;
			this.dataList = dataList;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.share_friends_list_item, null);
				// The checkbox is stored as the row's tag, so later binds and the click handler
				// can reach it without another lookup.
				CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.selected);
				convertView.setTag(checkBox);
			}
			ImageView headImage = (ImageView)convertView.findViewById(R.id.headimg);
			
			String imageUrl = dataList.get(position).get("headImg");
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.DisplayImage(imageUrl, headImage);
			
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(dataList.get(position).get("name"));
			
			CheckBox cb = (CheckBox) convertView.getTag();
			if(isCheckMap!= null && isCheckMap.containsKey(dataList.get(position).get("id"))){
				cb.setChecked(true);
			}else{
				cb.setChecked(false);
			}
			
			// The whole row acts as the toggle. The listener is created again on every bind so
			// that it captures the row's current position.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v.getTag();
					if(cb.isChecked()){
						cb.setChecked(false);
						// Walks the list backwards so that removing an entry does not shift the
						// indices still to be checked. Every copy of the id is removed.
						for(int i = selectedList.size()-1; i >= 0 ; i--){
							if(selectedList.get(i).equals(dataList.get(position).get("id"))){
								selectedList.remove(i);
							}
						}
						isCheckMap.remove(dataList.get(position).get("id"));
					}else{
						cb.setChecked(true);
						isCheckMap.put(dataList.get(position).get("id"), true);
						selectedList.add(dataList.get(position).get("id").toString());
					}
				}
			});
			return convertView;
		}
	}
		
	protected class MyAsyncTaskGetFriendList extends AsyncTask<Void, Void, Boolean>{
		private JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Requests the first page with a page size of 500 and an empty search key, so at
				// most 500 friends are listed.
				String resultData = HttpUtils.executeHttpGet("http://www.medcloud.example/rest/friend/list/", "type=0&pageNo=0&pageSize=500&searchKey=");
				jsonObject = new JSONObject(resultData);
				
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result){
					// A reply whose result is not "200" leaves the list empty and shows no toast.
					if(jsonObject.getString("result").equals("200")){
						// The array is stored as a JSON string under data.data, so it has to be
						// parsed a second time.
						JSONArray data = new JSONArray(jsonObject.getJSONObject("data").getString("data"));
						for (int i = 0; i < data.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject jsonObjectTemp = data.getJSONObject(i);
							map.put("id", jsonObjectTemp.getString("id"));
							map.put("name", jsonObjectTemp.getString("name"));
							map.put("hospitalName", jsonObjectTemp.getString("areaName"));
							map.put("headImg", jsonObjectTemp.getString("faceUrl"));
							if(dataList != null){
								dataList.add(map);
							}
						}
						mAdapter.notifyDataSetChanged();	
					}
				}else{
					Toast.makeText(SelectFriendsActivity.this, "获取好友列表失败", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Rows parsed before the failing entry stay in the list, so the adapter is
				// refreshed before the failure toast is shown.
				mAdapter.notifyDataSetChanged();
				Toast.makeText(SelectFriendsActivity.this, "获取好友列表失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
