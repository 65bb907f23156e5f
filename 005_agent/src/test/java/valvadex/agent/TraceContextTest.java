/*
 * Round-trips ids between two TraceContexts through the transfer strings a caller sends and a
 * callee parses.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvadex.agent.trace.TraceContext;

class TraceContextTest {
	@Test
	void transferStringsParseBackIntoTheSameIds() {
		TraceContext caller = new TraceContext("/front");
		caller.mtid = -5;
		caller.mdepth = 1;
		TraceContext callee = new TraceContext("/back");
		callee.setCallerPOID(TraceContext.transferPOID());
		// The callee takes the caller's mtid, its depth plus one (1 becomes 2), its txid and the
		// given step id.
		callee.setTransferMTID_CALLERTX(caller.transferMTID_CALLERTX(0xabcL));
		callee.setTransferSPEC_URL1(caller.transferSPEC_URL1());
		assertEquals(-5, callee.mtid);
		assertEquals(2, callee.mdepth);
		assertEquals(caller.txid, callee.mcaller_txid);
		assertEquals(0xabcL, callee.mcaller_stepId);
		assertEquals(Long.parseUnsignedLong(TraceContext.transferPOID(), 32), callee.mcaller_poid);
		assertEquals("/front".hashCode(), callee.mcaller_url);
		// The trace id holds mtid in its low 64 bits: -5 is fffffffffffffffb in two's complement,
		// after 16 zeros, and the step id 0xabc is padded to 16 hex digits.
		assertEquals("00-0000000000000000fffffffffffffffb-0000000000000abc-01", caller.transferMTID_TRACEPARENT(0xabcL));

		// A transfer string with an unparsable field leaves the mtid as it was.
		callee.setTransferMTID_CALLERTX("1,x,2,3");
		assertEquals(-5, callee.mtid);
	}
}
