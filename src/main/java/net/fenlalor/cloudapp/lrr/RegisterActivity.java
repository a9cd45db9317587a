/*
 * Drives account sign-up: the user asks for a verification code, then submits username, code,
 * password and name to create the account. For a mobile number, the code request first fetches
 * challenge data (GeeTapTask) and shows the GtDialog through openGtTest. Only after that dialog
 * reports success does MyAsyncTaskSendVerify run, carrying the returned challenge, validate and
 * seccode; an email goes straight to MyAsyncTaskSendVerify. Each AsyncTask parses its response
 * into the shared jsonObject field in the background and reads it back in onPostExecute on the UI
 * thread. A successful sign-up saves the user to the "userInfo" preferences and opens
 * RegisterDetailActivity.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.geetest.android.sdk.GtDialog;

import java.util.HashMap;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseHideInputActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "static-access", "unused" })

public class RegisterActivity extends BaseHideInputActivity implements View.OnClickListener{
	private Button CreateAccount = null;
	private Button loginBtn=null;
	private Button verifyBtn = null;
	private View layoutview=null;
	private EditText nameTxt=null;
	private Intent intent =null;
	private JSONObject jsonObject = null;
	private EditText usernameTxt = null;
	private EditText passwordTxt = null;
	private EditText verificationCodeTxt = null;
	// myStatus starts at "0" and the challenge fields start null; GeeTapTask and the dialog
	// callback fill them, and MyAsyncTaskSendVerify sends whatever values they hold at that
	// moment, so an email request carries either the defaults or the values left by an earlier
	// mobile request.
	private String myStatus = "0",myChallenge=null,myValidate=null,mySeccode=null;
	private MyAsyncTaskSendVerify mTaskSendVerify = null;
	private MyAsyncTaskCreateAccount mTaskCreateAccount = null;
	private ProgressDialog progressDialog;
	// i counts countdown ticks from 0 to 60 and TIME is the tick length in milliseconds; both are
	// read by runnable.
	private int i = 0,TIME=1000;
	// isStop ends the countdown at its next tick; MyAsyncTaskSendVerify clears it when it starts
	// and sets it when the response cannot be parsed.
	private boolean isStop = false;
	// Created along with the activity on the main thread, so runnable still runs on the UI thread
	// and may touch verifyBtn even when it is posted from a background task.
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}
	private void initView(){
		usernameTxt = (EditText) findViewById(R.id.username);
		passwordTxt = (EditText) findViewById(R.id.password);
		nameTxt=(EditText)findViewById(R.id.name);
		verificationCodeTxt = (EditText) findViewById(R.id.verificationCode);
		layoutview=findViewById(R.id.layoutview);
		layoutview.setOnClickListener(this);
		CreateAccount = (Button) findViewById(R.id.CreateAccount);
		CreateAccount.setOnClickListener(this);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);
		verifyBtn = (Button)findViewById(R.id.sendVerificationCode);
		verifyBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Defaults are empty so that each case reads only the fields it needs.
		String username = "";String verificationCode = "";String password = "";String name="";
		switch(v.getId()){
		case R.id.layoutview:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
		    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		    break;
		case R.id.loginBtn:
			intent =new Intent(this,LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.sendVerificationCode:
			username = usernameTxt.getText().toString();
			// Only mobile numbers go through the challenge dialog; the progress dialog shown here
			// is dismissed by GeeTapTask on failure, or by gtCallReady once the dialog is ready.
			if (CheckUtils.isMobile(username)) {
				progressDialog = ProgressDialog.show(RegisterActivity.this
						, null, "Loading", true, true);
				new GeeTapTask().execute();
			} else {
				// Email and badly formed input skip the challenge; MyAsyncTaskSendVerify rejects
				// badly formed input itself with a format message.
				mTaskSendVerify = new MyAsyncTaskSendVerify(username);
				mTaskSendVerify.execute();
			}
			break;
		case R.id.CreateAccount:
			username = usernameTxt.getText().toString();
			verificationCode = verificationCodeTxt.getText().toString();
			password = passwordTxt.getText().toString();
			name=nameTxt.getText().toString();
			// Validation runs on the UI thread, so a failure only shows a toast and no request is
			// made.
			boolean checkForm=checkForm(username,verificationCode,password,name);
			if (checkForm) {
				mTaskCreateAccount = new MyAsyncTaskCreateAccount(username
						,verificationCode,password,name);
				mTaskCreateAccount.execute();
			}
			break;
		}
	}
	
	// Checks run in order and stop at the first failure, which gets its own toast; returns true
	// only when all pass. The username must be a mobile number or email, and the code and password
	// must be non-empty. The password must be 6 to 16 characters inclusive, so 5 or 17 fails, and
	// the name must be non-empty and at most 8 characters.
	private boolean checkForm(String username,String verificationCode,String password,String name ){
		boolean checkForm = false;
		if (!CheckUtils.isMobile(username) && !CheckUtils.isEmail(username)) {
			Toast.makeText(this, "格式不正确，请输入正确的邮箱或手机号",
					Toast.LENGTH_SHORT).show();
		} else if(verificationCode.equals("")){
			Toast.makeText(this, "验证码不能为空",
					Toast.LENGTH_SHORT).show();
		}else if (password.equals("")) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6 || password.length() > 16) {
			Toast.makeText(this, "密码格式不正确，请输入6至16位的密码",
					Toast.LENGTH_SHORT).show();
		}else if (name.equals("")|| nameTxt.equals("")) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		}else if(nameTxt.length()>8||name.length()>8) {
			Toast.makeText(this, "名字不能超过8个字", Toast.LENGTH_SHORT).show();
		}
		else{
			checkForm = true;
		}
		return checkForm;
	}
	// Posts the registration in the background and, on a "200" reply, stores the session and user
	// profile before moving on to the details screen.
	protected class MyAsyncTaskCreateAccount extends AsyncTask<Void, Void, Boolean> {
		String mUserName = "";
		String mVerificationCode = "";
		String mPassword = "";String mName="";String registerBy = "";

		public MyAsyncTaskCreateAccount(String username,String verificationCode
				,String password,String name) {
			this.mUserName = username;
			this.mVerificationCode = verificationCode;
			this.mPassword = password;
			this.mName=name;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isOk = false;
			// Repeats the format check so the task stands on its own; input matching neither
			// pattern returns false without any request.
			if (CheckUtils.isMobile(mUserName)||CheckUtils.isEmail(mUserName)) {
				// Email is tested first, so input matching both patterns registers by email; the
				// username is always sent under the email parameter, and registerBy tells the
				// server which kind it is.
				if (CheckUtils.isEmail(mUserName)) {
					registerBy = "email";
				}else if (CheckUtils.isMobile(mUserName)) {
					registerBy = "mobile";
				}
				String result = HttpUtils.executeHttpPost("https://www.medapp.example/rest/user/registerwithverify",
						"email=" + Uri.encode(mUserName) + "&verifyCode=" + Uri.encode(mVerificationCode) 
						+ "&password=" + Uri.encode(mPassword) + "&name=" + Uri.encode(this.mName)+"&registerBy="+registerBy);
				// Only a parse failure makes isOk false here; a parsed reply with a non-200 result
				// is judged in onPostExecute.
				try {
					jsonObject = new JSONObject(result);
				} catch (Exception e) {
					return isOk;
				}
				isOk = true;
			}

			return isOk;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// getString throws JSONException when a key is absent, and the catch below
					// only logs it, so no toast appears in that case.
					if (jsonObject.getString("result").equals("200")) {
						GlobalConst.code = jsonObject.getString("code");
						JSONObject userData = jsonObject.getJSONObject("data");
						
						// 保存个人信息
						SharedPreferences sp = getSharedPreferences("userInfo",
								MODE_PRIVATE);
						// Credentials and the profile parsed from data go into the same editor and
						// are written by a single commit.
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("iclinicaluser", mUserName);
						editor.putString("iclinicalpass", mPassword);
						
						UserModel user = new UserModel(userData);
						user.putToEditor(editor);
						GlobalConst.userId = user.getUserId();
						GlobalConst.userPass = mPassword;
						// commit writes synchronously, so the preferences are stored before
						// RegisterDetailActivity reads them in its initView.
						editor.commit();
						// toast提示创建成功
						Toast.makeText(RegisterActivity.this, "创建账号成功",
								Toast.LENGTH_SHORT).show();
						
						intent =new Intent(RegisterActivity.this,RegisterDetailActivity.class);
						// RegisterDetailActivity reads these flags back as its fromPage value,
						// which is therefore 0.
						intent.setFlags(0);
						startActivity(intent);
					} else {
						Toast.makeText(RegisterActivity.this, "创建账号失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterActivity.this, "创建账号失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	// Fetches the gt id, challenge and status needed to open the challenge dialog.
	protected class GeeTapTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... arg0) {
			String result = HttpUtils.executeHttpGet("http://www.medapp.example/rest/user/buildverify/", "");
			try {
				// A failed request or a non-JSON body yields false, and onPostExecute then shows
				// the network toast.
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Every failure branch dismisses progressDialog itself; on success it stays up until
			// gtCallReady.
			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						JSONObject datas = jsonObject.getJSONObject("data");
						// status is kept for the later send-code request, which passes it back as
						// the status parameter.
						myStatus = datas.getString("status");
						openGtTest(RegisterActivity.this,
									datas.getString("gt"),
									datas.getString("challenge"),
									true);
					} else {
						progressDialog.dismiss();
						// The literal 1 is Toast.LENGTH_LONG.
						Toast.makeText(getBaseContext(),"网络状况不佳，请稍后再试.",
								1).show();
					}
				} catch (JSONException e) {
					progressDialog.dismiss();
					Toast.makeText(getBaseContext(),"网络状况不佳，请稍后再试.",
							1).show();
				}
			} else {
				progressDialog.dismiss();
				Toast.makeText(getBaseContext(),"网络状况不佳，请稍后再试.",
						1).show();
			}
		}
	}
	
	// Builds the GtDialog for the given id and challenge and wires its callbacks: a successful
	// result stores the three geetest values in the fields and starts the send-code task for the
	// current username text.
	public void openGtTest(Context ctx,String id,String challenge,boolean success){
		GtDialog dialog = new GtDialog(ctx,id,challenge,success);
		dialog.setGtListener(new GtDialog.GtListener() {
			
			@Override
			public void gtResult(boolean status, String result) {
				// A false status does nothing, leaving the button and fields as they were; a
				// result missing any of the three keys throws and is only logged.
				if (status) {
					try {
						JSONObject res_json = new JSONObject(result);
						Map<String, String> params = new HashMap<String, String>();
						myChallenge = res_json.getString("geetest_challenge");
						myValidate = res_json.getString("geetest_validate");
						mySeccode = res_json.getString("geetest_seccode");
						params.put("geetest_challenge",
								myChallenge);
						params.put("geetest_validate",
								myValidate);
						params.put("geetest_seccode",
								mySeccode);	
						
						// The username is read again at this point, so any edit made while the
						// dialog was open is what gets sent.
						mTaskSendVerify = new MyAsyncTaskSendVerify(usernameTxt.getText().toString());
						mTaskSendVerify.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void gtCallReady() {
				progressDialog.dismiss();
			}
			
			@Override
			public void closeGt() {
				
			}
		});
	}
	// Requests a registration code by mobile or email and starts the resend countdown.
	protected class MyAsyncTaskSendVerify extends AsyncTask<Void, Void, Boolean> {
		String mUserName = "";
		/**
		 * sendState becomes false only for input that is neither mobile nor email, which lets
		 * onPostExecute tell a format error from a failed request.
		 */
		Boolean sendState = true;
		public MyAsyncTaskSendVerify(String username) {
			this.mUserName = username;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String url="";String userType="";
			// Mobile is tested first; the path suffix and the parameter name both follow the input
			// type.
			if (CheckUtils.isMobile(mUserName)) {
				url = "sendRegisterVerifyByMobile";
				userType = "mobile";
			}else if (CheckUtils.isEmail(mUserName)) {
				url = "sendRegisterVerifyByEmail";
				userType = "email";
			}else {
				sendState = false;
				return false;
			}
			// The countdown is reset and started before the request is sent, so the button stays
			// locked for the whole request; runnable goes through handler, so it runs on the UI
			// thread although this code runs in the background.
			isStop = false;
			i=0;
			handler.postDelayed(runnable, TIME);
			String result = HttpUtils.executeHttpPost("http://www.medapp.example/rest/user/verify/"+url,
					userType+"=" + Uri.encode(mUserName)+"&challenge="+myChallenge+"&validate="+myValidate
							+"&status="+myStatus+"&seccode="+mySeccode);
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				// Setting isStop makes the next tick restore the button, so a failed request frees
				// it after about one TIME.
				isStop = true;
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
			if (result) {
				try {
					// Result "200" means sent and "505" has its own message; any other value is
					// shown as a parameter error.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(RegisterActivity.this, R.string.verifyCodeSendSuccess,
								Toast.LENGTH_SHORT).show();
					} else if (jsonObject.getString("result").equals("505")) {
						Toast.makeText(RegisterActivity.this, R.string.result505,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.paramError,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {
				if (sendState) {
					Toast.makeText(RegisterActivity.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(RegisterActivity.this, "格式不正确，请输入正确的邮箱或手机号", 
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// Counts down the resend button once per TIME until 60 ticks or isStop
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The text uses 60-i before incrementing, so the ticks show 60 down to 1; once i
				// reaches 60, or isStop is set, the button gets its label back, becomes clickable
				// and i returns to 0.
				if (i<60&&!isStop) {
					verifyBtn.setText(Integer.toString(60-i++)+"秒后可重发");
					verifyBtn.setClickable(false);
					isStop = false;
					// Re-posting itself keeps a single chain of ticks alive until the else branch
					// stops it.
					handler.postDelayed(this, TIME);
				}
				else {
					verifyBtn.setText("发送验证码");
					verifyBtn.setClickable(true);
					isStop = true;
					i=0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
