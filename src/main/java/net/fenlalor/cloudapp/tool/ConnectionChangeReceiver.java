/*
 * Reacts to connectivity broadcasts by classifying the active network into NetState. With no
 * connected or connecting network it shows a toast; with any other state it starts AutoLoginTask
 * from saved preferences when GlobalConst.userId is empty. The finer 2G, 3G, 4G split is computed
 * but only NET_NO changes the action.
 */
package net.fenlalor.cloudapp.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import net.fenlalor.cloudapp.config.GlobalConst;

public class ConnectionChangeReceiver extends BroadcastReceiver{
	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();
	private Context mContext = null;


	public enum NetState {
		NET_NO, NET_2G, NET_3G, NET_4G, NET_WIFI, NET_UNKNOWN;
	}
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Stays NET_NO when there is no active network or it is neither connected nor connecting.
		NetState stateCode = NetState.NET_NO;
		Log.e(TAG,"网络状态改变");
		mContext = context;
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		if (ni != null && ni.isConnectedOrConnecting()) 
		{
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI: {
				stateCode = NetState.NET_WIFI;
				break;
			}
			case ConnectivityManager.TYPE_MOBILE: {
				// Mobile subtypes map by generation, e.g. HSPA gives NET_3G and LTE gives NET_4G;
				// unlisted subtypes give NET_UNKNOWN.
				switch (ni.getSubtype()) { 
				case TelephonyManager.NETWORK_TYPE_1xRTT:   
				case TelephonyManager.NETWORK_TYPE_CDMA:   
				case TelephonyManager.NETWORK_TYPE_EDGE:    
				case TelephonyManager.NETWORK_TYPE_GPRS:    
				case TelephonyManager.NETWORK_TYPE_IDEN:   
					stateCode = NetState.NET_2G;
					break;

				case TelephonyManager.NETWORK_TYPE_HSPAP: 
				case TelephonyManager.NETWORK_TYPE_UMTS:  
				case TelephonyManager.NETWORK_TYPE_HSDPA:  
				case TelephonyManager.NETWORK_TYPE_HSPA:  
				case TelephonyManager.NETWORK_TYPE_HSUPA:   
				case TelephonyManager.NETWORK_TYPE_EHRPD:  
				case TelephonyManager.NETWORK_TYPE_EVDO_0:   
				case TelephonyManager.NETWORK_TYPE_EVDO_A:  
				case TelephonyManager.NETWORK_TYPE_EVDO_B: 
					stateCode = NetState.NET_3G;
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:  
					stateCode = NetState.NET_4G;
					break;

				default:
					 stateCode = NetState.NET_UNKNOWN;   
					break; 
				} 
				break;
			}
			default:
				stateCode = NetState.NET_UNKNOWN;  
				break; 
			}
		} 
		if(stateCode == NetState.NET_NO){
			Toast.makeText(context, "网络未连接", Toast.LENGTH_LONG).show();
		}else{
			// Logs in only when no user id is set, so a reconnect while logged in starts no new
			// request.
			if(GlobalConst.userId==null||"".equals(GlobalConst.userId))
			{
				AutoLoginTask autologin=new AutoLoginTask(mContext);
				autologin.execute();
			}
		}
		
	}
	
}
