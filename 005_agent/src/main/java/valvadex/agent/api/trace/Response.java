package valvadex.agent.api.trace;

/**
 * An HTTP response as the agent answers through it.
 */
public interface Response {
	int getStatus();

	boolean sendMessage(String text);

	boolean sendHtml(String html);

	boolean sendRedirect(String url);

	boolean setNewClientCookie(long wclientid);

	String getHeader(String key);
}
