/*
 * Thin wrappers over Android error logging. A null message is logged as "null", and an exception
 * is logged as its full stack trace text.
 */
package net.fenlalor.cloudapp.tool;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CloudLog {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Exception e) {
		Log.e(tag, getStackTraceString(e));
	}

	public static String getStackTraceString(Exception e) {
		// A null exception logs an empty message instead of throwing.
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
