/*
 * Holds the wclient_cookie_domain setting and the _has_wclient_cookie_domain flag.
 */
package valvadex.agent.conf;

public class ConfUser {
	public static String wclient_cookie_domain = "";
	public static boolean _has_wclient_cookie_domain;
}
