/*
 * Collects request counters and a latency histogram fed by update(), and runs a daemon thread that
 * periodically packs them, with process CPU time and resident memory, into OpenMx records sent
 * through DataPackSender. The counters are plain static fields: request-handling code writes them
 * through update(), and the sender thread only reads them. Each record carries oname and hostname
 * labels. A separate help pack with the help text and type of each metric family goes out before
 * the metrics, at most once every five minutes.
 */
package valvadex.agent.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.counter.task.res.util.JmxIBMProxy;
import valvadex.agent.counter.task.res.util.JmxProxy;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxHelp;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class OpenMxEng extends Thread {
	private static OpenMxEng instance;

	/**
	 * Creates, names and starts the single daemon thread on first call; synchronized so that
	 * concurrent first callers still start only one thread.
	 */
	public static synchronized OpenMxEng getInstance() {
		if (instance == null) {
			instance = new OpenMxEng();
			instance.setDaemon(true);
			instance.setName("OpenMxEng");
			instance.start();
		}
		return instance;
	}

	/**
	 * Help text and type for each metric family, filled once by the static block and sent
	 * unchanged by sendhelp.
	 */
	public final static List<OpenMxHelp> helpitems = new ArrayList<OpenMxHelp>(10);
	/**
	 * Buckets are cumulative, so a request is counted in every bucket whose bound it falls under,
	 * and bucket3 equals the histogram count.
	 */
	public static long application_request_duration_seconds_bucket0; /* le = 0.1 */
	public static long application_request_duration_seconds_bucket1; /* le = 0.5 */
	public static long application_request_duration_seconds_bucket2; /* le = 1.0 */
	public static long application_request_duration_seconds_bucket3; /* le =+Inf */
	public static long application_request_duration_seconds_count;
	public static long application_request_duration_seconds_sum;
	public static long application_requests_total;
	public static long application_active_requests;
	public static long process_cpu_seconds_total;
	public static long process_resident_memory_bytes;

	public JmxProxy jmx;

	static SecurityMaster secuMaster;

	static {

		OpenMxHelp h;

		h = new OpenMxHelp("application_requests_total");
		h.put("help", "Total number of application requests.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("application_request_duration_seconds");
		h.put("help", "Application request latency in seconds.");
		h.put("type", "histogram");
		helpitems.add(h);

		h = new OpenMxHelp("application_active_requests");
		h.put("help", "Number of active concurrent requests.");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("process_cpu_seconds_total");
		h.put("help", "Total CPU time used by the process in seconds.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("process_resident_memory_bytes");
		h.put("help", "Physical memory usage of the process in bytes.");
		h.put("type", "gauge");
		helpitems.add(h);

		secuMaster = SecurityMaster.getInstance();
	}

	/**
	 * Elapsed is in milliseconds, matching the 100/500/1000 thresholds against the 0.1/0.5/1
	 * second labels; an errored request raises only the total and stays out of the histogram.
	 */
	public static void update(int elapsed, boolean err) {
		application_requests_total++;
		if (err) {
			return;
		}

		application_request_duration_seconds_count++;
		application_request_duration_seconds_sum += elapsed;

		// Separate ifs rather than else-if make the buckets cumulative: elapsed 300 skips bucket0
		// but increments bucket1, bucket2 and bucket3.
		if (elapsed < 100) {
			application_request_duration_seconds_bucket0++;
		}
		if (elapsed < 500) {
			application_request_duration_seconds_bucket1++;
		}
		if (elapsed < 1000) {
			application_request_duration_seconds_bucket2++;
		}
		application_request_duration_seconds_bucket3++;

	}

	/**
	 * While disabled, the flag is rechecked every 5000 ms; any Throwable from process is swallowed
	 * so one failed cycle does not end the thread.
	 */
	public void run() {
		while (true) {
			if (!ConfPerfX.openmx_enabled) {
				ThreadUtil.sleep(5000);
				continue;
			}
			try {
				process();
			} catch (Throwable t) {
			}
			ThreadUtil.sleep(ConfPerfX.openmx_interval);
		}
	}

	private void process() {
		// The JMX proxy is chosen once by JVM vendor, on the first enabled cycle rather than at
		// construction.
		if (jmx == null) {

			if (SystemUtil.IS_JAVA_IBM) {

				jmx = new JmxIBMProxy();
			} else {
				jmx = new JmxSunProxy();
			}
		}

		sendhelp();

		long time = DateUtil.now();
		List<OpenMx> items = new ArrayList<OpenMx>();

		addBucket(items, time, "0.1", application_request_duration_seconds_bucket0);
		addBucket(items, time, "0.5", application_request_duration_seconds_bucket1);
		addBucket(items, time, "1", application_request_duration_seconds_bucket2);
		addBucket(items, time, "+Inf", application_request_duration_seconds_bucket3);

		add(items, time, "application_request_duration_seconds_count", application_request_duration_seconds_count);
		// The sum is accumulated in milliseconds and converted here, so 2500 ms becomes 2.5
		// seconds.
		add(items, time, "application_request_duration_seconds_sum", application_request_duration_seconds_sum / 1000.0);
		add(items, time, "application_requests_total", application_requests_total);
		add(items, time, "application_active_requests", application_active_requests);
		// Nanoseconds to seconds: 1500000000 ns gives 1.5.
		add(items, time, "process_cpu_seconds_total", SysJMX.getProcessCPUnano() / 1000000000.0);
		add(items, time, "process_resident_memory_bytes", jmx.memTotal());

		OpenMxPack p = new OpenMxPack();
		p.time = time;
		p.setRecords(items);
		DataPackSender.send(p);
	}

	private void add(List<OpenMx> items, long time, String name, double value) {
		OpenMx mx = new OpenMx(name, time, value);
		setCommon(mx);
		items.add(mx);
	}

	private void addBucket(List<OpenMx> items, long now, String label, double value) {
		OpenMx mx = new OpenMx("application_request_duration_seconds_bucket", now, value);
		mx.addLabel("le", label);
		setCommon(mx);
		items.add(mx);
	}

	/**
	 * Every record, bucket or plain, gets the same oname and hostname labels.
	 */
	private void setCommon(OpenMx mx) {
		mx.addLabel("oname", secuMaster.ONAME);
		mx.addLabel("hostname", SysJMX.getHostName());
	}

	/**
	 * Zero until the first help pack is sent, then the nanoToMillis time of the last send.
	 */
	long last_help;

	private void sendhelp() {
		long now = DateUtil.nanoToMillis();
		// The 300000 ms window is five minutes; a zero last_help always lets the first call
		// through.
		if (last_help != 0 && now - last_help < 300000) {
			return;
		}
		last_help = now;

		OpenMxHelpPack p = new OpenMxHelpPack();
		p.time = DateUtil.now();
		p.setRecords(helpitems);
		DataPackSender.send(p);
	}

}
