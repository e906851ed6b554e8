//  =========================
//  Tick counter
// ===============================
public class TickCounter {

	/**
	 * The remaining count starts at 1, so the first tick() returns false unless setRemaining
	 * raises it first.
	 */
	public TickCounter(int remaining) {
		limit = remaining;
		setRemaining(1);
	}

	public int getLimit() {
		return limit;
	}

	public void setRemaining(int displayValue) {
		remaining = displayValue;
	}

	/**
	 * This returns true only while ticks remain after the decrement, and the count stays at zero.
	 */
	public boolean tick() {
		if (remaining> 0) {
			remaining--;
		}
		if (remaining == 0) {
			return false;
		}
		return true;
	}
	private int limit;
	private int remaining;
}
