/**
 * Counts down a number of frames set by reset and reports the fraction still left. advance lowers
 * the count while it is positive and sets progress to remaining over the reset value, so reset(4)
 * then three advances gives 0.25. The fourth advance returns false with progress 0. After
 * reset(0), advance returns false at once and progress stays 1. The constructor's first and fourth
 * arguments are only stored and read back.
 */
public class FrameCountdown {

	public FrameCountdown(int duration, int totalFrames, int remain, int interval) {
		startValue = duration;
		this.totalFrames = totalFrames;
		endValue = interval;
		reset(remain);
	}

	public int getStartValue() {
		return startValue;
	}

	public int getRemaining() {
		return endValue;
	}

	public void reset(int remainingFrames) {
		this.remainingFrames = remainingFrames;
		frameCount = remainingFrames;
		progress = 1;
	}

	public float getProgress() {
		return progress;
	}

	public int getFrameCount() {
		return totalFrames;
	}

	public boolean advance() {
		if (remainingFrames > 0) {
			remainingFrames--;
			progress = (float) remainingFrames / (float) frameCount;
		}
		if (remainingFrames == 0) {
			return false;
		}
		return true;
	}
	private int startValue;
	private int endValue;
	private int totalFrames;
	private int remainingFrames;
	private int frameCount;
	private float progress;
}
