/*
 * Runs the check off the main thread and the dialog on it. The background step fetches and parses
 * the response and compares versionCode with the installed package's; it returns the data object
 * only when the server's is newer. The post-execute step then shows a two-button dialog whose
 * confirm opens downloadUrl with an ACTION_VIEW intent. mContext is used on both threads and must
 * be able to show dialogs and start activities.
 */
package net.fenlalor.cloudapp.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONObject;

/**
 * Asks the backend for the newest version (GET rest/app/version ->
 * {result:"200", data:{versionCode, versionName, description, downloadUrl}}) and offers it when
 * its versionCode is higher than the installed one.
 */
public class UpdateManager {

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					JSONObject json = new JSONObject(HttpUtils.executeHttpGet(config.BASE_URL + "rest/app/version", ""));
					if ("200".equals(json.getString("result"))) {
						JSONObject data = json.getJSONObject("data");
						int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
						// Only a strictly higher versionCode counts; an equal one shows nothing.
						if (data.getInt("versionCode") > current) {
							return data;
						}
					}
				} catch (Exception e) {
					// Any network, JSON or package lookup failure is printed and ends as null, so
					// no dialog appears.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject data) {
				if (data != null) {
					showNoticeDialog(data);
				}
			}
		}.execute();
	}

	private void showNoticeDialog(JSONObject data) {
		final String url = data.optString("downloadUrl");
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本 " + data.optString("versionName"))
				.setMessage(data.optString("description"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
