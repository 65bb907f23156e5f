package feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class ClientWeavingTest {
	interface Api {
		@RequestLine("GET /in")
		Response in();

		@RequestLine("GET /missing")
		Response missing();
	}

	@Test
	void callsAreStepsAndCarryTraceHeaders() throws Exception {
		String url = Kit.farServer();
		Api api = Feign.builder().retryer(Retryer.NEVER_RETRY).target(Api.class, url);
		Api down = Feign.builder().retryer(Retryer.NEVER_RETRY).target(Api.class, "http://localhost:1");
		TraceContext ctx = TxTrace.startTx(0, "feign");
		api.in().close();
		api.missing().close();
		assertInstanceOf(ConnectException.class, assertThrows(RetryableException.class, down::in).getCause());
		TxTrace.endTx(ctx, null);

		String caller = Kit.received.get(0).getFirst("x-valvadex-caller");
		assertEquals(TraceContext.transferPOID(), Kit.received.get(0).getFirst("x-valvadex-poid"));
		String record = Kit.next("service=feign ");
		String host = url.substring("http://".length());
		assertTrue(record.contains("HTTPC FeignClient " + host + "/in status=200 stepid=" + caller.split(",")[3] + " "));
		assertTrue(record.contains("HTTPC FeignClient " + host + "/missing status=404 reason=Not Found "));
		assertTrue(record.contains("HTTPC FeignClient localhost:1/in status=0 ") && record.contains("error=java.net.ConnectException"));
	}
}
