// Stand-in for the JSR-184 class javax.microedition.m3g.Camera (projection only; no rendering).
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;

    private int type = GENERIC;
    private float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far)
            throw new IllegalArgumentException();
        type = PERSPECTIVE;
        this.fovy = fovy; aspect = aspectRatio; this.near = near; this.far = far;
    }

    /** Fills t with the projection matrix (identity while GENERIC) and returns the type. */
    public int getProjection(Transform t) {
        if (t != null) {
            t.setIdentity();
            if (type == PERSPECTIVE) {
                float h = (float) Math.tan(Math.toRadians(fovy) / 2), d = far - near;
                t.set(new float[] {1 / (aspect * h), 0, 0, 0, 0, 1 / h, 0, 0,
                        0, 0, -(near + far) / d, -2 * near * far / d, 0, 0, -1, 0});
            }
        }
        return type;
    }
}
