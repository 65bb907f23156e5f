package valvadex.agent.asm;

import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The methods of hook_future_patterns, whose results carry the caller's transaction.
 */
public class CompletableFutureASM extends IASM {
	private final Map<String, HookingSet> targets = HookingSet.getHookingMethodSet(ConfHook.hook_future_patterns);

	@Override
	public void reserved(ReservedSet classSet) {
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = targets.get(className);
		return mset == null ? cv : new CompletableFutureCV(cv, mset, className);
	}
}
