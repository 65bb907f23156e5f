/*
 * Weaves into okhttp3's Request so that, when tracing is enabled and the thread's trace context
 * has a pending HTTP-client step, Builder.build adds trace headers before running the original
 * build; url() and build() hand their results back through OriginMethod.call().
 */
package okhttp3;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public final  class Request {
	
	public long stepId;
	
	Request (Builder builder) {
		this.stepId = builder.stepId;
	}
	
	public HttpUrl url() {
		return (HttpUrl)OriginMethod.call();
	}
	@Weaving
	public class Builder {
		Headers.Builder headers;
		
		public Request build() {
			try {
                if (ConfMTrace.mtrace_enabled && headers != null) {
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    if (ctx != null && ctx.httpc_stepId != 0) {
                    	
                        headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                        if (ConfMTrace.stat_mtrace_enabled) {
                            headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1()); 
                        }
                        
                        // Stays 0 unless MTID tracing is on and ctx.mtid is nonzero, so the
                        // traceparent header may be built from step 0.
                        long stepId = 0;
                        
                        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                        	stepId = ctx.httpc_stepId;
                            headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
                        }
                        
                        if (ConfMTrace.mtrace_traceparent_enabled) {
                        	headers.add(ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId));
                        }
                        
                        // Clearing the pending step means a later build in the same context adds
                        // no headers until httpc_stepId is set again.
                        ctx.httpc_stepId = 0;
                    }
                }
            } catch (Throwable t) {
                // Any failure while adding headers is logged and swallowed, so the original build
                // still runs.
                Logger.println("weaving@okhttp3", 10, t);
            }
			// delegates to the original okhttp3 build()
			return (Request)OriginMethod.call();
		}
		
		private long stepId; 
	}
	
}
