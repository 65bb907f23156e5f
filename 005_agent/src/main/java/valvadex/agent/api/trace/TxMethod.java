package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStep;
import valvadex.util.DateUtil;

public class TxMethod {
	/**
	 * Opens a method step of the thread's transaction; null outside one.
	 */
	public static TxMethodCtx start(int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		MethodStep step = new MethodStep();
		step.hash = hash;
		step.name = name;
		step.start_time = ctx.getElapsedTime();
		ctx.profile.add(step);
		return new TxMethodCtx(step);
	}

	public static void end(TxMethodCtx mctx, Throwable thr) {
		if (mctx == null) {
			return;
		}
		mctx.step.elapsed = (int) (DateUtil.now() - mctx.start);
		mctx.step.error = thr == null ? null : thr.toString();
	}
}
