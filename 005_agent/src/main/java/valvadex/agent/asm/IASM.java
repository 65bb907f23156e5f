/*
 * Base for the transformers: transform returns the given visitor or a wrapper around it, and
 * reserved registers class names with a ReservedSet. Its static part picks the ASM API level that
 * every visitor here passes to its superclass.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public abstract class IASM {
	public static boolean isASM4 = "true".equalsIgnoreCase(System.getProperty("asm4"));
	public static String asmVer = System.getProperty("asm", "0");

	/**
	 * Static fields initialize in textual order, so isASM4 and asmVer must stay above this line.
	 * Otherwise getApi would see null and false.
	 */
	public static int API = getApi();

	/**
	 * The "asm" property wins if it parses to 4 through 9; next comes the "asm4" flag, then the
	 * major version from SystemUtil. With no "asm" property, asmVer is "0", which parses to 0,
	 * matches no case and falls through.
	 */
	private static int getApi() {
		try {
			int n = Integer.parseInt(asmVer);
			switch (n) {
			case 4:
				return Opcodes.ASM4;
			case 5:
				return Opcodes.ASM5;
			case 6:
				return Opcodes.ASM6;
			case 7:
				return Opcodes.ASM7;
			case 8:
				return Opcodes.ASM8;
			case 9:
				return Opcodes.ASM9;

			}
		} catch (Exception e) {
		}
		if (isASM4)
			return Opcodes.ASM4;
		// The result is matched against ASM's class-file version constants. Unlisted versions also
		// get ASM9.
		switch (SystemUtil.getMajorVersion()) {
		case Opcodes.V1_5:
			return Opcodes.ASM4;
		case Opcodes.V1_6:
		case Opcodes.V1_7:
		case Opcodes.V1_8:
			return Opcodes.ASM6;
		case Opcodes.V9:
		case Opcodes.V10:
		case Opcodes.V11:
		case Opcodes.V12:
		case Opcodes.V13:
		case Opcodes.V14:
			return Opcodes.ASM7;
		case Opcodes.V15:
		case Opcodes.V16:
			return Opcodes.ASM8;
		case Opcodes.V17:
		case Opcodes.V18:
		case Opcodes.V19:
		case Opcodes.V20:
		case Opcodes.V21:
		case Opcodes.V22:
		case Opcodes.V23:
			return Opcodes.ASM9;
		default:
			return Opcodes.ASM9;
		}
	}

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

	public abstract void reserved(ReservedSet classSet);

	/**
	 * Maps API back to a label; any value not listed gives "asm0".
	 */
	public static String getAsm() {
		switch (API) {
		case Opcodes.ASM4:
			return "asm4";
		case Opcodes.ASM5:
			return "asm5";
		case Opcodes.ASM6:
			return "asm6";
		case Opcodes.ASM7:
			return "asm7";
		case Opcodes.ASM8:
			return "asm8";
		case Opcodes.ASM9:
			return "asm9";
		default:
			return "asm0";
		}
	}

}
