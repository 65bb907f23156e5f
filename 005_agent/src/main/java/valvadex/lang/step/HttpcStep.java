package valvadex.lang.step;

/**
 * An outgoing HTTP call; stepId is the id that the call's trace headers carry.
 */
public class HttpcStep extends Step {
	public String driver;
	public String url;
	public String host;
	public int port;
	public long stepId;
	public int status;
	public String reason;

	public String toString() {
		String where = (host == null ? "" : host + ":" + port) + (url == null ? "" : url);
		return text("HTTPC", (driver + " " + where).trim() + " status=" + status + (reason == null ? "" : " reason=" + reason) + " stepid="
				+ Long.toHexString(stepId));
	}
}
