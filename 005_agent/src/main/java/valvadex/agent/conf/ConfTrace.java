package valvadex.agent.conf;

import valvadex.util.StringSet;

public class ConfTrace {
	/** Header keys whose values are not recorded. */
	public static StringSet trace_http_header_ignore_keys = new StringSet();
}
