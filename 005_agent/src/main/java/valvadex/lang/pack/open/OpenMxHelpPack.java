/*
 * A Pack carrying OpenMxHelp records, whose text is built by Pack's lines helper from the list set
 * last.
 */
package valvadex.lang.pack.open;

import java.util.List;

import valvadex.lang.pack.Pack;

public class OpenMxHelpPack extends Pack {
	private List<OpenMxHelp> records;

	public void setRecords(List<OpenMxHelp> records) {
		this.records = records;
	}

	public String toText() {
		return lines(records);
	}
}
