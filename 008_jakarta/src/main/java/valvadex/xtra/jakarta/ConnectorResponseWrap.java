/*
 * Adapts a servlet response to the agent's Response interface. Status and header reads are
 * forwarded. The send methods write text, HTML or a redirect, and log failures instead of
 * throwing. The HTML content type comes from throttle configuration, and the cookie domain from
 * user configuration.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ConnectorResponseWrap implements Response {

	HttpServletResponse res;

	public ConnectorResponseWrap(HttpServletResponse res) {
		this.res = res;
	}

	public int getStatus() {		
		return this.res.getStatus();
	}

	public boolean sendMessage(String text) {
		try {
			this.res.getWriter().println(text);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		// Returns true even when writing failed; the failure only reaches the log under code A500.
		return true;
	}

	public boolean sendHtml(String html) {
		try {
			// Content type and encoding are set before getWriter, since the charset is fixed once
			// a writer is obtained.
			this.res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			this.res.setCharacterEncoding("UTF8");
			this.res.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}
	public boolean sendRedirect(String url) {
		try {
			this.res.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
		return true;
	}
	public boolean setNewClientCookie(long wclientid) {

		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		// Integer.MAX_VALUE keeps the cookie effectively permanent, and path / sends it with every
		// URL of the host.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
		if (ConfUser._has_wclient_cookie_domain) {
			c.setDomain(ConfUser.wclient_cookie_domain);
		}
		res.addCookie(c);
		return true;
	}

	public String getHeader(String key) {
		return this.res.getHeader(key);
	}

}
