/*
 * Holds the item lists and replacement strings for masking log-sink lines and SQL. It also looks
 * up per-id properties from Configure, passing null as the default when a key is not set.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPIIMask {
	public static String pii_mask_logsink_items = "";
	public static String pii_mask_logsink_replace = "***";
	public static String pii_mask_sql_items = "";
	public static String pii_mask_sql_replace = "***";

	/** Key pii_mask_logsink_[id].[key]. */
	public static String getLogSinkProperty(String id, String key) {
		return Configure.getInstance().getValue("pii_mask_logsink_" + id + "." + key, null);
	}

	/** Key pii_mask_sql_[id].[key]. */
	public static String getSqlProperty(String id, String key) {
		return Configure.getInstance().getValue("pii_mask_sql_" + id + "." + key, null);
	}
}
