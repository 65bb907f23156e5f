package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String url;
	public String host;
	public int port;
	public long stepId;
}
