package valvadex.lang.pack;

import java.util.List;

import valvadex.util.DateUtil;

/**
 * A record sent to the collector, written as lines of text.
 */
public abstract class Pack {
	public long time = DateUtil.now();

	public abstract String toText();

	protected static String lines(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			sb.append(o).append('\n');
		}
		return sb.toString();
	}
}
