/**
 * A box in world space from its lowest to its highest corner.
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
