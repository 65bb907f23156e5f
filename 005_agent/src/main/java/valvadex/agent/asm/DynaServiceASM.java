/*
 * Turns on service tracing for a class only when ConfHook.hook_serivce_enabled is set and
 * DynaBCIService reports the class as a target, by wrapping the visitor chain in DynaServiceCV.
 * Otherwise the chain is returned unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.control.dyna.DynaBCIService;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class DynaServiceASM extends IASM implements Opcodes {
	
	@Override
	public void reserved(ReservedSet classSet) {
	}
	
	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if(!ConfHook.hook_serivce_enabled) {
			return cv;
		}
		
		boolean isTarget = DynaBCIService.isTargetClass(className);
	
		if (isTarget) {
			return new DynaServiceCV(cv, className);
		}
		return cv;
	}
}
