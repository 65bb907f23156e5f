/*
 * Exercises the test config's dynamic hooks on classes loaded by TransformingLoader and reads each
 * resulting record through Kit. Services open one transaction per outermost call, methods become
 * steps only inside one, access flags choose which methods are hooked, async stages join the
 * caller's transaction, and a record sent as a program ends still reaches a collector.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.agent.open.OpenMxEng;
import valvadex.test.Kit;

class DynaHookTest {
	/**
	 * JUnit makes a new instance for each test method, so each case gets its own loader and
	 * freshly woven classes.
	 */
	private final TransformingLoader loader = new TransformingLoader();
	/**
	 * Matches the first line of a record for the hooked Svc.run; the trailing space keeps longer
	 * names from matching.
	 */
	private static final String SERVICE = "service=com.example.Svc.run ";

	@Test
	void eachServiceCallIsOneTransaction() throws Exception {
		Function<Runnable, Object> svc = loader.make("com.example.Svc");
		assertEquals("done", svc.apply(() -> {
		}));
		// A normal return leaves no error in the record.
		assertFalse(Kit.next(SERVICE).contains("error="));

		RuntimeException boom = new RuntimeException("boom");
		// The hook must rethrow the very same exception, not a wrapper, and record it as the
		// error.
		assertSame(boom, assertThrows(RuntimeException.class, () -> svc.apply(() -> {
			throw boom;
		})));
		assertTrue(Kit.next(SERVICE).contains(" error=java.lang.RuntimeException: boom"));

		long total = OpenMxEng.application_requests_total;
		// A service called inside another belongs to the outer transaction, so the request total
		// rises by one, not two.
		svc.apply(() -> svc.apply(() -> {
		}));
		assertEquals(total + 1, OpenMxEng.application_requests_total);
		// Reads that single record so later reads on the shared stream do not see it.
		Kit.next(SERVICE);
	}

	@Test
	void methodsAreStepsInsideATransactionOnly() throws Exception {
		Function<Runnable, Object> svc = loader.make("com.example.Svc");
		Runnable repo = loader.make("com.example.Repo");
		// This call runs outside any transaction, so none of its methods may show up in the record
		// below.
		repo.run();
		svc.apply(repo);
		String[] lines = Kit.next(SERVICE).split("\n");
		// The header plus the METHOD steps run and find; prot, pkg and priv are not public and
		// stay unhooked under the default flags.
		assertEquals(3, lines.length);
		assertTrue(lines[1].contains("METHOD com.example.Repo.run "));
		assertTrue(lines[2].contains("METHOD com.example.Repo.find "));
	}

	@Test
	void accessLevelsFollowTheirKeys() throws Exception {
		// The flags are static, so they are set before a new loader weaves the classes and
		// restored in finally for later cases.
		DynaBCIMethod.isPublic = false;
		DynaBCIMethod.isPrivate = DynaBCIMethod.isProtected = DynaBCIMethod.isNone = true;
		try {
			TransformingLoader other = new TransformingLoader();
			Function<Runnable, Object> svc = other.make("com.example.Svc");
			svc.apply(other.make("com.example.Repo"));
		} finally {
			DynaBCIMethod.isPublic = true;
			DynaBCIMethod.isPrivate = DynaBCIMethod.isProtected = DynaBCIMethod.isNone = false;
		}
		String record = Kit.next(SERVICE);
		// The header plus prot, pkg and priv; the public run and find are now left out, making 4
		// lines.
		assertEquals(4, record.split("\n").length);
		assertTrue(record.contains("Repo.prot ") && record.contains("Repo.pkg ") && record.contains("Repo.priv "));
	}

	@Test
	void asyncWorkRunsInTheCallersTransaction() throws Exception {
		Function<Runnable, Object> svc = loader.make("com.example.Svc");
		Runnable repo = loader.make("com.example.Repo");
		BiFunction<Supplier<Object>, Function<Object, Object>, Object> async = loader.make("com.example.Async");
		svc.apply(() -> async.apply(() -> {
			repo.run();
			return 1;
		}, x -> {
			repo.run();
			return x;
		}));
		// The header plus run and find from each stage, 1 + 2 + 2 = 5 lines, shows both stages
		// were traced into the service's transaction.
		assertEquals(5, Kit.next(SERVICE).split("\n").length);
	}

	@Test
	void recordsQueuedAsTheProgramEndsReachTheCollector() throws Exception {
		// A fresh collector on a free port, so the child's agent connects here rather than to the
		// port Kit uses.
		try (ServerSocket collector = new ServerSocket(0)) {
			Path conf = Files.createTempFile("valvadex", ".conf");
			// The child reads a copy of the test config with server_port appended, pointing it at
			// this collector.
			Files.writeString(conf, Files.readString(Path.of(System.getProperty("valvadex.config"))) + "\nserver_port=" + collector.getLocalPort());
			// The child runs main below with the same class path, and inheritIO shows its output
			// in this test's console.
			Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), "-Dvalvadex.config=" + conf, DynaHookTest.class.getName()).inheritIO().start();
			// accept gives up after 10 seconds if the child never connects.
			collector.setSoTimeout(10000);
			try (Socket agent = collector.accept()) {
				// readAllBytes returns only when the child closes the connection, so the service
				// record must have been sent before the process ended.
				assertTrue(new String(agent.getInputStream().readAllBytes()).contains(SERVICE));
			}
			// Exit status 0 means the child's main finished without an uncaught exception.
			assertEquals(0, program.waitFor());
			Files.delete(conf);
		}
	}

	/** The program of the case above: one service call, then main returns. */
	public static void main(String[] args) throws Exception {
		// The type argument is given explicitly because the result is used at once, not assigned.
		new TransformingLoader().<Function<Runnable, Object>>make("com.example.Svc").apply(() -> {
		});
	}
}
