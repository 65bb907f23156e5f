package valvadex.agent.conf;

public class ConfHook {
	/** Extra valve classes, a comma list of dotted names. */
	public static String hook_valve_classes = "";
	public static boolean hook_valve_default_enabled = true;
	public static boolean hook_valve_http_enabled = true;
	public static boolean hook_methods_enabled = false;
	public static boolean hook_serivce_enabled = false;
	public static boolean hook_httpc_name_simple_enabled = false;

	/** Classes whose methods become method steps: dotted class names. */
	public static String hook_method_patterns = "";
	/** Methods that run as transactions: pkg.Class.method, * for every method. */
	public static String hook_service_patterns = "";
	/** Methods that make an HTTP call: pkg.Class.method. */
	public static String hook_httpc_name_patterns = "";
	/** Methods whose Supplier, Runnable, Consumer, Future or Function result carries the transaction. */
	public static String hook_future_patterns = "";
}
