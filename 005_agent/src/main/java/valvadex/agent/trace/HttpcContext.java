/*
 * Holds an HTTP-call step and the time it started, taken when constructed.
 */
package valvadex.agent.trace;

import valvadex.lang.step.HttpcStep;
import valvadex.util.DateUtil;

public class HttpcContext {
	public final HttpcStep step;
	public final long start = DateUtil.now();

	public HttpcContext(HttpcStep step) {
		this.step = step;
	}
}
