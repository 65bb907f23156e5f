package valvadex.util;

/**
 * A long written in base 32, read as unsigned so that every value has a short sign-free form.
 */
public class Hexa32 {
	public static String toString32(long value) {
		return Long.toUnsignedString(value, 32);
	}

	public static long toLong32(String text) {
		return Long.parseUnsignedLong(text, 32);
	}
}
