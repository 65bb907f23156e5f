package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.control.dyna.DynaBCIService;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

/**
 * Wraps the methods that DynaBCIService selects, each call a transaction.
 */
class DynaServiceCV extends ClassVisitor implements Opcodes {
	private String className;

	public DynaServiceCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.isInitMethod(name) || !DynaBCIService.isTargetMethod(className, name, desc)) {
			return mv;
		}
		String fullname = AsmUtil.makeClassAndMethod(className, name);
		return new DynaServiceMV(access, desc, mv, fullname, HashUtil.hash(fullname));
	}
}
