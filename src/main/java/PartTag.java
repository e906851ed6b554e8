/**
 * User object of one part of the level's vehicle: kinds 70 and 71 are armour, 72 and 73 break
 * after the hits given by Target.setConfig.
 */
public class PartTag {
    private int targetIndex;
    private int kind;
    private int partIndex;
    private TickCounter hitsLeft;

    public PartTag(int targetIndex, int kind, int partIndex, int hits) {
        this.targetIndex = targetIndex;
        this.kind = kind;
        this.partIndex = partIndex;
        hitsLeft = new TickCounter(hits);
        hitsLeft.setRemaining(hits);
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    public final int getKind() {
        return kind;
    }

    public final int getPartIndex() {
        return partIndex;
    }

    // Spends one hit; true while the part still holds.
    public final boolean takeHit() {
        return hitsLeft.tick();
    }
}
