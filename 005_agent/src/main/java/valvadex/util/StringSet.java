/*
 * A HashSet of strings filled from the constructor arguments, duplicates collapsing to one entry;
 * hasKey is contains.
 */
package valvadex.util;

import java.util.Arrays;
import java.util.HashSet;

public class StringSet extends HashSet<String> {
	public StringSet(String... keys) {
		super(Arrays.asList(keys));
	}

	public boolean hasKey(String key) {
		return contains(key);
	}
}
