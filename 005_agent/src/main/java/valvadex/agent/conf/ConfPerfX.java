package valvadex.agent.conf;

public class ConfPerfX {
	public static boolean openmx_enabled = false;
	/** Milliseconds between two metric sends. */
	public static int openmx_interval = 10000;
}
