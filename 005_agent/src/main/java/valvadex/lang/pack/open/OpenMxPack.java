/*
 * A Pack carrying OpenMx samples; toText hands the list set last to Pack's lines helper.
 */
package valvadex.lang.pack.open;

import java.util.List;

import valvadex.lang.pack.Pack;

public class OpenMxPack extends Pack {
	private List<OpenMx> records;

	public void setRecords(List<OpenMx> records) {
		this.records = records;
	}

	public String toText() {
		return lines(records);
	}
}
