/*
 * Logs in over HTTPS with an email and password taken from the "userInfo" preferences or from the
 * caller, then reports the outcome through an optional TaskCallback. On success onPostExecute
 * saves the credentials, auto-login flag and user fields in one commit and sets GlobalConst.code,
 * userId and userPass. Empty credentials, network or parse errors report LOGIN_ERROR; a reply
 * whose result is not "200" reports LOGIN_FAILURE.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AutoLoginTask extends AsyncTask<Void,Void,Boolean> {
	/**
	 * The values passed to TaskCallback.doback; error covers both unreachable server and malformed
	 * replies.
	 */
	public static final String LOGIN_SUCESS = "success";// 登陆成功
	public static final String LOGIN_FAILURE = "failure";// 登陆失败
	public static final String LOGIN_ERROR = "error";// 连接失败
	private Context mContext;
	private String mUserName = "";
	private String mPassword = "";
	private boolean mIsAutoLogin = false;
	private TaskCallback callBack;
	private JSONObject jsonObject;
	
	/**
	 * Uses the credentials saved by a previous successful login; missing entries default to empty
	 * strings, which make doInBackground fail at once.
	 */
	public AutoLoginTask(Context context){
		mContext = context;
		SharedPreferences sp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		mUserName = sp.getString("iclinicaluser", "");
		mPassword = sp.getString("iclinicalpass", "");
		mIsAutoLogin = sp.getBoolean("iclinicalautologin", false);
	}

	/**
	 * The given credentials and flag are saved only if this login succeeds.
	 */
	public AutoLoginTask(Context context, boolean isAutoLogin, String userName, String password){
		mContext = context;
		mUserName = userName;
		mPassword = password;
		mIsAutoLogin = isAutoLogin;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		// Skips the request when either value is empty; onPostExecute then reports LOGIN_ERROR.
		if(mUserName.equals("") || mPassword.equals("")){
			return false;
		}
		String path = "https://www.medlearn.example/rest/user/login";
		String content;
		try {
			// Form-encodes both values, so a password "a b&c" is sent as a+b%26c and cannot break
			// the parameter list.
			content = "password="+URLEncoder.encode(mPassword, "UTF-8")+"&email="+URLEncoder.encode(mUserName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		String result = HttpUtils.executeHttpPost(path, content);
		try {
			// A reply that is not a JSON object leaves the task with false, reported as
			// LOGIN_ERROR.
			jsonObject = new JSONObject(result);
			Log.i("cjl", "--Login---"+jsonObject);
		} catch (Exception e) {
			Log.i("cjl", "--Login Exception ---"+result);
			e.printStackTrace();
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
				if(jsonObject.getString("result").equals("200")){
					// Set before reading data, so a reply missing data still leaves code updated
					// before the JSONException.
					GlobalConst.code=jsonObject.getString("code");
					JSONObject userData = jsonObject.getJSONObject("data");
					SharedPreferences sp = mContext.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("iclinicaluser", mUserName);
					editor.putString("iclinicalpass", mPassword);
					editor.putBoolean("iclinicalautologin", mIsAutoLogin);
					UserModel user = new UserModel(userData);
					user.putToEditor(editor);
					// Commits only after UserModel has written its fields, so credentials and user
					// data are saved together.
					editor.commit();		
					GlobalConst.userId=user.getUserId();
					GlobalConst.userPass=mPassword;
					Log.i("AutoLoginTask","自动登陆成功");
					// setCallBack must be called before the task finishes for any outcome to be
					// reported.
					if (callBack != null) {
						callBack.doback(LOGIN_SUCESS);
					}
				}else{
					Log.i("AutoLoginTask","登陆失败1");
					if (callBack != null) {
						callBack.doback(LOGIN_FAILURE);
					}
				}
			} catch (JSONException e) {
				Log.i("AutoLoginTask","登陆出错");
				if (callBack != null) {
					callBack.doback(LOGIN_ERROR);
				}
				e.printStackTrace();
			} 
		} else {
			Log.i("AutoLoginTask","登陆失败2");
			if (callBack != null) {
				callBack.doback(LOGIN_ERROR);
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public TaskCallback getCallBack() {
		return callBack;
	}

	public void setCallBack(TaskCallback callBack) {
		this.callBack = callBack;
	}

	
	

}
