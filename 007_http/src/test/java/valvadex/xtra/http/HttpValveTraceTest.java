/*
 * Starts an embedded Tomcat with an ok servlet and a failing one, then checks through real HTTP
 * calls and the records Kit reads that the agent records each request with its status and error,
 * answers throttled requests itself without reaching the servlet, and sets a client cookie once,
 * recording its id afterwards.
 */
package valvadex.xtra.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.open.OpenMxEng;
import valvadex.test.Kit;

/** A Tomcat 9 under the agent of the test run (see the pom). */
class HttpValveTraceTest {
	/**
	 * Counts requests that reached the ok servlet, so the throttle case can prove none did.
	 */
	private static final AtomicInteger served = new AtomicInteger();
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		Tomcat tomcat = new Tomcat();
		// A base directory under target keeps Tomcat's work files in the build output.
		tomcat.setBaseDir("target/tomcat");
		// Port 0 takes a free port; the real one is read after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "ok", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) {
				served.incrementAndGet();
			}
		});
		Tomcat.addServlet(context, "boom", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) {
				throw new IllegalStateException("boom");
			}
		});
		context.addServletMappingDecoded("/ok", "ok");
		context.addServletMappingDecoded("/boom", "boom");
		// getConnector creates the default connector; without it, this Tomcat version opens no
		// HTTP listener.
		tomcat.getConnector();
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	private static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
		if (headers.length > 0) {
			// headers takes alternating names and values.
			req.headers(headers);
		}
		return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void eachRequestIsOneRecord() throws Exception {
		assertEquals(200, get("/ok").statusCode());
		String record = Kit.next("service=/ok ");
		// The ok servlet writes nothing, so the status is the default 200.
		assertTrue(record.contains(" status=200 ") && !record.contains("error="));
		// The boom servlet's exception becomes a 500 from Tomcat, and the record keeps both the
		// status and the exception.
		assertEquals(500, get("/boom").statusCode());
		record = Kit.next("service=/boom ");
		assertTrue(record.contains(" status=500 ") && record.contains(" error=java.lang.IllegalStateException: boom"));
	}

	@Test
	void throttledRequestsAreAnsweredByTheAgent() throws Exception {
		int before = served.get();
		ConfThrottle.throttle_enabled = true;
		// A limit of 0 turns away every request.
		ConfThrottle.throttle_limit = 0;
		try {
			HttpResponse<String> page = get("/ok");
			// With no redirect set, the agent answers with the configured rejection page as HTML,
			// and the record still shows 200.
			assertEquals(ConfThrottle.throttle_rejected_html, page.body().trim());
			assertTrue(page.headers().firstValue("Content-Type").get().startsWith("text/html"));
			assertTrue(Kit.next("service=/ok ").contains(" status=200 "));
			// Once a redirect target is set, a rejected request gets a 302 to it instead.
			ConfThrottle.throttle_rejected_redirect = "http://example.com/busy";
			HttpResponse<String> redirect = get("/ok");
			assertEquals(302, redirect.statusCode());
			assertEquals("http://example.com/busy", redirect.headers().firstValue("Location").get());
			assertTrue(Kit.next("service=/ok ").contains(" status=302 "));
		} finally {
			ConfThrottle.throttle_enabled = false;
			ConfThrottle.throttle_rejected_redirect = "";
		}
		// Neither throttled request reached the servlet, and the active-request gauge is back to
		// 0.
		assertEquals(before, served.get());
		assertEquals(0, OpenMxEng.application_active_requests);
	}

	@Test
	void clientCookieIsGivenOnceAndRecordedAfter() throws Exception {
		String cookie = get("/ok").headers().firstValue("Set-Cookie").get();
		// The first response sets the cookie for the configured domain.
		assertTrue(cookie.startsWith("VALVADEX=") && cookie.contains("Domain=example.com"));
		// The id is the cookie value up to the first semicolon.
		String id = cookie.substring("VALVADEX=".length(), cookie.indexOf(';'));
		Kit.next("service=/ok ");
		HttpResponse<String> again = get("/ok", "Cookie", "VALVADEX=" + id);
		assertFalse(again.headers().firstValue("Set-Cookie").isPresent());
		// A request that sends the cookie gets no new one, and its record carries the id as
		// wclient.
		assertTrue(Kit.next("service=/ok ").contains(" wclient=" + id));
	}
}
