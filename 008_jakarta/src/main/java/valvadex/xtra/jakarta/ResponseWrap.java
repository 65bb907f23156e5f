package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Adapts any jakarta servlet response: the connector adapter's code serves it unchanged.
 */
public class ResponseWrap extends ConnectorResponseWrap {
	public ResponseWrap(HttpServletResponse res) {
		super(res);
	}
}
