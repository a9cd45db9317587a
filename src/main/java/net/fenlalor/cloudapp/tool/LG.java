/*
 * Debug, warning and error logging tagged with the given class's simple name. A null message is
 * logged as "null".
 */
package net.fenlalor.cloudapp.tool;

import android.util.Log;

public class LG {

	public static void d(Class<?> c, String msg) {
		Log.d(c.getSimpleName(), String.valueOf(msg));
	}

	public static void w(Class<?> c, String msg) {
		Log.w(c.getSimpleName(), String.valueOf(msg));
	}

	public static void e(Class<?> c, String msg) {
		Log.e(c.getSimpleName(), String.valueOf(msg));
	}
}
