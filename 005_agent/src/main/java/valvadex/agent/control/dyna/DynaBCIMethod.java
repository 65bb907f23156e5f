/*
 * Reads its settings once, when the class loads. These are which method access levels are hooked
 * (public on by default, the others off) and the class names from hook_method_patterns, turned
 * from dotted into internal slash form.
 */
package valvadex.agent.control.dyna;

import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;

/**
 * The classes of hook_method_patterns, and which access levels of their methods become steps.
 */
public class DynaBCIMethod {
	public static boolean isPublic = Configure.getInstance().getBoolean("hook_method_access_public", true);
	public static boolean isPrivate = Configure.getInstance().getBoolean("hook_method_access_private", false);
	public static boolean isProtected = Configure.getInstance().getBoolean("hook_method_access_protected", false);
	public static boolean isNone = Configure.getInstance().getBoolean("hook_method_access_none", false);

	/**
	 * Because of that conversion, isTargetClass expects internal names such as a/b/C. The set is
	 * final, so later changes to the patterns are not seen.
	 */
	private static final Set<String> classes = HookingSet.getHookingClassSet(ConfHook.hook_method_patterns);

	public static boolean isTargetClass(String className) {
		return classes.contains(className);
	}
}
