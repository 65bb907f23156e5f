/*
 * Checks the agent inside the test JVM: the transformer rewrites only the classes the config
 * targets, weaving merges the test jar's Target into com.example.Target, and the OpenMetrics
 * engine counts requests into duration buckets and reports them to the collector that Kit reads.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.open.OpenMxEng;
import valvadex.test.Kit;
import valvadex.util.SysJMX;

class AgentTest {
	@Test
	void transformerRewritesTargetedClassesOnly() throws Exception {
		TransformingLoader loader = new TransformingLoader();
		byte[] svc = TransformingLoader.bytes("com/example/Svc");
		// A com.example class gets new bytes, while the same bytes under a java/lang name come
		// back null, meaning left unchanged.
		assertNotNull(loader.transformer.transform(loader, "com/example/Svc", null, null, svc));
		assertNull(loader.transformer.transform(loader, "java/lang/Svc", null, null, svc));
		// The woven Svc, loaded through the same loader, must still return its own result.
		Function<Runnable, Object> woven = loader.make("com.example.Svc");
		assertEquals("done", woven.apply(() -> {
		}));
	}

	@Test
	void weavingAppendsConstructorBodyAndCallsOriginalWithItsArguments() throws Exception {
		BiFunction<String, Integer, String> target = new TransformingLoader().make("com.example.Target", "ann");
		// The original greet saw the name ann from the constructor and the arguments bob and 2,
		// and weaving wrapped its output in brackets.
		assertEquals("[ann greets bob x2]", target.apply("bob", 2));
		// Only the weaving class declares note, so reading it by reflection shows the woven
		// constructor body ran.
		assertEquals("made for ann", target.getClass().getField("note").get(target));
	}

	@Test
	void openMxSendsRequestsInTheirBuckets() throws Exception {
		// The counters are static and shared with other tests, so each assertion compares against
		// the value read before these updates.
		long fast = OpenMxEng.application_request_duration_seconds_bucket0;
		long mid = OpenMxEng.application_request_duration_seconds_bucket1;
		long slow = OpenMxEng.application_request_duration_seconds_bucket2;
		long slowest = OpenMxEng.application_request_duration_seconds_bucket3;
		long count = OpenMxEng.application_request_duration_seconds_count;
		long sum = OpenMxEng.application_request_duration_seconds_sum;
		long total = OpenMxEng.application_requests_total;
		OpenMxEng.update(50, false);
		OpenMxEng.update(700, false);
		OpenMxEng.update(3000, false);
		// The failed 10 ms request counts only in the total. Buckets are cumulative: 50 ms lands
		// in 0.1, 0.5, 1 and +Inf, 700 ms in 1 and +Inf, 3000 ms only in +Inf, giving +1, +1, +2
		// and +3.
		OpenMxEng.update(10, true);
		// The interval and switch are set before getInstance, and the switch is cleared in finally
		// so later tests see the engine off.
		ConfPerfX.openmx_interval = 100;
		ConfPerfX.openmx_enabled = true;
		OpenMxEng.getInstance();
		try {
			// Each Kit.next skips ahead to the first matching line, so the expected lines must
			// arrive in this order.
			assertEquals("# HELP application_requests_total Total number of application requests.", Kit.next("# HELP"));
			assertEquals(fast + 1, value(Kit.next("{le=\"0.1\"")));
			assertEquals(mid + 1, value(Kit.next("{le=\"0.5\"")));
			assertEquals(slow + 2, value(Kit.next("{le=\"1\"")));
			assertEquals(slowest + 3, value(Kit.next("{le=\"+Inf\"")));
			assertEquals(count + 3, value(Kit.next("application_request_duration_seconds_count{")));
			// The sum is reported in seconds: 50 + 700 + 3000 = 3750 ms adds 3.75.
			assertEquals((sum + 3750) / 1000.0, value(Kit.next("application_request_duration_seconds_sum{")));
			assertEquals(total + 4, value(Kit.next("application_requests_total{")));
			// CPU time read after the report can only be at least the reported value.
			assertTrue(value(Kit.next("process_cpu_seconds_total{")) <= SysJMX.getProcessCPUnano() / 1e9);
		} finally {
			ConfPerfX.openmx_enabled = false;
		}
	}

	/**
	 * Parses the number after the last space of a sample line, e.g. 4 from a line ending in a
	 * space and 4.
	 */
	private static double value(String line) {
		return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
	}
}
