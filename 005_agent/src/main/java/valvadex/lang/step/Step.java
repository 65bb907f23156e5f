package valvadex.lang.step;

/**
 * One step of a transaction; start_time is in milliseconds from the transaction's start.
 */
public abstract class Step {
	public int start_time;
	public int elapsed;
	public String error;

	protected String text(String kind, String what) {
		return "  +" + start_time + "ms " + kind + " " + what + " " + elapsed + "ms" + (error == null ? "" : " error=" + error);
	}
}
