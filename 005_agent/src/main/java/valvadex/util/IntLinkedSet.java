package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of ints in insertion order; past max entries the oldest is dropped.
 */
public class IntLinkedSet {
	private final LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
	private int max = Integer.MAX_VALUE;

	public IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean contains(int key) {
		return set.contains(key);
	}

	public synchronized void put(int key) {
		if (set.add(key) && set.size() > max) {
			Iterator<Integer> it = set.iterator();
			it.next();
			it.remove();
		}
	}
}
