/*
 * A step printed as METHOD with its name; the hash is not printed.
 */
package valvadex.lang.step;

public class MethodStep extends Step {
	public int hash;
	public String name;

	public String toString() {
		return text("METHOD", name);
	}
}
