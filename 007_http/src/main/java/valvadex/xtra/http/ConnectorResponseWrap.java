/*
 * Adapts a Tomcat connector response to the agent's Response interface so agent code can write
 * text or HTML, redirect, or set a client-id cookie. Each send method catches any Throwable, logs
 * it with a code, and returns true whether or not the write succeeded.
 */
package valvadex.xtra.http;

import javax.servlet.http.Cookie;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ConnectorResponseWrap implements Response {
	org.apache.catalina.connector.Response res;
	public ConnectorResponseWrap(org.apache.catalina.connector.Response res) {
		this.res=res;
	}
	@Override
	public int getStatus() {
		return res.getStatus();
	}

	@Override
	public boolean sendMessage(String text) {
		try {
			res.getWriter().println(text);
		} catch (Throwable e) {
			Logger.println("A500",10, e.getMessage());
		}
		return true;
	}

	@Override
	public boolean sendHtml(String html) {
		try {
			res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			// The character encoding is set after the content type.
			res.setCharacterEncoding("UTF8");
			res.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500",10, e.getMessage());
		}
		return true;
	}
	@Override
	public boolean sendRedirect(String url) {
		try {
			res.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501",10, e.getMessage());
		}
		return true;
	}
	
	@Override
	public boolean setNewClientCookie(long wclientid) {
		// The long id is stored in its Hexa32 string form.
		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
        // Integer.MAX_VALUE seconds keeps the cookie effectively permanent.
        c.setMaxAge(Integer.MAX_VALUE);
        c.setPath("/");
       	// Without a configured domain, the browser scopes the cookie to the request host.
       	if (ConfUser._has_wclient_cookie_domain) {
       		c.setDomain(ConfUser.wclient_cookie_domain);
		}
        res.addCookie(c);
		return true;
	}
	
	@Override
	public String getHeader(String key) {
		return res.getHeader(key);
	}
}
