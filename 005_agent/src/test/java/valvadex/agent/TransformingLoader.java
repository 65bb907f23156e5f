/*
 * Writes the weaving jar once per JVM, then acts as a child-first loader for com.example classes:
 * each is read from the parent's resources, passed through this loader's own AgentTransformer, and
 * defined here, while other names go to the parent.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;

/**
 * Loads the com.example classes through a new AgentTransformer, as premain builds it. The
 * weaving jar of the test config (weaving/test.jar beside the agent's classes) holds
 * com.example.weaving.Target under the name com.example.Target.
 */
class TransformingLoader extends ClassLoader {
	static {
		// Being in the static initializer, the jar is written before the first instance's
		// AgentTransformer exists.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(mkdirs(new File(Configure.home, "weaving/test.jar"))))) {
			// Flags 0 recompute neither frames nor maximums; the renamed class keeps its own.
			ClassWriter cw = new ClassWriter(0);
			// The remapper rewrites every reference to the weaving class's name, including its own
			// name, to com/example/Target.
			new ClassReader(bytes("com/example/weaving/Target")).accept(new ClassRemapper(cw, new SimpleRemapper("com/example/weaving/Target", "com/example/Target")), 0);
			jar.putNextEntry(new JarEntry("com/example/Target.class"));
			jar.write(cw.toByteArray());
		} catch (Exception e) {
			// A failure here fails class initialization, so every test that uses this loader fails
			// with it.
			throw new IllegalStateException(e);
		}
	}

	final AgentTransformer transformer = new AgentTransformer();

	TransformingLoader() {
		// The parent is the test class loader, which supplies everything except com.example
		// classes.
		super(TransformingLoader.class.getClassLoader());
	}

	private static File mkdirs(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

	static byte[] bytes(String internalName) throws Exception {
		try (InputStream in = TransformingLoader.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
			// Reads the class file unchanged from the class path.
			return in.readAllBytes();
		}
	}

	@SuppressWarnings("unchecked")
	<T> T make(String name, Object... args) throws Exception {
		// Uses the first public constructor, and the arguments must fit it.
		return (T) loadClass(name).getConstructors()[0].newInstance(args);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The agent's own classes come from the parent, so test code and woven code share one set
		// of statics, such as the OpenMxEng counters.
		if (!name.startsWith("com.example.")) {
			return super.loadClass(name, resolve);
		}
		// Locking per name as ClassLoader expects, then checking findLoadedClass, keeps two
		// threads from defining the same class twice.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c != null) {
				return c;
			}
			try {
				byte[] b = bytes(name.replace('.', '/'));
				byte[] woven = transformer.transform(this, name.replace('.', '/'), null, null, b);
				// A null result means the transformer left the class alone, so the original bytes
				// are defined.
				b = woven == null ? b : woven;
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
