package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * HotSpot reports no resident size: it is read from /proc/self/statm where there is one (pages of
 * 4 KiB), else the committed heap and non-heap memory stand for it.
 */
public class JmxSunProxy extends JmxProxy {
	public long memTotal() {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/self/statm"))) {
			return Long.parseLong(in.readLine().split(" ")[1]) * 4096;
		} catch (Exception e) {
			MemoryMXBean m = ManagementFactory.getMemoryMXBean();
			return m.getHeapMemoryUsage().getCommitted() + m.getNonHeapMemoryUsage().getCommitted();
		}
	}
}
