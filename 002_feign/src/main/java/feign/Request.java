package feign;

import java.util.Collection;
import java.util.Map;

import valvadex.agent.api.weaving.Weaving;

/**
 * Merged into feign.Request: _append_ adds headers to the request's own. Client.java compiles
 * against the rest, which stays the library's.
 */
@Weaving
public abstract class Request {
	private Map<String, Collection<String>> headers;

	public abstract String url();

	public void _append_(Map<String, Collection<String>> more) {
		headers.putAll(more);
	}

	public static class Options {
	}
}
