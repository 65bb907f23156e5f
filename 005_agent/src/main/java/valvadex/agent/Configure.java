package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.pii.PiiMask;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Reads the file named by the system property valvadex.config, else valvadex.conf beside the agent
 * jar; without a file every key keeps its default. Each public static field of the Conf classes
 * is set from the key of the same name; fields that start with '_' are derived here.
 */
public class Configure {
	/** The folder of the agent jar, which holds weaving/ and xtra/. */
	public static final File home = findHome();

	private static final Class<?>[] confs = { ConfHook.class, ConfMTrace.class, ConfPerfX.class, ConfTrace.class, ConfThrottle.class,
			ConfUser.class, ConfPIIMask.class };

	private static Configure instance;

	private final Properties prop = new Properties();

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.apply();
		}
		return instance;
	}

	private Configure() {
		String name = System.getProperty("valvadex.config");
		File file = name != null ? new File(name) : new File(home, "valvadex.conf");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				prop.load(in);
			} catch (Exception e) {
				Logger.println("A001", e);
			}
		}
	}

	private static File findHome() {
		try {
			return new File(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (Exception e) {
			return new File(".");
		}
	}

	private void apply() {
		for (Class<?> c : confs) {
			for (Field f : c.getFields()) {
				String v = prop.getProperty(f.getName());
				if (v == null || f.getName().startsWith("_") || !Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					Class<?> t = f.getType();
					v = v.trim();
					if (t == boolean.class) {
						f.setBoolean(null, Boolean.parseBoolean(v));
					} else if (t == int.class) {
						f.setInt(null, Integer.parseInt(v));
					} else if (t == long.class) {
						f.setLong(null, Long.parseLong(v));
					} else if (t == StringSet.class) {
						f.set(null, new StringSet(StringUtil.tokenizer(v, ",")));
					} else {
						f.set(null, v);
					}
				} catch (Exception e) {
					Logger.println("A002 bad value for " + f.getName() + ": " + v);
				}
			}
		}
		ConfMTrace._trace_mtrace_poid_key = getValue("mtrace_poid_key", "x-valvadex-poid");
		ConfMTrace._trace_mtrace_spec_key1 = getValue("mtrace_spec_key1", "x-valvadex-spec");
		ConfMTrace._trace_mtrace_caller_key = getValue("mtrace_caller_key", "x-valvadex-caller");
		ConfMTrace._trace_mtrace_traceparent_key = getValue("mtrace_traceparent_key", "traceparent");
		ConfMTrace._custom_trace_header_enabled = !StringUtil.isEmpty(ConfMTrace.custom_trace_header_key);
		ConfUser._has_wclient_cookie_domain = !StringUtil.isEmpty(ConfUser.wclient_cookie_domain);
		PiiMask.update();
	}

	public String getValue(String key, String def) {
		String v = prop.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = prop.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}
}
