/*
 * Adapts a Tomcat connector request to the agent's Request trace interface by forwarding each call
 * to the wrapped request. setCharacterEncoding drops an unsupported-encoding error, getWClientId
 * always returns 0, and isSupportAttr reports true, so attribute reads and writes go straight to
 * the request.
 */
package valvadex.xtra.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import valvadex.agent.api.trace.Request;

public class ConnectorRequestWrap implements Request {
	/**
	 * Set once by the constructor with no null check, so a null here only fails when a method is
	 * first called.
	 */
	org.apache.catalina.connector.Request req;
	public ConnectorRequestWrap(org.apache.catalina.connector.Request req) {
		this.req=req;
	}
	@Override
	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}

	@Override
	public Enumeration getParameterNames() {
		return req.getParameterNames();
	}

	@Override
	public String getHeader(String key) {
		return req.getHeader(key);
	}

	@Override
	public String getParameter(String key) {
		return req.getParameter(key);
	}

	@Override
	public String getRequestURI() {
		return req.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() {
		return req.getRequestURL();
	}

	@Override
	public String getMethod() {
		return req.getMethod();
	}

	@Override
	public String getQueryString() {
		return req.getQueryString();
	}

	@Override
	public String getContentType() {
		return req.getContentType();
	}

	@Override
	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	@Override
	public void setCharacterEncoding(String enc) {
		try {
			// The checked exception is swallowed, so callers get no signal that the encoding was
			// rejected.
			req.setCharacterEncoding(enc);
		} catch (UnsupportedEncodingException e) {}
	}

	@Override
	@Deprecated
	public long getWClientId() {
		// Constant 0, since this wrapper never reads a client id from the request.
		return 0;
	}

	@Override
	public boolean isSupportAttr() {
		return true;
	}

	@Override
	public Object getAttribute(String key) {
		return req.getAttribute(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		req.setAttribute(key, value);
	}

	@Override
	public HttpSession getSession() {
		return req.getSession();
	}

	@Override
	public HttpSession getSession(boolean create) {
		return req.getSession(create);
	}

	@Override
	public String getRequestedSessionId() {
		return req.getRequestedSessionId();
	}

}
