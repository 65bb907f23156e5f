package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;

/**
 * Called by the methods that hook_httpc_name_patterns names: each call is an HTTP-call step named
 * class.method, and its step id waits in ctx.httpc_stepId for the next request that is built.
 */
public class TraceHttpc {
	private static final ThreadLocal<HttpcContext> open = new ThreadLocal<HttpcContext>();

	public static void startName(String className, String methodName, String url) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = className + "." + methodName;
		spec.url = url;
		spec.stepId = ctx.httpc_stepId = TraceContext.getNextCallerStepId();
		open.set(TxHttpC.startHttpCall(spec));
	}

	public static void endName(Object ret) {
		HttpcContext hctx = open.get();
		open.remove();
		TxHttpC.endHttpCall(hctx, 0, null, null);
	}
}
