package valvadex.agent.api.weaving;

import java.io.IOException;

/**
 * Markers for a weaving method's call of the library's own method. The weaver replaces each call
 * with a call of the original, passing the weaving method's own arguments, so these bodies never
 * run woven.
 */
public class OriginMethod {
	public static Object call() {
		return null;
	}

	public static Object callIOException() throws IOException {
		return null;
	}
}
