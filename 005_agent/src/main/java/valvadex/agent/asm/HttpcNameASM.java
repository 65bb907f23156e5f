package valvadex.agent.asm;

import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The methods of hook_httpc_name_patterns, each call an HTTP-call step.
 */
public class HttpcNameASM extends IASM {
	private final Map<String, HookingSet> targets = HookingSet.getHookingMethodSet(ConfHook.hook_httpc_name_patterns);

	@Override
	public void reserved(ReservedSet classSet) {
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = targets.get(className);
		return mset == null ? cv : new HttpcNameCV(cv, mset, className);
	}
}
