package okhttp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class RequestWeavingTest {
	/** The library's own builder: this module's classes stand in for it at compile time only. */
	private static Request build(String url) throws Exception {
		Object builder = Class.forName("okhttp3.Request$Builder").getConstructor().newInstance();
		builder.getClass().getMethod("url", String.class).invoke(builder, url);
		return (Request) builder.getClass().getMethod("build").invoke(builder);
	}

	@Test
	void hookedCallIsAStepWhoseIdTheHeadersCarry() throws Exception {
		String url = Kit.farServer();
		TraceContext ctx = TxTrace.startTx(0, "okhttp3-4.4");
		new OkHttpClient().newCall(build(url + "/in")).execute().close();
		TxTrace.endTx(ctx, null);
		Headers in = Kit.received.get(0);
		assertEquals(1, in.get("x-valvadex-poid").size());
		String stepId = in.getFirst("x-valvadex-caller").split(",")[3];
		assertTrue(in.getFirst("traceparent").contains("-" + String.format("%16s", stepId).replace(' ', '0') + "-"));
		assertTrue(Kit.next("service=okhttp3-4.4 ").contains("HTTPC okhttp3.internal.connection.RealCall.execute status=0 stepid=" + stepId + " "));
	}
}
