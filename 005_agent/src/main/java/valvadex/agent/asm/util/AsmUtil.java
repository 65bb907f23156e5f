/*
 * Helpers for ASM bytecode weaving. They find the local slot of a method's first String argument
 * and emit the shortest instruction that pushes an int, a String or null. They also recognise
 * constructor and static-initializer names.
 */
package valvadex.agent.asm.util;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class AsmUtil implements Opcodes {
	/**
	 * The local slot of the first String parameter, or -1 when there is none.
	 */
	public static int getStringIdx(int access, String desc) {
		// Slot 0 holds this in an instance method, so arguments start at 1. For example, an
		// instance method (JLjava/lang/String;)V puts the long at 1, which takes two slots, so the
		// String is at 3.
		int slot = (access & ACC_STATIC) != 0 ? 0 : 1;
		for (Type t : Type.getArgumentTypes(desc)) {
			if ("java/lang/String".equals(t.getInternalName())) {
				return slot;
			}
			slot += t.getSize();
		}
		return -1;
	}

	public static void PUSH(MethodVisitor mv, String value) {
		if (value == null) {
			PUSHNULL(mv);
		} else {
			mv.visitLdcInsn(value);
		}
	}

	public static void PUSH(MethodVisitor mv, int value) {
		if (value >= -1 && value <= 5) {
			// ICONST_M1 through ICONST_5 are consecutive opcodes and ICONST_M1 is ICONST_0 - 1, so
			// ICONST_0 + value picks the right one for -1..5.
			mv.visitInsn(ICONST_0 + value);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			mv.visitIntInsn(BIPUSH, value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			mv.visitIntInsn(SIPUSH, value);
		} else {
			// Values outside the short range go through the constant pool.
			mv.visitLdcInsn(value);
		}
	}

	public static void PUSHNULL(MethodVisitor mv) {
		mv.visitInsn(ACONST_NULL);
	}

	public static boolean isInitMethod(String name) {
		return "<init>".equals(name) || "<clinit>".equals(name);
	}

	/** pkg.Class.method from an internal class name. */
	public static String makeClassAndMethod(String className, String method) {
		return className.replace('/', '.') + "." + method;
	}
}
