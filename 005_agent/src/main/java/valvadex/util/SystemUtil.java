package valvadex.util;

public class SystemUtil {
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vm.vendor", "").contains("IBM");

	/**
	 * The class-file major version of the running JVM, e.g. 52 on Java 8.
	 */
	public static int getMajorVersion() {
		try {
			return (int) Float.parseFloat(System.getProperty("java.class.version"));
		} catch (Exception e) {
			return 0;
		}
	}
}
