package valvadex.agent.data;

import valvadex.lang.pack.TextPack;
import valvadex.util.IntLinkedSet;

/**
 * Sends the text behind a hash once, so that records can carry the hash alone.
 */
public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent("MESSAGE");

	private final String type;
	private final IntLinkedSet sent = new IntLinkedSet().setMax(10000);

	private DataTextAgent(String type) {
		this.type = type;
	}

	public synchronized void add(int hash, String text) {
		if (sent.contains(hash)) {
			return;
		}
		sent.put(hash);
		DataPackSender.send(new TextPack(type, hash, text));
	}
}
