package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;
import valvadex.util.DateUtil;

public class TxHttpC {
	/**
	 * Opens an HTTP-call step of the thread's transaction; null outside one.
	 */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		HttpcStep step = new HttpcStep();
		step.start_time = ctx.getElapsedTime();
		step.driver = spec.driver;
		step.url = spec.url;
		step.host = spec.host;
		step.port = spec.port;
		step.stepId = spec.stepId;
		ctx.profile.add(step);
		return new HttpcContext(step);
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null) {
			return;
		}
		hctx.step.elapsed = (int) (DateUtil.now() - hctx.start);
		hctx.step.status = status;
		hctx.step.reason = reason;
		hctx.step.error = thr == null ? null : thr.toString();
	}
}
