// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the calls the app makes. Nothing is sent;
// in debug mode each event is written to the log (tag MobclickAgent), as the SDK's debug mode does.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static boolean debug;

	public static void setDebugMode(boolean debug) {
		MobclickAgent.debug = debug;
	}

	public static void onEvent(Context context, String eventId) {
		if (debug) {
			Log.i("MobclickAgent", "onEvent " + eventId);
		}
	}

	public static void onKillProcess(Context context) {
	}
}
