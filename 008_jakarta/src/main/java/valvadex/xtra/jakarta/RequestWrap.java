package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Adapts any jakarta servlet request: the connector adapter's code serves it unchanged.
 */
public class RequestWrap extends ConnectorRequestWrap {
	public RequestWrap(HttpServletRequest req) {
		super(req);
	}
}
