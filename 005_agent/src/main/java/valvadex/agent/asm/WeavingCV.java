package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Merges a weaving class into the class being loaded: its fields that the class lacks are added
 * (synthetic ones left out); a method that the class also has replaces it, the original kept
 * private under a new name and each OriginMethod call becoming a call of it with the method's own
 * arguments; its other methods are added, javac's access$NNN renamed so as not to clash with the
 * class's own; abstract methods are declarations only. A constructor with the descriptor of one
 * of the class's has its body after the super call made a private method, called at the end of
 * that constructor.
 */
class WeavingCV extends ClassVisitor implements Opcodes {
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private static final String INIT = "valvadex$init";
	/** Box classes by Type sort, BOOLEAN (1) to DOUBLE (8). */
	private static final String[] BOX = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short",
			"java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

	private final ClassNode weaving = new ClassNode();
	private final Set<String> fields = new HashSet<String>();
	private final Set<String> methods = new HashSet<String>();
	private final Set<String> matched = new HashSet<String>();
	private String className;

	public WeavingCV(ClassVisitor cv, byte[] weavingClass) {
		super(IASM.API, cv);
		new ClassReader(weavingClass).accept(weaving, ClassReader.SKIP_FRAMES);
		Iterator<MethodNode> it = weaving.methods.iterator();
		while (it.hasNext()) {
			MethodNode m = it.next();
			if ((m.access & ACC_ABSTRACT) != 0 || "<clinit>".equals(m.name) || "<init>".equals(m.name) && !keepBodyAfterSuper(m)) {
				it.remove();
			}
		}
	}

	/**
	 * Cuts the constructor up to and with its super (or this) call; true when code is left.
	 */
	private static boolean keepBodyAfterSuper(MethodNode m) {
		int news = 0;
		for (AbstractInsnNode i = m.instructions.getFirst(), next; i != null; i = next) {
			next = i.getNext();
			m.instructions.remove(i);
			if (i.getOpcode() == NEW) {
				news++;
			} else if (i.getOpcode() == INVOKESPECIAL && "<init>".equals(((MethodInsnNode) i).name) && news-- == 0) {
				break;
			}
		}
		m.localVariables = null;
		for (AbstractInsnNode i : m.instructions) {
			if (i.getOpcode() >= 0 && i.getOpcode() != RETURN) {
				return true;
			}
		}
		return false;
	}

	private MethodNode find(String name, String desc) {
		for (MethodNode m : weaving.methods) {
			if (m.name.equals(name) && m.desc.equals(desc) && (m.access & ACC_SYNTHETIC) == 0) {
				return m;
			}
		}
		return null;
	}

	private static String rename(String name) {
		return name.startsWith("access$") ? "valvadex$" + name : name;
	}

	private static String origin(String name) {
		return "valvadex$origin$" + name;
	}

	private static void loadArgs(MethodVisitor mv, boolean isStatic, String desc) {
		int slot = 0;
		if (!isStatic) {
			mv.visitVarInsn(ALOAD, slot++);
		}
		for (Type t : Type.getArgumentTypes(desc)) {
			mv.visitVarInsn(t.getOpcode(ILOAD), slot);
			slot += t.getSize();
		}
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		fields.add(name);
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, final String desc, String signature, String[] exceptions) {
		methods.add(name + desc);
		if (find(name, desc) == null) {
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
		matched.add(name + desc);
		if (!"<init>".equals(name)) {
			return super.visitMethod(access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE, origin(name), desc, signature, exceptions);
		}
		return new MethodVisitor(api, super.visitMethod(access, name, desc, signature, exceptions)) {
			@Override
			public void visitInsn(int opcode) {
				if (opcode == RETURN) {
					loadArgs(mv, false, desc);
					mv.visitMethodInsn(INVOKESPECIAL, className, INIT, desc, false);
				}
				super.visitInsn(opcode);
			}
		};
	}

	@Override
	public void visitEnd() {
		for (FieldNode f : weaving.fields) {
			if ((f.access & ACC_SYNTHETIC) == 0 && !fields.contains(f.name)) {
				f.accept(cv);
			}
		}
		for (final MethodNode m : weaving.methods) {
			String key = m.name + m.desc;
			boolean isInit = "<init>".equals(m.name);
			if (isInit ? !matched.contains(key) : methods.contains(rename(m.name) + m.desc) && !matched.contains(key)) {
				continue;
			}
			final String origin = matched.contains(key) && !isInit ? origin(m.name) : null;
			MethodVisitor mv = cv.visitMethod(isInit ? ACC_PRIVATE : m.access, isInit ? INIT : rename(m.name), m.desc, m.signature,
					m.exceptions.toArray(new String[0]));
			m.accept(new MethodVisitor(api, mv) {
				@Override
				public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
					if (origin == null || !ORIGIN.equals(owner)) {
						super.visitMethodInsn(opcode, owner, rename(name), desc, itf);
						return;
					}
					boolean isStatic = (m.access & ACC_STATIC) != 0;
					loadArgs(mv, isStatic, m.desc);
					super.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, className, origin, m.desc, false);
					Type r = Type.getReturnType(m.desc);
					if (r.getSort() == Type.VOID) {
						super.visitInsn(ACONST_NULL);
					} else if (r.getSort() < Type.ARRAY) {
						super.visitMethodInsn(INVOKESTATIC, BOX[r.getSort()], "valueOf", "(" + r.getDescriptor() + ")L" + BOX[r.getSort()] + ";", false);
					}
				}
			});
		}
		super.visitEnd();
	}
}
