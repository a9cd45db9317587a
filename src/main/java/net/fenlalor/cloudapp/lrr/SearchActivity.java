/*
 * Shows the hospitals or schools for the province id passed in the "ProvniceId" extra, narrows
 * them by the typed text and returns the chosen entry. Opening the screen loads the full list, and
 * each text change cancels the running task and starts a search with the new text. Choosing a row,
 * or coming back from AddHospitalActivity with RESULT_OK, saves the hospital id and name to
 * "userInfo" through UserModel and starts MyAsyncUpdateProfile. It then finishes with result code
 * 21 and the extras "Id" and "Name".
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找医院/学校的类
 * 
 * 查找所在医院/学校的界面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener{

	private EditText searchValue;
	private ListView searchResultList;
	
	private LinearLayout returnBack = null;
	private LinearLayout titleRightButton=null;
	private TextView titleName = null;
	/**
	 * Read from the intent extras; if there are no extras, the exception is caught at the end of
	 * initView and the remaining setup in the block is skipped.
	 */
	private String chooseProvniceId="";
	
	/**
	 * Parallel arrays: index i holds the name and id of the same row, and both are replaced on
	 * each successful response.
	 */
	String[] name=null;
	String[] id=null;
	private JSONObject jsonObject = null;
	private MyAsyncTask mTask=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {
		try{
			searchValue = (EditText)findViewById(R.id.search_value);
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			chooseProvniceId = bundle.getString("ProvniceId");
			
			//顶部条设置返回键
			returnBack = (LinearLayout)findViewById(R.id.returnBack);
			returnBack.setOnClickListener(this);
			returnBack.setVisibility(View.VISIBLE);
			titleName = (TextView)findViewById(R.id.title_value);
			titleName.setText("查找所在医院/学校");
			
			titleRightButton = (LinearLayout)findViewById(R.id.right_button);
			titleRightButton.setVisibility(View.VISIBLE);
			// The first child of the right title area is cast to a Button and only restyled;
			// clicks are handled on the container.
			Button rightBtn = (Button)titleRightButton.getChildAt(0);
			rightBtn.setBackgroundResource(R.drawable.selector_title_right_button);
			titleRightButton.setOnClickListener(this);
			
			searchValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// mTask is set once the initial load starts, so typing cancels the previous
					// task. A cancelled AsyncTask skips onPostExecute, so a stale response does
					// not overwrite the list unless it had already finished.
					if(mTask!=null){
						mTask.cancel(true);
						mTask = new MyAsyncTask(s.toString());
						mTask.execute();
					}
				}
			});
			//执行任务
			mTask = new MyAsyncTask();
			mTask.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBack:
				finish();
				break;
			case R.id.right_button:
				Intent intent=new Intent(this,AddHospitalActivity.class);
				// Request code 10 is matched in onActivityResult.
				startActivityForResult(intent, 10);
				break;
			default:
				break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or non-OK results from AddHospitalActivity are ignored and the screen stays
		// open.
		if(resultCode==RESULT_OK){
			if(requestCode==10){
				//获取返回值
				String hospitalId=data.getStringExtra("id");//医院/学校Id
				String hospitalName=data.getStringExtra("name");//医院/学校名称
				//update user profile
				SharedPreferences settings = getSharedPreferences("userInfo",MODE_PRIVATE);
				UserModel userModel=new UserModel(settings);
				userModel.setHospitalId(hospitalId);
				userModel.setHospitalName(hospitalName);
				SharedPreferences.Editor editor = settings.edit();
				userModel.putToEditor(editor);
				editor.commit();
				//UpdateProfile
				MyAsyncUpdateProfile updateProfile=new MyAsyncUpdateProfile(this);
				updateProfile.execute();
				
				//activity返回值
				Intent intent=new Intent();
				intent.putExtra("Id", hospitalId);
				intent.putExtra("Name", hospitalName);
				setResult(21, intent);
				finish();
			}
		}		
	}




	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String searchValue = null;
		public MyAsyncTask(){
			searchValue = null;
		}
		public MyAsyncTask(String searchValue){
			this.searchValue = searchValue;
		}
		
		private String result;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Empty or whitespace-only text loads the full hospital list; otherwise the search
				// endpoint gets the text URL-encoded as UTF-8, so "a b" is sent as "key=a+b".
				if(searchValue != null && !"".equals(searchValue.trim())){
					result = HttpUtils.executeHttpGet("http://www.app-server.example/rest/area/" +chooseProvniceId+"/search", "key=" + URLEncoder.encode(searchValue, "UTF-8"));
				}else{
					result = HttpUtils.executeHttpGet("http://www.app-server.example/rest/area/" +chooseProvniceId+"/hospital", "");
				}
				// A network or parse failure returns false, and onPostExecute then leaves the
				// current list unchanged.
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			try {
				if (result) {
					// Any result other than "200" also leaves the list unchanged.
					if(jsonObject.getString("result").equals("200")){
						JSONArray data = jsonObject.getJSONArray("data");
						//最多取20条结果
						int dataLen = data.length() < config.MAX_HOSPITAL ? data.length(): config.MAX_HOSPITAL;
						name = new String[dataLen];
						id = new String[dataLen];
						for(int i = 0; i < dataLen; i++){
							name[i] = data.getJSONObject(i).getString("name");
							id[i] = data.getJSONObject(i).getString("id");
						}
						// The adapter is rebuilt from the new name array on every successful
						// response.
						searchResultList = (ListView)findViewById(R.id.search_result_list);
						@SuppressWarnings({ "rawtypes", "unchecked" })
						ArrayAdapter diseaseData=new ArrayAdapter(SearchActivity.this,R.layout.listview_listchoice,name);
						searchResultList.setAdapter(diseaseData);
						diseaseData.notifyDataSetChanged();
						//-----------------------把选中的文字显示到界面上，回传称为服务器更新数据的中间量
						searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							 public void onItemClick(AdapterView<?> parent, View view,
				                     int position, long rowId) {
								 // The click position indexes both arrays, which are read when the
								 // click happens, so they reflect the latest response.
								 String hospitalName=name[position];
								 String hospitalId=id[position];
								 
								//update user profile
								SharedPreferences settings = getSharedPreferences("userInfo",MODE_PRIVATE);
								UserModel userModel=new UserModel(settings);
								userModel.setHospitalId(hospitalId);								
								userModel.setHospitalName(hospitalName);
								SharedPreferences.Editor editor = settings.edit();
								userModel.putToEditor(editor);
								editor.commit();
								//UpdateProfile
								MyAsyncUpdateProfile updateProfile=new MyAsyncUpdateProfile(SearchActivity.this);
								updateProfile.execute();
								
								//activity返回值
								Intent intent=new Intent();
								intent.putExtra("Id", hospitalId);
								intent.putExtra("Name", hospitalName);
								setResult(21, intent);
								finish();
				          }
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }



}
