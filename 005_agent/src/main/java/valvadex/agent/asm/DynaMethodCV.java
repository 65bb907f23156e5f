/*
 * Wraps the methods of a target class in DynaMethodMV, passing each wrapper the class-and-method
 * name and its hash. Names that AsmUtil.isInitMethod flags are skipped, and so are methods whose
 * access level is switched off in DynaBCIMethod.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class DynaMethodCV extends ClassVisitor implements Opcodes {
	public String className;

	public DynaMethodCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}
		if(AsmUtil.isInitMethod(name)) {
			return mv;
		}
		// The low three bits hold ACC_PUBLIC (1), ACC_PRIVATE (2) and ACC_PROTECTED (4). For
		// example, public static 0x0009 & 7 gives 1, while a package-private method gives 0 and
		// lands in the default branch governed by isNone.
		switch(access & 0x07) {
		case Opcodes.ACC_PUBLIC:
			if(DynaBCIMethod.isPublic ==false){
				return mv;
			}
			break;
		case Opcodes.ACC_PRIVATE:
			if(DynaBCIMethod.isPrivate ==false){
				return mv;
			}
			break;
		case Opcodes.ACC_PROTECTED:
			if(DynaBCIMethod.isProtected ==false){
				return mv;
			}
			break;
		default:
			if(DynaBCIMethod.isNone ==false) {
				return mv;
			}
			break;
		}
		String fullname = AsmUtil.makeClassAndMethod(className, name);
		int fullname_hash = HashUtil.hash(fullname);

		return new DynaMethodMV(access, desc, mv, fullname, fullname_hash);
		
	}
}
