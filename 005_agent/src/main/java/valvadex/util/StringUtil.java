package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Splits at any of the delimiter characters and returns the trimmed tokens, leaving out the
	 * empty ones.
	 */
	public static String[] tokenizer(String s, String delim) {
		List<String> out = new ArrayList<String>();
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, delim);
			while (st.hasMoreTokens()) {
				String t = st.nextToken().trim();
				if (t.length() > 0) {
					out.add(t);
				}
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * The part after the last c, or the whole string when c does not occur.
	 */
	public static String cutLastString(String s, char c) {
		return s == null ? null : s.substring(s.lastIndexOf(c) + 1);
	}

	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
