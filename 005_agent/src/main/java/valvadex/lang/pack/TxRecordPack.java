/*
 * The sender fills the fields, and toText writes them as one header line followed by one line per
 * step.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.Step;
import valvadex.util.Hexa32;

/**
 * One ended transaction with its steps, and a blank line after them. Ids are written in hex, the
 * client id as in its cookie.
 */
public class TxRecordPack extends Pack {
	public long txid;
	public String service;
	public int elapsed;
	public int status;
	public String error;
	public long mtid;
	public int mdepth;
	public long caller_poid;
	public long caller_txid;
	public long caller_stepId;
	public long wclientId;
	public List<Step> steps = new ArrayList<Step>();

	public String toText() {
		// Produces, for example, "TX txid=1f service=/a status=200 elapsed=12 mtid=0 ...".
		// Long.toHexString writes a negative id unsigned, so -1 becomes ffffffffffffffff.
		StringBuilder sb = new StringBuilder("TX txid=").append(Long.toHexString(txid));
		sb.append(" service=").append(service).append(" status=").append(status).append(" elapsed=").append(elapsed);
		sb.append(" mtid=").append(Long.toHexString(mtid)).append(" depth=").append(mdepth);
		sb.append(" caller_poid=").append(Hexa32.toString32(caller_poid));
		sb.append(" caller_txid=").append(Long.toHexString(caller_txid));
		sb.append(" caller_stepid=").append(Long.toHexString(caller_stepId));
		sb.append(" wclient=").append(Hexa32.toString32(wclientId));
		// When error is null the field is left out, so a successful transaction has no error=
		// part.
		if (error != null) {
			sb.append(" error=").append(error);
		}
		// lines ends each step with a newline, and the final newline leaves the empty line that
		// closes the record. With no steps, that empty line follows the header directly.
		return sb.append('\n').append(lines(steps)).append('\n').toString();
	}
}
