/*
 * Logs in to XMPP with the user id and password that AutoLoginTask places in GlobalConst,
 * announces online presence on success and reports through an optional TaskCallback: an empty
 * string on success or cancellation, a message on failure.
 */
package net.fenlalor.cloudapp.tool;

import android.os.AsyncTask;
import android.util.Log;

import net.fenlalor.cloudapp.config.GlobalConst;

public class AutoLoginXmppTask extends AsyncTask<Void, Void, Boolean> {


	private TaskCallback callBack;
	private String mPassword;

	@Override
	protected Boolean doInBackground(Void... params) {	
		Log.i("XMPPClient", "xmpp正在连接");
		if(XmppTool.login(GlobalConst.userId,GlobalConst.userPass)){
			XmppTool.sendOnlinePrecence();
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			if (callBack != null) {
				callBack.doback("无法登陆消息中心");
			}
		} else {
			if (callBack != null) {
				callBack.doback("");
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Cancellation is reported like success, with an empty string.
		if (callBack != null) {
			callBack.doback("");
		}
		super.onCancelled();
	}

	public TaskCallback getCallBack() {
		return callBack;
	}

	public void setCallBack(TaskCallback callBack) {
		this.callBack = callBack;
	}

}
