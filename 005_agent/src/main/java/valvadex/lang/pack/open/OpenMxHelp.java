/*
 * Collects the comment lines of one metric family, keyed by kind, and renders each as a hash, the
 * upper-cased key, the name and the text.
 */
package valvadex.lang.pack.open;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HELP and TYPE lines of one metric family.
 */
public class OpenMxHelp {
	public String name;
	public Map<String, String> items = new LinkedHashMap<String, String>();

	public OpenMxHelp(String name) {
		this.name = name;
	}

	public void put(String key, String value) {
		items.put(key, value);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : items.entrySet()) {
			// A newline goes before every line but the first, so there is no trailing newline;
			// putting an existing key again replaces its text in its old position.
			sb.append(sb.length() == 0 ? "" : "\n").append("# ").append(e.getKey().toUpperCase()).append(' ').append(name).append(' ').append(e.getValue());
		}
		return sb.toString();
	}
}
