/*
 * Shows a checkable list of people to invite. onCreate builds the views and then starts
 * MyAsyncTaskGetGroupMember, whose onPostExecute turns the JSON "data" array into maps in
 * listGetMember and tells the inner Adapter to redraw. Adapter reads listGetMember directly, and
 * the list is filled only in onPostExecute, on the UI thread. Tapping a row toggles its checkbox
 * and adds or removes that row's position in selectid. onDestroy clears and nulls listGetMember,
 * and the task's add is guarded so a task finishing after that adds nothing.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout finishBtn = null;
	private Context context = null;
	/**
	 * These four fields are reassigned in getView to the views of whichever row was bound last.
	 */
	private ImageView inviteFriendHeadImg = null;
	private TextView inviteFriendName = null;
	private TextView hospitalName = null;
	private TextView departmentName = null;
	private Adapter adapter;
	/**
	 * Positions of the checked rows; a position is added only when its box goes from unchecked to
	 * checked, so it appears at most once.
	 */
	private List<Integer>selectid = new ArrayList<Integer>();
	private ListView friendListView = null;
	/**
	 * Shared by the adapter and the loading task; it is null after onDestroy.
	 */
	List<Map<String, Object>> listGetMember = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 调用父类
		setContentView(R.layout.activity_invite_friend);
		this.initView();
		MyAsyncTaskGetGroupMember tempL = new MyAsyncTaskGetGroupMember();
		tempL.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();// 调用父类
		if(listGetMember != null) {
			listGetMember.clear();
			listGetMember = null;
		}
	}
	
	private void initView() {
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		this.title = (TextView)findViewById(R.id.title_value);
		this.title.setText("邀请好友");
		finishBtn = (LinearLayout)findViewById(R.id.right_button);
		finishBtn.setOnClickListener(this);
		((Button)finishBtn.getChildAt(0)).setText("完成");
		((Button)finishBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		finishBtn.setVisibility(View.VISIBLE);
		// Set before the Adapter is built, because the Adapter and its getView use it.
		context = this;
		friendListView = (ListView)findViewById(R.id.friendListView);
		this.adapter = new Adapter(this.context);
		friendListView.setAdapter(this.adapter);
	}

	@Override
	public void onClick(View v) {
		// Other ids, the right-hand button among them, reach default and do nothing.
		switch(v.getId()) {
			case R.id.returnBack:
				this.finish();
				break;
			default:
				break;
		}
	}
	
	class Adapter extends BaseAdapter{

        private LayoutInflater inflater = null;
        /**
         * One inflated row is kept per position and convertView is ignored, so each position keeps
         * its own checkbox and click listener.
         */
        private Map<Integer,View> mView;

        public Adapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = new HashMap<Integer, View>();
        }
        @Override
        public int getCount() {
            return listGetMember.size();
        }

        @Override
        public Object getItem(int position) {
            return listGetMember.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {  
            View v = mView.get(position);
            if(v == null)
            {
                // 获得组件，实际上是通过layoutinflater去解析布局并且实例化,再findviewbyid
                v = inflater.inflate(R.layout.listview_invitefriend, null);
                
                final CheckBox ceb = (CheckBox) v.findViewById(R.id.check);
    			//对每个Item绑定监听器
    			ceb.setVisibility(View.VISIBLE);
    			
    			// Prints the list size to standard output each time a row is first built.
    			System.out.println(listGetMember.size());
    			
    			v.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// The row click flips the checkbox in code and keeps selectid in step with
    					// it.
    					if(ceb.isChecked()) {
    						ceb.setChecked(false);
    						//移除勾选的Id
    						for(int i = selectid.size() - 1; i >= 0; i--) {
    							if(selectid.get(i) == position) {
    								selectid.remove(i);
    							}
    						}
    					}
    					else {
    						ceb.setChecked(true);
    						//添加勾选的Id
    						selectid.add(position);
    					}
    				}
    			});
                mView.put(position, v);
            }
            // Text and image are bound on every call, while the listener above is set only when
            // the row is first built.
            inviteFriendHeadImg = (ImageView)v.findViewById(R.id.inviteFriendHeadImg);
            inviteFriendName = (TextView)v.findViewById(R.id.inviteFriendName);
            hospitalName = (TextView)v.findViewById(R.id.hospitalName);
            departmentName = (TextView)v.findViewById(R.id.departmentName);
            inviteFriendName.setText((String) listGetMember.get(position).get("name"));
            hospitalName.setText((String) listGetMember.get(position).get("hospital"));
            departmentName.setText((String) listGetMember.get(position).get("depart"));
            String headImg = (String) listGetMember.get(position).get("headImg");
            ImageLoader imageLoader = new ImageLoader(context);
    		imageLoader.DisplayImage(headImg, inviteFriendHeadImg);
            return v;
        }
    }
	
	protected class MyAsyncTaskGetGroupMember extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		private String resultData;
		public MyAsyncTaskGetGroupMember () {
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	            // Any exception while parsing the JSON text held in resultData returns false,
	            // leaving jsonObject null.
	            resultData = "{\"result\":\"200\",\"data\":[{\"id\":\"1\",\"name\":\"user1\",\"hospital\":\"第一人民医院\",\"depart\":\"外科\",\"headImg\":\"https://www.baidu.com/img/bdlogo.png\"},{\"id\":\"2\",\"name\":\"user2\",\"hospital\":\"第一人民医院\",\"depart\":\"外科\",\"headImg\":\"https://www.baidu.com/img/bdlogo.png\"},{\"id\":\"3\",\"name\":\"user3\",\"hospital\":\"第一人民医院\",\"depart\":\"外科\",\"headImg\":\"https://www.baidu.com/img/bdlogo.png\"}]}";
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
				// The && stops at a false result, so jsonObject is never read when parsing failed.
				if(result && jsonObject.getString("result").equals("200")) {
	                // The "data" value is read as text and parsed again as an array.
	                JSONArray data = new JSONArray(jsonObject.getString("data"));
	                for (int i = 0; i < data.length(); i++) {
	                	Map<String, Object> map = new HashMap<String, Object>();
	                	JSONObject jsonObjectTemp = data.getJSONObject(i);
	                    // The "id" field is not copied. hospital and depart are stored with get,
	                    // so their JSON type is kept, and getView casts them to String.
	                    map.put("name", jsonObjectTemp.getString("name"));
	                    map.put("headImg", jsonObjectTemp.getString("headImg"));
	                    map.put("hospital", jsonObjectTemp.get("hospital"));
	                    map.put("depart", jsonObjectTemp.get("depart"));
	                    // After onDestroy the list is null and the parsed rows are dropped.
	                    if (listGetMember != null)
	                    	listGetMember.add(map);
	                }
	                // Called once, after every row has been added.
	                adapter.notifyDataSetChanged();
	            }
			} catch (JSONException e) {
				// A bad entry stops the loop: rows added before it stay in the list, but no redraw
				// is requested.
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
