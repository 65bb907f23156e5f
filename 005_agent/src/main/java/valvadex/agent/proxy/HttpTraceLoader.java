package valvadex.agent.proxy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;

/**
 * Loads an IHttpTrace from xtra/[jar] beside the agent jar, in a class loader whose parent is the
 * request's own loader (so that it sees that server's classes), one per parent.
 */
public class HttpTraceLoader {
	private final String jar;
	private final String className;
	private final Map<ClassLoader, IHttpTrace> traces = new HashMap<ClassLoader, IHttpTrace>();

	public HttpTraceLoader(String jar, String className) {
		this.jar = jar;
		this.className = className;
	}

	public HttpCtx wrap(Object req, Object res) throws Exception {
		return get(req.getClass().getClassLoader()).wrap(req, res);
	}

	private synchronized IHttpTrace get(ClassLoader parent) throws Exception {
		IHttpTrace trace = traces.get(parent);
		if (trace == null) {
			URL url = new File(Configure.home, "xtra/" + jar).toURI().toURL();
			trace = (IHttpTrace) new URLClassLoader(new URL[] { url }, parent).loadClass(className).newInstance();
			traces.put(parent, trace);
		}
		return trace;
	}
}
