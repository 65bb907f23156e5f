/*
 * Builds an HttpCtx from plain servlet request and response objects by wrapping them in
 * RequestWrap and ResponseWrap. Any failed cast prints a stack trace and yields null.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

public class HttpTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		try {
			HttpCtx ctx = new HttpCtx();
			ctx.request = new RequestWrap((HttpServletRequest) req);
			ctx.response = new ResponseWrap((HttpServletResponse) res);
			return ctx;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

}
