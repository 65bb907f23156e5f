package valvadex.agent.asm;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the valve's invoke(Request, Response): for jakarta when the valve's loader sees the jakarta
 * servlet API, else for javax.
 */
class HttpValveCV extends ClassVisitor implements Opcodes {
	private static final String DESC = "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V";

	private final boolean jakarta;

	public HttpValveCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		ClassLoader loader = AgentTransformer.loader.get();
		jakarta = loader != null && loader.getResource("jakarta/servlet/http/HttpServletRequest.class") != null;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || !"invoke".equals(name) || !DESC.equals(desc)) {
			return mv;
		}
		return jakarta ? new HttpValveJakartaMV(access, desc, mv) : new HttpValveJavaxMV(access, desc, mv);
	}
}
