// Stand-in for the JSR-184 class javax.microedition.m3g.Node.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int NONE = 144, ORIGIN = 145, X_AXIS = 146, Y_AXIS = 147, Z_AXIS = 148;

    Node parent;
    boolean rendering = true, picking = true;
    int scope = -1;
    Node zRef, yRef;
    int zTarget = NONE, yTarget = NONE;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        rendering = enable;
    }

    public boolean isRenderingEnabled() {
        return rendering;
    }

    public void setPickingEnable(boolean enable) {
        picking = enable;
    }

    public boolean isPickingEnabled() {
        return picking;
    }

    public void setScope(int s) {
        scope = s;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Any target value is stored here, while JSR-184 throws IllegalArgumentException for a target
     * other than NONE, ORIGIN, X_AXIS, Y_AXIS or Z_AXIS.
     */
    public void setAlignment(Node zReference, int zTarget, Node yReference, int yTarget) {
        zRef = zReference; this.zTarget = zTarget;
        yRef = yReference; this.yTarget = yTarget;
    }

    /** Applies the alignments of this node and its descendants; null references stand for ref. */
    public final void align(Node ref) {
        doAlign(ref);
    }

    void doAlign(Node ref) {
        float[] z = target(zRef, zTarget, ref), y = target(yRef, yTarget, ref);
        if (z == null && y == null) return;
        if (z != null && y != null) {
            norm(z);
            float d = y[0] * z[0] + y[1] * z[1] + y[2] * z[2];
            for (int i = 0; i < 3; i++) y[i] -= d * z[i];
            norm(y);
            float[] r = {y[1] * z[2] - y[2] * z[1], y[0], z[0], 0,
                    y[2] * z[0] - y[0] * z[2], y[1], z[1], 0,
                    y[0] * z[1] - y[1] * z[0], y[2], z[2], 0, 0, 0, 0, 1};
            rot.set(r);
            return;
        }
        // One axis only: the shortest rotation taking the local axis onto the target direction.
        float[] f = z != null ? new float[] {0, 0, 1} : new float[] {0, 1, 0}, v = z != null ? z : y;
        norm(v);
        float cx = f[1] * v[2] - f[2] * v[1], cy = f[2] * v[0] - f[0] * v[2], cz = f[0] * v[1] - f[1] * v[0];
        float s = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (s == 0) cx = 1;
        rot.setIdentity();
        rot.postRotate((float) Math.toDegrees(Math.atan2(s, f[0] * v[0] + f[1] * v[1] + f[2] * v[2])), cx, cy, cz);
    }

    /** The target axis (or the direction to the target origin) in the parent's coordinates. */
    private float[] target(Node r, int target, Node ref) {
        if (target == NONE) return null;
        Transform t = parent == null ? new Transform() : parent.toRoot();
        t.invert();
        t.postMultiply((r == null ? ref : r).toRoot());
        float[] v = new float[4];
        v[target == ORIGIN ? 3 : target - X_AXIS] = 1;
        t.transform(v);
        if (target == ORIGIN) { v[0] -= tx; v[1] -= ty; v[2] -= tz; }
        return v;
    }

    private static void norm(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        for (int i = 0; i < 3; i++) v[i] /= l;
    }

    /** This node's coordinates to those of its root. */
    Transform toRoot() {
        Transform t = new Transform(), c = new Transform();
        for (Node n = this; n != null; n = n.parent) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
        }
        return t;
    }

    void copied() {
        super.copied();
        parent = null;
    }
}
