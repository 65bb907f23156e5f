/*
 * Opens a transaction on method entry and closes it on every exit, through TxTrace.startTx and
 * TxTrace.endTx. The TraceContext from startTx is kept in a local created in visitCode. Both the
 * per-return endTx calls in visitInsn and the catch-all handler added in visitMaxs read that
 * local. Normal returns pass a null error; the handler passes the thrown value and then rethrows
 * it.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceContext;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class DynaServiceMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TxTrace.class.getName().replace('.', '/');

	private static final String START_METHOD = "startTx";
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Lvalvadex/agent/trace/TraceContext;";

	private static final String END_METHOD = "endTx";
	private static final String END_SIGNATURE = "(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Throwable;)V";

	private Label startFinally = new Label();
	private int fullname_hash;
	private String fullname;
	private int statIdx;

	public DynaServiceMV(int access, String desc, MethodVisitor mv, String fullname, int fullname_hash) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
		this.fullname_hash = fullname_hash;

	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(mv, fullname_hash);
		mv.visitLdcInsn(fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(TraceContext.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// Placed after the context store, so the handler can rely on the context local being set.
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
		// A null type catches any Throwable. The handler label closes the range, which keeps the
		// handler out of its own coverage.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The duplicate is stored and given to endTx, while the original stays on the stack for
		// ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);

		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);

		// Extra stack and two local slots cover the pushed call arguments and the context and
		// exception locals added here.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
