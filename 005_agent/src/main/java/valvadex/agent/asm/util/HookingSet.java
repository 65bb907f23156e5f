package valvadex.agent.asm.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvadex.util.StringUtil;

/**
 * The methods of one class that a pattern list names.
 */
public class HookingSet {
	private final Set<String> methods = new HashSet<String>();
	private boolean all;

	public boolean isA(String name, String desc) {
		return all || methods.contains(name);
	}

	/** A comma list of dotted class names, as internal names. */
	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		for (String c : StringUtil.tokenizer(classes, ",")) {
			set.add(c.replace('.', '/'));
		}
		return set;
	}

	/** A comma list of pkg.Class.method patterns (* for every method), by internal class name. */
	public static Map<String, HookingSet> getHookingMethodSet(String patterns) {
		Map<String, HookingSet> map = new HashMap<String, HookingSet>();
		for (String p : StringUtil.tokenizer(patterns, ",")) {
			int i = p.lastIndexOf('.');
			if (i <= 0) {
				continue;
			}
			String className = p.substring(0, i).replace('.', '/');
			HookingSet set = map.get(className);
			if (set == null) {
				map.put(className, set = new HookingSet());
			}
			String method = p.substring(i + 1);
			if ("*".equals(method)) {
				set.all = true;
			} else {
				set.methods.add(method);
			}
		}
		return map;
	}
}
