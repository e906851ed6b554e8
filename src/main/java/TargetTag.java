/**
 * User object of a person's sprite mesh: the target's index and the hits each zone takes.
 */
public class TargetTag {
    private int targetIndex;
    private UsageLimiter zoneHits;

    public TargetTag(int targetIndex, int targetType) {
        this.targetIndex = targetIndex;
        // Types 50 to 53 fill the six zone counts; one life is only stored.
        zoneHits = new UsageLimiter(1, targetType);
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    // Spends one hit on the zone; true while the target survives it.
    public final boolean applyHit(int zone) {
        return zoneHits.consume(zone);
    }
}
