/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters. ImageLoader uses the
 * result to name its cache files.
 */
package net.fenlalor.cloudapp.tool;

import java.security.MessageDigest;

public class MD5Util {

	/** 32位小写MD5 */
	public static String string2MD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Masking with 0xff turns negative bytes into their unsigned value, so byte -1
				// becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception gives an empty string instead of being thrown.
			return "";
		}
	}
}
