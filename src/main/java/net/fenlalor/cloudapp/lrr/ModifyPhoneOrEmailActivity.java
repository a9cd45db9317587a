/*
 * Lets the user replace the phone number or email on their account in two stages: sending a
 * verification code, then saving with that code. Tapping send checks the input format, fetches
 * captcha parameters with GeeTapTask and shows a GtDialog. When the captcha passes,
 * MyAsyncTaskSendVerify posts its values with the address and, on success, starts a countdown on
 * the send button. Tapping save posts the address and code through MyAsyncTaskSaveInfo, which on
 * success writes the new value into the "userInfo" preferences and returns it to the caller. All
 * three tasks write the shared jsonObject field in the background and read it back in
 * onPostExecute.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.geetest.android.sdk.GtDialog;

import java.util.HashMap;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhoneOrEmailActivity extends BaseActivity implements
		View.OnClickListener {

	private ProgressDialog progressDialog;
	private LinearLayout saveBtn = null;
	private LinearLayout returnBack = null;
	private Button verifyBtn = null;
	private TextView inputTextTitle = null;
	/**
	 * Holds the last parsed server reply; each task assigns it in doInBackground and reads it in
	 * onPostExecute on the main thread.
	 */
	private JSONObject jsonObject = null;
	private EditText usernameTxt = null;
	private EditText verificationCode = null;
	/**
	 * Comes from the launching intent's flags: 0 labels the screen for a phone number and any
	 * other value for an email. It only changes the labels; the endpoint that is called depends on
	 * the typed text.
	 */
	private int curState = 0;
	/**
	 * Captcha status sent with the code request; it stays "0" until GeeTapTask reads data.status
	 * from a 200 reply.
	 */
	private String myStatus = "0";
	/**
	 * These three fields are filled from the GtDialog result and sent by MyAsyncTaskSendVerify;
	 * they stay null until the captcha succeeds.
	 */
	private String myChallenge = null;
	private String myValidate = null;
	private String mySeccode = null;
	private TextView title = null;
	/**
	 * Countdown step from 0 to 60; it is reset to 0 when a countdown ends and again before each
	 * new one starts.
	 */
	private int i = 0;
	private int TIME = 1000;
	/**
	 * Set true when the countdown finishes; each tick checks it, and a tick that sees it true
	 * stops rescheduling.
	 */
	private boolean isStop = false;
	private Handler handler = new Handler();
	/**
	 * Runs on the main thread through handler once every TIME milliseconds and rewrites the send
	 * button with the seconds left.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// With i at 0 the button shows 60 and i becomes 1; with i at 59 it shows 1 and i
				// becomes 60, so the next tick takes the else branch. Counting the first 1000 ms
				// delay, the button is enabled again after about 61 seconds.
				if (i < 60 && !isStop) {
					verifyBtn.setText(Integer.toString(60 - i++) + "秒后重发");
					isStop = false;
					handler.postDelayed(this, TIME);
				} else {
					// Restores the label, enables the button and resets i, so the next countdown
					// starts again from 60.
					verifyBtn.setText("发送验证码");
					verifyBtn.setEnabled(true);
					isStop = true;
					i = 0;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone_or_email);
		Intent i = getIntent();
		// The mode travels in the intent flags rather than in an extra; a caller gets the phone
		// labels only when the flags are 0.
		curState = i.getFlags();
		initView();

	}

	private void initView() {

		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		// The title bar's right button becomes the save action; its first child must be a Button
		// for the casts below.
		saveBtn = (LinearLayout) findViewById(R.id.right_button);
		saveBtn.setOnClickListener(this);
		((Button) saveBtn.getChildAt(0)).setText("保存");
		saveBtn.setVisibility(View.VISIBLE);
		((Button) saveBtn.getChildAt(0))
				.setBackgroundResource(android.R.color.transparent);

		usernameTxt = (EditText) findViewById(R.id.username);
		verificationCode = (EditText) findViewById(R.id.verificationCode);
		inputTextTitle = (TextView) findViewById(R.id.inputTextTile);
		verifyBtn = (Button) findViewById(R.id.sendVerificationCode);
		verifyBtn.setOnClickListener(this);


		if (curState == 0) {
			title.setText("修改手机号");
			inputTextTitle.setText("请输入手机号");
		}else{
			title.setText("修改邮箱");
			inputTextTitle.setText("请输入邮箱");
		}


	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutview:
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.sendVerificationCode:
			// The send task repeats this check and uses it to choose between the mobile and email
			// endpoints.
			if (CheckUtils
					.isMobile(usernameTxt.getText().toString())
					|| CheckUtils.isEmail(usernameTxt.getText().toString())) {
              // Indeterminate and cancelable; gtCallReady dismisses it once the captcha dialog is
              // ready.
              progressDialog= ProgressDialog.show(this, null,
  					"Loading", true, true);
				new GeeTapTask().execute();
			} else {
				Toast.makeText(this, "格式不正确，请输入正确的邮箱或手机号",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.right_button:
			String username = usernameTxt.getText().toString();
			// Only the code is checked here. The save task checks the address format and returns
			// false, with no message, if the address is neither a mobile number nor an email.
			if (TextUtils.isBlank(verificationCode.getText())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The address is read when save is tapped, so later edits to the field do not
				// change what the task sends.
				new MyAsyncTaskSaveInfo(username,verificationCode.getText().toString()).execute();
			}
			break;

		}

	}

	/**
	 * Shows the captcha dialog using the gt id and challenge from GeeTapTask; its only caller
	 * passes true for success.
	 */
	public void openGtTest(Context ctx, String id, String challenge,
			boolean success) {
		GtDialog dialog = new GtDialog(ctx, id, challenge, success);
		dialog.setGtListener(new GtDialog.GtListener() {
			@Override
			public void gtResult(boolean status, String result) {
				if (status) {
					// 验证成功,成功调用为status=TRUE，返回结果集格式为json，需要开发者进行解析
					try {
						// The result is JSON; a missing key throws here, and the code request is
						// then not sent.
						JSONObject res_json = new JSONObject(result);
						Log.i("cjl", "result---" + res_json);
						Map<String, String> params = new HashMap<String, String>();
						// Stored in fields because MyAsyncTaskSendVerify reads them when it builds
						// its request body.
						myChallenge = res_json
								.getString("geetest_challenge");
						myValidate = res_json
								.getString("geetest_validate");
						mySeccode = res_json.getString("geetest_seccode");
						params.put("geetest_challenge", myChallenge);
						params.put("geetest_validate",
								myValidate);
						params.put("geetest_seccode", mySeccode);
						// 提交二次验证
						new MyAsyncTaskSendVerify(
								usernameTxt.getText().toString())
								.execute();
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
				 // Closes the progress dialog that was opened when send was tapped.
				 progressDialog.dismiss();
			}
		});
	}

	protected class GeeTapTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "https://www.medcloud.example/rest/user/"
					+ "buildverify/";
			// GET with an empty parameter string; a reply that is not JSON makes the task return
			// false.
			String result = HttpUtils.executeHttpGet(url, "");
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				try {
					// Only a 200 result opens the captcha; any other result, or a missing key
					// caught below, ends without a message.
					if (jsonObject.getString("result").equals("200")) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Kept for the later code request, where it is sent as the status
						// parameter.
						myStatus = data.getString("status");
						openGtTest(ModifyPhoneOrEmailActivity.this,
								data.getString("gt"), data.getString("challenge"),
								true);
					}
				} catch (JSONException e) {
				}
			} else {
				// Shown when the request or the parsing failed.
				Toast.makeText(getBaseContext(), "网络状况不佳，请稍后再试.", Toast.LENGTH_LONG)
						.show();
			}

		}

	}

	// 异步保存用户信息
	protected class MyAsyncTaskSaveInfo extends AsyncTask<Void, Void, Boolean> {

		private String mUserName = "";
		private String mVerificationCode="";

		public MyAsyncTaskSaveInfo(String username,String verificationcode) {
			mUserName = username;
			mVerificationCode=verificationcode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String method = "";
			String methodName = "";
			// The endpoint, and the local field updated after success, follow the input format.
			if (CheckUtils.isMobile(mUserName)) {
				method="changeusermobil";
				methodName="mobile";
			} else if (CheckUtils.isEmail(mUserName)) {
				method="changeuseremail";
				methodName="email";
			} else {
				return false;
			}
			// The address is URL-encoded with Uri.encode and the code is appended as typed, giving
			// a body of the form mobile=<encoded address>&verificationCode=<code>.
			String result = HttpUtils.executeHttpPost(
					"https://www.medcloud.example/rest/user/"+method,
					methodName + "=" + Uri.encode(mUserName) + "&verificationCode="
							+ mVerificationCode);
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// On 200 the new value is stored locally before the screen closes; 505 and
					// other results only show a message and keep the screen open.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								"修改成功", Toast.LENGTH_SHORT).show();
						SharedPreferences sp = getSharedPreferences(
								"userInfo", MODE_PRIVATE);
						// UserModel is loaded from these preferences and written back to them
						// through the same editor.
						UserModel userModel = new UserModel(sp);
						SharedPreferences.Editor editor = sp.edit();
						// An address reaches this point only if it was a mobile number or an
						// email, so the else branch sets the email.
						if (CheckUtils.isMobile(mUserName)) {
							userModel.setPhoneNum(mUserName);
						}else{
							userModel.setEmail(mUserName);
						}
						// The iclinicaluser key is set to the new address, whether it is a phone
						// number or an email.
						editor.putString("iclinicaluser", mUserName);
						userModel.putToEditor(editor);
						editor.commit();
						// The caller receives the new address in the "value" extra along with
						// RESULT_OK.
						Intent i = new Intent();
						i.putExtra("value", mUserName);
						setResult(RESULT_OK, i);
						finish();
					} else if (jsonObject.getString("result").equals("505")) {
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								"修改失敗", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								R.string.paramError, Toast.LENGTH_SHORT).show();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	// 异步发送验证码
	protected class MyAsyncTaskSendVerify extends
			AsyncTask<Void, Void, Boolean> {
		String mUserName = "";
		/**
		 * False only when the address matched neither format, which lets onPostExecute tell a
		 * format error apart from a failed request.
		 */
		Boolean sendState = true;

		public MyAsyncTaskSendVerify(String username) {
			mUserName = username;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String method = "";
			String methodName = "";
			if (CheckUtils.isMobile(mUserName)) {
				method = "sendRegisterVerifyByMobile";
				methodName = "mobile";

			} else if (CheckUtils.isEmail(mUserName)) {
				method = "sendRegisterVerifyByEmail";
				methodName = "email";
			} else {
				sendState = false;
				return false;
			}
			// The body has the form mobile=<encoded
			// address>&challenge=...&validate=...&status=...&seccode=..., and the captcha values
			// are appended without encoding.
			String result = HttpUtils.executeHttpPost(
					"https://www.medcloud.example/rest/user/verify/" + method,
					methodName + "=" + Uri.encode(mUserName) + "&challenge="+myChallenge+"&validate="+myValidate+"&status="+myStatus+"&seccode="+mySeccode);
			try {
				jsonObject = new JSONObject(result);
				Log.i("cjl", "---" + jsonObject);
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
			if (result) {
				// The stop flag and step are cleared before the reply is checked, so a new
				// countdown starts from 60.
				isStop = false;
				i = 0;
				try {
					// A 200 reply starts the countdown one second later and disables the button
					// until the countdown ends.
					if (jsonObject.getString("result").equals("200")) {
						// 发送确认消息，按钮不可用
						handler.postDelayed(runnable, TIME);

						verifyBtn.setEnabled(false);
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								R.string.verifyCodeSendSuccess,
								Toast.LENGTH_SHORT).show();
					} else if (jsonObject.getString("result").equals("505")) {
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								R.string.result505, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ModifyPhoneOrEmailActivity.this,
								R.string.paramError, Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// A false result while sendState is still true means the request or the JSON
				// parsing failed.
				if (sendState) {
					Toast.makeText(ModifyPhoneOrEmailActivity.this, "发送验证码失败",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ModifyPhoneOrEmailActivity.this,
							"格式不正确，请输入正确的邮箱或手机号",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
