package valvadex.test;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;

/**
 * Test helpers: the collector's port (server_port of the test config), read as the agent writes
 * to it, and a far HTTP server that keeps the headers it receives.
 */
public class Kit {
	private static BufferedReader in;
	public static final List<Headers> received = new CopyOnWriteArrayList<>();

	/** The next line from the agent that contains one of texts; a transaction record comes with its steps. */
	public static synchronized String next(String... texts) throws IOException {
		if (in == null) {
			ServerSocket server = new ServerSocket(Integer.parseInt(Configure.getInstance().getValue("server_port", "")));
			server.setSoTimeout(30000);
			Socket agent = server.accept();
			agent.setSoTimeout(30000);
			in = new BufferedReader(new InputStreamReader(agent.getInputStream(), "UTF-8"));
		}
		for (String line; (line = in.readLine()) != null;) {
			if (Arrays.stream(texts).anyMatch(line::contains)) {
				StringBuilder sb = new StringBuilder(line);
				for (boolean tx = line.startsWith("TX "); tx && !(line = in.readLine()).isEmpty();) {
					sb.append('\n').append(line);
				}
				return sb.toString();
			}
		}
		throw new EOFException();
	}

	/** A request made by the library's own builder, which a weaving module's classes shadow at compile time. */
	public static Object build(String builderClass, String url) throws Exception {
		Object builder = Class.forName(builderClass).getConstructor().newInstance();
		builder.getClass().getMethod("url", String.class).invoke(builder, url);
		return builder.getClass().getMethod("build").invoke(builder);
	}

	/** Starts the far server, which answers 404 under /missing and 200 elsewhere; returns its URL. */
	public static String farServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			received.add(ex.getRequestHeaders());
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, -1);
			ex.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}
}
