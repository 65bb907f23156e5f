package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class HttpcNameCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public HttpcNameCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.isInitMethod(name) || !mset.isA(name, desc)) {
			return mv;
		}
		return new HttpcNameMV(access, desc, mv, Type.getArgumentTypes(desc), (access & ACC_STATIC) != 0, className.replace('/', '.'), name, desc);
	}
}
