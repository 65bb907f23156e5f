/*
 * Turns on method tracing for a class only when method hooking is enabled in ConfHook and
 * DynaBCIMethod reports the class as a target, by wrapping the visitor chain in DynaMethodCV.
 * Otherwise the chain is returned unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class DynaMethodASM extends IASM implements Opcodes {
	
	@Override
	public void reserved(ReservedSet classSet) {
	}
	
	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if(!ConfHook.hook_methods_enabled) {
			return cv;
		}
		
		boolean isTarget = DynaBCIMethod.isTargetClass(className);
	
		if (isTarget) {
			return new DynaMethodCV(cv, className);
		}
		return cv;
	}
}
