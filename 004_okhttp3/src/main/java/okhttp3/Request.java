/*
 * Adds trace-propagation headers to outgoing OkHttp requests when the agent's tracing is on.
 * Builder.build reads the thread's local trace context, adds headers under configured keys, clears
 * the context's pending step id, and then runs the woven original build through OriginMethod.call.
 * The Request constructor copies the builder's stepId field.
 */
package okhttp3;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class Request {
    public long stepId;

    public abstract HttpUrl url();

    public void weaveTest() {}

    Request(Builder builder) {
        stepId = builder.stepId;
    }

    @Weaving
    public class Builder {
        Headers.Builder headers;
        private long stepId;
        private boolean isFirstCall = true;

        public Request build() {
            long stepId = 0L;
            try {
                if (ConfMTrace.mtrace_enabled && headers != null) {
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    // Headers are added only while a nonzero step id is pending; clearing it below
                    // means each pending step is used by one build.
                    if (ctx != null && ctx.httpc_stepId != 0L) {
                        headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

                        if (ConfMTrace.stat_mtrace_enabled) {
                            headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                        }

                        if (ConfMTrace.mtid_mtrace_enabled) {
                            if (ctx.mtid != 0L) {
                                // The step id stays 0 unless both the mtid flag and ctx.mtid are
                                // set, so the traceparent value may receive 0.
                                stepId = ctx.httpc_stepId;
                                headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
                            }
                        }

                        if (ConfMTrace.mtrace_traceparent_enabled) {
                            headers.add(ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId));
                        }
                        ctx.httpc_stepId = 0L;
                    }
                }
            } catch (Throwable t) {
                // Failures are logged and swallowed so the original build always runs.
                Logger.println("OKHTTP3-4.4", 10, t);
            }
            return (Request) OriginMethod.call();
        }
    }
}
