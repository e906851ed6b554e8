// ================================================================
//  Usage limiter
// ================================
public class UsageLimiter {

	public UsageLimiter(int remaining, int level) {
		lives = remaining;
		counters = new int[6];
		// A new int array is all zeros, so any level other than 50 to 54 leaves every slot empty.
		setLevel(level);
	}

	public int getLives() {
		return lives;
	}

	public void setLevel(int level) {
		switch (level) {
			case 50:
				fillCounters(1, 1, 1, 1);
				break;
			case 51:
				fillCounters(1, 1, 2, 2);
				break;
			case 52:
				fillCounters(1, 2, 2, 2);
				break;
			case 53:
				fillCounters(1, 1, 2, 2);
				break;
			case 54:
				fillCounters(4, 4, 4, 4);
				break;
			default:
				break;
		}
	}

	/**
	 * Slot 0 gets a, slot 1 gets b, slots 2 and 3 get c1, and slots 4 and 5 get c2.
	 */
	private void fillCounters(int a, int b, int c1, int c2) {
		for (int i = 0; i < 6; i++) {
			switch (i) {
				case 0:
					counters[i] = a;
					break;
				case 1:
					counters[i] = b;
					break;
				case 2:
				case 3:
					counters[i] = c1;
					break;
				case 4:
				case 5:
					counters[i] = c2;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * This returns true only if uses remain after the decrement. Under level 54, a slot starting
	 * at 4 returns true three times, then false. A negative slot throws an index exception.
	 */
	public boolean consume(int slot) {
		if (slot>= counters.length) {
			return false;
		}
		if (counters[slot]> 0) {
			counters[slot]--;
		}
		if (counters[slot]<= 0) {
			return false;
		}
		return true;
	}
	private int lives;
	private int[] counters;
}
