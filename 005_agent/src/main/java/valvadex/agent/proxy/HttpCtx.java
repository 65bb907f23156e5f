/*
 * Pairs the wrapped request and response of one HTTP transaction.
 */
package valvadex.agent.proxy;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;

public class HttpCtx {
	public Request request;
	public Response response;
}
