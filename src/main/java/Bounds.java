/**
 * A box in world space between two opposite corners: for a target's sprite, its bottom-left
 * (min) and top-right (max) corners as drawn.
 */
public class Bounds {
    private Vec3 min;
    private Vec3 max;

    public Bounds(Vec3 min, Vec3 max) {
        this.min = min;
        this.max = max;
    }

    public final Vec3 getMin() {
        return min;
    }

    public final Vec3 getMax() {
        return max;
    }
}
