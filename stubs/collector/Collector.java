/*
 * Stand-in for the collector server, the maker's service that is not had here. It listens on a
 * port (default 6600) and prints every line that an agent sends, as it arrives.
 * Run: java stubs/collector/Collector.java [port]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Collector {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6600);
		System.out.println("collector listening on port " + server.getLocalPort());
		while (true) {
			Socket agent = server.accept();
			new Thread(() -> print(agent)).start();
		}
	}

	private static void print(Socket agent) {
		String who = agent.getRemoteSocketAddress().toString();
		System.out.println("agent connected from " + who);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				System.out.println(line);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("agent disconnected: " + who);
	}
}
