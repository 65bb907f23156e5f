/*
 * Holds one metric sample and renders it as the name, an optional brace-wrapped label list in
 * insertion order, a space and the value. The time field is stored but toString leaves it out.
 */
package valvadex.lang.pack.open;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metric sample, written as an OpenMetrics line.
 */
public class OpenMx {
	public String name;
	public long time;
	public double value;
	public Map<String, String> labels = new LinkedHashMap<String, String>();

	public OpenMx(String name, long time, double value) {
		this.name = name;
		this.time = time;
		this.value = value;
	}

	public void addLabel(String key, String value) {
		labels.put(key, value);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		String sep = "{";
		for (Map.Entry<String, String> e : labels.entrySet()) {
			sb.append(sep).append(e.getKey()).append("=\"").append(e.getValue()).append('"');
			sep = ",";
		}
		if (!labels.isEmpty()) {
			sb.append('}');
		}
		// A whole value prints without a decimal point, so 3.0 becomes 3 while 0.75 stays 0.75.
		return sb.append(' ').append(value == (long) value ? Long.toString((long) value) : Double.toString(value)).toString();
	}
}
