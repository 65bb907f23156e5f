/*
 * Rewrites a hooked method so that the value at each return goes to a static trace method, and
 * trace's result is returned in its place.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.CompletableFutureTrace;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class CompletableFutureMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_CLASS = CompletableFutureTrace.class.getName().replace('.', '/');
	private static final String TRACE_METHOD = "trace";

	private String desc;
	public CompletableFutureMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.desc = desc;
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are all the returns. ATHROW is not included, so exceptional
		// exits are not traced.
		if (opcode >= IRETURN && opcode <= RETURN) {
			// The hooked descriptor is reused, e.g. (Runnable)Runnable: the Runnable on the stack
			// before ARETURN is consumed, and the Runnable trace returns is what the caller gets.
			mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, TRACE_METHOD, desc, false);
		}
		mv.visitInsn(opcode);
	}	
}
