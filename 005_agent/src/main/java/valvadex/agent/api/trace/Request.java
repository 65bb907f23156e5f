package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * An HTTP request as the agent reads it. The sessions are Object so that javax and jakarta
 * adapters can both return their own HttpSession.
 */
public interface Request {
	Enumeration getHeaderNames();

	Enumeration getParameterNames();

	String getHeader(String key);

	String getParameter(String key);

	String getRequestURI();

	StringBuffer getRequestURL();

	String getMethod();

	String getQueryString();

	String getContentType();

	String getRemoteAddr();

	void setCharacterEncoding(String enc);

	@Deprecated
	long getWClientId();

	boolean isSupportAttr();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);

	Object getSession();

	Object getSession(boolean create);

	String getRequestedSessionId();
}
