/*
 * Starts an embedded Tomcat on a free port with two servlets, then checks over real HTTP that each
 * request yields one trace record carrying its status, plus the exception text when a servlet
 * throws. It also checks that the context from HttpTrace.wrap reads URI, header and status from
 * the servlet's own objects. start sets the static base that get uses, so it must run before any
 * test.
 */
package valvadex.xtra.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import valvadex.agent.proxy.HttpCtx;
import valvadex.test.Kit;

/** A Tomcat 10 under the agent of the test run (see the pom). */
class HttpTraceTest {
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 lets the system pick a free port; the real one is read after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "wrap", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				// The status is set before wrap, so ctx.response must report 202 from the
				// servlet's response.
				res.setStatus(202);
				HttpCtx ctx = new HttpTrace().wrap(req, res);
				res.getWriter().print(ctx.request.getRequestURI() + " " + ctx.request.getHeader("x-test") + " " + ctx.response.getStatus());
			}
		});
		Tomcat.addServlet(context, "boom", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) {
				// Tomcat answers an uncaught exception with 500, which the record must show with
				// the exception text.
				throw new IllegalStateException("boom");
			}
		});
		context.addServletMappingDecoded("/wrap", "wrap");
		context.addServletMappingDecoded("/boom", "boom");
		// Creates the default connector so that start listens on a port.
		tomcat.getConnector();
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// The servlet echoes this header value, giving the body "/wrap t1 202".
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + path)).header("x-test", "t1").build();
		return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void eachRequestIsOneRecord() throws Exception {
		assertEquals(202, get("/wrap").statusCode());
		assertTrue(Kit.next("service=/wrap ").contains(" status=202 "));
		assertEquals(500, get("/boom").statusCode());
		String record = Kit.next("service=/boom ");
		assertTrue(record.contains(" status=500 ") && record.contains(" error=java.lang.IllegalStateException: boom"));
	}

	@Test
	void wrapAnswersFromTheServletObjects() throws Exception {
		assertEquals("/wrap t1 202", get("/wrap").body());
	}
}
