package valvadex.lang.pack;

/**
 * The text behind a hash, sent once.
 */
public class TextPack extends Pack {
	public String type;
	public int hash;
	public String text;

	public TextPack(String type, int hash, String text) {
		this.type = type;
		this.hash = hash;
		this.text = text;
	}

	public String toText() {
		return "TEXT " + type + " " + hash + " " + text + "\n";
	}
}
