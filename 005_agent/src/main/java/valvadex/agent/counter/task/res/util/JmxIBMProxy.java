package valvadex.agent.counter.task.res.util;

import valvadex.util.SysJMX;

/**
 * IBM's OperatingSystem bean reports the process's physical memory itself.
 */
public class JmxIBMProxy extends JmxProxy {
	public long memTotal() {
		return SysJMX.getOsAttribute("ProcessPhysicalMemorySize");
	}
}
