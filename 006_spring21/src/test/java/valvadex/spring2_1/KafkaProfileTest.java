/*
 * Checks how KafkaProfile writes trace headers onto outgoing Kafka records and reads them back
 * into a receiving TraceContext, including W3C traceparent headers from other tracers and ones too
 * short or malformed to use.
 */
package valvadex.spring2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.test.Kit;

class KafkaProfileTest {
	private static String get(Headers headers, String key) {
		// Uses the last header under the key, decoded with the platform charset; null when absent.
		return headers.lastHeader(key) == null ? null : new String(headers.lastHeader(key).value());
	}

	private static TraceContext received(String traceparent) {
		TraceContext ctx = new TraceContext("kafka-recv");
		// Presets mtid 7 and mtid_build_checked, so a case can see whether parsing replaced them.
		ctx.mtid = 7;
		ctx.mtid_build_checked = true;
		KafkaProfile.recvKafkaHeader(ctx, "orders", new RecordHeaders().add("traceparent", traceparent.getBytes()));
		return ctx;
	}

	@Test
	void headersCarryTheSendersIdsToTheReceiver() throws Exception {
		Headers outside = new RecordHeaders();
		// With no transaction running, nothing is written and the step id is 0.
		assertEquals(0, KafkaProfile.sendKafkaHeader(outside));
		assertEquals(0, outside.toArray().length);

		TraceContext sender = TxTrace.startTx(0, "kafka-send");
		Headers headers = new RecordHeaders();
		// Inside a transaction, four headers are added and the returned step id is the one they
		// carry.
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		TxTrace.endTx(sender, null);
		assertEquals(TraceContext.transferPOID(), get(headers, "x-valvadex-poid"));
		assertEquals(sender.transferSPEC_URL1(), get(headers, "x-valvadex-spec"));
		assertEquals(sender.transferMTID_CALLERTX(stepId), get(headers, "x-valvadex-caller"));
		assertEquals(sender.transferMTID_TRACEPARENT(stepId), get(headers, "traceparent"));

		// An extra header the agent did not write; the records below show it masked as secret=#.
		headers.add("secret", "pw".getBytes());
		// Receiving twice from the same headers must yield the same ids both times.
		for (int i = 0; i < 2; i++) {
			TraceContext ctx = TxTrace.startTx(0, "kafka-recv");
			KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
			TxTrace.endTx(ctx, null);
			assertEquals(sender.mtid, ctx.mtid);
			assertEquals(stepId, ctx.mcaller_stepId);
			assertEquals(Long.parseUnsignedLong(TraceContext.transferPOID(), 32), ctx.mcaller_poid);
		}
		// The first line naming KAFKA-HEADERS must be a TEXT MESSAGE.
		assertTrue(Kit.next("KAFKA-HEADERS").startsWith("TEXT MESSAGE "));
		for (int i = 0; i < 2; i++) {
			// Each matching line is a TEXT line or a kafka-recv record; each must show the masked
			// secret and the poid header.
			String record = Kit.next("TEXT ", "service=kafka-recv ");
			assertTrue(record.contains("secret=#") && record.contains("x-valvadex-poid=" + TraceContext.transferPOID()));
		}

		TraceContext fresh = new TraceContext("kafka-recv");
		KafkaProfile.recvKafkaHeader(fresh, "orders", new RecordHeaders());
		// Without headers, the receiver builds its own nonzero mtid and marks it built.
		assertTrue(fresh.mtid_build_checked);
		assertNotEquals(0, fresh.mtid);
	}

	@Test
	void traceparentOfAnotherTracerKeepsItsTraceId() {
		TraceContext ctx = received("00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01");
		assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", ctx.mcallerTraceparentValue);
		// The low 16 hex digits of the 32-digit trace id, a3ce929d0e0e4736, become mtid, and the
		// parent span id becomes the caller step id.
		assertEquals(0xa3ce929d0e0e4736L, ctx.mtid);
		assertEquals(0x00f067aa0ba902b7L, ctx.mcaller_stepId);
		// Sending onward keeps the foreign trace id whole and puts in only the new step id, 1.
		assertEquals("00-4bf92f3577b34da6a3ce929d0e0e4736-0000000000000001-01", ctx.transferMTID_TRACEPARENT(1));

		TraceContext shortHeader = received("00-4bf92f3577b34da6");
		// A header cut short after the trace id field is ignored: mtid stays 7 and no trace id is
		// kept.
		assertEquals(7, shortHeader.mtid);
		assertNull(shortHeader.mcallerTraceparentValue);
		TraceContext malformed = received("00-zz-yy-01");
		assertEquals(7, malformed.mtid);
		// Non-hex fields are ignored too, leaving the preset mtid and a zero step id.
		assertEquals(0, malformed.mcaller_stepId);
	}
}
