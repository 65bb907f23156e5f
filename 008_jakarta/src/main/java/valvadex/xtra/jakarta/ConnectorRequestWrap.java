/*
 * Adapts a servlet request to the agent's Request interface by forwarding calls to the single
 * wrapped HttpServletRequest. HttpValveTrace builds it from a Tomcat connector request. Most
 * methods pass results through unchanged; the exceptions are the encoding setter, the client id
 * and the attribute-support flag.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import valvadex.agent.api.trace.Request;

public class ConnectorRequestWrap implements Request {

	HttpServletRequest req;

	public ConnectorRequestWrap(HttpServletRequest req) {
		this.req = req;
	}

	public Enumeration getHeaderNames(){
		return this.req.getHeaderNames();
	}
	public Enumeration getParameterNames() {
		return this.req.getParameterNames();
	}

	public String getHeader(String key) {
		return this.req.getHeader(key);
	}

	public String getParameter(String key) {
		return this.req.getParameter(key);
	}
	public String getRequestURI() {
		return this.req.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		return this.req.getRequestURL();
	}

	public String getMethod() {
		return this.req.getMethod();
	}

	public String getQueryString() {
		return this.req.getQueryString();
	}

	public String getContentType() {
		return this.req.getContentType();
	}
	public String getRemoteAddr() {
		return this.req.getRemoteAddr();
	}

	/**
	 * The UnsupportedEncodingException is discarded, so callers get no indication that the
	 * encoding was rejected.
	 */
	public void setCharacterEncoding(String enc) {
		try {
			this.req.setCharacterEncoding(enc);
		} catch (UnsupportedEncodingException e) {
		}
	}
	@Deprecated
	public long getWClientId() {
		// Always 0, so no client id is taken from this request.
		return 0;

	}

	public boolean isSupportAttr() {
		// True because getAttribute and setAttribute forward directly to the servlet request's
		// attributes.
		return true;
	}

	public Object getAttribute(String key) {
		return this.req.getAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		this.req.setAttribute(key, value);
	}

	public HttpSession getSession() {
		return this.req.getSession();
	}

	public HttpSession getSession(boolean create) {
		// With create false, the servlet API returns null when no session exists, so callers must
		// handle null.
		return this.req.getSession(create);
	}

	public String getRequestedSessionId() {
		return this.req.getRequestedSessionId();
	}
}
