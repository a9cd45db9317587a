/*
 * Posts the profile stored in the "userInfo" preferences to the updateProfile endpoint in the
 * background and shows a save-success toast on a 200 reply; every other outcome ends without a
 * message. The context is used both to read the preferences and to show the toast, so the task
 * holds it until it completes.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAsyncUpdateProfile extends AsyncTask<Void, Void, Boolean> {

	private JSONObject jsonObject;
	private Context context;

	public MyAsyncUpdateProfile(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.i("MyAsyncUpdateProfile", "开始保存用户详情信息");
			SharedPreferences settings = context.getSharedPreferences(
					"userInfo", Context.MODE_PRIVATE);
			String result = HttpUtils.executeHttpPost("https://www.medcloud.example/rest/"
					+ "user/updateProfile", new UserModel(settings).toParams());
			// A non-JSON reply, or any failure while reading or posting, is caught and becomes a
			// false result.
			jsonObject = new JSONObject(result);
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
			try {
				if (jsonObject.getString("result").equals("200")) {
					Toast.makeText(context, R.string.saveSuccess,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
