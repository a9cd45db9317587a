/*
 * Lists departments from the server and saves the one picked into the user profile. onCreate wires
 * the back button and starts a background GET whose reply fills parallel name and id arrays behind
 * the list. Tapping an entry writes the department id and name into the "userInfo" preferences
 * through UserModel and starts MyAsyncUpdateProfile. The screen then finishes with result code 20,
 * carrying the name in the "DepartmentName" extra.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 科室选择页面
 *
 */
public class DepartmentChoiceActivity extends BaseActivity{
	
	private String result = "";
	private TextView listChoiceTitle = null;
	private JSONObject jsonObject = null;
	private ListView listView = null;
	private String chooseDepartmentName = "";
	private String chooseDepartmentId = "";
	private MyAsyncTask mTask = null;	
	private Button returnBack = null;	
	/**
	 * Parallel arrays: data[i] is the name shown at row i and id[i] is its server id.
	 */
	String[] data = null;
	String[] id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listchoice);
		
		listChoiceTitle = (TextView) findViewById(R.id.ListChoiceTitle);
		listChoiceTitle.setText(R.string.KeshiTitleValue);
		// The back button is wired here so it works even when the request fails.
		returnBack = (Button)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{   
				DepartmentChoiceActivity.this.finish();
			}
		});
		mTask = new MyAsyncTask();
		mTask.execute();
	}
	
	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
	    		// A single fixed URL with no arguments, so the list does not depend on any region
	    		// chosen elsewhere.
	    		String httpUrl =  "https://www.medarea.example/rest/area/department";
		        String httpArg = "";
		        result = HttpUtils.executeHttpGet(httpUrl, httpArg);
			    jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			
			return true;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Void... values){
	    	super.onProgressUpdate(values);
	    }
	
	    @Override
	    protected void onPostExecute(Boolean result){
	    	// A failed request leaves the list empty and shows no message.
	    	if(!result){
		    	return;
		    }
	    	else{
	    		try {
					// Any result other than "200" also leaves the list empty, and an empty "data"
					// array gives an empty list.
					if(jsonObject.getString("result").equals("200")){
			    		int jsonObjectLen = jsonObject.getJSONArray("data").length();
			    		data = new String[jsonObjectLen];
			    		id = new String[jsonObjectLen];
			    		for(int i=0; i < jsonObjectLen; i++){
			    			data[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("name");
			    			id[i] = jsonObject.getJSONArray("data").getJSONObject(i).getString("id");
			    		}
			    	    listView = (ListView)findViewById(R.id.List);
		    			ArrayAdapter<String> adapter =new ArrayAdapter<String>(DepartmentChoiceActivity.this, R.layout.listview_listchoice, data);    			
		    			listView.setAdapter(adapter);
		    			adapter.notifyDataSetChanged();
		    			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, 
													View view, 
													int position, 
													long id) {
								chooseDepartmentName = data[position];
								// The click parameter named id shadows the array field, so the
								// array has to be reached through DepartmentChoiceActivity.this.
								chooseDepartmentId = DepartmentChoiceActivity.this.id[position];
								SharedPreferences settings = getSharedPreferences("userInfo",
										Activity.MODE_PRIVATE);
								// The model is built from the current preferences, and the two
								// setters change the department before putToEditor copies the
								// model into the editor.
								UserModel model = new UserModel(settings);
								model.setDepartmentId(chooseDepartmentId);
								model.setDepartmentName(chooseDepartmentName);
								SharedPreferences.Editor editor = settings.edit();
								model.putToEditor(editor);
								
								// commit() writes synchronously, so the new department is stored
								// before the profile task starts and before the screen closes.
								editor.commit();								
								new MyAsyncUpdateProfile(DepartmentChoiceActivity.this).execute();
								Intent intent = new Intent();// 创建Intent对象
					    	    intent.putExtra("DepartmentName", chooseDepartmentName);
					    	    // The caller gets result code 20 rather than RESULT_OK, and only
					    	    // the name; the id can be read only from the preferences.
					    	    setResult(20, intent);
					    	    DepartmentChoiceActivity.this.finish();
							}
						});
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
