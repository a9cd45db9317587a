/*
 * Refreshes message and pending counts on each received broadcast and pushes them to
 * java.util.Observer instances. A single instance is shared through getInstance; refreshData
 * starts a fetch and, when the reply's result is "200", UserInfo stores messageNum and doingNum in
 * its map and notifies observers with it. No fetch happens without a user id, and failures notify
 * no one.
 */
package net.fenlalor.cloudapp.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.fenlalor.cloudapp.config.GlobalConst;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastReceiverForUserInfo extends BroadcastReceiver {
	private UserInfo userInfo = new UserInfo();

	private BroadcastReceiverForUserInfo() {
	};

	private static BroadcastReceiverForUserInfo instance;
	private static Object syncObject = new Object();

	/**
	 * Lazy creation under syncObject ensures concurrent callers all get the same instance.
	 */
	public static BroadcastReceiverForUserInfo getInstance() {
		synchronized (syncObject) {
			if (instance == null) {
				instance = new BroadcastReceiverForUserInfo();
			}
			return instance;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("BroadcastReceiverForUserInfo received messages....");
		refreshData();
	}

	public void refreshData() {
		MyAsyncTaskGetUserInfo mAniTask = new MyAsyncTaskGetUserInfo();
		mAniTask.execute();
	}

	public void addObserver(Observer observer) {
		userInfo.addObserver(observer);
	}

	public void deleteObserver(Observer observer) {
		userInfo.deleteObserver(observer);
	}

	class UserInfo extends Observable {
		private Map<String, Integer> infoMap = new HashMap<String, Integer>();

		/**
		 * The same map object is passed on every notification, so an observer holding it sees
		 * later counts.
		 */
		public void setInfoMap(Integer messageNum, Integer doingNum) {
			infoMap.put("messageNum", messageNum);
			infoMap.put("doingNum", doingNum);
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers(infoMap);
		}
	}

	class MyAsyncTaskGetUserInfo extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a logged-in user id the request is skipped and observers are not notified.
			if (GlobalConst.userId == null || "".equals(GlobalConst.userId)) {
				return false;
			}
			try {
				String resultData = HttpUtils.executeHttpGet("http://www.medlearn.example/rest/user/messageCount/", "");
				jsonObject = new JSONObject(resultData);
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
					// Both counts must be integers in data; a missing one throws JSONException and
					// nothing is notified.
					if (jsonObject.getString("result").equals("200")) {
						JSONObject data = jsonObject.getJSONObject("data");
						System.out.println("messageNum:"
								+ data.getInt("messageNum"));
						userInfo.setInfoMap(data.getInt("messageNum"),
								data.getInt("doingNum"));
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
