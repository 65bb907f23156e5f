/*
 * Hashes a string with String.hashCode, giving 0 for null.
 */
package valvadex.util;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
