package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.lang.pack.TxRecordPack;
import valvadex.util.KeyGen;

/**
 * Keeps each thread's transaction and the count of active ones.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	/**
	 * Runs the thread in ctx (null for none) without starting or ending it; returns the context
	 * that the thread had.
	 */
	public static TraceContext setLocalContext(TraceContext ctx) {
		TraceContext prev = local.get();
		local.set(ctx);
		return prev;
	}

	/**
	 * Makes ctx the thread's transaction. Unless inbound headers gave it one, it draws its mtid:
	 * mtrace_rate percent of transactions get one, all with mtrace_alltx_enabled.
	 */
	public static void start(TraceContext ctx) {
		if (ConfMTrace.mtrace_enabled && !ctx.mtid_build_checked) {
			long next = KeyGen.next();
			boolean drawn = ConfMTrace.mtrace_rate > 0 && (ConfMTrace.mtrace_alltx_enabled || Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate);
			ctx.mtid = drawn ? next : 0;
			ctx.mtid_build_checked = true;
		}
		local.set(ctx);
		synchronized (TraceContextManager.class) {
			OpenMxEng.application_active_requests++;
		}
	}

	/**
	 * Ends ctx and sends its record.
	 */
	public static void end(TraceContext ctx, Throwable thr) {
		if (local.get() == ctx) {
			local.remove();
		}
		TxRecordPack p = new TxRecordPack();
		p.elapsed = ctx.getElapsedTime();
		p.error = thr == null ? null : thr.toString();
		synchronized (TraceContextManager.class) {
			OpenMxEng.application_active_requests--;
			OpenMxEng.update(p.elapsed, thr != null);
		}
		p.txid = ctx.txid;
		p.service = ctx.service;
		p.status = ctx.status;
		p.mtid = ctx.mtid;
		p.mdepth = ctx.mdepth;
		p.caller_poid = ctx.mcaller_poid;
		p.caller_txid = ctx.mcaller_txid;
		p.caller_stepId = ctx.mcaller_stepId;
		p.wclientId = ctx.wclientId;
		p.steps.addAll(ctx.profile);
		DataPackSender.send(p);
	}
}
