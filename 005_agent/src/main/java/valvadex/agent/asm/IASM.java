package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public abstract class IASM {
	public static boolean isASM4 = "true".equalsIgnoreCase(System.getProperty("asm4"));
	/**
	 * These fields must stay above API. Static initializers run in textual order, and getApi reads
	 * both of them.
	 */
	public static String asmVer = System.getProperty("asm", "0");

	public static int API = getApi();

	private static int getApi() {
		try {
			// A non-numeric or unlisted value for the asm property falls through to the checks
			// below, and the exception is ignored.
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
		// The asm4 property forces ASM4 whenever the asm property gave no usable version.
		if (isASM4)
			return Opcodes.ASM4;
		// Otherwise the API level is picked from the running class file major version. Versions
		// above those listed get ASM9.
		switch (SystemUtil.getMajorVersion()) {
		case 49: //1.5
			return Opcodes.ASM4;
		case 50: //1.6
		case 51: //1.7
		case 52: //1.8
			return Opcodes.ASM6;
		case 53: //1.9
		case 54: //1.10
		case 55: //1.11
		case 56: //1.12
		case 57: //1.13
		case 58: //1.14
			return Opcodes.ASM7;
		case 59: //1.15			
		case 60: //1.16
			return Opcodes.ASM8;
		case 61: //1.17
		case 62: //1.18
		case 63: //1.19
		case 64: //1.20
		case 65: //1.21
		case 66: //1.22
		case 67: //1.23
			return Opcodes.ASM9;
		default:
			return Opcodes.ASM9;
		}
	}

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

	public abstract void reserved(ReservedSet classSet);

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
