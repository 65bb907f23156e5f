package valvadex.lang.pack;

import java.util.LinkedHashMap;

/**
 * A log line of one category, with its named fields.
 */
public class LogSinkPack {
	public String category;
	public String content;
	public final Fields fields = new Fields();

	public static class Fields extends LinkedHashMap<String, String> {
		public String getText(String key) {
			return get(key);
		}
	}
}
