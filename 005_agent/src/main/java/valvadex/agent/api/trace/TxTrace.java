package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	/**
	 * Starts a transaction on this thread; null when the thread is already in one.
	 */
	public static TraceContext startTx(int hash, String name) {
		if (TraceContextManager.getLocalContext() != null) {
			return null;
		}
		TraceContext ctx = new TraceContext(name);
		TraceContextManager.start(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx != null) {
			TraceContextManager.end(ctx, thr);
		}
	}
}
