package valvadex.agent.conf;

/**
 * Multi-transaction trace: the headers that carry a transaction's ids to the services it calls.
 */
public class ConfMTrace {
	public static boolean mtrace_enabled = false;
	public static boolean stat_mtrace_enabled = false;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean mtrace_traceparent_enabled = true;
	/** Percent of new transactions that draw an mtid; 100 = all. */
	public static int mtrace_rate = 100;
	public static boolean mtrace_alltx_enabled = false;
	public static String custom_trace_header_key = "";

	/** Header names, from the keys without the _trace_ prefix. */
	public static String _trace_mtrace_poid_key;
	public static String _trace_mtrace_spec_key1;
	public static String _trace_mtrace_caller_key;
	public static String _trace_mtrace_traceparent_key;
	public static boolean _custom_trace_header_enabled;
}
