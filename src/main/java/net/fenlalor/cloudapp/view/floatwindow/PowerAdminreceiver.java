/*
 * Device-admin receiver that only writes a log line when the app's admin rights are switched on or
 * off, taking no other action.
 */
package net.fenlalor.cloudapp.view.floatwindow;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerAdminreceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.i("Log", "MyAdmin enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.i("Log", "MyAdmin disabled");
	}
}
