/*
 * Records an outgoing Feign HTTP call in the agent's transaction trace, replacing the execute body
 * of Feign's default client. When the current thread has a trace context, it derives path, host
 * and port from the request URL, attaches trace headers through $$transfer, and opens a call
 * record with TxHttpC.startHttpCall. The request itself runs through OriginMethod.callIOException,
 * and the finally block always closes the record with status, reason and any IOException.
 */
package feign;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

@SkipLoad
public interface Client {
    @Weaving
    class Default implements Client {
        public Response execute(Request request, Request.Options options) throws IOException {
            HttpcContext hctx = null;
            Throwable thr = null;
            // With no context, hctx stays null and no headers are added, yet endHttpCall is still
            // reached.
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "FeignClient";
                try {
                    URL urlObj = new URL(request.url());
                    spec.url = urlObj.getPath();
                    if (StringUtil.isEmpty(spec.url)) {
                        spec.url = "/";
                    }

                    spec.host = urlObj.getHost();
                    spec.port = urlObj.getPort();
                    if (spec.port <= 0) {
                        if ("https".equals(urlObj.getProtocol())) {
                            spec.port = 443;
                        } else {
                            spec.port = 80;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A URL that cannot be parsed still gets traced, with empty url and host.
                    spec.url = "";
                    spec.host = "";
                }
                // Headers must be appended before the request runs; stepId stays 0 unless a caller
                // header was added.
                spec.stepId = $$transfer(request, ctx);
                hctx = TxHttpC.startHttpCall(spec);
            }
            Response res = null;
            try {
                // Only IOException is stored in thr; other exceptions reach finally with thr null
                // and status 0.
                res = (Response) OriginMethod.callIOException();
            } catch (IOException e) {
                thr = e;
                throw e;
            } finally {
                // res stays null when the original call failed
                int status = res == null ? 0 : res.status();
                // A 404 response passes its reason along, while a 200 passes null.
                String reason = res == null || status == 200 ? null : res.reason();
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            }
            return res;
        }

        // Adds the multi-transaction trace headers to the outgoing request
        long $$transfer(Request request, TraceContext ctx) {
            long stepId = 0;
            try {
                if (ConfMTrace.mtrace_enabled) {
                    Map<String, Collection<String>> headers = new HashMap<>();
                    headers.put(ConfMTrace._trace_mtrace_poid_key, $$to(TraceContext.transferPOID()));
                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.put(ConfMTrace._trace_mtrace_spec_key1, $$to(ctx.transferSPEC_URL1()));
                    }
                    // stepId is also passed to the traceparent header below, which therefore
                    // receives 0 when this branch is skipped.
                    if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                        stepId = TraceContext.getNextCallerStepId();
                        headers.put(ConfMTrace._trace_mtrace_caller_key, $$to(ctx.transferMTID_CALLERTX(stepId)));
                    }
                    if(ConfMTrace.mtrace_traceparent_enabled){
                        headers.put(ConfMTrace._trace_mtrace_traceparent_key, $$to(ctx.transferMTID_TRACEPARENT(stepId)));
                    }
                    request._append_(headers);
                }
            } catch (Throwable t) {
            }
            return stepId;
        }

        /**
         * Feign header values are collections, so each value is wrapped in a one-element list.
         */
        Collection<String> $$to(String value) {
            List<String> out = new ArrayList<>(1);
            out.add(value);
            return out;
        }
    }
}
