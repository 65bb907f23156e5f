/*
 * Builds an HttpCtx from raw request and response objects. It fills in the connector wrappers only
 * when the request is a Tomcat connector Request, and returns an empty context otherwise.
 */
package valvadex.xtra.http;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

public class HttpValveTrace implements IHttpTrace {

	@Override
	public HttpCtx wrap(Object req, Object res) {
		try {
			HttpCtx ctx = new HttpCtx();
			if(req instanceof Request) {
				ctx.request=new ConnectorRequestWrap((Request)req);
				// The response cast is unchecked, so a mismatched type ends in the catch and
				// returns null.
				ctx.response=new ConnectorResponseWrap((Response)res);
			}
			return ctx;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
}
