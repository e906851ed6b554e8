/**
 * User object of a power-up's sprite mesh: the target's index and its single pickup.
 */
public class PowerUpTag {
    private int targetIndex;
    private TickCounter pickup;

    public PowerUpTag(int targetIndex) {
        this.targetIndex = targetIndex;
        pickup = new TickCounter(1);
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    // Uses the pickup up; a counter that starts at 1 already answers false on the first hit.
    public final boolean isActive() {
        return pickup.tick();
    }
}
