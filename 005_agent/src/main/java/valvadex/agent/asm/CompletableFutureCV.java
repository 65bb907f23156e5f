/*
 * Decides which methods of a visited class have their returned value passed through
 * CompletableFutureTrace. visitMethod first lets the next visitor build each method. It then wraps
 * the method in CompletableFutureMV only when the hooking set accepts its name and descriptor and
 * the descriptor is in a fixed list.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class CompletableFutureCV extends ClassVisitor implements Opcodes {
	/**
	 * Each descriptor takes one argument and returns the same type. CompletableFutureMV calls
	 * trace with the hooked method's own descriptor, so a value of the declared return type is
	 * still on the stack afterwards.
	 */
	private static Set<String> descSet;
	static {
		descSet = new HashSet<String>();
		descSet.add("(Ljava/util/function/Supplier;)Ljava/util/function/Supplier;");
		descSet.add("(Ljava/lang/Runnable;)Ljava/lang/Runnable;");

		descSet.add("(Ljava/util/function/Consumer;)Ljava/util/function/Consumer;");
		descSet.add("(Ljava/util/concurrent/Future;)Ljava/util/concurrent/Future;");
		descSet.add("(Ljava/util/function/Function;)Ljava/util/function/Function;");
	}

	private HookingSet mset;
	private String className;
	
	public CompletableFutureCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}
		
		// Both tests must pass: a hooked name with any other descriptor is left unwrapped.
		if(!mset.isA(name, desc))
			return mv;

		if( !descSet.contains(desc) ) {
			return mv;
		}
		
		return new CompletableFutureMV(access, desc, mv);				
	}
}
