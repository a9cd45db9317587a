/*
 * Form checks: phone and email delegate to CheckUtils, and the password must be 6 to 16 characters
 * long, with null failing.
 */
package net.fenlalor.cloudapp.tool;

public class ValidateTools {

	public static boolean Mobile(String s) {
		return CheckUtils.isMobile(s);
	}

	public static boolean Email(String s) {
		return CheckUtils.isEmail(s);
	}

	/** 密码长度6到16位 */
	public static boolean Number_length(String s) {
		return s != null && s.length() >= 6 && s.length() <= 16;
	}
}
