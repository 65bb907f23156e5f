package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Logger {
	private static final Map<String, Long> last = new HashMap<String, Long>();

	public static void println(String message) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [valvadex] " + message);
	}

	public static void println(String id, Throwable t) {
		println(id + " " + t);
		t.printStackTrace(System.out);
	}

	/**
	 * Prints at most once each sec seconds for the same id.
	 */
	public static void println(String id, int sec, Throwable t) {
		if (due(id, sec)) {
			println(id, t);
		}
	}

	public static void println(String id, int sec, String message) {
		if (due(id, sec)) {
			println(id + " " + message);
		}
	}

	private static synchronized boolean due(String id, int sec) {
		long now = System.currentTimeMillis();
		Long t = last.get(id);
		if (t != null && now - t < sec * 1000L) {
			return false;
		}
		last.put(id, now);
		return true;
	}
}
