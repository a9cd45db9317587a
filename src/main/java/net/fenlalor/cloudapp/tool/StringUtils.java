/*
 * Converts the space and printable ASCII characters to full-width; other characters pass through
 * unchanged, and null stays null.
 */
package net.fenlalor.cloudapp.tool;

public class StringUtils {

	/** 半角转全角 */
	public static String BparttoQ(String s) {
		if (s == null) {
			return null;
		}
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > 32 && c[i] < 127) {
				// Shifts '!' (33) to U+FF01, and so on through '~'.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}
}
