package com.squareup.okhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class RequestWeavingTest {
	/** The library's own builder: this module's classes stand in for it at compile time only. */
	private static Request build(String url) throws Exception {
		Object builder = Class.forName("com.squareup.okhttp.Request$Builder").getConstructor().newInstance();
		builder.getClass().getMethod("url", String.class).invoke(builder, url);
		return (Request) builder.getClass().getMethod("build").invoke(builder);
	}

	@Test
	void buildAddsTraceHeadersInsideATransactionOnly() throws Exception {
		String url = Kit.farServer();
		OkHttpClient client = new OkHttpClient();
		TraceContext ctx = TxTrace.startTx(0, "okhttp2");
		Request req = build(url + "/in");
		client.newCall(req).execute().body().close();
		TxTrace.endTx(ctx, null);
		Headers in = Kit.received.get(0);
		assertEquals(TraceContext.transferPOID(), in.getFirst("x-valvadex-poid"));
		assertEquals(ctx.transferMTID_CALLERTX(req.stepId), in.getFirst("x-valvadex-caller"));
		assertEquals(ctx.trasferMTID_TRACEPARENT(req.stepId), in.getFirst("traceparent"));

		client.newCall(build(url + "/out")).execute().body().close();
		assertNull(Kit.received.get(1).getFirst("x-valvadex-poid"));
	}
}
