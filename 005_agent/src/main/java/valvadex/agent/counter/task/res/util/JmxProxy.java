package valvadex.agent.counter.task.res.util;

public abstract class JmxProxy {
	/**
	 * The physical memory that this process uses, in bytes.
	 */
	public abstract long memTotal();
}
