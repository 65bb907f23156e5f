/*
 * Prints as MESSAGE with the hash and the trimmed description, newlines turned into commas.
 */
package valvadex.lang.step;

public class MessageStep extends Step {
	public int hash;
	public String desc;

	public String toString() {
		return text("MESSAGE", hash + " " + (desc == null ? "" : desc.trim().replace("\n", ", ")));
	}
}
