package okhttp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class RequestWeavingTest {
	@Test
	void hookedCallIsAStepWhoseIdTheHeadersCarry() throws Exception {
		String url = Kit.farServer();
		TraceContext ctx = TxTrace.startTx(0, "okhttp3-4.4");
		new OkHttpClient().newCall((Request) Kit.build("okhttp3.Request$Builder", url + "/in")).execute().close();
		TxTrace.endTx(ctx, null);
		Headers in = Kit.received.get(0);
		assertEquals(1, in.get("x-valvadex-poid").size());
		String stepId = in.getFirst("x-valvadex-caller").split(",")[3];
		assertTrue(in.getFirst("traceparent").contains("-" + String.format("%16s", stepId).replace(' ', '0') + "-"));
		assertTrue(Kit.next("service=okhttp3-4.4 ").contains("HTTPC okhttp3.internal.connection.RealCall.execute status=0 stepid=" + stepId + " "));
	}
}
