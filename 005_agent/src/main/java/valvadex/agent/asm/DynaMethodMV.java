/*
 * Brackets a method body with TxMethod.start and TxMethod.end. visitCode calls start with the name
 * hash and name and stores the returned context in a new local. visitInsn calls end with a null
 * error before each return. visitMaxs, reached after the body, appends a catch-all handler that
 * calls end with the thrown value and rethrows it. All three share the context local that
 * visitCode allocates.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxMethodCtx;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class DynaMethodMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TxMethod.class.getName().replace('.', '/');

	private static final String START_METHOD = "start";
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Lvalvadex/agent/api/trace/TxMethodCtx;";

	private static final String END_METHOD = "end";
	private static final String END_SIGNATURE = "(Lvalvadex/agent/api/trace/TxMethodCtx;Ljava/lang/Throwable;)V";

	private Label startFinally = new Label();
	private int fullname_hash;
	private String fullname;
	private int statIdx;

	public DynaMethodMV(int access, String desc, MethodVisitor mv, String fullname, int fullname_hash) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
		this.fullname_hash = fullname_hash;

	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(mv, fullname_hash);
		mv.visitLdcInsn(fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(TxMethodCtx.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The protected range opens only after the context is stored, so the handler never reads
		// an unset local.
		mv.visitLabel(startFinally);

		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		Label endFinally = new Label();
		// A null type catches every Throwable. The range runs from the start label up to the
		// handler itself, so the handler is not covered by its own range.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy of the exception is saved for end; the copy left on the stack is what ATHROW
		// rethrows.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);

		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);

		// Raised to leave room for the injected call arguments and for the context and exception
		// locals.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
