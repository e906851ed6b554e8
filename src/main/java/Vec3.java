/**
 * A point or direction in world space.
 */
public class Vec3 {
    private float x;
    private float y;
    private float z;

    /**
     * No setter is shown, so a Vec3 keeps the coordinates given here.
     */
    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getZ() {
        return z;
    }
}
