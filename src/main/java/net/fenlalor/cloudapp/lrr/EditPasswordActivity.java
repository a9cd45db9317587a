/*
 * Lets the signed-in user change their password in two server round trips. Tapping save reads all
 * three fields, then a background GET checks the current password. A second task POSTs the new
 * password only if the server answers "200", the new password is 6 to 16 characters, and it
 * matches the confirmation. Both tasks write their parsed reply into the shared jsonObject field
 * and read it back in their own onPostExecute. On success the new password is stored under
 * "iclinicalpass" in the "userInfo" preferences and in GlobalConst.userPass before the screen
 * closes.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 * 
 */
public class EditPasswordActivity extends BaseActivity implements View.OnClickListener{
	private EditText oriPassword = null;
	private EditText newPassword = null;
	private EditText confirmPassword = null;

	/**
	 * Snapshots of the field texts taken at each click. The tasks read these rather than the
	 * EditTexts, so they reflect what was typed when save was tapped.
	 */
	private String oriPasswordStr = null;
	private String newPasswordStr = null;
	private String confirmPasswordStr = null;
	
	// header
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout saveBtn = null;

	/**
	 * Last parsed server reply. It is written by whichever task last ran its background step and
	 * read in that same task's onPostExecute on the UI thread.
	 */
	private JSONObject jsonObject = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
		initView();
	}

	private void initView(){
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_value);
		title.setText("修改密码");
		
		oriPassword = (EditText)findViewById(R.id.oriPassword);
		newPassword = (EditText)findViewById(R.id.newPassword);
		confirmPassword = (EditText)findViewById(R.id.confirmPassword);
		
		saveBtn = (LinearLayout)findViewById(R.id.right_button);
		saveBtn.setOnClickListener(this);
		((Button)saveBtn.getChildAt(0)).setText("保存");
		saveBtn.setVisibility(View.VISIBLE);
		((Button)saveBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
	}
	
	@Override
	public void onClick(View v) {
		// All three fields are read on every click, including the back button, before the switch
		// decides what to do.
		oriPasswordStr = oriPassword.getText().toString();
		newPasswordStr = newPassword.getText().toString();
		confirmPasswordStr = confirmPassword.getText().toString();
		switch(v.getId()){
		case R.id.returnBack:
				finish();
			break;
		case R.id.right_button:
			// The new password is not validated until the server has confirmed the old one; the
			// length and match checks live in this task's onPostExecute.
			MyAsyncTaskCheckPassword myAsyncTaskCheckPassword = new MyAsyncTaskCheckPassword();
			myAsyncTaskCheckPassword.execute();	
			break;
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {  
	    /*** 
	     * 返回true表示处理了触摸事件，此时该事件终止，此事件不会传播到外面 
	     */  
	    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	    // Any touch that reaches the activity itself hides the soft keyboard, then goes on to the
	    // default handling.
	    im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
	    return super.onTouchEvent(event);  
	} 
	
	/**
	 * 检查原密码是否正确
	 *
	 */
	protected class MyAsyncTaskCheckPassword extends AsyncTask<Void, Void, Boolean> {
		public MyAsyncTaskCheckPassword() {

		}

		/**
		 * 后台------前台耗时工作
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "https://api.medcloud.example/rest/user/checkPassword";
			// The old password is URI-encoded so characters such as '&' or '=' cannot split the
			// query string.
			String queryString = "password=" + Uri.encode(oriPasswordStr);
			String result = HttpUtils.executeHttpGet(url, queryString);
			System.out.println(result + "______________________result");
			try{
				// A reply that is not valid JSON makes the task return false, which onPostExecute
				// reports as a poor network.
				jsonObject = new JSONObject(result);
			}catch(Exception e){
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
			if(result){
				try {
					// If the "result" key is absent, getString throws JSONException. That case is
					// only logged, so the user sees no message.
					String r = jsonObject.getString("result");
					// Only the exact string "200" counts as a correct old password; any other code
					// shows the wrong-password toast.
					if (r.equals("200")) {
						//原密码输入正确之后开始判断新密码的逻辑
						if((newPasswordStr.length()<6)||(newPasswordStr.length()>16)){
							// For example, a 5-character "abc12" or any 17-character string is
							// rejected here, while a 6-character "abc123" passes.
							Toast.makeText(EditPasswordActivity.this, "密码格式不正确，请输入6至16位的密码", Toast.LENGTH_SHORT).show();
						}else{
							// The comparison is exact and case-sensitive, so "Abc123" and "abc123"
							// do not match.
							if(!newPasswordStr.equals(confirmPasswordStr)){
								Toast.makeText(EditPasswordActivity.this, "新密码与确认密码不一致", Toast.LENGTH_SHORT).show();
							}else{
								// The second task sends its own copy of the new password, while
								// its success handler saves newPasswordStr from the activity.
								MyAsyncTaskEditPassword myAsyncTaskEditPassword = new MyAsyncTaskEditPassword(newPasswordStr);
								myAsyncTaskEditPassword.execute();
							}
						}
					}else{
						Toast.makeText(EditPasswordActivity.this, "原始密码输入不正确，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(EditPasswordActivity.this, "网络状况不佳，请稍后再试.", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	protected class MyAsyncTaskEditPassword extends AsyncTask<Void, Void, Boolean> {
		private String newPassword = null;

		public MyAsyncTaskEditPassword(String newPassword) {
			this.newPassword = newPassword;
		}

		/**
		 * 后台------前台耗时工作
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "https://api.medcloud.example/rest/user/changeuserpassword";
			// The new password is URI-encoded into a form-style body for the POST.
			String entity = "password=" + Uri.encode(newPassword);
			String result = HttpUtils.executeHttpPost(url, entity);
			
			try{
				jsonObject = new JSONObject(result);
			}catch(Exception e){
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
			if(result){
				try {
					String r = jsonObject.getString("result");
					if (r.equals("200")) {
						Toast.makeText(EditPasswordActivity.this, "密码更新成功", Toast.LENGTH_SHORT).show();
						// Saved under the same key that LoginActivity reads to prefill the
						// password field.
						SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("iclinicalpass", newPasswordStr);
						// commit() writes synchronously, so the new value is stored before
						// finish() closes the screen.
						editor.commit();
						GlobalConst.userPass = newPasswordStr;
						finish();
					}else{
						Toast.makeText(EditPasswordActivity.this, "密码更新失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// A reply that failed to parse gets the same message as a non-"200" code.
				Toast.makeText(EditPasswordActivity.this, "密码更新失败", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
