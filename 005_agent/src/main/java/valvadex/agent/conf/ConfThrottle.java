package valvadex.agent.conf;

public class ConfThrottle {
	public static boolean throttle_enabled = false;
	/** Active transactions allowed; past it a new request is rejected. */
	public static int throttle_limit = 100;
	public static String throttle_rejected_redirect = "";
	public static String throttle_rejected_html = "<html><body>Too many requests. Please try again later.</body></html>";
	public static String throttle_rejected_html_content_type = "text/html";
}
