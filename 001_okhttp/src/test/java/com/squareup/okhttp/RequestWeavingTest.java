package com.squareup.okhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class RequestWeavingTest {
	@Test
	void buildAddsTraceHeadersInsideATransactionOnly() throws Exception {
		String url = Kit.farServer();
		OkHttpClient client = new OkHttpClient();
		TraceContext ctx = TxTrace.startTx(0, "okhttp2");
		Request req = (Request) Kit.build("com.squareup.okhttp.Request$Builder", url + "/in");
		client.newCall(req).execute().body().close();
		TxTrace.endTx(ctx, null);
		Headers in = Kit.received.get(0);
		assertEquals(TraceContext.transferPOID(), in.getFirst("x-valvadex-poid"));
		assertEquals(ctx.transferMTID_CALLERTX(req.stepId), in.getFirst("x-valvadex-caller"));
		assertEquals(ctx.transferMTID_TRACEPARENT(req.stepId), in.getFirst("traceparent"));

		client.newCall((Request) Kit.build("com.squareup.okhttp.Request$Builder", url + "/out")).execute().body().close();
		assertNull(Kit.received.get(1).getFirst("x-valvadex-poid"));
	}

	@Test
	void buildWithoutUrlThrowsAsTheLibraryDoes() throws Exception {
		Object builder = Class.forName("com.squareup.okhttp.Request$Builder").getConstructor().newInstance();
		assertEquals("url == null", assertThrows(InvocationTargetException.class, () -> builder.getClass().getMethod("build").invoke(builder)).getCause().getMessage());
	}
}
