/*
 * Profiles Kafka record headers on the consuming side and restores cross-service trace links from
 * them into a TraceContext, and writes the matching headers on the producing side. recvKafkaHeader
 * copies the headers into a string map. It may then record them as a KAFKA-HEADERS message step,
 * and when mtrace is on it parses the traceparent, POID, caller, spec and custom-id entries into
 * the context, using createId for the mtid when none arrived. sendKafkaHeader reads the thread's
 * local context, adds the POID, spec, caller and traceparent headers, and returns the caller step
 * id it used.
 */
package valvadex.spring2_1;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

    /**
     * Shared budget for logging traceparent parse failures; each failure decrements it, and with
     * the `>= 0` check the first 31 failures are logged.
     */
    static int mtraceErrorCount = 30;
    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
        if (ctx == null)
            return;

        Configure conf=Configure.getInstance();
        boolean trace_kafka_header_enabled=conf.getBoolean("trace_kafka_header_enabled", false);
        // Headers are not read at all when neither header profiling nor mtrace is enabled.
        if(!trace_kafka_header_enabled && ConfMTrace.mtrace_enabled==false){
            return;
        }
        Map<String, String> mapHeader=new HashMap<String, String>();
        if(headers!=null){
            // A later header with the same key overwrites an earlier one. Values longer than 1024
            // bytes are cut to their first 1024 bytes and decoded with the platform default
            // charset. A null value is stored as the text "null". If reading or decoding throws,
            // the byte count is stored, which is 0 when value() itself failed.
            headers.forEach(h->{
                int len=0;
                try {
                    byte[] b=h.value();
                    if(b==null){
                        mapHeader.put(h.key(), "null");
                    }else{
                        len=b.length;
                        if(len>1024){
                            mapHeader.put(h.key(),new String(b,0,1024));
                        }else {
                            mapHeader.put(h.key(),new String(b));
                        }
                    }
                } catch (Exception e1) {
                    mapHeader.put(h.key(),"byte["+len+"]");
                }
            });
        }

        if(trace_kafka_header_enabled) {
            int start_time=ctx.getElapsedTime();
            // Registering the fixed text under its hash lets the step's hash be resolved back to
            // "KAFKA-HEADERS".
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
            MessageStep step=new MessageStep();
            step.hash=hash;
            step.start_time=start_time;
            StringBuilder vb = new StringBuilder();
            // Each header becomes a "key=value" line in HashMap iteration order; keys listed in
            // trace_http_header_ignore_keys show "#" instead of their value.
            for (String key : mapHeader.keySet()){
                vb.append(key).append("=");
                if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                }else{
                    vb.append("#").append("\n");
                }
            }
            step.desc=vb.toString();
            ctx.profile.add(step);
        }

        if(ConfMTrace.mtrace_enabled) {

            boolean hasTraceparentKey = false;
            long traceparentStepId = 0;
            String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
            if (traceparent != null) {
                hasTraceparentKey = true;
                String parent_id = null;
                // A value split on "-" needs at least four fields. Field 1 is the trace id, and
                // the characters from index 16 onward are parsed as unsigned hex into mtid; for
                // example, a tail of "00000000000000ff" gives mtid 255. A nonzero mtid marks the
                // id as checked, so no new one is generated later.
                String[] parts = traceparent.trim().split("-");
                if (parts.length >= 4) {
                    String mcallerTraceIdValue = parts[1];
                    ctx.mcallerTraceparentValue=mcallerTraceIdValue;
                    try {
                        parent_id = mcallerTraceIdValue.substring(16);
                        ctx.mtid = Long.parseUnsignedLong(parent_id, 16);
                        if (ctx.mtid != 0)
                            ctx.mtid_build_checked = true;

                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }
                    try {
                        // If field 2 fails to parse, traceparentStepId stays 0.
                        parent_id = parts[2];
                        ctx.mcaller_stepId = traceparentStepId = Long.parseUnsignedLong(parent_id, 16);
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }
                }
            }

                String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
                if (poid != null) {
                    ctx.setCallerPOID(poid);

                    if (ConfMTrace.mtid_mtrace_enabled) {
                        String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
                        if (caller != null) {
                            ctx.setTransferMTID_CALLERTX(caller);
                        }
                    }
                    if (ConfMTrace.stat_mtrace_enabled) {
                        String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                        if (val != null && val.length() > 0) {
                            ctx.setTransferSPEC_URL1(val);
                        }
                    }
                }

                // When a traceparent was present, its step id is put back if the POID handling
                // left mcaller_stepId different, and mcaller_txid is reset to 0.
                if (hasTraceparentKey && (traceparentStepId != ctx.mcaller_stepId)) {
                    ctx.mcaller_stepId = traceparentStepId;
                    ctx.mcaller_txid = 0;
                }

            if (ConfMTrace._custom_trace_header_enabled) {
                String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
                if (custid != null) {
                    ctx.customTrace(custid);
                }
            }
            // The flag is set even when createId returns 0, so sampling is decided once per
            // context.
            if (!ctx.mtid_build_checked) {
                ctx.mtid = createId();
                ctx.mtid_build_checked = true;
            }
        }
    }

    /**
     * With a rate of 0 or less, no id is sampled; with all-transactions mode on, every key is
     * kept. Otherwise (next/100)%100 yields 0..99 in absolute value, and the key is kept when this
     * is below the rate; for example, 123456 gives 34, which is kept when the rate exceeds 34.
     */
    static long createId(){
        if(ConfMTrace.mtrace_rate<=0){
            return 0;
        }
        if(ConfMTrace.mtrace_alltx_enabled){
            return KeyGen.next();
        }
        long next = KeyGen.next();
        if (Math.abs(((next / 100) % 100)) < ConfMTrace.mtrace_rate)
            return next;
        else
            return 0;
    }
    /**
     * Returns 0 when mtrace is off or no local context exists. The step id is nonzero only when
     * mtid mode is on and ctx.mtid is nonzero. If anything throws, the error is logged and the
     * step id reached so far is returned.
     */
    public static long sendKafkaHeader(Headers headers) {
        long stepId=0;
        try {
            if (!ConfMTrace.mtrace_enabled)
                return 0;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return 0;

            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
            }

            if (ConfMTrace.mtid_mtrace_enabled) {
                if (ctx.mtid != 0) {
                    stepId = TraceContext.getNextCallerStepId();
                    headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
                }
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                // The traceparent reuses stepId, which is 0 when no caller step was allocated
                // above.
                headers.add(ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId).getBytes());
            }
        }catch (Throwable e){
            Logger.println("A134", 10, e);
        }
        return stepId;
    }
}
