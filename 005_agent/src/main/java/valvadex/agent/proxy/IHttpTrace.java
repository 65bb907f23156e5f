package valvadex.agent.proxy;

/**
 * Adapts a server's request and response objects; made by an xtra jar.
 */
public interface IHttpTrace {
	HttpCtx wrap(Object req, Object res);
}
