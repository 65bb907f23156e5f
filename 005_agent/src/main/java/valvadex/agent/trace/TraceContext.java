package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.proxy.HttpCtx;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

/**
 * One running transaction, and the strings that carry its ids to the services it calls; each
 * transfer string is read back by its setter on the called side.
 */
public class TraceContext {
	/** This agent's id, sent as the caller's poid. */
	private static final long POID = HashUtil.hash(SecurityMaster.getInstance().ONAME);

	public final long txid = KeyGen.next();
	public final String service;
	public final long start_time = DateUtil.now();
	public final List<Step> profile = Collections.synchronizedList(new ArrayList<Step>());
	public int status;
	public long wclientId;
	public HttpCtx http;

	public long mtid;
	public int mdepth;
	public boolean mtid_build_checked;
	public String mcallerTraceparentValue;
	public long mcaller_poid;
	public long mcaller_txid;
	public long mcaller_stepId;
	public int mcaller_url;
	public long httpc_stepId;

	public TraceContext(String service) {
		this.service = service;
	}

	public int getElapsedTime() {
		return (int) (DateUtil.now() - start_time);
	}

	public static String transferPOID() {
		return Hexa32.toString32(POID);
	}

	public void setCallerPOID(String poid) {
		try {
			mcaller_poid = Hexa32.toLong32(poid.trim());
		} catch (Exception e) {
		}
	}

	/** The hash of this transaction's service. */
	public String transferSPEC_URL1() {
		return Hexa32.toString32(HashUtil.hash(service));
	}

	public void setTransferSPEC_URL1(String value) {
		try {
			mcaller_url = (int) Hexa32.toLong32(value.trim());
		} catch (Exception e) {
		}
	}

	/** mtid, depth, txid and the step id of the call, in hex. */
	public String transferMTID_CALLERTX(long stepId) {
		return Long.toHexString(mtid) + "," + mdepth + "," + Long.toHexString(txid) + "," + Long.toHexString(stepId);
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] parts = value.split(",");
		if (parts.length < 4) {
			return;
		}
		try {
			long id = Long.parseUnsignedLong(parts[0].trim(), 16);
			int depth = Integer.parseInt(parts[1].trim()) + 1;
			long txid = Long.parseUnsignedLong(parts[2].trim(), 16);
			mcaller_stepId = Long.parseUnsignedLong(parts[3].trim(), 16);
			mcaller_txid = txid;
			mdepth = depth;
			mtid = id;
			mtid_build_checked = mtid != 0;
		} catch (Exception e) {
		}
	}

	/** 00-[trace id]-[step id]-01; the trace id is the caller's, or 16 zeros and the mtid. */
	public String transferMTID_TRACEPARENT(long stepId) {
		String traceId = mcallerTraceparentValue != null ? mcallerTraceparentValue : String.format("%032x", mtid);
		return "00-" + traceId + "-" + String.format("%016x", stepId) + "-01";
	}

	/** A custom trace id joins every transaction that carries it under one mtid. */
	public void customTrace(String id) {
		mtid = HashUtil.hash(id);
		mtid_build_checked = true;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}
}
