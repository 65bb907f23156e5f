package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

/**
 * Classes that the agent transforms even in the packages that it otherwise leaves alone.
 */
public class ReservedSet {
	private final Set<String> classes = new HashSet<String>();

	public void addClass(Set<String> names) {
		classes.addAll(names);
	}

	public boolean contains(String className) {
		return classes.contains(className);
	}
}
