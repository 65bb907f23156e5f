/*
 * Wraps a valve method for the javax request types. It passes the first two parameters to
 * startJavaxValve and stores the result in a new local. Every later step uses that stored object.
 * Right after entry, a non-null answer from reject ends the method early. Each normal return then
 * calls endHttpService with a null error. A catch-all handler added in visitMaxs calls it with the
 * thrown value before rethrowing.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpValveJavaxMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_HTTP_VALVE = TraceHttpValve.class.getName().replace('.', '/');
	private static final String START_JAVAX_SERVICE = "startJavaxValve";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String END_METHOD = "endHttpService";
	private static final String	END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
	
	private static final String REJECT = "reject";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	
	private Label startFinally = new Label();
	private int statIdx;

	public HttpValveJavaxMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		// Slots 1 and 2 are the first two parameters when slot 0 is this.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, START_JAVAX_SERVICE, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The try range starts here, after the result is stored, so the handler always finds the
		// local set.
		mv.visitLabel(startFinally);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, REJECT, REJECT_SIGNATURE, false);
		Label end = new Label();
		mv.visitJumpInsn(IFNULL, end);
		// Emitted directly to mv rather than through visitInsn, so the early exit after a reject
		// gets no endHttpService call. It carries no value, so the wrapped method must be void.
		mv.visitInsn(RETURN);
		mv.visitLabel(end);
		
		
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		Label endFinally = new Label();
		// Covers everything from the start label to the handler, for any Throwable.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The stored copy is reported, and the stacked copy is rethrown by ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);

		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, END_METHOD, END_SIGNATURE, false);
		
		mv.visitInsn(ATHROW);

		// Leaves room for the added call arguments and the two injected locals.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
