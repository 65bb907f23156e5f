/*
 * Builds an HttpCtx from Tomcat Catalina connector objects. A request of any other type yields an
 * empty context. Anything thrown is printed and returns null.
 */
package valvadex.xtra.jakarta;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

public class HttpValveTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		try {
			HttpCtx ctx = new HttpCtx();
			if (req instanceof org.apache.catalina.connector.Request) {
				ctx.request = new ConnectorRequestWrap((org.apache.catalina.connector.Request) req);
				ctx.response = new ConnectorResponseWrap(	(org.apache.catalina.connector.Response) res);
			}
			return ctx;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
