/*
 * Instruments a method whose first two parameters are the request-side objects a valve receives.
 * On entry they go to TraceHttpValve.startJakartaValve, and the returned object is kept in a new
 * local. reject is then asked about that object, and a non-null answer makes the method return at
 * once. Normal returns and thrown exceptions both reach endHttpService with the same object; a
 * thrown value is passed as the error and rethrown.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpValveJakartaMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_HTTP_VALVE = TraceHttpValve.class.getName().replace('.', '/');
	private static final String START_JAKARTA_SERVICE = "startJakartaValve";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String END_METHOD = "endHttpService";
	private static final String	END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
	
	private static final String REJECT = "reject";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	private Label startFinally = new Label();
	private int statIdx;

	public HttpValveJakartaMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		// In an instance method slot 0 holds this, so slots 1 and 2 are the first two parameters.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, START_JAKARTA_SERVICE, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The reject check sits after this label, so an exception thrown by reject also reaches
		// the handler.
		mv.visitLabel(startFinally);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, REJECT, REJECT_SIGNATURE, false);
		Label end = new Label();
		mv.visitJumpInsn(IFNULL, end);
		// This value-less RETURN requires a void method. It is written straight to mv and so skips
		// visitInsn, which means no endHttpService call is added on the rejected path.
		mv.visitInsn(RETURN);
		mv.visitLabel(end);

		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN cover every return. Each one ends the service with a null error.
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
		// A null type catches any Throwable, from the start label up to the handler's own label.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy of the exception goes to endHttpService and the other stays for ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);

		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTP_VALVE, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);

		// Raised to fit the injected arguments and the two new locals.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
