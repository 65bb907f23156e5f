/*
 * Adds trace headers to an OkHttp request while it is built: the woven build() first runs
 * $transfer(), which reads config flags and the thread's trace context, appends headers, then
 * calls the original build, whose constructor copies stepId.
 */
package com.squareup.okhttp;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class Request {
	public long stepId;
	public abstract HttpUrl httpUrl(); 

	private Request(Builder builder) {
		this.stepId = builder.stepId;
	}
	@Weaving
	public class Builder {
		private long stepId;
		private com.squareup.okhttp.Headers.Builder headers;
		
		public Request build() {
			try {
				// Any failure is only printed, so the request is still built.
				$transfer();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return (Request) OriginMethod.call();
		}

		private void $transfer() {
			try {

				if (ConfMTrace.mtrace_enabled == false) {
					return;
				}
				if (headers == null)
					return;

				TraceContext ctx = TraceContextManager.getLocalContext();
				// Without a thread-local context nothing is added.
				if (ctx == null)
					return;
				headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

				if (ConfMTrace.stat_mtrace_enabled)
					headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				if (ConfMTrace.mtid_mtrace_enabled) {
					if (ctx.mtid != 0) {
						// A new step id is taken only for a nonzero mtid; otherwise traceparent
						// below reuses the current stepId.
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
					}
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId));
				}
			} catch (Throwable e) {
				Logger.println("OKHTTP2.7", 10, e);
			}
		}

	}

}
