package valvadex.agent.data;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.Pack;
import valvadex.util.ThreadUtil;

/**
 * Writes each pack as text to the collector at server_host:server_port over one TCP connection.
 * Packs wait in a bounded queue; while the collector cannot be reached the sender logs it and
 * tries again each second, and packs past the queue's bound are dropped. When the JVM ends, the
 * packs still queued are written first, waiting at most 3 s.
 */
public class DataPackSender extends Thread {
	private static final LinkedBlockingQueue<Pack> queue = new LinkedBlockingQueue<Pack>(10000);
	private static final AtomicInteger unsent = new AtomicInteger();

	static {
		DataPackSender sender = new DataPackSender();
		sender.setDaemon(true);
		sender.setName("DataPackSender");
		sender.start();
		Runtime.getRuntime().addShutdownHook(new Thread("DataPackSender-flush") {
			public void run() {
				long end = System.currentTimeMillis() + 3000;
				while (unsent.get() > 0 && System.currentTimeMillis() < end) {
					ThreadUtil.sleep(10);
				}
			}
		});
	}

	public static void send(Pack pack) {
		unsent.incrementAndGet();
		if (!queue.offer(pack)) {
			unsent.decrementAndGet();
		}
	}

	private Socket socket;
	private Writer out;

	public void run() {
		while (true) {
			try {
				Pack pack = queue.take();
				try {
					while (!write(pack.toText())) {
						ThreadUtil.sleep(1000);
					}
				} finally {
					unsent.decrementAndGet();
				}
			} catch (Throwable t) {
				Logger.println("A301", 10, t);
			}
		}
	}

	private boolean write(String text) {
		Configure conf = Configure.getInstance();
		String host = conf.getValue("server_host", "localhost");
		String port = conf.getValue("server_port", "6600");
		try {
			if (out == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 3000);
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				Logger.println("connected to the collector at " + host + ":" + port);
			}
			out.write(text);
			out.flush();
			return true;
		} catch (IOException e) {
			Logger.println("A302", 10, "no connection to the collector at " + host + ":" + port + ": " + e);
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			out = null;
			return false;
		}
	}
}
