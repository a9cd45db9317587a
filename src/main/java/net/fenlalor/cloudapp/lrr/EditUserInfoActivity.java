/*
 * Edits the user's display name. The field is prefilled from the stored UserModel and focused with
 * the keyboard shown, and tapping save with non-empty text starts a background POST of the new
 * name. Only when the server replies with result "200" is the name written to the "userInfo"
 * preferences and returned to the caller as the "value" extra with RESULT_OK, after which the
 * screen closes. Every other outcome shows a save-failed toast and leaves the screen open.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 修改名称界面
 *
 */
public class EditUserInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout cancelButton;
	private LinearLayout saveButton;
	private TextView title;
	private EditText editValue;
	UserModel userModel;
	/**
	 * Opened once in onCreate on the same preferences that UserModel reads, then reused by the
	 * save task to store the new name.
	 */
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_info);
		SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
		editor = settings.edit();
		// Built before initView, because initView reads the current name from it.
		userModel = new UserModel(settings);
		initView();
	}

	private void initView() {
		cancelButton = (LinearLayout) findViewById(R.id.returnBack);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		title.setText("修改名称");

		saveButton = (LinearLayout) findViewById(R.id.right_button);
		((Button)saveButton.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		((Button)saveButton.getChildAt(0)).setText("保存");
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(this);
		
		editValue = (EditText)findViewById(R.id.edit_value);
		editValue.setFocusable(true);
		editValue.setFocusableInTouchMode(true);
		editValue.requestFocus();
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Asks for the keyboard at once on the focused field, so the user can type without tapping
        // it first.
        inputManager.showSoftInput(editValue, 0);
		editValue.setText(userModel.getName());
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.returnBack:
				this.finish();
				break;
				
			case R.id.right_button:
				String saveValue = editValue.getText().toString();
				// Only an exactly empty field is rejected here. A name made only of spaces, such
				// as " ", passes and is sent.
				if(saveValue != null && !saveValue.equals("")){
					MySaveAsyncTask mSaveAsyncTask = new MySaveAsyncTask(saveValue);
					mSaveAsyncTask.execute();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        // The keyboard is hidden only on the path that actually starts a save.
			        inputManager.hideSoftInputFromWindow(editValue.getWindowToken(), 0);
				}else{
					Toast.makeText(this, "内容不可为空!", Toast.LENGTH_SHORT).show();
				}
				break;				
		}
	}
	
	private class MySaveAsyncTask extends AsyncTask<Void,Void,Boolean>{
		private String value;
		private JSONObject jsonObject;
		public MySaveAsyncTask(String value) {
			this.value = value;
		}
		

		@Override
		protected Boolean doInBackground(Void... arg0) {
			String url = "http://api.medcloud.example/rest/user/updateName";
			String entity;
			try{
				// UTF-8 encoding keeps non-ASCII names, such as Chinese text, intact in the form
				// body. An encoding exception counts as a failed save.
				entity = "name="+URLEncoder.encode(value, "UTF-8");
			}catch(Exception e){
				return false;
			}
			String result = HttpUtils.executeHttpPost(url, entity);
			
			try{
				jsonObject = new JSONObject(result);
			}catch(Exception e){
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				try {
					String r = jsonObject.getString("result");
					// All other outcomes fall through to the single toast below: invalid JSON, a
					// missing "result" key (whose exception is swallowed), or any code other than
					// "200".
					if (r.equals("200")) {
						Intent intent = new Intent();
						intent.putExtra("value",value);
						setResult(RESULT_OK, intent);
						editor.putString("name", value);
						editor.commit();
						finish();
						// Returning here skips the failure toast once the save has succeeded.
						return;
					}
				}catch (Exception e) {
				}
			}
			Toast.makeText(EditUserInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
		}
	}
}
