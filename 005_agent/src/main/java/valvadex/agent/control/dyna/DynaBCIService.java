/*
 * Maps each internal class name to the methods of it that hook_service_patterns names. The map is
 * built once when the class loads.
 */
package valvadex.agent.control.dyna;

import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;

/**
 * The methods of hook_service_patterns, each call of which is a transaction.
 */
public class DynaBCIService {
	private static final Map<String, HookingSet> services = load();

	private static Map<String, HookingSet> load() {
		Configure.getInstance();
		return HookingSet.getHookingMethodSet(ConfHook.hook_service_patterns);
	}

	public static boolean isTargetClass(String className) {
		return services.containsKey(className);
	}

	public static boolean isTargetMethod(String className, String name, String desc) {
		HookingSet set = services.get(className);
		// A class with no entry is never a target. isA ignores desc, so every overload of a named
		// method matches.
		return set != null && set.isA(name, desc);
	}
}
