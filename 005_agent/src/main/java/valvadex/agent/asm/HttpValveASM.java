/*
 * Chooses the classes that receive HTTP valve tracing. The constructor builds the class set from
 * ConfHook.hook_valve_classes, and reserved registers that set. transform hands a class to
 * HttpValveCV when its own name, its direct superclass or one of its directly listed interfaces is
 * in the set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpValveASM extends IASM implements Opcodes {
	public HashSet<String> valves;
	public HttpValveASM() {
		valves = HookingSet.getHookingClassSet(ConfHook.hook_valve_classes);
		if(ConfHook.hook_valve_default_enabled) {
			valves.add("org/apache/catalina/core/StandardHostValve");
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(valves);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// With HTTP valve hooking off, no class is wrapped, even one named in the set.
		if(!ConfHook.hook_valve_http_enabled) {
			return cv;
		} else if (valves.contains(className)) {
			return new HttpValveCV(cv, className);
		}

		else if (valves.contains(classDesc.superName)) {
			return new HttpValveCV(cv, className);
		}

		else {
			// Only interfaces listed on the class itself are checked, not those inherited from
			// ancestors.
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				if (valves.contains(classDesc.interfaces[i])) {
					return new HttpValveCV(cv, className);
				}

			}
		}

		return cv;
	}
}
