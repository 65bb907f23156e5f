/*
 * Reports an HTTP-client call by name to TraceHttpc. visitCode calls startName with a class name,
 * the method name and one argument slot, or null when that slot is absent. Before each return,
 * capReturn passes a reference return value to endName. Void and primitive returns send nothing to
 * endName.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.StringUtil;

class HttpcNameMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');
	private static final String START_METHOD = "startName";
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	private static final String END_METHOD = "endName";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;)V";

	private Type[] paramTypes;
	private Type returnType;
	private int strArgIdx;
	private String className;
	private String methodName;

	public HttpcNameMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String classname, String methodname,
			String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		// The slot is later loaded with ALOAD as startName's third argument. A negative index
		// means none, and null is pushed instead.
		this.strArgIdx = AsmUtil.getStringIdx(access, desc);
		this.returnType = Type.getReturnType(desc);
		this.className = classname;
		this.methodName = methodname;
	}

	@Override
	public void visitCode() {
		// With the simple-name setting on, the class name is first cut by StringUtil.cutLastString
		// at '.', instead of being sent whole.
		if (ConfHook.hook_httpc_name_simple_enabled) {
			AsmUtil.PUSH(mv, StringUtil.cutLastString(className, '.'));
		} else {
			AsmUtil.PUSH(mv, className);
		}
		AsmUtil.PUSH(mv, methodName);
		if (strArgIdx >= 0) {
			mv.visitVarInsn(ALOAD, strArgIdx);
		} else {
			AsmUtil.PUSHNULL(mv);
		}

		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			capReturn();
		}
		mv.visitInsn(opcode);
	}

	private void capReturn() {
		// Void methods have nothing to report, so no local is taken.
		if (returnType == null || returnType.equals(Type.VOID_TYPE)) {
			return;
		}

		int i = newLocal(returnType);
		switch (returnType.getSort()) {
		case Type.BOOLEAN:
		case Type.INT:
		case Type.CHAR:
		case Type.SHORT:
		case Type.BYTE:
		case Type.LONG:
		case Type.FLOAT:
		case Type.DOUBLE:
			break;
		default:
			// The value is stored, then loaded twice. The first load feeds endName and the second
			// stays on the stack for the return that follows, so the caller gets the same object
			// endName received.
			mv.visitVarInsn(ASTORE, i);
			mv.visitVarInsn(ALOAD, i);
			mv.visitVarInsn(ALOAD, i);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, END_METHOD, END_SIGNATURE, false);
			break;
		}
	}
}
