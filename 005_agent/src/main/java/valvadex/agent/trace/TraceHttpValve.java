package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.HttpTraceLoader;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

/**
 * Called by the woven valve: one transaction per request, named by its URI. The state handed back
 * to the valve is the TraceContext, or null for a valve nested in a request already traced.
 */
public class TraceHttpValve {
	private static final HttpTraceLoader javax = new HttpTraceLoader("http.jar", "valvadex.xtra.http.HttpValveTrace");
	private static final HttpTraceLoader jakarta = new HttpTraceLoader("jakarta.jar", "valvadex.xtra.jakarta.HttpValveTrace");
	private static final String COOKIE = "VALVADEX=";

	public static Object startJavaxValve(Object req, Object res) {
		return start(javax, req, res);
	}

	public static Object startJakartaValve(Object req, Object res) {
		return start(jakarta, req, res);
	}

	private static Object start(HttpTraceLoader loader, Object req, Object res) {
		if (TraceContextManager.getLocalContext() != null) {
			return null;
		}
		try {
			HttpCtx http = loader.wrap(req, res);
			if (http == null || http.request == null) {
				return null;
			}
			Request q = http.request;
			TraceContext ctx = new TraceContext(q.getRequestURI());
			ctx.http = http;
			String poid = q.getHeader(ConfMTrace._trace_mtrace_poid_key);
			if (ConfMTrace.mtrace_enabled && poid != null) {
				ctx.setCallerPOID(poid);
				String caller = q.getHeader(ConfMTrace._trace_mtrace_caller_key);
				if (ConfMTrace.mtid_mtrace_enabled && caller != null) {
					ctx.setTransferMTID_CALLERTX(caller);
				}
				String spec = q.getHeader(ConfMTrace._trace_mtrace_spec_key1);
				if (ConfMTrace.stat_mtrace_enabled && spec != null) {
					ctx.setTransferSPEC_URL1(spec);
				}
			}
			ctx.wclientId = clientId(q.getHeader("cookie"));
			if (ctx.wclientId == 0) {
				ctx.wclientId = KeyGen.next();
				http.response.setNewClientCookie(ctx.wclientId);
			}
			TraceContextManager.start(ctx);
			return ctx;
		} catch (Throwable t) {
			Logger.println("A201", 10, t);
			return null;
		}
	}

	/** The id in the VALVADEX cookie, 0 when there is none. */
	private static long clientId(String cookie) {
		int i = cookie == null ? -1 : cookie.indexOf(COOKIE);
		if (i < 0) {
			return 0;
		}
		int end = cookie.indexOf(';', i);
		try {
			return Hexa32.toLong32(cookie.substring(i + COOKIE.length(), end < 0 ? cookie.length() : end).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Past throttle_limit active transactions, answers the request itself (a redirect when
	 * throttle_rejected_redirect is set, else throttle_rejected_html), ends its transaction and
	 * returns non-null, so that the valve returns without running.
	 */
	public static Object reject(Object state) {
		if (!(state instanceof TraceContext) || !ConfThrottle.throttle_enabled
				|| OpenMxEng.application_active_requests <= ConfThrottle.throttle_limit) {
			return null;
		}
		TraceContext ctx = (TraceContext) state;
		Response res = ctx.http.response;
		if (StringUtil.isEmpty(ConfThrottle.throttle_rejected_redirect)) {
			res.sendHtml(ConfThrottle.throttle_rejected_html);
		} else {
			res.sendRedirect(ConfThrottle.throttle_rejected_redirect);
		}
		endHttpService(ctx, null);
		return ctx;
	}

	/**
	 * Ends the transaction with the response's status. The servlet's exception, which the
	 * container keeps as a request attribute, is its error when the valve itself did not throw.
	 */
	public static void endHttpService(Object state, Throwable thr) {
		if (!(state instanceof TraceContext)) {
			return;
		}
		TraceContext ctx = (TraceContext) state;
		try {
			ctx.status = ctx.http.response.getStatus();
			Request q = ctx.http.request;
			Object err = q.getAttribute("javax.servlet.error.exception");
			if (err == null) {
				err = q.getAttribute("jakarta.servlet.error.exception");
			}
			if (thr == null && err instanceof Throwable) {
				thr = (Throwable) err;
			}
		} catch (Throwable t) {
			Logger.println("A202", 10, t);
		}
		TraceContextManager.end(ctx, thr);
	}
}
