/*
 * Tells whether a string is null or has no characters.
 */
package scanclient.util;

public class StringUtils {
	public static boolean nullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
