package valvadex.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import javax.management.ObjectName;

public class SysJMX {
	private static String hostName;

	/**
	 * The CPU time of this process in nanoseconds, read from the platform's OperatingSystem bean;
	 * 0 when the JVM does not report it.
	 */
	public static long getProcessCPUnano() {
		return getOsAttribute("ProcessCpuTime");
	}

	public static long getOsAttribute(String name) {
		try {
			Object v = ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("java.lang:type=OperatingSystem"), name);
			return ((Number) v).longValue();
		} catch (Throwable t) {
			return 0;
		}
	}

	public static synchronized String getHostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (Throwable t) {
				hostName = "localhost";
			}
		}
		return hostName;
	}
}
