/*
 * Returns a random long from the calling thread's ThreadLocalRandom; any 64-bit value can come
 * back.
 */
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		return ThreadLocalRandom.current().nextLong();
	}
}
