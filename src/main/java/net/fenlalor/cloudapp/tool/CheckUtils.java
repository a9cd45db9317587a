/*
 * Input and environment checks. Network and external storage availability are each tested, with a
 * Toast shown when the check fails. There are also regex tests for mobile numbers and e-mail
 * addresses, and a lookup of a user id in a member list.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CheckUtils {

	/**
	 * Eleven digits: a 1, then a digit from 3 to 9, then nine more digits. matches() requires the
	 * whole string to fit.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** 网络是否可用，不可用时提示 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager and the lack of an active network both count as
		// unavailable.
		if (info != null && info.isConnected()) {
			return true;
		}
		// Toast.makeText needs a thread with a Looper, so the failure path must run on such a
		// thread.
		Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		return false;
	}

	/** SD卡是否可用，不可用时提示 */
	public static boolean checkSDCard(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(context, "SD卡不可用", Toast.LENGTH_SHORT).show();
		return false;
	}

	public static boolean isMobile(String s) {
		// A null string is rejected before it reaches the matcher.
		return s != null && MOBILE.matcher(s).matches();
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/** userId是否在成员列表（键"userId"）中 */
	public static boolean isGroupMember(List<Map<String, String>> members, String userId) {
		if (members == null || userId == null) {
			return false;
		}
		for (Map<String, String> m : members) {
			// Compares against each map's "userId" entry. A map without that key yields null and
			// never matches.
			if (userId.equals(m.get("userId"))) {
				return true;
			}
		}
		return false;
	}
}
