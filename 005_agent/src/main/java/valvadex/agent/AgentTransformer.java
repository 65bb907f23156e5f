package valvadex.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valvadex.agent.asm.CompletableFutureASM;
import valvadex.agent.asm.DynaMethodASM;
import valvadex.agent.asm.DynaServiceASM;
import valvadex.agent.asm.HttpValveASM;
import valvadex.agent.asm.HttpcNameASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.WeavingASM;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Runs every IASM over each class as it loads; the JDK's and the agent's own classes are left
 * alone unless an IASM reserves them.
 */
public class AgentTransformer implements ClassFileTransformer {
	/** The loader of the class being transformed, for the visitors that ask what it sees. */
	public static final ThreadLocal<ClassLoader> loader = new ThreadLocal<ClassLoader>();
	private static final Pattern SKIP = Pattern.compile("(java|sun|jdk|valvadex)/.*");

	private final List<IASM> asms = new ArrayList<IASM>();
	private final ReservedSet reserved = new ReservedSet();

	public AgentTransformer() {
		asms.add(new WeavingASM());
		asms.add(new HttpValveASM());
		asms.add(new DynaServiceASM());
		asms.add(new DynaMethodASM());
		asms.add(new HttpcNameASM());
		asms.add(new CompletableFutureASM());
		for (IASM asm : asms) {
			asm.reserved(reserved);
		}
	}

	public byte[] transform(ClassLoader cl, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		if (className == null || SKIP.matcher(className).matches() && !reserved.contains(className)) {
			return null;
		}
		try {
			loader.set(cl);
			ClassReader cr = new ClassReader(bytes);
			ClassDesc desc = new ClassDesc(cr.getSuperName(), cr.getInterfaces());
			ClassWriter cw = new LoaderClassWriter(cl);
			ClassVisitor cv = cw;
			for (IASM asm : asms) {
				cv = asm.transform(cv, className, desc);
			}
			if (cv == cw) {
				return null;
			}
			cr.accept(cv, ClassReader.SKIP_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("A102 " + className, 10, t);
			return null;
		} finally {
			loader.remove();
		}
	}

	/**
	 * Computes frames with the super classes read from the class's own loader, without loading
	 * any class.
	 */
	static class LoaderClassWriter extends ClassWriter {
		private final ClassLoader cl;

		LoaderClassWriter(ClassLoader cl) {
			super(COMPUTE_FRAMES);
			this.cl = cl == null ? ClassLoader.getSystemClassLoader() : cl;
		}

		@Override
		protected String getCommonSuperClass(String type1, String type2) {
			List<String> supers = new ArrayList<String>();
			for (String t = type1; t != null; t = superOf(t)) {
				supers.add(t);
			}
			for (String t = type2; t != null; t = superOf(t)) {
				if (supers.contains(t)) {
					return t;
				}
			}
			return "java/lang/Object";
		}

		/** The super class, or null for an interface or Object. */
		private String superOf(String type) {
			try (InputStream in = cl.getResourceAsStream(type + ".class")) {
				if (in == null) {
					throw new TypeNotPresentException(type, null);
				}
				ClassReader cr = new ClassReader(in);
				return (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : cr.getSuperName();
			} catch (java.io.IOException e) {
				throw new TypeNotPresentException(type, e);
			}
		}
	}
}
