package valvadex.util;

public class DateUtil {
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * A monotonic clock in milliseconds, for intervals only.
	 */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
