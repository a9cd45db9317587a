/*
 * Runs the password reset screen, where the user enters a mobile number or email, requests a
 * verification code and then sets a new password. For a mobile number, the send button first runs
 * GeeTapTask to fetch challenge parameters and opens a GtDialog. Its success callback stores
 * challenge, validate and seccode, starts the resend countdown and runs MyAsyncTaskSendVerify. Any
 * other input starts the countdown and the send task directly. The reset button validates the form
 * and runs MyAsyncTaskResetPassword, which on result "200" saves the account to "userInfo"
 * preferences and opens LoginActivity. Each task parses its response into the shared jsonObject
 * field in doInBackground and reads it back in onPostExecute.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.geetest.android.sdk.GtDialog;

import java.util.HashMap;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ValidateTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户修改密码类
 * <p>
 * 重置密码的界面，
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

	private View layoutview = null;
	private Button loginBtn = null;
	private Button verifyBtn = null;
	private Button resetPasswordBtn = null;
	private EditText usernameTxt = null;//注册账号
	private EditText verificationCodeTxt = null;//验证码
	private EditText passwordTxt = null;//新密码
	private Intent intent;

	private MyAsyncTaskSendVerify mTaskSendVerify = null;//发送验证码
	private MyAsyncTaskResetPassword mTaskResetPassword = null;//重设密码

	private JSONObject jsonObject = null;//解析返回的json
	/**
	 * Counts elapsed ticks of the 60-second resend countdown; it is reset to 0 before each
	 * countdown starts and again when one ends.
	 */
	private int i = 0;
	/**
	 * Shown while challenge parameters load; it is dismissed by gtCallReady or by any failure
	 * branch of GeeTapTask.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword);
		initView();
	}

	private void initView() {
		usernameTxt = (EditText) findViewById(R.id.username);
		verificationCodeTxt = (EditText) findViewById(R.id.verificationCode);
		passwordTxt = (EditText) findViewById(R.id.password);

		layoutview = findViewById(R.id.layoutview);
		layoutview.setOnClickListener(this);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);
		verifyBtn = (Button) findViewById(R.id.sendVerificationCode);
		verifyBtn.setOnClickListener(this);
		resetPasswordBtn = (Button) findViewById(R.id.resetPasswordBtn);
		resetPasswordBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String username = null;
		String password = null;
		String verificationCode = null;
		switch (v.getId()) {
			case R.id.layoutview:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Tapping the background layout hides the soft keyboard.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			case R.id.loginBtn:
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			case R.id.sendVerificationCode:
				username = usernameTxt.getText().toString();
				// Only mobile numbers go through the challenge dialog before the code is sent;
				// emails and any other text go straight to the send task.
				if(CheckUtils.isMobile(username)) {
					progressDialog = ProgressDialog.show(this, null, "Loading", true, true);
					GeeTapTask task = new GeeTapTask();
					task.execute();
				}else{
					// The countdown starts even for text that is neither mobile nor email; the
					// send task then returns false with sendState false and shows the format
					// toast.
					isStop = false;
					i = 0;
					// The first tick runs after TIME ms and shows the full 60 seconds.
					handler.postDelayed(runnable, TIME);
					mTaskSendVerify = new MyAsyncTaskSendVerify(username);
					mTaskSendVerify.execute();
				}
				break;
			case R.id.resetPasswordBtn:
				username = usernameTxt.getText().toString();
				verificationCode = verificationCodeTxt.getText().toString();
				password = passwordTxt.getText().toString();
				if (checkForm(username, verificationCode, password)) {
					mTaskResetPassword = new MyAsyncTaskResetPassword(username, verificationCode, password);
					mTaskResetPassword.execute();
				}
				break;
		}
	}
	/**
	 * Checks run in order and only the first failing check shows a toast; the method returns true
	 * only when every check passes.
	 */
	private boolean checkForm(String username,String verificationCode,String password){
		boolean flag = false;
		if(!CheckUtils.isMobile(username) && !CheckUtils.isEmail(username)) {
			Toast.makeText(ResetPasswordActivity.this, "格式不正确，请输入正确的邮箱或手机号", Toast.LENGTH_SHORT).show();
		}else if(verificationCode.equals("")){
			Toast.makeText(ResetPasswordActivity.this,"验证码不能为空",Toast.LENGTH_SHORT).show();
		}else if(password.equals("")){
			Toast.makeText(ResetPasswordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(!ValidateTools.Number_length(password)){
			Toast.makeText(this,"密码格式不正确，请重新输入密码",Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 发送验证码
	 * */
	protected class MyAsyncTaskSendVerify extends AsyncTask<Void, Void, Boolean> {
		String mUserName = "";
		String url = "";
		String body = "";
		/**
		 * Stays true for network or parse failures and is set false only for a bad account format,
		 * so onPostExecute can pick the matching toast.
		 */
		Boolean sendState = true;

		public MyAsyncTaskSendVerify(String username) {
			mUserName = username;
		}

		protected Boolean doInBackground(Void... params) {
			// The endpoint suffix and the parameter name follow the account format: a mobile
			// number uses the by-mobile endpoint with "mobile", an email uses the by-email
			// endpoint with "email".
			if (CheckUtils.isMobile(mUserName)) {
				url = "sendFogotVerifyByMobile";
				body = "mobile";
			} else if (CheckUtils.isEmail(mUserName)) {
				url = "sendFogotVerifyByEmail";
				body = "email";
			} else {
				sendState = false;
				return false;
			}
			//---账号、验证成功后返回的三项，值
			body += "=" + Uri.encode(mUserName)+"&challenge="+myChallenge+"&validate="+myValidate+"&status="+myStatus+"&seccode="+mySeccode;
			String result = HttpUtils.executeHttpPost("http://www.app-server.example/rest/user/verify/" + url, body);
			try {
				// A non-JSON or failed response returns false, and because sendState is still true
				// the user sees the generic send-failure toast.
				jsonObject = new JSONObject(result);
				Log.i("cjl", "resetPwd-jsonObject---"+String.valueOf(jsonObject));
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// "200" means the code was sent; any other result code shows the server's
					// "msg", and the 502 branch and the final branch do the same thing.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(ResetPasswordActivity.this, "验证码已经发送，请注意查收", Toast.LENGTH_SHORT).show();
					} else if(jsonObject.getString("result").equals("502")){
						Toast.makeText(ResetPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ResetPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(sendState) {
				Toast.makeText(ResetPasswordActivity.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ResetPasswordActivity.this, "格式不正确，请输入正确的邮箱或手机号", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * 重设密码
	 * */
	protected class MyAsyncTaskResetPassword extends AsyncTask<Void, Void, Boolean> {
		String mUserName = "";
		String mVerificationCode = "";
		String mPassword = "";

		public MyAsyncTaskResetPassword(String username,String verificationCode,String password) {
			mUserName = username;
			mVerificationCode = verificationCode;
			mPassword = password;
		}

		protected Boolean doInBackground(Void... params) {
			// The account format is checked again on the worker thread and a failure returns
			// false.
			if (!CheckUtils.isMobile(mUserName) && !CheckUtils.isEmail(mUserName)) {
				return false;
			}
			// The parameter is named "email" for mobile numbers as well. The verification code is
			// appended as typed, while the account and the new password are URI-encoded.
			String body = "email" + "=" + Uri.encode(mUserName) + "&verifyCode=" + mVerificationCode + "&newPassword=" + Uri.encode(mPassword);
			String result = HttpUtils.executeHttpPost("https://www.app-server.example/rest/user/changepaswordwithverify", body);
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(ResetPasswordActivity.this, "重置密码成功", Toast.LENGTH_SHORT).show();
						//--------局部变量，临时保存注册账号数据，在shareperference中
						SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("iclinicaluser", mUserName);
						editor.putString("iclinicalpass", mPassword);
						editor.commit();
						intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing removes the reset screen, so Back from the login screen does
						// not return here.
						finish();
					} else {
						Toast.makeText(ResetPasswordActivity.this, "重置密码失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Reached on a bad account format or a failed or unparseable response.
				Toast.makeText(ResetPasswordActivity.this, "重置码失败", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Countdown tick interval in milliseconds.
	 */
	private int TIME = 1000;
	/**
	 * True once the countdown has finished or stopped; runnable reposts itself only while this is
	 * false.
	 */
	private boolean isStop = false;
	private Handler handler = new Handler();
	/**
	 * myStatus comes from the buildverify response data, and the other three fields come from the
	 * GtDialog result. MyAsyncTaskSendVerify sends all four with the verify request.
	 */
	private String myStatus = "0";
	private String myChallenge = null;
	private String myValidate = null;
	private String mySeccode = null;

	// 重发倒计时，每秒更新一次按钮
	private Runnable runnable = new Runnable() {
		public void run() {
			try {
				// Worked example: the first tick shows "60秒后重发" and moves i to 1, the last
				// counting tick shows "1秒后重发", and when i reaches 60 the button is reset. The
				// button stays unclickable while counting.
				if (i < 60 && !isStop) {
					verifyBtn.setText((60 - i++) + "秒后重发");
					verifyBtn.setClickable(false);
					isStop = false;
					handler.postDelayed(this, TIME);
				} else {
					verifyBtn.setText("发送验证码");
					verifyBtn.setClickable(true);
					isStop = true;
					i = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The gt id and the challenge come from the data object of the buildverify response, and
	 * success is passed as true by GeeTapTask.
	 */
	public void openGtTest(Context ctx, String id, String challenge, boolean success) {
		GtDialog dialog = new GtDialog(ctx, id, challenge, success);

		dialog.setGtListener(new GtDialog.GtListener() {
			@Override
			public void gtResult(boolean success, String result) {
				//设置获取geetest验证码
				if (success) {
					try {
						JSONObject res_json = new JSONObject(result);
						Log.i("cjl", "result---"+res_json);
						Map<String, String> params = new HashMap<String, String>();
						// These values are kept in fields because MyAsyncTaskSendVerify reads them
						// when it builds its request body.
						myChallenge = res_json.getString("geetest_challenge");
						myValidate = res_json.getString("geetest_validate");
						mySeccode = res_json.getString("geetest_seccode");
						params.put("geetest_challenge", myChallenge);
						params.put("geetest_validate", myValidate);
						params.put("geetest_seccode", mySeccode);
						//验证成功，发送验证码
						Log.i("cjl", "add");
						// In the mobile flow the countdown and the send task start only after the
						// challenge succeeds; a failed or closed challenge sends nothing.
						isStop = false;
						i = 0;
						handler.postDelayed(runnable, TIME);
						mTaskSendVerify = new MyAsyncTaskSendVerify(usernameTxt.getText().toString());
						mTaskSendVerify.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void closeGt() {

			}

			@Override
			public void gtCallReady() {
				// Dismisses the loading dialog once GtDialog reports that it is ready.
				progressDialog.dismiss();
			}
		});
	}

	protected class GeeTapTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... args) {
			// Fetches the challenge parameters with a GET request that has no query string.
			String result = HttpUtils.executeHttpGet("http://www.app-server.example/rest/user/buildverify/", "");
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// The data object supplies status, gt and challenge, and status is stored
					// before the dialog opens.
					if (jsonObject.getString("result").equals("200")) {
						JSONObject json2 = jsonObject.getJSONObject("data");
						myStatus = json2.getString("status");
						openGtTest(ResetPasswordActivity.this, json2.getString("gt"), json2.getString("challenge"), true);

					} else {
						// Each non-success path dismisses the loading dialog so it does not stay
						// on screen; only a network or parse failure also shows a toast.
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					progressDialog.dismiss();
				}
			} else {
				progressDialog.dismiss();
				Toast.makeText(getBaseContext(), "网络状况不佳，请稍后再试.", Toast.LENGTH_LONG).show();
			}
		}
	}

}
