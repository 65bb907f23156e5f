/*
 * Rewrites each regex match with a mask string: mode '$' lays the mask over the match from its
 * right end, '^' from its left end, and any other mode substitutes the mask text as the whole
 * replacement. An underscore in an aligned mask keeps the original character at that position.
 */
package valvadex.agent.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchUtil {
	/**
	 * Returns origin itself, not a copy, when nothing matched, so callers can detect "no change"
	 * by reference. The mask goes through appendReplacement, so '$' and '\' inside it are treated
	 * as group references and escapes.
	 */
	public static String replace(final Matcher m, String origin, String r, char mode) {
		boolean replaced = false;
		StringBuffer sb = new StringBuffer();
		switch (mode) {
		case '$':
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, right2left(m.group(0), r));
			}
			break;
		case '^':
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, left2right(m.group(0), r));
			}
			break;
		default:
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, r);
			}
			break;
		}

		if (replaced == false) {
			return origin;
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String right2left(String w, String r) {
		char[] r1 = r.toCharArray();
		char[] w1 = w.toCharArray();

		int wlen = w1.length;
		int rlen = r1.length;

		// Walks both arrays from their right ends and stops at the shorter one; in main, the
		// 12-char mask over the 19-char card turns it into 1234-12**-5***-0***.
		for (int i = wlen - 1, j = rlen - 1; i >= 0 && j >= 0; j--, i--) {
			if (r1[j] == '_') {
				continue;
			}
			w1[i] = r1[j];
		}
		return new String(w1);
	}

	private static String left2right(String w, String r) {
		char[] r1 = r.toCharArray();
		char[] w1 = w.toCharArray();
		
		int wlen = w1.length;
		int rlen = r1.length;

		// Same as right2left but aligned at index 0, so mask characters past the end of the match
		// are ignored.
		for (int i = 0, j = 0; i < wlen && j < rlen; j++, i++) {
			if (r1[j] == '_') {
				continue;
			}
			w1[i] = r1[j];
		}
		return new String(w1);
	}

	public static void main(String[] arg) {
		Pattern p = Pattern.compile("(\\d{4}-\\d{4}-\\d{4}-\\d{4})");
		String s = "My card is 1234-1234-5678-0526";
		Matcher m = p.matcher(s);

		String out = MatchUtil.replace(m, s, "**__***__***", '$');
		System.out.println(out);
	}
}
